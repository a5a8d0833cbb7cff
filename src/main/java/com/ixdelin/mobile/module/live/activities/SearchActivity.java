/*
 * Searches hosts by keyword and shows the results as a paged list. search resets the paging state
 * and increments searchNumber, and then fetchHosts requests 10 hosts from offset for the search
 * box's current text. Each callback drops answers from an earlier search, updates hosts and calls
 * showResults. The first showResults call builds the list, footer and scroll listener, and later
 * calls only refresh it. When scrolling stops with the footer visible, the next page is fetched.
 * Tapping a row opens HostInfoActivity, and the host it returns replaces that row.
 */
package com.ixdelin.mobile.module.live.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.util.ToastUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.adapter.HostSearchAdapter;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Host;

import java.util.ArrayList;

public class SearchActivity extends BaseLiveActivity {

    /**
     * Server's total for the current search. It is read while it is still 0, so normally only the
     * first answer sets it.
     */
    private int totalCount;
    /**
     * Start index for the next page; after a non-empty page it equals hosts.size().
     */
    private int offset;

    private ArrayList<Host> hosts;
    /**
     * True while a next-page request is in flight. It also tells fetchHosts to append to the list
     * instead of replacing it.
     */
    private boolean loadingMore;
    /** Counts the searches, so that answers to an earlier search are dropped. */
    private int searchNumber;
    /**
     * Rows on screen as last reported by onScroll, footer included when it is visible.
     */
    private int visibleCount;
    /**
     * Keeps the end-of-list toast to at most one per search.
     */
    private boolean reachedBottomShown;
    private EditText searchEdit;
    private LinearLayout resultLayout;
    private ProgressBar progressBar;
    private String keyword;

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Incrementing searchNumber makes the callbacks of any request still in flight for an older
     * search return without effect.
     */
    private void search(String key) {
        reachedBottomShown = false;
        totalCount = 0;
        offset = 0;
        loadingMore = false;
        searchNumber++;
        this.keyword = key;

        hideKeyboard(searchEdit);

        progressBar.setVisibility(View.VISIBLE);
        fetchHosts();
    }

    private void initViews() {
        initToolbar();
        initResultViews();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchEdit = findViewById(R.id.search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty box starts no search, but the action is still reported as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = searchEdit.getText().toString();
                    if (!key.isEmpty()) {
                        search(key);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void initResultViews() {
        resultLayout = findViewById(R.id.search_result_layout);
        progressBar = findViewById(R.id.search_progress);
        resultLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        hosts = new ArrayList<>();

        if (!TextUtils.isEmpty(keyword)) {
            searchEdit.setText(keyword);
            searchEdit.setSelection(keyword.length());
            search(keyword);
        }
    }

    private HostSearchAdapter adapter;
    private int clickedPosition;

    /**
     * The adapter is built over the hosts list itself, so after the first call a
     * notifyDataSetChanged is enough to show changes.
     */
    private void showResults() {
        progressBar.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        if (adapter == null) {
            adapter = new HostSearchAdapter(this, hosts);
            ListView listView = findViewById(R.id.search_result_list);
            listView.setAdapter(adapter);
            listView.setEmptyView(findViewById(R.id.search_empty));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Remembered so the result from the info screen can replace this entry. The
                    // footer is not selectable, so position always falls within hosts.
                    clickedPosition = position;
                    Intent intent = new Intent(SearchActivity.this, HostInfoActivity.class);
                    intent.putExtra("intent_key_host_info", hosts.get(position));
                    startActivityForResult(intent, 11);
                }
            });

            final View footer = LayoutInflater.from(this).inflate(R.layout.mlive_view_footer, null);
            // Passing false makes the footer non-selectable, so it never reaches the item click
            // listener.
            listView.addFooterView(footer, null, false);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Load the next page once the footer becomes visible after scrolling stops
                    if (scrollState == SCROLL_STATE_IDLE && footer.isShown() && !loadingMore) {
                        if (hosts.size() < totalCount) {
                            progressBar.setVisibility(View.VISIBLE);
                            loadingMore = true;
                            fetchHosts();
                        } else if (hosts.size() > visibleCount - 1 && !reachedBottomShown) {
                            reachedBottomShown = true;
                            ToastUtils.showToast(SearchActivity.this, R.string.all_already_reach_bottom);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Kept for the end-of-list check above.
                    visibleCount = visibleItemCount;
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void fetchHosts() {
        // Captured so the callbacks can tell whether a newer search has started since this request
        // was sent.
        final int search = searchNumber;
        // The query is read from the search box on every call, including next pages, not from the
        // keyword field.
        LiveApiClient.getInstance().searchHosts(offset, 10, searchEdit.getText().toString(), new ApiCallbacks.ResultListener<MaxResponse<Host>>() {
            @Override
            public void onSuccess(MaxResponse<Host> result) {
                if (search != searchNumber) {
                    return;
                }
                if (totalCount == 0) {
                    totalCount = result.getCount();
                }
                // The first page replaces the list and later pages append; an empty later page keeps
                // it. offset then follows the size, e.g. 20 after two pages of 10.
                if (result.getResults().size() > 0) {
                    if (!loadingMore) {
                        hosts.clear();
                    } else {
                        loadingMore = false;
                    }
                    hosts.addAll(result.getResults());
                    offset = hosts.size();
                } else if (!loadingMore) {
                    hosts.clear();
                } else {
                    loadingMore = false;
                }
                showResults();
            }

            @Override
            public void onError(Throwable e) {
                if (search != searchNumber) {
                    return;
                }
                // A failed first page clears the list, so the empty view shows. A failed next page
                // keeps the hosts loaded so far, and a later scroll asks again.
                if (!loadingMore) {
                    hosts.clear();
                }
                loadingMore = false;
                showResults();
            }
        });
    }

    /**
     * Request code 11 comes from a row click. The returned host replaces the entry at
     * clickedPosition, and the list is refreshed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            hosts.set(clickedPosition, (Host) data.getSerializableExtra("intent_key_host_info"));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.mlive_activity_search);
        initViews();
    }
}
