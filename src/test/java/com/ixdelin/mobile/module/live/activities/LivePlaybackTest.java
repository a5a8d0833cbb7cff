/*
 * Robolectric tests for the three player screens (recording playback, viewer and room), run
 * against the stub HTTP and chat servers of the shared base. Hosts are fetched from the stub API
 * and passed as the intent extra. The player view's private fields (path, duration and the
 * listeners) are read or set reflectively, so the tests can fire playback events that no real
 * stream would produce. A socket client called bob logs into the chat server and joins a room, so
 * the tests can read what the app sends and inject messages of their own. Main-looper time is
 * advanced with idle to fire the retry, countdown and polling timers.
 */
package com.ixdelin.mobile.module.live.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.live.LiveTestBase;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.models.*;
import com.pili.pldroid.player.*;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

public class LivePlaybackTest extends LiveTestBase {
    /**
     * The live address that the viewer and room screens must play for host h1.
     */
    private static final String H1 = "rtmp://localhost/live/h1";
    /**
     * bobJoins opens bob's socket and streams, bobSays and bobReads use them, and each test that
     * calls bobJoins closes the socket itself.
     */
    private Socket bob;
    private BufferedReader bobIn;
    private PrintWriter bobOut;

    /**
     * Takes the first element of results from the stub API's hosts/<id> response, so the Host has
     * exactly the server's fields. It then sets the record id, which is null for the live screens.
     */
    private Host host(String hostId, String record) throws Exception {
        Reader r = new InputStreamReader(new URL(context.getString(R.string.api_base_url) + "hosts/" + hostId).openStream());
        Host h = new Gson().fromJson(new Gson().fromJson(r, JsonObject.class).getAsJsonArray("results").get(0), Host.class);
        h.setRecentRecordId(record);
        return h;
    }

    private <T extends Activity> ActivityController<T> start(Class<T> c, String hostId, String record) throws Exception {
        return Robolectric.buildActivity(c, new Intent(context, c).putExtra("intent_key_host", host(hostId, record))).setup();
    }

    /**
     * Starts a screen and waits until its roomInfo field is set, so the room details have arrived
     * before the test goes on.
     */
    private <T extends Activity> ActivityController<T> enter(Class<T> c, String hostId) throws Exception {
        ActivityController<T> a = start(c, hostId, null);
        assertTrue(await(() -> field(a.get(), "roomInfo") != null));
        return a;
    }

    private static PLVideoTextureView player(Activity a) {
        return a.findViewById(R.id.PLVideoTextureView);
    }

    /**
     * Requires both the playing state and the exact path, so a player playing some other address
     * does not count.
     */
    private static boolean plays(PLVideoTextureView v, String path) throws Exception {
        return v.isPlaying() && path.equals(field(v, "path"));
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void bobJoins(String room) throws Exception {
        String chat = context.getString(R.string.im_server_address);
        // The greedy .* removes everything up to the last colon, leaving the port: for example,
        // host:5000 gives 5000.
        bob = new Socket("localhost", Integer.parseInt(chat.replaceAll(".*:", "")));
        // A ten-second read timeout makes a missing line fail the test instead of blocking it.
        bob.setSoTimeout(10_000);
        bobIn = new BufferedReader(new InputStreamReader(bob.getInputStream(), "UTF-8"));
        bobOut = new PrintWriter(bob.getOutputStream(), true);
        bobOut.println("{\"op\":\"login\",\"client\":\"3\"}");
        bobOut.println("{\"op\":\"join\",\"room\":\"" + room + "\",\"members\":[\"3\"]}");
        // Waits for a line mentioning join, so bob is in the room before the app sends anything.
        bobReads("\"join\"");
    }

    private void bobSays(String room, String body) {
        bobOut.println("{\"op\":\"message\",\"room\":\"" + room + "\",\"remark\":\"Bob\",\"body\":\"" + body + "\"}");
    }

    /**
     * Skips lines until one contains text, then returns that line. If the server closes the
     * stream, readLine returns null and the contains call throws NullPointerException. A silent
     * server trips the socket timeout.
     */
    private String bobReads(String text) throws Exception {
        String line;
        do {
            line = bobIn.readLine();
        } while (!line.contains(text));
        return line;
    }

    /**
     * True if any entry in the activity's comments list has exactly this content.
     */
    private static boolean listed(Activity a, String text) throws Exception {
        return LiveTestBase.<List<Comment>>field(a, "comments").stream().anyMatch(c -> text.equals(c.getContent()));
    }

    @Test
    public void recordingPlaysPausesSeeksTurnsEndsAndSurvivesRecreation() throws Exception {
        ActivityController<PlayBackActivity> c = start(PlayBackActivity.class, "h1", "rec1");
        PLVideoTextureView v = player(c.get());
        assertTrue(await(() -> plays(v, "rtmp://localhost/vod/rec1")));
        // The same button toggles pause and play. Its drawable switches between ic_live_play while
        // paused and ic_live_suspend while playing.
        ImageButton button = c.get().findViewById(R.id.mlive_playback_comment);
        button.performClick();
        assertFalse(v.isPlaying());
        assertEquals(R.drawable.ic_live_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(v.isPlaying());
        assertEquals(R.drawable.ic_live_suspend, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The duration field is set by reflection because no stream ever loads. Seeking to 61 000
        // ms of 125 000 ms and idling one second then shows 01:01/02:05 on the bar and the label.
        Field d = v.getClass().getDeclaredField("duration");
        d.setAccessible(true);
        d.set(v, 125_000L);
        v.seekTo(61_000);
        idle(1);
        SeekBar bar = c.get().findViewById(R.id.mlive_playback_seekbar);
        TextView time = c.get().findViewById(R.id.mlive_playback_time);
        assertEquals(61_000, bar.getProgress());
        assertEquals("01:01/02:05", time.getText().toString());
        // A user change on the seek bar (fromUser true) seeks the player, and the label follows:
        // 30 000 ms shows as 00:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
        assertEquals(30_000, v.getCurrentPosition());
        assertEquals("00:30/02:05", time.getText().toString());

        // A taller-than-wide video (720x1280) leaves the orientation unspecified, and a wider one
        // (1280x720) requests landscape.
        PLOnVideoSizeChangedListener size = field(v, "onVideoSizeChangedListener");
        size.onVideoSizeChanged(720, 1280);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, c.get().getRequestedOrientation());
        size.onVideoSizeChanged(1280, 720);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, c.get().getRequestedOrientation());

        // The record id is changed before recreate, yet the new screen still plays rec1. The
        // address it plays is therefore kept across recreation, not rebuilt from the changed host.
        LiveTestBase.<Host>field(c.get(), "host").setRecentRecordId("rec2");
        c.recreate();
        settle();
        PLVideoTextureView again = player(c.get());
        assertTrue(plays(again, "rtmp://localhost/vod/rec1"));
        // The host info screen answers the recreated screen, whose info dialog was never opened.
        Host followed = host("h1", "rec1");
        followed.setCare(true);
        // Request code 11 with a followed Host hides the follow button, even though this instance
        // never opened the info screen.
        shadowOf(c.get()).callOnActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("intent_key_host_info", followed));
        assertEquals(View.GONE, c.get().findViewById(R.id.mlive_playback_attetion).getVisibility());
        ((PLOnCompletionListener) field(again, "onCompletionListener")).onCompletion();
        assertTrue(c.get().isFinishing());
        assertEquals(c.get().getString(R.string.mlive_room_exit_exception), ShadowToast.getTextOfLatestToast());

        // Recreated before the record URL came: the new screen asks for it and plays it.
        ActivityController<PlayBackActivity> early = Robolectric.buildActivity(PlayBackActivity.class,
                new Intent(context, PlayBackActivity.class).putExtra("intent_key_host", host("h1", "rec1")));
        // setup and recreate both run while this thread holds the server object's monitor.
        synchronized (server) {
            early.setup().recreate();
        }
        assertTrue(await(() -> plays(player(early.get()), "rtmp://localhost/vod/rec1")));

        // Error -3 finishes the screen with the video_loading toast, and -2 finishes it with the
        // room exit toast.
        for (int code : new int[]{-3, -2}) {
            PlayBackActivity a = start(PlayBackActivity.class, "h1", "rec1").get();
            ((PLOnErrorListener) field(player(a), "onErrorListener")).onError(code);
            assertTrue(a.isFinishing());
            assertEquals(a.getString(code == -3 ? R.string.video_loading : R.string.mlive_room_exit_exception), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void viewerAndRoomPlayRetryPauseAndAskAgainUntilAnAddressComes() throws Exception {
        // The viewer and the room screen run the same checks, and server.reset() runs before each
        // pass.
        for (Class<? extends Activity> c : new Class[]{ViewActivity.class, RoomActivity.class}) {
            server.reset();
            ActivityController<? extends Activity> a = start(c, "h1", null);
            PLVideoTextureView v = player(a.get());
            assertTrue(await(() -> plays(v, H1)));
            // Pausing the activity must stop the player.
            a.pause();
            assertFalse(v.isPlaying());
            a.resume();
            PLOnErrorListener errors = field(v, "onErrorListener");
            // Before each event the player seeks to 5000, and the position afterwards shows how
            // the screen responded. After -2 and -4 the position is 0; after -3, -9 and a prepared
            // event it stays 5000. None of these events finishes the screen.
            for (int code : new int[]{-3, -9, -2, -4, 0, -2, -4}) {
                v.seekTo(5000);
                if (code == 0) {
                    ((PLOnPreparedListener) field(v, "onPreparedListener")).onPrepared(0);
                } else {
                    errors.onError(code);
                }
                assertEquals(code == -2 || code == -4 ? 0 : 5000, v.getCurrentPosition());
                assertFalse(a.get().isFinishing());
            }
            // One more -2 after the sequence finishes the screen.
            errors.onError(-2);
            assertTrue(a.get().isFinishing());

            // Host h2 has no address yet, so the path starts null. After 30 s of looper time the
            // screen has asked again and set an empty path.
            PLVideoTextureView w = player(enter(c, "h2").get());
            assertNull(field(w, "path"));
            idle(30);
            assertTrue(await(() -> "".equals(field(w, "path"))));
            // Writes a copy of the stub data in which the host at index 1 has an rtmp address.
            // stub.data points at this copy only while the server resets. The next 30 s of looper
            // time lets the screen ask again, and it must then play the new address.
            JsonObject data = new Gson().fromJson(new FileReader("stubs/server/data.json"), JsonObject.class);
            data.getAsJsonArray("hosts").get(1).getAsJsonObject().addProperty("rtmp", "rtmp://localhost/live/h2");
            File f = new File("target/h2.json");
            Files.write(f.toPath(), data.toString().getBytes());
            System.setProperty("stub.data", f.getPath());
            server.reset();
            System.clearProperty("stub.data");
            idle(30);
            assertTrue(await(() -> plays(w, "rtmp://localhost/live/h2")));
        }
    }

    /**
     * Waits until the countdown shows, then matches its text against the format string filled with
     * a time regex, so one check covers any remaining seconds.
     */
    private static TextView countDown(Activity a, String time) throws Exception {
        TextView t = a.findViewById(R.id.count_down_view);
        assertTrue(await(() -> t.getVisibility() == View.VISIBLE));
        assertTrue(t.getText().toString().matches(a.getString(R.string.mlive_item_count_down, time)));
        return t;
    }

    @Test
    public void prevueCountsDownAndTheRoomInfoIsFetchedAtItsEnd() throws Exception {
        // Host h6's prevue is 50 to 59 minutes away, and the preview image shows while the
        // countdown runs.
        RoomActivity a = enter(RoomActivity.class, "h6").get();
        countDown(a, "00:5\\d:\\d\\d");
        assertEquals(View.VISIBLE, a.findViewById(R.id.preview_image_view).getVisibility());

        ActivityController<RoomActivity> left = enter(RoomActivity.class, "h7");
        PLVideoTextureView gone = player(left.get());
        // A first h7 room is paused, stopped and destroyed before the second one opens.
        left.pause().stop().destroy();
        a = enter(RoomActivity.class, "h7").get();
        PLVideoTextureView v = player(a);
        // Before the start, the player holds the prevue address and the countdown shows under
        // three minutes.
        assertEquals("rtmp://localhost/prevue/h7", field(v, "path"));
        TextView video = countDown(a, "00:0[0-2]:\\d\\d");
        // After 121 s of looper time the countdown is hidden, and the room info fetched at its end
        // supplies the live address.
        idle(121);
        assertEquals(View.GONE, video.getVisibility());
        assertTrue(await(() -> plays(v, "rtmp://localhost/live/h7")));
        // The destroyed room's player ends with no path, so the first room does not keep its
        // stream.
        assertNull(field(gone, "path"));
    }

    @Test
    public void danmakuIsSentDrawnReceivedAndSet() throws Exception {
        // bob joins im2 before the room opens, so he receives what the app sends there.
        bobJoins("im2");
        ActivityController<RoomActivity> c = start(RoomActivity.class, "h2", null);
        RoomActivity a = c.get();
        assertTrue(await(() -> field(a, "enterMessageSent")));
        View view = a.findViewById(R.id.danmaku_view);
        List<BaseDanmaku> drawn = field(view, "danmakus");
        a.findViewById(R.id.mlive_room_comment).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // The switch makes the input a danmaku. The sent text is drawn locally with a green border
        // and goes out prefixed with bulletSubtitle:.
        input.findViewById(R.id.danmaku_switch).performClick();
        ((EditText) input.findViewById(R.id.chat_input)).setText("hello");
        input.findViewById(R.id.chat_send).performClick();
        assertEquals("hello", drawn.get(0).text.toString());
        assertEquals(Color.GREEN, drawn.get(0).borderColor);
        bobReads("\"body\":\"bulletSubtitle:hello\"");
        // An incoming prefixed message is drawn with the prefix removed and no border, while an
        // unprefixed one goes to the comment list. Waiting for the plain line relies on the server
        // delivering both messages in order.
        bobSays("im2", "bulletSubtitle:hi all");
        bobSays("im2", "plain");
        assertTrue(await(() -> listed(a, "plain")));
        assertEquals("hi all", drawn.get(1).text.toString());
        assertEquals(0, drawn.get(1).borderColor);
        // Neither danmaku, sent or received, appears in the comment list.
        assertFalse(listed(a, "hello") || listed(a, "bulletSubtitle:hi all"));
        bob.close();

        // The danmaku view starts hidden. The settings screen then turns it on and sets the seek
        // bar to 4, which shows in the room as a maximum of 5 visible items.
        assertFalse((Boolean) field(view, "shown"));
        a.findViewById(R.id.mlive_danmaku_setting).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(DanmakuSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The room is paused while the settings screen runs and resumed after it finishes, so the
        // new settings are in place when the room resumes.
        c.pause();
        Activity s = Robolectric.buildActivity(DanmakuSettingsActivity.class, settings).setup().get();
        s.findViewById(R.id.mlive_danmaku_settings_switch).performClick();
        ((SeekBar) s.findViewById(R.id.mlive_danmaku_settings_seekbar)).setProgress(4);
        s.finish();
        c.resume();
        assertEquals(5, ((DanmakuContext) field(a, "danmakuContext")).getMaximumVisibleSizeInScreen());
        assertTrue((Boolean) field(view, "shown"));
    }

    /**
     * Reports a video size, which decides between portrait and landscape full screen, then taps
     * zoom out.
     */
    private static void zoomOut(Activity a, int width, int height) throws Exception {
        ((PLOnVideoSizeChangedListener) field(player(a), "onVideoSizeChangedListener")).onVideoSizeChanged(width, height);
        a.findViewById(R.id.mlive_room_zoom_out).performClick();
    }

    /**
     * In full screen the action area, user info, comment list and zoom-in button show and the
     * centre area is hidden; outside full screen it is the reverse.
     */
    private static void assertFullScreen(Activity a, boolean full) {
        for (int id : new int[]{R.id.mlive_action_area, R.id.mlive_room_user_info_area, R.id.mlive_room_comment_list, R.id.mlive_room_zoom_in}) {
            assertEquals(full, a.findViewById(id).isShown());
        }
        assertEquals(!full, a.findViewById(R.id.mlive_activity_room_center_area).isShown());
    }

    @Test
    public void portraitFullScreenAndZoomInExitAndBackLeaveIt() throws Exception {
        RoomActivity a = enter(RoomActivity.class, "h1").get();
        ViewGroup.LayoutParams video = player(a).getLayoutParams();
        // Zero stands for the back key here. Zoom in, exit and back must each leave full screen
        // without finishing, and only the exit click afterwards, outside full screen, finishes.
        for (int id : new int[]{R.id.mlive_room_zoom_in, R.id.mlive_room_exit, 0}) {
            zoomOut(a, 720, 1280);
            // A portrait video in full screen fills its parent in both directions.
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.width);
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.height);
            assertFullScreen(a, true);
            if (id == 0) {
                a.onBackPressed();
            } else {
                a.findViewById(id).performClick();
            }
            assertFullScreen(a, false);
            assertFalse(a.isFinishing());
        }
        a.findViewById(R.id.mlive_room_exit).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void landscapeFullScreenKeepsTheRoomOnRecreation() throws Exception {
        bobJoins("im1");
        ActivityController<RoomActivity> c = start(RoomActivity.class, "h1", null);
        assertTrue(await(() -> field(c.get(), "enterMessageSent")));
        // bob waits for the entry notice and then posts one line, so the recreated room can be
        // checked for the chat history as well as the stream.
        bobReads("enterRoom:1:");
        bobSays("im1", "before");
        assertTrue(await(() -> listed(c.get(), "before")));
        zoomOut(c.get(), 1280, 720);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, c.get().getRequestedOrientation());

        // The recreated room must play H1 from the position it was given, keep the earlier chat
        // line and stay in full screen.
        c.recreate();
        RoomActivity b = c.get();
        player(b).seekTo(5000);
        settle();
        assertTrue(plays(player(b), H1) && player(b).getCurrentPosition() == 5000);
        assertTrue(listed(b, "before"));
        assertFullScreen(b, true);
        // bob then waits half a second for any line containing Room:. Receiving such a line fails
        // the test, while the timeout passes it, so recreation sends no second room notice.
        bob.setSoTimeout(500);
        try {
            fail(bobReads("Room:"));
        } catch (SocketTimeoutException expected) {
            bob.close();
        }
    }
}
