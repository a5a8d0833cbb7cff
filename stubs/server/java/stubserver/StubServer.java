// Stand-in for the live module's backend (not reachable from here): its REST API, worked out from data.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the live module's backend (not reachable from here): the REST API that
 * LiveApiClient, GiftApiClient and CommonApiClient call, plus the chat relay (ChatRelay).
 * Every answer is worked out from stubs/server/data.json (or the file in system property
 * stub.data) and the requests received since the last reset. The caller is the user whose id
 * is in header X-User-Id. Lists are {"count": n, "results": [...]}; errors are HTTP 4xx with
 * {"errorCode": n, "errorMessage": "..."}: 40000 bad request, 40100 not signed in, 40400 not
 * found, 40415 room closed, 40431 user level not in the host's levels, 46000 user kicked from
 * the room, 801 too little integral.
 */
public class StubServer implements HttpHandler {
    private final HttpServer http;
    private final ChatRelay relay;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    // The data and the state that requests changed; rebuilt by reset().
    private Map<String, JsonObject> users, hosts, records, gifts, judgements;
    private Map<String, Set<String>> follows;           // user id -> followed host ids
    private Map<String, List<JsonObject>> members;      // host id -> room members, newest first
    private Map<String, byte[]> files;
    private List<String> reports, bannedWords;
    private long loadedAt;
    private int nextId;

    private StubServer(int httpPort, int chatPort) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this);
        relay = new ChatRelay(chatPort);
    }

    public static StubServer start(int httpPort, int chatPort) throws IOException {
        StubServer server = new StubServer(httpPort, chatPort);
        server.http.start();
        server.relay.start();
        return server;
    }

    /** Reloads the data and forgets every request seen so far (follows, members, uploads, ...). */
    public synchronized void reset() throws IOException {
        load();
        relay.reset();
    }

    public void stop() {
        http.stop(0);
        relay.stop();
    }

    /** The reports received since the last reset, as JSON text. */
    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int chatPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        start(httpPort, chatPort);
        System.out.println("Stub server: REST on http://localhost:" + httpPort + "/, chat relay on localhost:" + chatPort);
    }

    private void load() throws IOException {
        String path = System.getProperty("stub.data", "stubs/server/data.json");
        JsonObject data = gson.fromJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), JsonObject.class);
        users = index(data, "users", "id");
        hosts = index(data, "hosts", "objectId");
        records = index(data, "records", "id");
        gifts = index(data, "gifts", "objectId");
        judgements = new HashMap<>();
        follows = new HashMap<>();
        for (String user : data.getAsJsonObject("follows").keySet()) {
            follows.put(user, new HashSet<>(strings(data.getAsJsonObject("follows"), user)));
        }
        members = new HashMap<>();
        for (JsonObject h : hosts.values()) {
            List<JsonObject> list = new ArrayList<>();
            for (String id : strings(h, "members")) {
                list.add(member(id, null));
            }
            members.put(str(h, "objectId"), list);
        }
        // The pictures the data names (placeholders), served as uploads are.
        files = new HashMap<>();
        File pictures = new File(new File(path).getAbsoluteFile().getParentFile(), "files");
        for (File f : pictures.isDirectory() ? pictures.listFiles() : new File[0]) {
            files.put(f.getName(), Files.readAllBytes(f.toPath()));
        }
        reports = new ArrayList<>();
        bannedWords = strings(data, "bannedWords");
        loadedAt = System.currentTimeMillis();
        nextId = 0;
    }

    private static class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        try {
            synchronized (this) {
                result = route(ex);
            }
        } catch (ApiError e) {
            status = e.status;
            result = obj("errorCode", e.code, "errorMessage", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            result = obj("errorCode", 40000, "errorMessage", "Bad request: " + e);
        }
        boolean file = result instanceof byte[];
        byte[] out = file ? (byte[]) result : gson.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", file ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object route(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().replaceFirst("^/+", "").split("/");
        String id = p.length > 1 ? p[1] : "";
        // e.g. "GET hosts", "POST hosts/{}/attention", "POST judge/results"
        String key = ex.getRequestMethod() + " " + p[0] + (id.isEmpty() ? "" : p[0].equals("judge") ? "/" + id : "/{}")
                + (p.length > 2 ? "/" + p[2] : "");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String uid = ex.getRequestHeaders().getFirst("X-User-Id");
        uid = uid == null ? "" : uid;
        // Room and judge calls name the user; the header is the fallback.
        String who = q.containsKey("userId") && !q.get("userId").isEmpty() ? q.get("userId") : uid;
        List<JsonElement> list = new ArrayList<>();
        switch (key) {
            case "GET hosts":
                String keyword = q.containsKey("keyword") ? q.get("keyword").toLowerCase(Locale.ROOT) : "";
                for (JsonObject h : hosts.values()) {
                    if (str(h, "name").toLowerCase(Locale.ROOT).contains(keyword)) {
                        list.add(hostView(h, uid));
                    }
                }
                return page(list, q);
            case "GET hosts/{}":
                if (hosts.containsKey(id)) {
                    list.add(hostView(hosts.get(id), uid));
                }
                return page(list, q);
            case "POST hosts/{}/attention":
                return attention(host(id), signedIn(uid), q.get("state"));
            case "GET records":
                JsonObject h = host(q.get("hostId"));
                checkLevel(h, uid);
                for (JsonObject r : recordsOf(h, !"createdAt".equals(q.get("order")))) {
                    list.add(obj("objectId", str(r, "id"), "title", str(r, "title"), "createdAt", r.get("createdAt"),
                            "cover", str(h, "cover"), "viewerCount", r.get("viewerCount")));
                }
                return page(list, q);
            case "GET records/{}/url":
                JsonObject r = records.get(id);
                if (r == null) {
                    throw new ApiError(404, 40400, "No such record");
                }
                checkLevel(host(str(r, "hostId")), uid);
                return obj("downloadUrl", str(r, "downloadUrl"));
            case "POST reports":
                JsonObject report = gson.fromJson(new String(body(ex), StandardCharsets.UTF_8), JsonObject.class);
                if (report == null || str(report, "content").isEmpty()) {
                    throw new ApiError(400, 40000, "A report needs content");
                }
                report.addProperty("objectId", "report" + (++nextId));
                report.addProperty("reporter", uid);
                reports.add(gson.toJson(report));
                return obj("objectId", report.get("objectId"));
            case "POST rooms/{}/enter":
                return enterRoom(hostBy("roomId", id), who, q.get("userName"), ex);
            case "POST rooms/{}/exit":
                List<JsonObject> room = members.get(str(hostBy("roomId", id), "objectId"));
                removeMember(room, who);
                return obj("count", room.size());
            case "GET members":
                list.addAll(members.get(str(host(q.get("hostId")), "objectId")));
                if (!String.valueOf(q.get("order")).startsWith("-")) {
                    Collections.reverse(list);
                }
                return page(list, q);
            case "GET adverts":
                h = host(q.get("hostId"));
                return h.has("advert") ? h.get("advert") : new JsonObject();
            case "GET shortcuts":
                h = host(q.get("hostId"));
                if (h.has("shortcuts")) {
                    h.getAsJsonArray("shortcuts").forEach(list::add);
                }
                return page(list, q);
            case "GET gifts":
                list.addAll(gifts.values());
                return page(list, q);
            case "POST gifts/{}/send":
                return sendGift(id, signedIn(uid), host(q.get("hostId")));
            case "POST judge":
                return judge(q.get("imRoomId"), who, q.get("content"));
            case "POST judge/results":
                return judgeResults(q.get("imRoomId"), who, body(ex));
            case "POST files":
                byte[] data = body(ex);
                if (data.length == 0) {
                    throw new ApiError(400, 40000, "Empty file");
                }
                String name = "upload" + (++nextId) + ".png";
                files.put(name, data);
                return obj("url", "/files/" + name);
            case "GET files/{}":
                if (!files.containsKey(id)) {
                    throw new ApiError(404, 40400, "No such file");
                }
                return files.get(id);
            default:
                throw new ApiError(404, 40400, "No such endpoint: " + key);
        }
    }

    /** A host as the app sees it: its public fields plus what depends on the caller and on time. */
    private JsonObject hostView(JsonObject h, String uid) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"objectId", "name", "icon", "hometown", "sign", "roomTitle", "cover", "roomId",
                "imRoomId", "playRate", "levels", "prevueAttributes"}) {
            v.addProperty(k, str(h, k));
        }
        v.add("sysUserId", h.get("sysUserId"));
        v.add("fanCount", h.get("fanCount"));
        v.addProperty("care", follows.containsKey(uid) && follows.get(uid).contains(str(h, "objectId")));
        v.addProperty("prodSwitch", h.has("prodSwitch") && h.get("prodSwitch").getAsBoolean());
        v.addProperty("prevueAvailable", prevueEnd(h) > System.currentTimeMillis());
        v.addProperty("prevueEndTime", prevueEnd(h));
        List<JsonObject> recs = recordsOf(h, true);
        v.addProperty("playback", !recs.isEmpty());
        if (!recs.isEmpty()) {
            v.add("recentRecordId", recs.get(0).get("id"));
            v.add("recentRecordViewerCount", recs.get(0).get("viewerCount"));
        }
        return v;
    }

    /** The prevue runs for prevueSeconds from the time the data was loaded; 0 without a prevue. */
    private long prevueEnd(JsonObject h) {
        return h.has("prevueSeconds") ? loadedAt + h.get("prevueSeconds").getAsLong() * 1000 : 0;
    }

    private List<JsonObject> recordsOf(JsonObject h, final boolean newestFirst) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : records.values()) {
            if (str(r, "hostId").equals(str(h, "objectId"))) {
                list.add(r);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(a.get("createdAt").getAsLong(), b.get("createdAt").getAsLong()) * (newestFirst ? -1 : 1));
        return list;
    }

    /** state 1 follows, 0 unfollows; the fan count changes only when the follow state does. */
    private JsonObject attention(JsonObject h, String uid, String state) {
        if (!follows.containsKey(uid)) {
            follows.put(uid, new HashSet<String>());
        }
        Set<String> followed = follows.get(uid);
        int count = h.get("fanCount").getAsInt();
        if ("1".equals(state)) {
            count += followed.add(str(h, "objectId")) ? 1 : 0;
        } else if ("0".equals(state)) {
            count -= followed.remove(str(h, "objectId")) ? 1 : 0;
        } else {
            throw new ApiError(400, 40000, "state must be 0 or 1");
        }
        h.addProperty("fanCount", count);
        return obj("number", count);
    }

    /** Checks the room's rules, adds the user to its members and tells how to watch it. */
    private JsonObject enterRoom(JsonObject h, String uid, String userName, HttpExchange ex) {
        if (h.has("closed") && h.get("closed").getAsBoolean()) {
            throw new ApiError(404, 40415, "The room is closed");
        }
        checkLevel(h, uid);
        if (strings(h, "kicked").contains(uid)) {
            throw new ApiError(403, 46000, "The user was kicked from this room");
        }
        if (!uid.isEmpty()) {
            List<JsonObject> list = members.get(str(h, "objectId"));
            removeMember(list, uid);
            list.add(0, member(uid, userName));
        }
        String prevue = prevueEnd(h) > System.currentTimeMillis() ? str(h, "prevueUrl") : "";
        // A prevue image is loaded as it is, so a server path is made absolute.
        if (prevue.startsWith("/")) {
            prevue = "http://" + ex.getRequestHeaders().getFirst("Host") + prevue;
        }
        boolean muzzled = strings(h, "muzzled").contains(uid);
        return obj("rtmp", str(h, "rtmp"), "prevueUrl", prevue, "muzzled", muzzled, "time", muzzled ? -1 : 0,
                "verifyTime", verifyTime(h));
    }

    private JsonObject sendGift(String giftId, String uid, JsonObject h) {
        JsonObject gift = gifts.get(giftId);
        if (gift == null) {
            throw new ApiError(404, 40400, "No such gift");
        }
        JsonObject user = users.get(uid);
        int integral = user.get("integral").getAsInt();
        int price = gift.get("price").getAsInt();
        if (integral < price) {
            throw new ApiError(400, 801, "Not enough integral: " + integral + " < " + price);
        }
        user.addProperty("integral", integral - price);
        return obj("currIntegral", integral - price, "hostId", str(h, "objectId"));
    }

    /** Takes a chat message for judgement; it is judged once the room's verifyTime has passed. */
    private JsonObject judge(String imRoomId, String uid, String content) {
        hostBy("imRoomId", imRoomId);
        if (content == null || content.isEmpty()) {
            throw new ApiError(400, 40000, "Empty content");
        }
        JsonObject j = obj("objectId", "judge" + (++nextId), "imRoomId", imRoomId, "userId", uid, "content", content,
                "status", 1, "createdAt", System.currentTimeMillis());
        judgements.put(str(j, "objectId"), j);
        return j;
    }

    /**
     * Of the asked-for comments, those judged by now: status 2 when clean, 3 with a banned word.
     * Comments still pending are left out, so the app keeps asking for them.
     */
    private JsonArray judgeResults(String imRoomId, String uid, byte[] body) {
        long wait = verifyTime(hostBy("imRoomId", imRoomId)) * 1000L;
        JsonArray out = new JsonArray();
        for (JsonElement e : gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonArray.class)) {
            JsonObject j = judgements.get(str(e.getAsJsonObject(), "objectId"));
            if (j == null || !str(j, "imRoomId").equals(imRoomId) || !str(j, "userId").equals(uid)
                    || System.currentTimeMillis() < j.get("createdAt").getAsLong() + wait) {
                continue;
            }
            int status = 2;
            for (String word : bannedWords) {
                if (str(j, "content").toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
                    status = 3;
                }
            }
            j.addProperty("status", status);
            out.add(j);
        }
        return out;
    }

    private JsonObject member(String id, String name) {
        JsonObject user = users.get(id);
        return obj("id", id, "name", name != null && !name.isEmpty() ? name : user != null ? str(user, "name") : id,
                "icon", user != null ? str(user, "icon") : "");
    }

    private static void removeMember(List<JsonObject> list, String id) {
        for (Iterator<JsonObject> it = list.iterator(); it.hasNext(); ) {
            if (str(it.next(), "id").equals(id)) {
                it.remove();
            }
        }
    }

    private JsonObject host(String id) {
        if (id == null || !hosts.containsKey(id)) {
            throw new ApiError(404, 40400, "No such host: " + id);
        }
        return hosts.get(id);
    }

    /** The host whose field (roomId, imRoomId) has the value. */
    private JsonObject hostBy(String field, String value) {
        for (JsonObject h : hosts.values()) {
            if (str(h, field).equals(value)) {
                return h;
            }
        }
        throw new ApiError(404, 40400, "No such " + field + ": " + value);
    }

    private String signedIn(String uid) {
        if (!users.containsKey(uid)) {
            throw new ApiError(401, 40100, "Not signed in");
        }
        return uid;
    }

    /** A host with levels admits only users whose level is listed; no levels admits everyone. */
    private void checkLevel(JsonObject h, String uid) {
        String levels = str(h, "levels");
        String level = users.containsKey(uid) ? str(users.get(uid), "level") : "0";
        if (!levels.isEmpty() && !Arrays.asList(levels.split(",")).contains(level)) {
            throw new ApiError(403, 40431, "Level " + level + " may not watch this host (levels " + levels + ")");
        }
    }

    private static int verifyTime(JsonObject h) {
        return h.has("verifyTime") ? h.get("verifyTime").getAsInt() : 0;
    }

    private static JsonObject page(List<JsonElement> all, Map<String, String> q) {
        int skip = q.containsKey("skip") ? Integer.parseInt(q.get("skip")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 100;
        JsonArray results = new JsonArray();
        for (int i = Math.max(skip, 0); i < all.size() && i < skip + limit; i++) {
            results.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        o.add("results", results);
        return o;
    }

    /** A JSON object of the given key/value pairs. */
    private JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], gson.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    private static Map<String, JsonObject> index(JsonObject data, String list, String key) {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        for (JsonElement e : data.getAsJsonArray(list)) {
            map.put(str(e.getAsJsonObject(), key), e.getAsJsonObject());
        }
        return map;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
