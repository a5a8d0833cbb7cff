/*
 * Robolectric tests for the host profile screen and the recording player it opens. Both tests rely
 * on the stub server and data set up by the shared test base. Three static helpers do the repeated
 * work: one starts an activity with a Host as a Serializable extra under a given key, one reads a
 * TextView's text, and one waits for a given toast. The first test follows the profile from
 * loading, through paging and opening a recording, to following the host, and then checks the Host
 * handed back on finish. The second checks which address the player gets, or why it refuses.
 */
package com.ixdelin.mobile.module.live.activities;

import static com.ixdelin.mobile.module.live.activities.RoomEntryTest.host;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.live.LiveTestBase;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.PlayBackModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HostInfoActivityTest extends LiveTestBase {

    /**
     * Builds the activity through its full setup lifecycle and returns the running instance, not
     * its controller. The key is a parameter because each screen reads its Host from its own
     * intent key.
     */
    static <T extends Activity> T start(Class<T> type, String key, Host h) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, h)).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Compares only the latest toast. An earlier toast with the same text stops counting once a
     * newer toast has replaced it.
     */
    static boolean toasted(String text) throws Exception {
        return await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsHostPagesRecordsOpensOneAndHandsTheFollowedHostBack() throws Exception {
        HostInfoActivity a = start(HostInfoActivity.class, "intent_key_host_info", host("h1"));
        // The five header views are joined by single spaces. The expected string is host h1's
        // profile, with the follow button still reading + Follow.
        assertEquals("Star Anna Fans: 10 Lyon Hi from Lyon + Follow", text(a, R.id.host_info_name) + " " + text(a, R.id.host_info_fans)
                + " " + text(a, R.id.host_info_location) + " " + text(a, R.id.host_info_sign) + " " + text(a, R.id.host_info_attention));
        // The avatar view's tag holds the image request. Its model field is the thumbnail URL
        // built from the API base URL, the host's icon file name and a 50x50 thumbnail query.
        assertEquals(context.getString(R.string.api_base_url) + "files/icon-h1.png?thumbnail=50x50",
                field(a.findViewById(R.id.host_info_icon).getTag(), "model"));
        ListView list = a.findViewById(R.id.host_info_playback_list);
        // The list shows 11 rows before any scrolling and 13 after one scroll to the end. The
        // header already counts all 12 recordings, so the count comes from the server, not from
        // the rows loaded.
        assertTrue(await(() -> list.getCount() == 11));
        assertEquals("Recordings (12)", text(a, R.id.host_info_playback));
        SearchActivityTest.scrollToEnd(list);
        assertTrue(await(() -> list.getCount() == 13));
        // Two more scrolls to the end still leave exactly one toast shown in this test. Scrolling
        // again past the last page therefore adds no toast.
        SearchActivityTest.scrollToEnd(list);
        SearchActivityTest.scrollToEnd(list);
        assertEquals(1, ShadowToast.shownToastCount());

        // Clicking row 1 must start PlayBackActivity. The clicked recording reaches the player
        // only as the recent record id of the Host it receives.
        list.performItemClick(null, 1, 1);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayBackActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(((PlayBackModel) list.getItemAtPosition(1)).getObjectId(),
                ((Host) play.getSerializableExtra("intent_key_host")).getRecentRecordId());

        // Following raises the fan count from 10 to 11 and relabels the button. After signIn
        // switches the user, a second click fails with a toast, and both texts stay as they were.
        a.findViewById(R.id.host_info_attention).performClick();
        assertTrue(await(() -> "Following".equals(text(a, R.id.host_info_attention))));
        assertEquals("Fans: 11", text(a, R.id.host_info_fans));
        signIn("", "", "", "");
        a.findViewById(R.id.host_info_attention).performClick();
        assertTrue(toasted("Could not change the follow state"));
        assertEquals("Following Fans: 11", text(a, R.id.host_info_attention) + " " + text(a, R.id.host_info_fans));
        // Finishing sets the result: the Host under the profile's own key, carrying the followed
        // flag and the new fan count of 11.
        a.finish();
        Host back = (Host) shadowOf(a).getResultIntent().getSerializableExtra("intent_key_host_info");
        assertTrue(back.isCare());
        assertEquals(11, back.getFanCount());

        // For host h3 the empty view must be visible.
        HostInfoActivity none = start(HostInfoActivity.class, "intent_key_host_info", host("h3"));
        assertEquals(View.VISIBLE, none.findViewById(R.id.host_info_empty_view).getVisibility());
    }

    @Test
    public void playsTheRecordingsAddressOrSaysWhyNot() throws Exception {
        Host h = host("h1");
        h.setRecentRecordId("rec3");
        PlayBackActivity a = start(PlayBackActivity.class, "intent_key_host", h);
        assertTrue(await(() -> "rtmp://localhost/vod/rec3".equals(field(a.findViewById(R.id.PLVideoTextureView), "path"))));

        // An id the server does not know gives a toast but leaves the screen open.
        h.setRecentRecordId("gone");
        PlayBackActivity b = start(PlayBackActivity.class, "intent_key_host", h);
        assertTrue(toasted("Could not load the recording"));
        assertFalse(b.isFinishing());

        // Host h4's room is limited to levels 2 and 3, so the screen finishes before any path is
        // set on the player.
        PlayBackActivity c = start(PlayBackActivity.class, "intent_key_host", host("h4"));
        assertTrue(toasted("This room is open to levels 2,3 only"));
        assertTrue(c.isFinishing());
        assertNull(field(c.findViewById(R.id.PLVideoTextureView), "path"));
    }
}
