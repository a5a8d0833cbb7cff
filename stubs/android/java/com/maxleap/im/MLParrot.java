// Stand-in for MaxLeap IM's chat client (not served by any registry): one socket to the chat relay
// of the stub server (protocol at the top of stubs/server/java/stubserver/ChatRelay.java) at the
// string resource im_server_address; handlers and results are called on the main thread.
package com.maxleap.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.maxleap.MaxLeap;
import com.maxleap.im.entity.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MLParrot {

    private static final String TAG = "MLParrot";
    private static final MLParrot INSTANCE = new MLParrot();

    private final List<SimpleDataHandler<Message>> messageHandlers = new CopyOnWriteArrayList<>();
    private final List<SimpleDataHandler<Message>> systemHandlers = new CopyOnWriteArrayList<>();
    private final List<SimpleDataHandler<Message>> selfHandlers = new CopyOnWriteArrayList<>();
    private final Queue<DataHandler<String>> pendingLogins = new ConcurrentLinkedQueue<>();
    private final Queue<DataHandler<Void>> pendingJoins = new ConcurrentLinkedQueue<>();
    // Connecting and writing happen in order on this thread; a reader thread per socket.
    private final Executor io = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "parrot-io");
            t.setDaemon(true);
            return t;
        }
    });
    private volatile IMSocketService.Options options;
    private Socket socket;
    private Writer out;

    public static MLParrot getInstance() {
        return INSTANCE;
    }

    public boolean isInited() {
        return options != null;
    }

    public IMSocketService.Options getBaseOptions() {
        return new IMSocketService.Options();
    }

    public void initWithCustomOptions(IMSocketService.Options options) {
        this.options = options;
    }

    /** Connects when there is no open socket, then logs in as the options' client. */
    public void login(final DataHandler<String> handler) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (options == null) {
                        throw new ParrotException("not initialised");
                    }
                    if (socket == null || socket.isClosed()) {
                        connect();
                    }
                    pendingLogins.add(handler);
                    write(new JSONObject().put("op", "login").put("client", options.client));
                } catch (Exception e) {
                    pendingLogins.remove(handler);
                    fail(handler, e);
                }
            }
        });
    }

    public void addRoomMembers(final String roomId, final List<String> users, final DataHandler<Void> handler) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    pendingJoins.add(handler);
                    write(new JSONObject().put("op", "join").put("room", roomId).put("members", new JSONArray(users)));
                } catch (Exception e) {
                    pendingJoins.remove(handler);
                    fail(handler, e);
                }
            }
        });
    }

    public void sendMessage(Message message, DataHandler<Void> handler) {
        send("message", message.getTo() == null ? null : message.getTo().getId(), message, handler);
    }

    public void sendRoomSystemMessage(String roomId, Message message, DataHandler<Void> handler) {
        send("system", roomId, message, handler);
    }

    public void onMessage(SimpleDataHandler<Message> handler) {
        add(messageHandlers, handler);
    }

    public void offMessage(SimpleDataHandler<Message> handler) {
        messageHandlers.remove(handler);
    }

    public void onSystemMessage(SimpleDataHandler<Message> handler) {
        add(systemHandlers, handler);
    }

    public void offSystemMessage(SimpleDataHandler<Message> handler) {
        systemHandlers.remove(handler);
    }

    public void onSelfMessage(SimpleDataHandler<Message> handler) {
        add(selfHandlers, handler);
    }

    public void offSelfMessage(SimpleDataHandler<Message> handler) {
        selfHandlers.remove(handler);
    }

    private static void add(List<SimpleDataHandler<Message>> handlers, SimpleDataHandler<Message> handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    // Messages are not acknowledged by the relay: a send succeeds once written.
    private void send(final String op, final String roomId, final Message message, final DataHandler<Void> handler) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (roomId == null) {
                        throw new ParrotException("no room");
                    }
                    write(new JSONObject().put("op", op).put("room", roomId)
                            .put("remark", message.getRemark()).put("body", message.getContent().getBody()));
                    succeed(handler, null);
                } catch (Exception e) {
                    fail(handler, e);
                }
            }
        });
    }

    private void connect() throws IOException {
        Context context = MaxLeap.getContext();
        String address = context.getString(context.getResources().getIdentifier("im_server_address", "string", context.getPackageName()));
        int colon = address.lastIndexOf(':');
        final Socket s = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        socket = s;
        out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s);
            }
        }, "parrot-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void write(JSONObject line) throws IOException, ParrotException {
        if (socket == null || socket.isClosed()) {
            throw new ParrotException("not connected");
        }
        out.write(line + "\n");
        out.flush();
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    dispatch(new JSONObject(line));
                } catch (JSONException e) {
                    Log.w(TAG, "unreadable line: " + line);
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            ParrotException closed = new ParrotException("connection closed");
            DataHandler<String> login;
            while ((login = pendingLogins.poll()) != null) {
                fail(login, closed);
            }
            DataHandler<Void> join;
            while ((join = pendingJoins.poll()) != null) {
                fail(join, closed);
            }
        }
    }

    private void dispatch(JSONObject o) {
        String op = o.optString("op");
        if ("login".equals(op)) {
            DataHandler<String> handler = pendingLogins.poll();
            if (o.optBoolean("ok")) {
                succeed(handler, o.optString("client"));
            } else {
                fail(handler, new ParrotException("login refused"));
            }
        } else if ("join".equals(op)) {
            DataHandler<Void> handler = pendingJoins.poll();
            if (o.optBoolean("ok")) {
                succeed(handler, null);
            } else {
                fail(handler, new ParrotException("join refused"));
            }
        } else if ("message".equals(op) || "system".equals(op) || "self".equals(op)) {
            JSONObject from = o.optJSONObject("from");
            JSONObject to = o.optJSONObject("to");
            final Message message = new Message(o.optString("body"), o.optString("remark"),
                    new Message.Peer(from == null ? "" : from.optString("id"), from == null ? "" : from.optString("gid")),
                    new Message.Peer(to == null ? "" : to.optString("id"), null));
            final List<SimpleDataHandler<Message>> handlers =
                    "message".equals(op) ? messageHandlers : "system".equals(op) ? systemHandlers : selfHandlers;
            post(new Runnable() {
                @Override
                public void run() {
                    for (SimpleDataHandler<Message> handler : handlers) {
                        handler.onSuccess(message);
                    }
                }
            });
        } else {
            Log.w(TAG, "relay: " + o);
        }
    }

    private static <T> void succeed(final DataHandler<T> handler, final T result) {
        if (handler != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onSuccess(result);
                }
            });
        }
    }

    private static void fail(final DataHandler<?> handler, final Exception e) {
        if (handler != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onError(e instanceof ParrotException ? (ParrotException) e : new ParrotException(e));
                }
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
