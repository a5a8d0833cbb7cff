/*
 * Drives SearchActivity under Robolectric by typing a key into the search field and firing the
 * keyboard's search action, then checks the result list. The tests cover paging through the
 * footer, the single end-of-results toast, opening a host and taking back the returned one, the
 * empty view, a new search replacing a pending page, a failed page, and following from a row. Each
 * test begins with star(), which builds a fresh activity and sets the shared activity and list
 * fields that every helper reads.
 */
package com.ixdelin.mobile.module.live.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.live.LiveTestBase;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.models.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends LiveTestBase {
    private SearchActivity activity;
    private ListView list;

    private void search(String key) {
        EditText edit = activity.findViewById(R.id.search);
        // The text must be set before the editor action, since the action is what starts the
        // search with the field's current key.
        edit.setText(key);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private boolean star() throws Exception {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = activity.findViewById(R.id.search_result_list);
        // A blank key must leave the adapter null before "star" is searched.
        search("");
        settle();
        assertNull(list.getAdapter());
        search("star");
        // The 11 rows are 10 hosts plus the footer, which counts as a row; a search with no
        // matches leaves a count of 1.
        return await(() -> list.getCount() == 11);
    }

    /** Lets the list stop scrolling, as a finger lifted; the footer loads more when it is shown. */
    static void stop(ListView list) throws Exception {
        ((AbsListView.OnScrollListener) field(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Scrolls the last row into view, which brings the footer with it, and stops there. */
    static void scrollToEnd(ListView list) throws Exception {
        // The last position is the footer, so getCount() - 2 is the last host row; from 11 rows it
        // selects position 9.
        list.setSelection(list.getCount() - 2);
        // Waits until the layout requested by setSelection has run, so the idle event sees the
        // footer as shown.
        await(() -> !list.isLayoutRequested());
        stop(list);
    }

    @Test
    public void pagesMatchesTellsTheEndOnceAndTakesBackTheHost() throws Exception {
        assertTrue(star());
        // Stopping at the top, with the footer not shown, must load nothing, so the count stays at
        // 11.
        stop(list);
        settle();
        assertEquals(11, list.getCount());
        scrollToEnd(list);
        // The second page adds 2 hosts, giving 12 hosts plus the footer.
        assertTrue(await(() -> list.getCount() == 13));
        assertEquals("Star Lily", ((Host) list.getItemAtPosition(11)).getName());
        // Two more scrolls past the last page must still give only one toast.
        scrollToEnd(list);
        scrollToEnd(list);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("That is everything", ShadowToast.getTextOfLatestToast());

        list.performItemClick(null, 2, 2);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(HostInfoActivity.class.getName(), info.getComponent().getClassName());
        assertSame(list.getItemAtPosition(2), info.getSerializableExtra("intent_key_host_info"));
        Host back = (Host) list.getItemAtPosition(1);
        // Returning row 1's host as the result must put that same object at the clicked position
        // 2.
        shadowOf(activity).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("intent_key_host_info", back));
        assertSame(back, list.getItemAtPosition(2));

        search("nobody");
        assertTrue(await(() -> activity.findViewById(R.id.search_empty).getVisibility() == View.VISIBLE));
        assertEquals(1, list.getCount());
    }

    @Test
    public void aNewSearchDropsTheOldNextPageAndAFailedPageKeepsTheListForLater() throws Exception {
        assertTrue(star());
        View progress = activity.findViewById(R.id.search_progress);
        scrollToEnd(list);
        // A page requested from the "star" list is still pending; after the new search, only
        // "moon" rows may be in the list, which is 1 host plus the footer.
        search("moon");
        settle();
        assertEquals(2, list.getCount());
        assertEquals("Moon Mia", ((Host) list.getItemAtPosition(0)).getName());
        scrollToEnd(list);
        assertEquals(View.GONE, progress.getVisibility());

        search("star");
        assertTrue(await(() -> list.getCount() == 11));
        // The page fails while the server is down; progress is hidden, the list keeps its 11 rows,
        // and a later scroll still loads the page.
        whileServerIsDown(() -> {
            scrollToEnd(list);
            assertTrue(await(() -> progress.getVisibility() == View.GONE));
            return null;
        });
        assertEquals(11, list.getCount());
        scrollToEnd(list);
        assertTrue(await(() -> list.getCount() == 13));
    }

    private TextView row(int i) {
        return list.getChildAt(i).findViewById(R.id.item_search_result_attention);
    }

    private void click(int i) {
        list.getChildAt(i).findViewById(R.id.item_search_result_attention_area).performClick();
    }

    private void follow(int i, String label, int fans) throws Exception {
        click(i);
        // The label changes only once the server has answered, so the test waits for it before
        // reading the fan count.
        assertTrue(await(() -> label.contentEquals(row(i).getText())));
        assertEquals(fans, ((Host) list.getItemAtPosition(i)).getFanCount());
    }

    @Test
    public void followsAndUnfollowsFromTheRowAsTheServerAnswers() throws Exception {
        assertTrue(star());
        assertEquals("Follow", row(0).getText().toString());
        follow(0, "Following", 11);
        // Row 1 starts out followed, so the same click unfollows it and its label goes back to
        // "Follow".
        follow(1, "Follow", 19);
        // After signing in with empty values, the follow change fails; row 0 must keep its label
        // and its followed flag and show the error toast.
        signIn("", "", "", "");
        click(0);
        assertTrue(await(() -> "Could not change the follow state".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Following", row(0).getText().toString());
        assertTrue(((Host) list.getItemAtPosition(0)).isCare());
    }
}
