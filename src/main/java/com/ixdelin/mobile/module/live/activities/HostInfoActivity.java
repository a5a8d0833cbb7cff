/*
 * Shows a host's profile, a paged list of the host's playback records, and a follow/unfollow
 * button. onCreate reads the Host from the intent and builds the views from it. It fetches the
 * first page only when the host has playbacks. Later pages load from the scroll listener while
 * fewer records are loaded than the server's total. Follow changes and fan counts are written back
 * into the same Host object, and finish returns that object to the caller as the activity result.
 */
package com.ixdelin.mobile.module.live.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.util.ImageLoader;
import com.ixdelin.mobile.module.common.util.ImageUrlUtils;
import com.ixdelin.mobile.module.common.util.ToastUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.adapter.PlayBackAdapter;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.PlayBackModel;

import java.util.ArrayList;
import java.util.List;

public class HostInfoActivity extends BaseLiveActivity{
    private Host host;
    private TextView playbackCountView;
    private PlayBackAdapter playbackAdapter;
    private ListView playbackList;
    private View emptyView;
    /**
     * Backing list shared with the adapter; pages are appended in place, so its size is also the
     * offset for the next request.
     */
    private List<PlayBackModel> playbacks;
    private int playbackTotal;          //回看列表总数
    private int playbackOffset;         //回看列表偏移量
    private boolean loadingPlayback;    //正在加载回看列表
    /**
     * Row count last reported by onScroll, which includes the footer row when it is on screen.
     */
    private int visibleCount;
    private boolean reachBottomShown;   //是否已经提示过到底了

    /**
     * Requires host to be set already, since the toolbar and header read from it; onCreate assigns
     * it first.
     */
    private void initViews() {

        initToolbar();
        bindHostInfo();

        playbackCountView = findViewById(R.id.host_info_playback);
        // Shows zero until the first response supplies the real total.
        playbackCountView.setText(String.format(getString(R.string.mlive_get_record_list), 0));

        emptyView = findViewById(R.id.host_info_empty_view);
        playbackList = findViewById(R.id.host_info_playback_list);
        final View footerView = LayoutInflater.from(this).inflate(R.layout.mlive_view_footer, null);
        // The footer is not selectable and sits after the data rows; once it is on screen, the
        // user has reached the end of the list.
        playbackList.addFooterView(footerView, null, false);
        playbackList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Acts only when scrolling has stopped, the footer is visible and no request is
                // pending.
                if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState && footerView.isShown() && !loadingPlayback) {
                    // Example: with a total of 23, pages of 10 bring the list to 10, 20, then 23,
                    // after which this branch stops firing.
                    if (playbacks.size() < playbackTotal) {
                        // The flag is set before the call and cleared when the call answers.
                        loadingPlayback = true;
                        loadPlaybacks();
                    } else if (playbacks.size() > visibleCount - 1 && !reachBottomShown) {
                        reachBottomShown = true;
                        ToastUtils.showToast(HostInfoActivity.this, R.string.all_already_reach_bottom);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                visibleCount = visibleItemCount;
            }
        });
        playbackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HostInfoActivity.this, PlayBackActivity.class);
                // position indexes playbacks directly because there is no header and the footer is
                // not clickable; the record's id and viewer count are copied into host for
                // PlayBackActivity.
                host.setRecentRecordViewerCount(playbacks.get(position).getViewerCount());
                host.setRecentRecordId(playbacks.get(position).getObjectId());
                intent.putExtra("intent_key_host", host);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // The adapter is built here but attached only when the first non-empty page arrives.
        playbackOffset = 0;
        playbackTotal = 0;
        playbacks = new ArrayList<>();
        playbackAdapter = new PlayBackAdapter(this, playbacks);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(host.getName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void bindHostInfo() {
        ImageView iconView = findViewById(R.id.host_info_icon);
        // Requests a 50x50 thumbnail, with a placeholder while loading and a fallback image on
        // error.
        ImageLoader.with(this).load(ImageUrlUtils.getThumbnailUrl(this, host.getIcon(), 50, 50)).placeholder(R.mipmap.ic_user).error(R.mipmap.user_bg).into(iconView);
        TextView nameView = findViewById(R.id.host_info_name);
        nameView.setText(host.getName());
        final TextView fansView = findViewById(R.id.host_info_fans);
        fansView.setText(String.format(getString(R.string.mlive_host_info_fans), host.getFanCount()));
        TextView locationView = findViewById(R.id.host_info_location);
        locationView.setText(host.getHometown());
        TextView signView = findViewById(R.id.host_info_sign);
        signView.setText(host.getSign());
        final TextView attentionView = findViewById(R.id.host_info_attention);

        if (host.isCare()) {
            attentionView.setBackgroundColor(getResources().getColor(R.color.normal_hint_color));
            attentionView.setText(getString(R.string.mlive_host_info_attention));
        } else {
            attentionView.setBackgroundColor(getResources().getColor(R.color.text_color_high_light));
            attentionView.setText(getString(R.string.mlive_host_info_no_attention));
        }
        attentionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 0 to unfollow when already following, 1 to follow otherwise.
                LiveApiClient.getInstance().attention(host.getObjectId(), host.isCare() ? 0 : 1, new ApiCallbacks.ResultListener<Attention>() {
                    @Override
                    public void onSuccess(Attention attention) {
                        // Branches on the old isCare value so the UI switches to the opposite
                        // state; the flag is flipped only afterwards, and flipping first would
                        // pick the wrong branch.
                        if (host.isCare()) {
                            attentionView.setBackgroundColor(getResources().getColor(R.color.text_color_high_light));
                            attentionView.setText(getString(R.string.mlive_host_info_no_attention));
                        } else {
                            attentionView.setBackgroundColor(getResources().getColor(R.color.normal_hint_color));
                            attentionView.setText(getString(R.string.mlive_host_info_attention));
                        }

                        host.setCare(!host.isCare());
                        // The fan count is replaced by the server's number rather than adjusted
                        // locally.
                        host.setFanCount(attention.getNumber());
                        fansView.setText(String.format(getString(R.string.mlive_host_info_fans), host.getFanCount()));
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // host is left unchanged on failure, so the button still matches its
                        // state.
                        ToastUtils.showToast(HostInfoActivity.this, getString(R.string.mlive_room_attention_failed));
                    }
                });
            }
        });
    }

    private void loadPlaybacks() {
        // Fetches up to 10 records starting at playbackOffset for this host, sorted by the
        // -createdAt key.
        LiveApiClient.getInstance().getPlaybackList(playbackOffset, 10, "-createdAt", host.getObjectId(), new ApiCallbacks.ResultListener<MaxResponse<PlayBackModel>>() {
            @Override
            public void onSuccess(MaxResponse<PlayBackModel> response) {
                loadingPlayback = false;
                if (response != null) {
                    // The total is refreshed from every non-null response; the scroll listener
                    // compares against it.
                    playbackTotal = response.getCount();
                    playbackCountView.setText(String.format(getString(R.string.mlive_get_record_list), playbackTotal));
                }

                if (response != null && response.getResults() != null && response.getCount() > 0) {
                    playbacks.addAll(response.getResults());
                    // The offset follows the appended size, for example 10 after a first full
                    // page, so the next request continues where this one ended.
                    playbackOffset = playbacks.size();
                    if (playbackList.getAdapter() == null) {
                        playbackList.setAdapter(playbackAdapter);
                    } else {
                        playbackAdapter.notifyDataSetChanged();
                    }
                    emptyView.setVisibility(playbacks.size() == 0 ? View.VISIBLE : View.GONE);
                } else {
                    // A null response, missing results or a zero count all show the empty view.
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Clearing the flag on failure lets a later scroll retry.
                loadingPlayback = false;
                emptyView.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void finish() {
        // Returns the possibly updated host, with its follow state and fan count, under the key it
        // arrived with.
        setResult(RESULT_OK, new Intent().putExtra("intent_key_host_info", host));
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlive_activity_host_info);

        host = (Host) getIntent().getSerializableExtra("intent_key_host_info");
        initViews();
        // Hosts without playbacks skip the request and show the empty view at once.
        if (host.isPlayback()) {
            loadPlaybacks();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
