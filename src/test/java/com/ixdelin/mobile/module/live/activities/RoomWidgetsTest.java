/*
 * Exercises the room screen's widgets: comment rows and their spans, the emoji panel, the gift
 * dialog, the viewer tabs and paging, the host info dialogs and the animated gift frames. Screens
 * come from open, which first fetches the Host from the test server, or from room, which also
 * waits until the gift button shows, room info is set and the relay room is joined. Relay traffic
 * comes from send, which opens a fresh socket for each message, logs in, joins the first opened
 * screen's relay room and posts one line. Time moves with step on the main looper, after polls for
 * up to ten seconds of that clock, and close destroys every screen.
 */
package com.ixdelin.mobile.module.live.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.LayoutTransition;
import android.app.*;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.LiveTestBase;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.manager.GiftManager;
import com.ixdelin.mobile.module.live.models.*;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

public class RoomWidgetsTest extends LiveTestBase {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() throws Exception {
        for (ActivityController<?> c : opened) c.destroy();
        settle(); // leave messages
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void commentRows() throws Exception {
        // As in a new process, so the gift picture is sized for this test's screen.
        ReflectionHelpers.setStaticField(GiftManager.class, "instance", null);
        RoomActivity a = room("h1");
        // Muting user 9 posts a System row, which is used to check the notice colour.
        send("admin", "system", "muzzledEnable:9:30:im1");
        send("h1", "message", "hi [1f600]");
        send("3", "message", "yo [1f601]");
        gift("3", "g1");
        ListView list = field(a, "tabCommentList");
        // Senders' client ids appear as nicknames, because send uses the id as the remark.
        String[] rows = {"System:", "h1:hi", "3:yo", "3:sent a gift g1"};
        assertTrue(await(() -> Arrays.stream(rows).allMatch(r -> find(list, r) != null)));
        String notice = a.getString(R.string.mlive_room_notice);
        // On the notice row the colour covers the whole text.
        assertRow(find(list, notice), R.color.mlive_room_notice, notice.length());
        // Each span ends after the nickname and colon: "System:" is 7 characters, "h1:" is 3 and
        // "3:" is 2.
        assertRow(find(list, rows[0]), R.color.mlive_room_notice, 7);
        // Messages from the host h1 get mlive_room_own, and those from other users get
        // mlive_room_member.
        assertRow(find(list, rows[1]), R.color.mlive_room_own, 3);
        assertRow(find(list, rows[2]), R.color.mlive_room_member, 2);
        // The gift's picture (loaded from the server) stands over the gift id at the row's end.
        assertTrue(await(() -> find(list, rows[3]).getSpans(0, 99, ImageSpan.class).length == 1));
        Spanned gift = find(list, rows[3]);
        // The gift id g1 is two characters long, so the picture starts at length - 2.
        assertEquals(gift.length() - 2, gift.getSpanStart(gift.getSpans(0, 99, ImageSpan.class)[0]));
        assertEquals(context.getColor(R.color.mlive_room_member), gift.getSpans(0, 2, ForegroundColorSpan.class)[0].getForegroundColor());
        // The whole line, picture included, fits in the gift row's fixed 23dp.
        TextView row = null;
        // Walks the adapter positions until the gift row's view turns up; the wait above has
        // already found it.
        for (int i = 0; row == null || !row.getText().toString().startsWith(rows[3]); i++) {
            row = (TextView) list.getAdapter().getView(i, null, list);
        }
        // Exactly 640 px wide with an unconstrained height, so the measured height is what the
        // content needs.
        row.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = row.getLayoutParams().height;
        // 23dp at xhdpi is 46 px.
        assertEquals(46, height);
        assertTrue(row.getMeasuredHeight() <= height);
    }

    @Test
    public void emojiPanel() throws Exception {
        RoomActivity a = room("h2");
        // The comment button opens the chat dialog, whose emoji button shows the panel once the
        // looper has run 200 ms.
        a.findViewById(R.id.mlive_room_comment).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.chat_emoji).performClick();
        step(200);
        assertTrue(d.findViewById(R.id.ly_kvml).isShown());
        ViewPager pager = d.findViewById(R.id.emoji_viewpager);
        ViewGroup dots = d.findViewById(R.id.emoji_indicator);
        // There are four emoji pages and one indicator dot per page.
        assertEquals("4 4", pager.getAdapter().getCount() + " " + dots.getChildCount());
        GridView page = (GridView) pager.getChildAt(0);
        EditText input = d.findViewById(R.id.chat_input);
        input.setText("hi");
        // Item 0 appends the token [1f600] after "hi", with an image span over its seven
        // characters, positions 2 to 9.
        page.performItemClick(null, 0, 0);
        assertEquals("hi[1f600]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(2, 9, ImageSpan.class).length);
        // Item 20 deletes backwards, and removes a whole token at once, leaving "hi".
        page.performItemClick(null, 20, 0);
        assertEquals("hi", input.getText().toString());
        // On plain text it deletes a single character, so "hi" becomes "h"; the emoji is then
        // added, and "h[1f600]" is sent.
        page.performItemClick(null, 20, 0);
        page.performItemClick(null, 0, 0);
        d.findViewById(R.id.chat_send).performClick();
        assertNotNull(find(field(a, "tabCommentList"), "Alice:h[1f600]"));
        pager.setCurrentItem(2);
        // Moving to page 2 moves the selection from the first dot to the third.
        assertTrue(dots.getChildAt(2).isSelected() && !dots.getChildAt(0).isSelected());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void giftDialog() throws Exception {
        RoomActivity a = room("h1");
        View bar = a.findViewById(R.id.mlive_action_area);
        a.findViewById(R.id.mlive_room_gift).performClick();
        // While the gift dialog is open the action bar is INVISIBLE, and after dismissal it
        // becomes GONE.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        Dialog d = ShadowDialog.getLatestDialog();
        ViewPager pager = d.findViewById(R.id.gift_viewpager);
        step(100);
        // All the gifts fit on one page, so the page indicator is hidden.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.gift_indicator).getVisibility());
        GridView grid = (GridView) pager.getChildAt(0);
        // Four columns and five cells, so the fifth cell starts a second row.
        assertEquals("4 5", grid.getNumColumns() + " " + grid.getChildCount());
        View rose = grid.getChildAt(0), cake = grid.getChildAt(1);
        int[] ids = {R.id.gift_name, R.id.gift_price, R.id.gift_original_price};
        // Rose has an original price, shown struck through. Cake has none, and that view is
        // hidden.
        assertEquals("Rose|10 points|20 points", texts(rose, ids));
        TextView original = rose.findViewById(ids[2]);
        assertTrue(original.isShown() && (original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Cake|50 points|", texts(cake, ids));
        assertFalse(cake.findViewById(ids[2]).isShown());
        // All cells fit a struck price (Rose, Car), and the second row (Kiss) starts below them.
        for (int i = 0; i < 4; i++) {
            // Every cell in the first row matches Rose's height and ends above the fifth cell.
            assertEquals(rose.getHeight(), grid.getChildAt(i).getHeight());
            assertTrue(grid.getChildAt(i).getBottom() <= grid.getChildAt(4).getTop());
        }
        // The struck price stays inside Rose's bottom padding.
        assertTrue(original.getBottom() <= rose.getHeight() - rose.getPaddingBottom());
        grid.performItemClick(cake, 1, 1);
        // The selected cell gets the selection background, and selecting another cell clears it.
        assertEquals(R.drawable.mlive_bg_gift_select, shadowOf(cake.getBackground()).getCreatedFromResId());
        grid.performItemClick(rose, 0, 0);
        assertNull(cake.getBackground());
        // Cake's cell reused for Rose shows the original price again.
        assertTrue(grid.getAdapter().getView(0, cake, grid).findViewById(ids[2]).isShown());
        d.dismiss();
        step(100);
        // split layout
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void tabsAndMemberPaging() throws Exception {
        RoomActivity a = room("h1");
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals("Chat|Viewers", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText());
        ListView list = field(a, "memberListView");
        BaseAdapter members = field(a, "memberAdapter");
        // 10, or 11 if the room's own enter message comes first
        assertTrue(await(() -> members.getCount() >= 10));
        View row = members.getView(0, null, list);
        assertEquals(((RoomMember) members.getItem(0)).getName(), texts(row, R.id.room_member_name));
        // The list's private scroll listener is called by hand, the way a real scroll would call
        // it.
        AbsListView.OnScrollListener scroll = field(list, "mOnScrollListener");
        // The user scrolls to the footer and stops, until the next page has come.
        assertTrue(await(() -> {
            // Each poll scrolls to the last row and reports idle, which asks for the next page.
            // The wait ends once more than 12 members are loaded.
            list.setSelection(members.getCount() - 1);
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            return members.getCount() > 12;
        }));
    }

    @Test
    public void hostInfoDialogs() throws Exception {
        hostInfo(room("h1"), R.id.mlive_room_icon, R.id.mlive_room_attetion, true);
        // ViewActivity opens the dialog from the name, and the playback screen has no report
        // button.
        hostInfo(open(ViewActivity.class, "h1"), R.id.mlive_room_name, R.id.mlive_room_attetion, true);
        hostInfo(open(PlayBackActivity.class, "h1"), R.id.mlive_playback_icon, R.id.mlive_playback_attetion, false);
    }

    @Test
    public void giftFrames() throws Exception {
        LinearLayout area = fullScreenRoom();
        gift("3", "g1");
        assertTrue(await(() -> area.getChildCount() == 1));
        // A frame reads sender|gift name|combo.
        assertEquals("3|sent Rose|x1", frame(area));
        step(400);
        // The same sender sending the same gift 400 ms later raises the combo on the same frame to
        // x2.
        gift("3", "g1");
        assertTrue(await(() -> frame(area).endsWith("x2")));
        // A different gift during the combo adds no frame: one frame still shows, and Cake appears
        // in it later.
        gift("4", "g2");
        settle();
        assertEquals(1, area.getChildCount());
        assertTrue(after(() -> frame(area).equals("4|sent Cake|x1")));
        // After three more gifts sent 400 ms apart, three frames show and the first is user 6's
        // Rocket. User 3's Rose reaches the first place later, and then all frames go.
        for (String sent : new String[]{"5g3", "6g4", "3g1"}) {
            step(400);
            gift(sent.substring(0, 1), sent.substring(1));
            settle();
        }
        assertEquals(3, area.getChildCount());
        assertEquals("6|sent Rocket|x1", frame(area));
        assertTrue(after(() -> frame(area).equals("3|sent Rose|x1")));
        assertTrue(after(() -> area.getChildCount() == 0));
    }

    @Test
    public void giftsQueuedBehindCombo() throws Exception {
        LinearLayout area = fullScreenRoom();
        gift("3", "g1");
        assertTrue(await(() -> area.getChildCount() == 1));
        step(400);
        gift("3", "g1");
        assertTrue(await(() -> frame(area).endsWith("x2")));
        gift("4", "g2");
        gift("5", "g3");
        settle();
        List<String> shown = new ArrayList<>();
        // shown.add always returns true, so each poll records the first frame. The wait ends once
        // both queued gifts have been seen.
        assertTrue(after(() -> shown.add(frame(area)) && shown.contains("4|sent Cake|x1") && shown.contains("5|sent Car|x1")));
    }

    @Test
    public void giftsArrivingTogetherLeave() throws Exception {
        LinearLayout area = fullScreenRoom();
        gift("3", "g1");
        gift("4", "g2");
        // Two gifts from different users at the same moment show two frames at once, and both
        // leave within ten seconds.
        assertTrue(await(() -> area.getChildCount() == 2));
        assertTrue(after(() -> area.getChildCount() == 0));
    }

    private void hostInfo(Activity a, int opener, int follow, boolean report) throws Exception {
        a.findViewById(opener).performClick();
        // The decor view is kept and read again after reopening, so the same dialog is expected to
        // be reused.
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        int[] ids = {R.id.mlive_dialog_name, R.id.mlive_dialog_address, R.id.mlive_dialog_fans, R.id.mlive_dialog_attention};
        assertEquals("Star Anna|Lyon|Fans: 10|Follow", texts(d, ids));
        assertEquals(report, d.findViewById(R.id.mlive_dialog_report).isShown());
        d.findViewById(R.id.mlive_dialog_detail).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The class name and the request code are joined into one string, so the request code must
        // be 11.
        assertEquals(HostInfoActivity.class.getName() + 11, r.intent.getComponent().getClassName() + r.requestCode);
        Host h = (Host) r.intent.getSerializableExtra("intent_key_host_info");
        h.setCare(true);
        h.setFanCount(11);
        // Returns a host that is now followed and has 11 fans, as the detail screen would.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("intent_key_host_info", h));
        // Once the host is followed, the screen's follow button is hidden.
        assertEquals(View.GONE, a.findViewById(follow).getVisibility());
        a.findViewById(opener).performClick();
        assertEquals("Star Anna|Lyon|Fans: 11|Unfollow", texts(d, ids));
        if (report) {
            d.findViewById(R.id.mlive_dialog_report).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            // The report screen receives host_id 101 as an int extra.
            assertEquals(ReportActivity.class.getName() + 101, i.getComponent().getClassName() + i.getIntExtra("host_id", 0));
        }
    }

    private <T extends Activity> T open(Class<T> type, String id) throws Exception {
        CommonModule.getInstance().init(context);
        Host[] h = new Host[1];
        // The callback fills h[0]. On an error it stays null, and the wait below fails.
        LiveApiClient.getInstance().getHost(id, new ApiCallbacks.ResultListener<MaxResponse<Host>>() {
            public void onSuccess(MaxResponse<Host> r) { h[0] = r.getResults().get(0); }
            public void onError(Throwable e) { }
        });
        assertTrue(await(() -> h[0] != null));
        ActivityController<T> c = Robolectric.buildActivity(type, new Intent(context, type).putExtra("intent_key_host", h[0])).setup();
        opened.add(c);
        return c.get();
    }

    private RoomActivity room(String id) throws Exception {
        // earlier rooms' listeners on the shared fade-out animator
        new LayoutTransition().getAnimator(LayoutTransition.DISAPPEARING).removeAllListeners();
        RoomActivity a = open(RoomActivity.class, id);
        // The screen is ready when the gift button shows, room info is set and the relay room has
        // been joined.
        assertTrue(await(() -> a.findViewById(R.id.mlive_room_gift).isShown() && field(a, "roomInfo") != null && (boolean) field(a, "imRoomJoined")));
        return a;
    }

    /** Zoomed out, window visible so layout transitions run. */
    private LinearLayout fullScreenRoom() throws Exception {
        RoomActivity a = room("h1");
        // Marks the window visible through the attach info, since layout transitions only run
        // then.
        ReflectionHelpers.setField(field(a.getWindow().getDecorView(), "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
        ((PLOnVideoSizeChangedListener) field(field(a, "videoView"), "onVideoSizeChangedListener")).onVideoSizeChanged(720, 1280);
        a.findViewById(R.id.mlive_room_zoom_out).performClick();
        return a.findViewById(R.id.mlive_room_send_gift_area);
    }

    /** From a new relay connection of a user, h1 (the host) or admin. */
    private void send(String client, String op, String body) throws Exception {
        String chat = context.getString(R.string.im_server_address);
        Socket s = new Socket("localhost", Integer.parseInt(chat.substring(chat.lastIndexOf(':') + 1)));
        // The relay room is that of the first screen opened in this test.
        String room = ((Host) field(opened.get(0).get(), "host")).getImRoomId();
        // %1$s is the client, used as the login id, the member and the remark; %2$s is the room,
        // %3$s the op and %4$s the body.
        s.getOutputStream().write(String.format("{\"op\":\"login\",\"client\":\"%1$s\"}\n{\"op\":\"join\",\"room\":\"%2$s\",\"members\":[\"%1$s\"]}\n"
                + "{\"op\":\"%3$s\",\"room\":\"%2$s\",\"remark\":\"%1$s\",\"body\":\"%4$s\"}\n", client, room, op, body).getBytes("UTF-8"));
    }

    private void gift(String user, String id) throws Exception {
        // The gift body holds the gift id and an icon path, after the giftmessage prefix.
        send(user, "message", "giftmessage:" + id + ":/files/icon.png");
    }

    private static String frame(LinearLayout area) {
        // Returns an empty string when no frame shows; otherwise the first child's three texts.
        return area.getChildCount() == 0 ? "" : texts(area.getChildAt(0), R.id.send_gift_sender, R.id.send_gift_name, R.id.send_gift_combo);
    }

    private static String texts(View root, int... ids) {
        StringJoiner j = new StringJoiner("|");
        for (int id : ids) j.add(((TextView) root.findViewById(id)).getText());
        return j.toString();
    }

    private static Spanned find(ListView list, String prefix) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh view for each position and returns the text of the first one that
            // starts with prefix.
            Spanned s = (Spanned) ((TextView) list.getAdapter().getView(i, null, list)).getText();
            if (s.toString().startsWith(prefix)) return s;
        }
        return null;
    }

    /** Nickname and colon coloured, an emoji token shown as image. */
    private void assertRow(Spanned s, int color, int end) {
        // The first ForegroundColorSpan must run from 0 to end.
        ForegroundColorSpan span = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0];
        assertEquals(context.getColor(color), span.getForegroundColor());
        assertEquals(0, s.getSpanStart(span));
        assertEquals(end, s.getSpanEnd(span));
        ImageSpan[] emoji = s.getSpans(0, s.length(), ImageSpan.class);
        // The first emoji image must begin at the first '['. With no image, both sides are -1 only
        // if the text has no '['.
        assertEquals(s.toString().indexOf('['), emoji.length > 0 ? s.getSpanStart(emoji[0]) : -1);
    }

    private static void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Up to 10 s of app time. */
    private static boolean after(Callable<Boolean> c) throws Exception {
        // Up to 100 steps of 100 ms, checking the condition before each step and once more at the
        // end.
        for (int i = 0; i < 100 && !c.call(); i++) step(100);
        return c.call();
    }
}
