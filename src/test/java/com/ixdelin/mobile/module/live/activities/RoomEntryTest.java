/*
 * Checks how the room and viewing screens enter a room through the test server: which stream
 * plays, how the server's member count moves on entering and leaving, which failures close the
 * screen, and which advert and shortcut are shown. Static helpers fetch a Host or the member count
 * through LiveApiClient and block on a Result until its callback fires. open starts a screen with
 * either a Host or a bare id and records it in opened, which closeAll destroys after each test.
 * RoomChatTest reuses host.
 */
package com.ixdelin.mobile.module.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.LiveTestBase;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.RoomMember;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class RoomEntryTest extends LiveTestBase {

    /** An API call's result (null on an error). */
    static class Result<T> implements ApiCallbacks.ResultListener<T> {
        /**
         * This stays null when onError fired.
         */
        T value;
        boolean done;

        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        public void onError(Throwable e) {
            done = true;
        }

        T get() throws Exception {
            // Waits through await for either callback, so on an error it returns null rather than
            // hanging.
            assertTrue(await(() -> done));
            return value;
        }
    }

    /**
     * The list is static because the static open adds to it, and it is cleared after every test.
     */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Destroys the screens left open: their chat handlers must not outlive the test. */
    @After
    public void closeAll() {
        for (ActivityController<?> c : opened) {
            c.destroy();
        }
        opened.clear();
    }

    static Host host(String id) throws Exception {
        // The common module must be initialised before the API client is used.
        CommonModule.getInstance().init(RuntimeEnvironment.getApplication());
        Result<MaxResponse<Host>> r = new Result<>();
        LiveApiClient.getInstance().getHost(id, r);
        // Takes the first host in the response, and throws if the call failed.
        return r.get().getResults().get(0);
    }

    static int memberCount() throws Exception {
        Result<MaxResponse<RoomMember>> r = new Result<>();
        // Asks for one row of h1's members sorted by -updatedAt. Only getCount is used, which is
        // the total the server reports rather than the size of the page.
        LiveApiClient.getInstance().getRoomMembers(0, 1, "-updatedAt", "h1", r);
        return r.get().getCount();
    }

    /** Opens the screen with a Host from the server, or a host id. */
    static <T extends Activity> T open(Class<T> screen, Object host) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (host instanceof Host) {
            intent.putExtra("intent_key_host", (Host) host);
        } else {
            // With a bare id, the screen has to look up the host itself.
            intent.putExtra("id", (String) host);
        }
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    static boolean plays(Activity a, String path) throws Exception {
        Object video = a.findViewById(R.id.PLVideoTextureView);
        // Reads the private path and playing fields of the video view.
        return path.equals(field(video, "path")) && (Boolean) field(video, "playing");
    }

    @Test
    public void entryPlaysStreamOrPrevueAndLeavingExitsTheServersRoom() throws Exception {
        RoomActivity room = open(RoomActivity.class, host("h1"));
        assertTrue(await(() -> plays(room, "rtmp://localhost/live/h1")));
        // With this user inside, h1 has 14 members, and leaving drops the count to 13.
        assertEquals(14, memberCount());
        room.findViewById(R.id.mlive_room_exit).performClick();
        assertTrue(room.isFinishing());
        // opened.remove(0) is this screen, and destroying it sends the leave.
        opened.remove(0).destroy();
        assertTrue(await(() -> memberCount() == 13));
        // Left before the lookup of a room opened by id answers: the room is not entered.
        ActivityController<RoomActivity> early = Robolectric.buildActivity(RoomActivity.class,
                new Intent(context, RoomActivity.class).putExtra("id", "h1"));
        // Setup through destroy all run while this thread holds the monitor of server.
        synchronized (server) {
            early.setup().pause().stop().destroy();
        }
        // Pending work settles afterwards, and a count still at 13 shows that no enter took place.
        settle();
        assertEquals(13, memberCount());

        RoomActivity prevue = open(RoomActivity.class, "h7");
        // For h7 only the prevue path is checked, not whether it plays.
        assertTrue(await(() -> "rtmp://localhost/prevue/h7".equals(field(prevue.findViewById(R.id.PLVideoTextureView), "path"))));

        ViewActivity view = open(ViewActivity.class, "h1");
        assertTrue(await(() -> plays(view, "rtmp://localhost/live/h1")));
    }

    @Test
    public void closedBarredKickedRoomsCloseOtherFailuresOnlyToast() throws Exception {
        String[][] cases = {{"h3", "The live show has ended"}, {"h4", "This room is open to levels 2,3 only"},
                {"h5", "You have been removed from this room"}};
        // A room unknown to the server (40400) only toasts.
        Host gone = new Gson().fromJson("{objectId:'h1',roomId:'gone',imRoomId:'im1'}", Host.class);
        for (Class<? extends Activity> screen : new Class[]{RoomActivity.class, ViewActivity.class}) {
            for (String[] c : cases) {
                // The toast is reset so the one checked comes from this screen.
                ShadowToast.reset();
                Activity a = open(screen, host(c[0]));
                // The host id labels the case that fails.
                assertTrue(c[0], await(a::isFinishing));
                assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            }
            Activity a = open(screen, gone);
            assertTrue(await(() -> "Could not load the room".equals(ShadowToast.getTextOfLatestToast())));
            // After settling, the screen must still be open.
            settle();
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void advertAndShortcutComeFromTheServer() throws Exception {
        RoomActivity room = open(RoomActivity.class, host("h1"));
        View advert = room.findViewById(R.id.advert_image);
        View shortcut = room.findViewById(R.id.mlive_room_url);
        assertTrue(await(() -> advert.getVisibility() == View.VISIBLE && shortcut.getVisibility() == View.VISIBLE));
        advert.performClick();
        // The advert opens a page screen with the sale address in intent_key_url, and the shortcut
        // opens the shop's root.
        assertEquals("https://shop.example/sale", shadowOf(room).getNextStartedActivity().getStringExtra("intent_key_url"));
        shortcut.performClick();
        assertEquals("https://shop.example/", shadowOf(room).getNextStartedActivity().getStringExtra("intent_key_url"));

        RoomActivity plain = open(RoomActivity.class, host("h11"));
        assertTrue(await(() -> plays(plain, "rtmp://localhost/live/h11")));
        // Nothing is awaited when the views stay hidden, so the looper is settled before GONE is
        // checked.
        settle();
        assertEquals(View.GONE, plain.findViewById(R.id.advert_image).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.mlive_room_url).getVisibility());
    }
}
