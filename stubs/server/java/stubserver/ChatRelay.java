// Stand-in for the live module's chat server (not reachable from here): a relay of room messages.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chat relay of the stub server: stands in for the MaxLeap IM server that the live room's chat
 * client (com.maxleap.im.MLParrot in stubs/android) talks to. TCP on localhost, one JSON object
 * a line (UTF-8), so a plain TCP client can act as another viewer or as the room's admin.
 *
 * client -> relay
 *   {"op":"login","client":"2"}                                    this connection is user 2
 *   {"op":"join","room":"im1","members":["2"]}                      adds users 2.. to room im1
 *   {"op":"message","room":"im1","remark":"Bob","body":"hi"}        room message
 *   {"op":"system","room":"im1","remark":"Admin","body":"close:im1"} room system message
 * relay -> client
 *   {"op":"login","ok":true,"client":"2"}    (ok false for an empty client)
 *   {"op":"join","ok":true,"room":"im1"}
 *   {"op":"message"|"self"|"system","from":{"id":"2","gid":"im1"},"to":{"id":"im1"},"remark":"Bob","body":"hi"}
 *   {"op":"error","error":"..."}             bad line, unknown op, or not logged in
 *
 * Every op but login needs a logged-in connection. A room message goes to the connections of the
 * room's other members as "message" and to the sender's other connections as "self"; a system
 * message goes to the connections of every member (the sender's own included) as "system", and
 * its sender need not be a member. Messages are not acknowledged. Membership is by user id and
 * lasts until reset(); a closed connection is dropped from its user.
 */
public class ChatRelay {

    private final Gson gson = new Gson();
    private final int port;
    private ServerSocket server;
    private final Set<Conn> conns = new LinkedHashSet<>();
    private final Map<String, Set<String>> rooms = new HashMap<>();

    public ChatRelay(int port) {
        this.port = port;
    }

    public void start() {
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final ServerSocket listening = server;
        daemon(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Conn conn = new Conn(listening.accept());
                        synchronized (ChatRelay.this) {
                            conns.add(conn);
                        }
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(conn);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        reset();
    }

    /** Drops every connection and room. */
    public synchronized void reset() {
        for (Conn conn : new ArrayList<>(conns)) {
            conn.close();
        }
        conns.clear();
        rooms.clear();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "chat-relay");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Conn conn) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    if (!line.trim().isEmpty()) {
                        handle(conn, line);
                    }
                } catch (RuntimeException e) {
                    conn.send(error("bad line"));
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (this) {
                conns.remove(conn);
            }
            conn.close();
        }
    }

    private synchronized void handle(Conn conn, String line) {
        JsonObject o = gson.fromJson(line, JsonObject.class);
        String op = str(o, "op");
        String room = str(o, "room");
        if ("login".equals(op)) {
            String client = str(o, "client");
            conn.user = client.isEmpty() ? null : client;
            JsonObject reply = reply("login", conn.user != null);
            reply.addProperty("client", client);
            conn.send(reply);
        } else if (conn.user == null) {
            conn.send(error("not logged in"));
        } else if ("join".equals(op) && !room.isEmpty() && o.get("members") instanceof JsonArray) {
            Set<String> members = rooms.get(room);
            if (members == null) {
                members = new LinkedHashSet<>();
                rooms.put(room, members);
            }
            for (JsonElement member : o.getAsJsonArray("members")) {
                members.add(member.getAsString());
            }
            JsonObject reply = reply("join", true);
            reply.addProperty("room", room);
            conn.send(reply);
        } else if (("message".equals(op) || "system".equals(op)) && !room.isEmpty()) {
            Set<String> members = rooms.containsKey(room) ? rooms.get(room) : new LinkedHashSet<String>();
            for (Conn other : conns) {
                String kind = null;
                if ("system".equals(op)) {
                    kind = members.contains(other.user) ? "system" : null;
                } else if (conn.user.equals(other.user)) {
                    kind = other != conn ? "self" : null;
                } else if (members.contains(other.user)) {
                    kind = "message";
                }
                if (kind != null) {
                    other.send(delivery(kind, conn.user, room, str(o, "remark"), str(o, "body")));
                }
            }
        } else {
            conn.send(error("unknown op or missing room"));
        }
    }

    private static JsonObject delivery(String kind, String from, String room, String remark, String body) {
        JsonObject out = new JsonObject();
        out.addProperty("op", kind);
        JsonObject f = new JsonObject();
        f.addProperty("id", from);
        f.addProperty("gid", room);
        out.add("from", f);
        JsonObject t = new JsonObject();
        t.addProperty("id", room);
        out.add("to", t);
        out.addProperty("remark", remark);
        out.addProperty("body", body);
        return out;
    }

    private static JsonObject reply(String op, boolean ok) {
        JsonObject out = new JsonObject();
        out.addProperty("op", op);
        out.addProperty("ok", ok);
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("op", "error");
        out.addProperty("error", message);
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static class Conn {
        final Socket socket;
        Writer out;
        String user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(JsonObject o) {
            try {
                out.write(o + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
