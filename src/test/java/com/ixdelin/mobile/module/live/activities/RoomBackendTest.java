/*
 * Robolectric tests of room features that depend on the stub servers. They cover the paged member
 * list, gifts paid for in points, chat that waits for a server verdict before going out, and a
 * file upload read back by its URL. RoomEntryTest's static helpers open the room, fetch hosts and
 * collect callback results, and its closeAll runs after each test. A raw socket logs in as chat
 * client 3 and joins im1, so the chat test can read what the app sends to the room.
 */
package com.ixdelin.mobile.module.live.activities;

import static com.ixdelin.mobile.module.live.activities.RoomEntryTest.host;
import static com.ixdelin.mobile.module.live.activities.RoomEntryTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.api.CommonApiClient;
import com.ixdelin.mobile.module.common.util.UserManager;
import com.ixdelin.mobile.module.live.LiveTestBase;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Comment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.Request;
import okhttp3.ResponseBody;

public class RoomBackendTest extends LiveTestBase {

    @After
    public void closeAll() {
        new RoomEntryTest().closeAll();
    }

    /**
     * Opens h1's room and returns only once it plays the live address, so each test starts from a
     * playing room.
     */
    private RoomActivity enterH1() throws Exception {
        RoomActivity room = open(RoomActivity.class, host("h1"));
        assertTrue(await(() -> RoomEntryTest.plays(room, "rtmp://localhost/live/h1")));
        return room;
    }

    @Test
    public void membersTabLoadsTenAtATimeUpToServerCount() throws Exception {
        // User 1 is in the room already, so the first page does not hang on request order.
        host("h1");
        // RoomEntryTest's Result receives the callback, and the room opens only after the server
        // counts 14 members.
        LiveApiClient.getInstance().enterRoom("room1", "h1", "1", "Alice", "", new RoomEntryTest.Result<>());
        assertTrue(await(() -> RoomEntryTest.memberCount() == 14));
        RoomActivity activity = enterH1();
        TextView count = activity.findViewById(R.id.mlive_room_member_no);
        ViewPager pager = activity.findViewById(R.id.container);
        // Page 1 of the pager is the member list.
        pager.setCurrentItem(1);
        ListView list = (ListView) pager.getChildAt(1);
        // the server's count, and 10 members plus the footer
        assertTrue(await(() -> "14".equals(count.getText().toString()) && list.getCount() == 11));
        // Each pass selects the last member, lets layout run, then calls the scroll listener with
        // the idle state, as when a scroll stops at the end. The first pass loads four more
        // members, giving 15 rows (14 members plus the footer). The second pass and the settle
        // leave the count at 15.
        for (int scroll = 0; scroll < 2; scroll++) {
            list.setSelection(list.getCount() - 2); // last member (the footer is not selectable)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(list.getChildAt(list.getChildCount() - 1).isShown());
            // mOnScrollListener is AbsListView's private field holding the listener the app set.
            AbsListView.OnScrollListener l = field(list, "mOnScrollListener");
            l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertTrue(await(() -> list.getCount() == 15));
        }
        settle();
        assertEquals(15, list.getCount());
    }

    @Test
    public void giftsFromTheServerSendForPointsAndTooFewOpenThePointsDialog() throws Exception {
        RoomActivity activity = enterH1();
        View giftButton = activity.findViewById(R.id.mlive_room_gift);
        assertTrue(await(() -> giftButton.getVisibility() == View.VISIBLE));
        giftButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = dialog.findViewById(R.id.gift_viewpager);
        // All five gifts fit on a single page of the pager.
        assertTrue(await(() -> pager.getChildCount() == 1));
        GridView grid = (GridView) pager.getChildAt(0);
        assertEquals(5, grid.getAdapter().getCount());
        TextView remain = dialog.findViewById(R.id.live_remain_integral);
        assertEquals("Points left: 1000", remain.getText().toString());

        sendGift(dialog, grid, 3); // g4 Rocket 2000
        // With too few points an alert opens instead of the gift being sent, and the balance stays
        // at 1000.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        assertEquals("You do not have enough points for this gift.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Points left: 1000", remain.getText().toString());

        sendGift(dialog, grid, 2); // g3 Car 300
        // A 300-point gift takes the balance from 1000 to 700, and the same figure is stored for
        // the user.
        assertTrue(await(() -> "Points left: 700".equals(remain.getText().toString())));
        assertEquals("700", UserManager.getInstance().getIntegral(activity));
    }

    private static void sendGift(Dialog dialog, GridView grid, int i) {
        // The adapter creates the item view, so the click carries a real view.
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        dialog.findViewById(R.id.live_send_gift).performClick();
    }

    @Test
    public void judgedChatGoesOutOnlyOnceJudgedCleanAndBannedWordsNever() throws Exception {
        Socket socket = new Socket("localhost", Integer.parseInt(
                context.getString(R.string.im_server_address).replaceAll(".*:", "")));
        // Logs in as client 3 and joins im1, then reads and discards the two reply lines.
        socket.getOutputStream().write("{\"op\":\"login\",\"client\":\"3\"}\n{\"op\":\"join\",\"room\":\"im1\",\"members\":[\"3\"]}\n".getBytes());
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        line(in);
        line(in);
        RoomActivity activity = enterH1();
        // the app's entry notice: it is in the chat room
        assertTrue(line(in).getString("body").startsWith("enterRoom:1:"));

        // Both lines wait in pendingJudgeComments, and nothing reaches the socket or the chat list
        // until the verdicts come.
        say(activity, "hello");
        say(activity, "a badword here");
        List<?> pending = field(activity, "pendingJudgeComments");
        assertTrue(await(() -> pending.size() == 2));
        settle();
        assertFalse(in.ready());
        assertEquals("[]", chat(activity));

        // The app polls each verify time (1 s); the server judges after 1 s of real time.
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return pending.isEmpty();
        }));
        // Only hello goes out, and only once: the banned line is dropped, and no further line
        // arrives after the settle.
        assertEquals("[hello]", chat(activity));
        assertEquals("hello", line(in).getString("body"));
        settle();
        assertFalse(in.ready());
        socket.close();
    }

    private static JSONObject line(BufferedReader in) throws Exception {
        // Waits for buffered input first, so a missing line fails the assertion instead of
        // blocking readLine.
        assertTrue(await(in::ready));
        return new JSONObject(in.readLine());
    }

    private static void say(RoomActivity activity, String text) {
        activity.findViewById(R.id.mlive_room_comment).performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        ((TextView) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
    }

    /** The chat lines (type 3) of the comment list. */
    private static String chat(RoomActivity activity) throws Exception {
        List<Comment> comments = field(activity, "comments");
        return comments.stream().filter(c -> c.getUserType() == 3).map(Comment::getContent).collect(Collectors.toList()).toString();
    }

    @Test
    public void uploadedFileComesBackFromItsUrl() throws Exception {
        CommonModule m = CommonModule.getInstance();
        m.init(context);
        // Arbitrary bytes are uploaded and must come back byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, (byte) 0xff};
        RoomEntryTest.Result<ResponseBody> up = new RoomEntryTest.Result<>();
        CommonApiClient.getInstance().uploadFile(png, up);
        String url = new JSONObject(up.get().string()).getString("url");
        Request get = new Request.Builder().url(m.getBaseUrl() + url.substring(1)).build();
        assertArrayEquals(png, m.getOkHttpClient().newCall(get).execute().body().bytes());
    }
}
