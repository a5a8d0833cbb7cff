/*
 * Drives the room screen's chat against a local chat relay, with Peer threads acting as other
 * relay clients that send lines and record what they receive. Each test builds a RoomActivity for
 * a host fetched from the test server and waits with await until room info is in and the enter
 * message has gone out. It then sends relay messages and checks the comment list, the member list,
 * toasts or whether the screen is finishing. Rows are read by asking the comment list's adapter
 * for a fresh view at a position, so they reflect the adapter's data rather than what is laid out.
 * Screens are paused, stopped and destroyed at the end of each test.
 */
package com.ixdelin.mobile.module.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.live.LiveTestBase;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.RoomMember;
import com.ixdelin.mobile.module.live.widgets.ChatInputDialog;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoomChatTest extends LiveTestBase {

    @Test
    public void chatIsRefusedBeforeRoomInfoThenGoesBothWays() throws Exception {
        // This peer joins relay room im2 as client 3 before the screen exists, so it is already
        // there to receive the screen's enter message.
        Peer bob = new Peer("3", "im2");
        // Only onCreate runs here, so room info has not been loaded yet.
        ActivityController<RoomActivity> c = room("h2").create();
        RoomActivity a = c.get();
        // Sending before room info is refused with a toast, and the input the helper returns is
        // left empty.
        assertEquals("", say(a, "early").getText().toString());
        assertEquals("The live show has not started yet", ShadowToast.getTextOfLatestToast());
        c.start().postCreate(null).resume().visible();
        // The enter message carries the user id 1, but the screen only counts as entered once that
        // user also heads the member list.
        assertTrue(await(() -> bob.has("system enterRoom:1:") && entered(a)));
        int rows = rows(a).getCount();
        // A blank message is dropped: the first "message" line the peer sees and the single new
        // row both come from the next send.
        say(a, "  ");
        say(a, "hi bob");
        assertTrue(await(() -> bob.has("message hi bob")));
        assertEquals("message hi bob", bob.first("message"));
        assertEquals(rows + 1, rows(a).getCount());
        assertEquals("Alice:hi bob", row(a, rows).getText().toString());

        // The remark is the name shown before the colon in the row, and the body is the text after
        // it.
        bob.send("message", "Bob", "hello");
        assertTrue(await(() -> rows(a).getCount() == rows + 2));
        assertEquals("Bob:hello", row(a, rows + 1).getText().toString());
        assertEquals(color(R.color.mlive_room_member), spanColor(row(a, rows + 1)));
        // This peer logs in with the host's id h2 and joins no room, yet send still targets im2.
        // Its row gets mlive_room_own, while the peer above got mlive_room_member.
        new Peer("h2", null).send("message", "Ben", "welcome");
        assertTrue(await(() -> rows(a).getCount() == rows + 3));
        assertEquals("Ben:welcome", row(a, rows + 2).getText().toString());
        assertEquals(color(R.color.mlive_room_own), spanColor(row(a, rows + 2)));
        c.pause().stop().destroy();
    }

    @Test
    public void viewersEnteringAndLeavingChangeMembersAndComments() throws Exception {
        Peer gus = new Peer("7", "im2");
        ActivityController<RoomActivity> c = open("h2");
        RoomActivity a = c.get();
        // The body the screen sends holds the user id, the icon path and the relay room, separated
        // by colons.
        assertTrue(await(() -> gus.has("system enterRoom:1:/files/icon-u1.png:im2")));
        List<RoomMember> members = field(a, "roomMembers");
        TextView number = a.findViewById(R.id.mlive_room_member_no);
        // Baselines are taken after entry, because the member list, the comment list and the count
        // label already include the screen's own entry.
        int count = members.size(), rows = rows(a).getCount(), shown = Integer.parseInt(number.getText().toString());

        // The new viewer is put first in roomMembers, and the count label goes up by one.
        gus.send("system", "Gus", "enterRoom:7:/files/icon-7.png:im2");
        assertTrue(await(() -> members.size() == count + 1));
        assertEquals("Gus", members.get(0).getName());
        assertEquals(String.valueOf(shown + 1), number.getText().toString());
        // Each entry or exit also adds a System row at the end of the comment list.
        assertEquals("System:Gus joined the room", row(a, rows).getText().toString());

        gus.send("system", "Gus", "leaveRoom:7:im2");
        assertTrue(await(() -> members.size() == count));
        assertEquals(String.valueOf(shown), number.getText().toString());
        assertEquals("System:Gus left the room", row(a, rows + 1).getText().toString());

        // Destroying the screen sends a leaveRoom for user 1 to its relay room.
        c.pause().stop().destroy();
        assertTrue(await(() -> gus.has("system leaveRoom:1:im2")));
    }

    @Test
    public void adminMutesKicksAndClosesFromTheRelay() throws Exception {
        Peer admin = new Peer("admin", null);
        ActivityController<RoomActivity> c = open("h2");
        RoomActivity a = c.get();
        List<RoomMember> members = field(a, "roomMembers");
        int count = members.size(), rows = rows(a).getCount();
        // The first body names room im1 although the peer sends on im2, the second asks to close
        // im2, and the third names member 3 in im2.
        admin.send("system", "Admin", "forbidDance:1:0:im1");
        admin.send("system", "Admin", "close:im2");
        admin.send("system", "Admin", "forbidDance:3:0:im2");
        // Across those three messages the checks see one member gone and one row added, and the
        // screen stays open.
        assertTrue(await(() -> members.size() == count - 1));
        assertFalse(a.isFinishing());
        assertEquals(rows + 1, rows(a).getCount());

        // Each mute or unmute notice for the user adds a row, so after this one the list holds
        // rows + 2.
        admin.send("system", "Admin", "muzzledEnable:1:20:im2");
        assertTrue(await(() -> "You have been muted".equals(ShadowToast.getTextOfLatestToast())));
        ShadowToast.reset();
        // While the user is muted, sending is refused with the same toast.
        say(a, "quiet?");
        assertEquals("You have been muted", ShadowToast.getTextOfLatestToast());
        // Ten seconds in, the list still holds rows + 2, so that attempt was refused too. After 21
        // s in all, the next message lands at index rows + 2.
        idle(10);
        say(a, "quiet?");
        assertEquals(rows + 2, rows(a).getCount());
        idle(11);
        say(a, "free");
        assertEquals("Alice:free", row(a, rows + 2).getText().toString());

        // These two notices take rows + 3 and rows + 4, so the next message of the user's own is
        // at rows + 5.
        admin.send("system", "Admin", "muzzledEnable:1:-1:im2");
        admin.send("system", "Admin", "muzzledDisable:1:0:im2");
        assertTrue(await(() -> "You can speak again".equals(ShadowToast.getTextOfLatestToast())));
        say(a, "again");
        assertEquals("Alice:again", row(a, rows + 5).getText().toString());

        // Removing the user's own id 1 from im2 finishes the screen and shows a toast.
        admin.send("system", "Admin", "forbidDance:1:0:im2");
        assertTrue(await(a::isFinishing));
        assertEquals("You have been removed from this room", ShadowToast.getTextOfLatestToast());

        ActivityController<RoomActivity> h1 = open("h1");
        // send routes a close: body to the room it names, here im1, and that closes the h1 screen.
        admin.send("system", "Admin", "close:im1");
        assertTrue(await(h1.get()::isFinishing));
        h1.pause().stop().destroy();
        c.pause().stop().destroy();
    }

    @Test
    public void everyOpenedScreenLogsSessionAndReportsOnlineUntilLeft() throws Exception {
        // The loop runs four rounds: each of the two screen types with host h1 and with host h11.
        for (Class<? extends BaseLiveActivity> type : new Class[]{ViewActivity.class, RoomActivity.class}) {
            for (String hostId : new String[]{"h1", "h11"}) {
                // The log is cleared each round, so logged only sees this screen's events.
                ShadowLog.reset();
                Intent intent = intent(type, hostId);
                String name = ((Host) intent.getSerializableExtra("intent_key_host")).getName();
                ActivityController<? extends BaseLiveActivity> c = Robolectric.buildActivity(type, intent).setup();
                // The open-session event is already logged during setup, before room info arrives.
                assertTrue(logged("ViewerOpenSessionEvent", "hostId=" + hostId));
                assertTrue(await(() -> field(c.get(), "roomInfo") != null));
                settle();
                // After settling there is still no online-reporting thread, because no video size
                // has been reported yet.
                assertTrue(field(c.get(), "onlineThread") == null);
                // The width differs per screen and host so each round's event can be told apart.
                // RoomActivity with h1 gives 542 and 542 * 16 / 9 = 963, and ViewActivity with h11
                // gives 363 and 645.
                int w = (type == RoomActivity.class ? 540 : 360) + hostId.length();
                // The listener is read from the video view's private field and called directly, as
                // the player would call it.
                PLOnVideoSizeChangedListener size = field(c.get().findViewById(R.id.PLVideoTextureView), "onVideoSizeChangedListener");
                size.onVideoSizeChanged(w, w * 16 / 9);
                // A ViewerOnlineEvent must carry both the reported size and the host's name.
                assertTrue(await(() -> logged("ViewerOnlineEvent", "videoSize=" + w + "*" + w * 16 / 9)
                        && logged("ViewerOnlineEvent", "hostName=" + name)));
                c.pause().stop().destroy();
                // Left: the thread ends at its next check, woken here instead of after its 10 s sleep.
                Thread thread = field(c.get(), "onlineThread");
                thread.interrupt();
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /**
     * Scans tag MLAnalytics2 for a message that starts with the event name followed by " {" and
     * contains detail anywhere in it.
     */
    private static boolean logged(String event, String detail) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MLAnalytics2")) {
            if (item.msg.startsWith(event + " {") && item.msg.contains(detail)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Host comes from RoomEntryTest.host, which fetches it from the test server.
     */
    private Intent intent(Class<?> type, String hostId) throws Exception {
        return new Intent(context, type).putExtra("intent_key_host", RoomEntryTest.host(hostId));
    }

    /**
     * The controller is left unbuilt, so a test can step through the lifecycle by hand.
     */
    private ActivityController<RoomActivity> room(String hostId) throws Exception {
        return Robolectric.buildActivity(RoomActivity.class, intent(RoomActivity.class, hostId));
    }

    private ActivityController<RoomActivity> open(String hostId) throws Exception {
        ActivityController<RoomActivity> c = room(hostId).setup();
        assertTrue(await(() -> entered(c.get())));
        return c;
    }

    /** Room info in, enter message sent, and the user on top of the members once it came back. */
    private static boolean entered(RoomActivity a) throws Exception {
        List<RoomMember> members = field(a, "roomMembers");
        // All three must hold: the enterMessageSent flag is set, the member list is not empty, and
        // its first member equals a RoomMember made from id 1 alone.
        return (boolean) field(a, "enterMessageSent") && !members.isEmpty() && members.get(0).equals(new RoomMember("1", null, null));
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock so that delayed tasks run, such as the end of a mute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Types into the chat dialog and taps send; returns the dialog's input. */
    private EditText say(RoomActivity a, String text) throws Exception {
        // The bar's input opens the chat dialog, which is then read from the activity's
        // chatInputDialog field.
        a.findViewById(R.id.chat_input2).performClick();
        ChatInputDialog dialog = field(a, "chatInputDialog");
        EditText input = dialog.findViewById(R.id.chat_input);
        input.setText(text);
        dialog.findViewById(R.id.chat_send).performClick();
        return input;
    }

    private ListView rows(RoomActivity a) throws Exception {
        return field(a, "tabCommentList");
    }

    private TextView row(RoomActivity a, int position) throws Exception {
        // Passes no recycled view, so the adapter builds and binds a new one for that position.
        return (TextView) rows(a).getAdapter().getView(position, null, rows(a));
    }

    private int color(int res) {
        return context.getResources().getColor(res);
    }

    private static int spanColor(TextView row) {
        // Takes the first ForegroundColorSpan over the first character, which is the span on the
        // nickname. This throws if there is none.
        return ((Spanned) row.getText()).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    /** Another party on the chat relay: one socket, every line it gets kept as "op body". */
    private class Peer extends Thread {
        /**
         * The reader thread appends to this list while the test thread reads it, hence a
         * copy-on-write list.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        final Socket socket;
        final PrintWriter out;

        Peer(String id, String room) throws Exception {
            String chat = context.getString(R.string.im_server_address);
            // The port is whatever follows the last colon in im_server_address, and the host is
            // always localhost.
            socket = new Socket("localhost", Integer.parseInt(chat.substring(chat.lastIndexOf(':') + 1)));
            // Auto-flush is on, so each println reaches the relay at once.
            out = new PrintWriter(socket.getOutputStream(), true);
            // The thread is a daemon so that a reader blocked on the socket does not keep the JVM
            // running.
            setDaemon(true);
            // The reader starts before login so that the relay's reply to the login is not missed.
            start();
            out.println(new JSONObject().put("op", "login").put("client", id));
            if (room != null) {
                out.println(new JSONObject().put("op", "join").put("room", room).put("members", new org.json.JSONArray().put(id)));
            }
            // Waits for the relay's echo of the last op sent: join when a room was given, login
            // otherwise.
            assertTrue(await(() -> has(room == null ? "login " : "join ")));
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // The loop ends when the relay closes the stream, and any failure simply ends the
                // thread.
                for (String line; (line = in.readLine()) != null; ) {
                    JSONObject o = new JSONObject(line);
                    // A missing op or body becomes an empty string, so a reply without a body is
                    // kept as the op plus a space.
                    got.add(o.optString("op") + " " + o.optString("body"));
                }
            } catch (Exception ignored) {
            }
        }

        /** Sends to im2, or to the room that a "close:" body names. */
        void send(String op, String remark, String body) throws Exception {
            // For example, "close:im1" goes to room im1, and every other body goes to im2.
            String room = body.startsWith("close:") ? body.substring(6) : "im2";
            out.println(new JSONObject().put("op", op).put("room", room).put("remark", remark).put("body", body));
        }

        boolean has(String prefix) {
            return first(prefix) != null;
        }

        String first(String prefix) {
            for (String line : got) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            return null;
        }
    }
}
