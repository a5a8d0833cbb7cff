/*
 * Checks where the room's links lead: the share buttons, the advert, the shortcut, the shop button
 * and the points page. Most checks read the intent a tap started instead of following it. Rooms
 * are opened by host id and awaited until roomInfo is set, and every screen started is recorded in
 * opened, then paused, stopped and destroyed after the test. In-app targets are checked with
 * assertRoute, which expects the goto action and a module URI built from app_id.
 */
package com.ixdelin.mobile.module.live.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.ixdelin.mobile.module.common.activities.WebViewActivity;
import com.ixdelin.mobile.module.common.models.Module;
import com.ixdelin.mobile.module.formset.FormSetFullActivity;
import com.ixdelin.mobile.module.live.*;
import com.ixdelin.mobile.module.live.models.Host;

import java.util.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class RoomLinksTest extends LiveTestBase {
    /**
     * JUnit makes a new instance for each test, so each test gets its own list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeRooms() {
        opened.forEach(c -> c.pause().stop().destroy());
    }

    @Test
    public void sharesRoomAndRecordingLink() throws Exception {
        RoomActivity room = room("h1");
        assertShares(room, R.id.mlive_room_share);
        Host host = field(room, "host");
        // The playback screen is given the room's own Host object, read from its host field.
        assertShares(start(PlayBackActivity.class, new Intent().putExtra("intent_key_host", host)), R.id.mlive_playback_share);
    }

    @Test
    public void advertOpensItsTargetByType() throws Exception {
        // Each advert type maps to its own module and id extra: h2 a product, h10 a business and
        // h8 a cms page.
        assertRoute(tap(room("h2"), R.id.advert_image), "product.detail", "id", "42");
        assertRoute(tap(room("h10"), R.id.advert_image), "business.detail", "id", "7");
        assertRoute(tap(room("h8"), R.id.advert_image), "cms.detail", "id", "cms7");
        RoomActivity h9 = room("h9");
        Intent form = tap(h9, R.id.advert_image);
        assertEquals(FormSetFullActivity.class.getName(), form.getComponent().getClassName());
        // A form advert opens FormSetFullActivity directly, with a Module extra.
        assertEquals("form2", ((Module) form.getSerializableExtra("module")).getModule());
        // Once user_id is removed from user_info, the same tap routes to login instead, and commit
        // writes the change at once.
        context.getSharedPreferences("user_info", 0).edit().remove("user_id").commit();
        assertRoute(tap(h9, R.id.advert_image), "login");

        // A page advert's intent is actually started, so the loaded HTML and title can be read.
        WebViewActivity page = start(WebViewActivity.class, tap(room("h1"), R.id.advert_image));
        ShadowWebView.LoadDataWithBaseURL html = shadowOf((WebView) page.findViewById(R.id.mcommon_web_view)).getLastLoadDataWithBaseURL();
        assertEquals("https://shop.example/sale", html.baseUrl);
        assertEquals("<h1>Spring sale</h1>", html.data);
        assertTitle(page, "Spring sale");
        RoomActivity none = room("h11");
        // No wait would ever end for h11's hidden advert, so the looper is settled and the view is
        // checked for GONE.
        settle();
        assertEquals(View.GONE, none.findViewById(R.id.advert_image).getVisibility());
    }

    @Test
    public void shortcutOpensItsPageOrAnInAppRoom() throws Exception {
        RoomActivity h1 = room("h1");
        WebViewActivity page = start(WebViewActivity.class, tap(h1, R.id.mlive_room_url));
        // h1 shows both shortcut views.
        assertEquals(View.VISIBLE, h1.findViewById(R.id.mlive_room_url2).getVisibility());
        assertEquals("https://shop.example/", shadowOf((WebView) page.findViewById(R.id.mcommon_web_view)).getLastLoadedUrl());
        assertTitle(page, "Shop");
        // h2's second shortcut opens a room screen by id, here h1.
        Intent live = tap(room("h2"), R.id.mlive_room_url2);
        assertEquals(RoomActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("h1", live.getStringExtra("id"));
    }

    @Test
    public void shopButtonOnlyWithProductSwitch() throws Exception {
        // h8's shop button routes to product.category with its host id as live_id, and h1 shows no
        // shop button.
        assertRoute(tap(room("h8"), R.id.mlive_playback_shop), "product.category", "live_id", "h8");
        assertEquals(View.GONE, room("h1").findViewById(R.id.mlive_playback_shop).getVisibility());
    }

    @Test
    public void pointsPageFromGiftDialogAndWhenPointsAreTooFew() throws Exception {
        RoomActivity room = room("h1");
        // Opens the gift dialog; the intent returned is not used.
        tap(room, R.id.mlive_room_gift);
        Dialog gifts = ShadowDialog.getLatestDialog();
        gifts.findViewById(R.id.live_add_integral).performClick();
        // The dialog's add-points button routes to the integral module.
        assertRoute(shadowOf(room).getNextStartedActivity(), "integral");
        GridView grid = ((List<GridView>) field(room, "giftPages")).get(0);
        // g4 Rocket: 2000 points, user 1 has 1000
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        gifts.findViewById(R.id.live_send_gift).performClick();
        // Sending a gift the user cannot afford shows an AlertDialog, and its positive button
        // leads to the points page once the looper runs.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertRoute(shadowOf(room).getNextStartedActivity(), "integral");
    }

    /** A room opened by host id (as an in-app link does), once the user is let in. */
    private RoomActivity room(String hostId) throws Exception {
        RoomActivity room = start(RoomActivity.class, new Intent().putExtra("id", hostId));
        assertTrue(await(() -> field(room, "roomInfo") != null));
        return room;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass binds the given intent to the screen type, so callers can pass a bare Intent.
        ActivityController<T> c = Robolectric.buildActivity(type, intent.setClass(context, type)).setup();
        opened.add(c);
        return c.get();
    }

    /** Taps the view once shown; returns the screen it opened. */
    private static Intent tap(Activity a, int id) throws Exception {
        View v = a.findViewById(id);
        // Waits for VISIBLE first, because adverts and shortcuts only appear after room info
        // arrives.
        assertTrue(await(() -> v.getVisibility() == View.VISIBLE));
        v.performClick();
        // This is null if the tap started no activity.
        return shadowOf(a).getNextStartedActivity();
    }

    private void assertRoute(Intent intent, String module, String... extra) {
        assertEquals("ixdelin.action.goto", intent.getAction());
        // For example, module "login" expects app_id followed by "://module.login".
        assertEquals(context.getString(R.string.app_id) + "://module." + module, intent.getDataString());
        // Extras are given as a name followed by a value, and only the first pair is checked.
        if (extra.length > 0) {
            assertEquals(extra[1], intent.getStringExtra(extra[0]));
        }
    }

    private void assertShares(Activity a, int button) {
        a.findViewById(button).performClick();
        // Sharing goes through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Anna live", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text ends with the share_host string followed by /live?id=h1.
        assertEquals("Star Anna " + context.getString(R.string.share_host) + "/live?id=h1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void assertTitle(Activity page, String title) {
        assertEquals(title, ((TextView) page.findViewById(R.id.mcommon_web_title)).getText().toString());
    }
}
