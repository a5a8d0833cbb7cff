// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry).
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;

/**
 * The danmaku a view starts with. The stand-in DanmakuView does not read them: the room's parser
 * yields none, danmaku only come from addDanmaku.
 */
public abstract class BaseDanmakuParser {

    protected abstract IDanmakus parse();
}
