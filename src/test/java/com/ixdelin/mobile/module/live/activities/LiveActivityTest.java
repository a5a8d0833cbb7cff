/*
 * A single Robolectric test drives the main live screen through its ActivityController. The host
 * list loads, and tapping a host or the search button starts the matching activity. After a
 * recreate, the toolbar hides in landscape and shows in portrait, and its navigation button
 * finishes the screen. Keeping the controller lets recreate and configurationChange act on the
 * same activity record.
 */
package com.ixdelin.mobile.module.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ixdelin.mobile.module.live.LiveTestBase;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.models.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LiveActivityTest extends LiveTestBase {

    @Test
    public void listsHostsOpensRoomAndSearchAndHidesToolbarInLandscape() throws Exception {
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity activity = controller.get();
        final ListView list = activity.findViewById(R.id.live_host_list);
        // The host list must have loaded its 14 entries before any row is clicked.
        assertTrue(await(() -> list.getAdapter().getCount() == 14));
        assertTrue(activity.getSupportActionBar() != null);

        // The first row opens RoomActivity with that row's Host, h1, as a Serializable extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent room = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("h1", ((Host) room.getSerializableExtra("intent_key_host")).getObjectId());

        activity.findViewById(R.id.live_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Recreated (process restore): the toolbar is the action bar again and rotation reaches the fragment.
        controller.recreate();
        // Recreate replaces the activity instance, so the variable is reassigned and the toolbar
        // is looked up again from the new instance.
        activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(await(() -> controller.get().getSupportActionBar() != null));
        // Each configuration is copied from the current one so that only the orientation changes.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(View.GONE, toolbar.getVisibility());
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // The toolbar's navigation button is an ImageButton child. Clicking each such child must
        // finish the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
