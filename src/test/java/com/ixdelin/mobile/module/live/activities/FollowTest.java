/*
 * Checks following and unfollowing host h1 on three screens through one shared routine. It follows
 * with the screen's button, unfollows from the host dialog opened by tapping the name, then tries
 * again while signed out and expects a toast with nothing changed. The playback screen receives a
 * host object as an extra; the viewer and room screens receive only the id.
 */
package com.ixdelin.mobile.module.live.activities;

import static com.ixdelin.mobile.module.live.activities.HostInfoActivityTest.*;
import static com.ixdelin.mobile.module.live.activities.RoomEntryTest.host;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixdelin.mobile.module.live.LiveTestBase;
import com.ixdelin.mobile.module.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Following h1 (10 fans) from the playback, viewer and room screens: header button, then the host dialog. */
public class FollowTest extends LiveTestBase {

    /**
     * button is clicked to follow, header is the view expected to hide once the user follows, and
     * name opens the host dialog. On the room screen, button and header are different views.
     */
    private void followThenUnfollow(Activity a, int button, int header, int name) throws Exception {
        View top = a.findViewById(header);
        assertTrue(await(() -> "Star Anna".equals(text(a, name))));
        assertEquals(View.VISIBLE, top.getVisibility());
        a.findViewById(button).performClick();
        assertTrue(await(() -> top.getVisibility() == View.GONE));
        a.findViewById(name).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView fans = d.findViewById(R.id.mlive_dialog_fans);
        TextView follow = d.findViewById(R.id.mlive_dialog_attention);
        // Following raised the fan count from 10 to 11; unfollowing brings it back to 10.
        assertEquals("Fans: 11 Unfollow", fans.getText() + " " + follow.getText());
        follow.performClick();
        assertTrue(await(() -> "Follow".contentEquals(follow.getText())));
        assertEquals("Fans: 10", fans.getText().toString());
        assertEquals(View.VISIBLE, top.getVisibility());
        // With an empty user the follow request fails, so the fan count, the button label and the
        // header must stay as they were.
        signIn("", "", "", "");
        follow.performClick();
        assertTrue(toasted("Could not change the follow state"));
        assertEquals("Fans: 10 Follow", fans.getText() + " " + follow.getText());
        assertEquals(View.VISIBLE, top.getVisibility());
    }

    private Activity byId(Class<? extends Activity> type) {
        return Robolectric.buildActivity(type, new Intent(context, type).putExtra("id", "h1")).setup().get();
    }

    @Test
    public void inPlayback() throws Exception {
        followThenUnfollow(start(PlayBackActivity.class, "intent_key_host", host("h1")),
                R.id.mlive_playback_attetion, R.id.mlive_playback_attetion, R.id.mlive_playback_name);
    }

    @Test
    public void inViewer() throws Exception {
        followThenUnfollow(byId(ViewActivity.class), R.id.mlive_room_attetion, R.id.mlive_room_attetion, R.id.mlive_room_name);
    }

    @Test
    public void inRoom() throws Exception {
        Activity a = byId(RoomActivity.class);
        followThenUnfollow(a, R.id.mlive_room_attetion2, R.id.mlive_room_attetion, R.id.mlive_room_name);
        assertEquals("+ Follow", text(a, R.id.mlive_room_attetion2));
    }
}
