/*
 * Runs a live-stream viewing room. It plays the host's live stream or a prevue, which is either a
 * still image or a looping video with a countdown. It joins the host's IM room to show chat,
 * system notices, gift animations and bullet comments, and lists room members with paged loading.
 * onCreate first resolves the Host from saved state, the intent extra or a lookup by id, and only
 * then runs the init chain that loads room info, logs in to IM, wires the player and views, and
 * loads shortcuts, the input dialog and gifts. The enterRoom IM notice goes out only after both
 * the enterRoom API answer (roomInfo) and the IM room join (imRoomJoined) have arrived, whichever
 * comes last. onDestroy leaves the room on the server and IM side unless a rotation request or a
 * forced exit (orientationChanged or exiting) says the session continues or has already ended.
 */
package com.ixdelin.mobile.module.live.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.maxleap.MLAnalytics2;
import com.maxleap.MLInstallation;
import com.maxleap.im.DataHandler;
import com.maxleap.im.IMSocketService;
import com.maxleap.im.MLParrot;
import com.maxleap.im.ParrotException;
import com.maxleap.im.SimpleDataHandler;
import com.maxleap.im.entity.Message;
import com.maxleap.im.entity.MessageBuilder;
import com.ixdelin.mobile.module.common.LiveStateManager;
import com.ixdelin.mobile.module.common.activities.WebViewActivity;
import com.ixdelin.mobile.module.common.adapter.EmojiGridAdapter;
import com.ixdelin.mobile.module.common.adapter.GridPagerAdapter;
import com.ixdelin.mobile.module.common.analytics.EventTracker;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.GiftApiClient;
import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Module;
import com.ixdelin.mobile.module.common.models.ShareContent;
import com.ixdelin.mobile.module.common.multi_image_selector.util.TimeFormatter;
import com.ixdelin.mobile.module.common.util.DensityUtils;
import com.ixdelin.mobile.module.common.util.EmojiHelper;
import com.ixdelin.mobile.module.common.util.ImageLoader;
import com.ixdelin.mobile.module.common.util.ImageUrlUtils;
import com.ixdelin.mobile.module.common.util.IntegralUtils;
import com.ixdelin.mobile.module.common.util.LinkUtils;
import com.ixdelin.mobile.module.common.util.LoginHelper;
import com.ixdelin.mobile.module.common.util.ModuleHelper;
import com.ixdelin.mobile.module.common.util.ShareUtils;
import com.ixdelin.mobile.module.common.util.SharedPrefsUtils;
import com.ixdelin.mobile.module.common.util.ToastUtils;
import com.ixdelin.mobile.module.common.util.UserManager;
import com.ixdelin.mobile.module.common.widget.Indicator;
import com.ixdelin.mobile.module.common.widget.KeyboardUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.adapter.CommentAdapter;
import com.ixdelin.mobile.module.live.adapter.GiftGridAdapter;
import com.ixdelin.mobile.module.live.adapter.RoomMemberAdapter;
import com.ixdelin.mobile.module.live.adapter.RoomPagerAdapter;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.manager.GiftManager;
import com.ixdelin.mobile.module.live.models.Advert;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Comment;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.JudgeComment;
import com.ixdelin.mobile.module.live.models.RoomInfo;
import com.ixdelin.mobile.module.live.models.RoomMember;
import com.ixdelin.mobile.module.live.models.ShortCut;
import com.ixdelin.mobile.module.live.widgets.ChatInputDialog;
import com.ixdelin.mobile.module.live.widgets.GiftFrameLayout;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 直播间
 */
public class RoomActivity extends BaseLiveActivity {

    /**
     * Overlay comment list used in full screen. refreshListAdapter moves the single commentAdapter
     * between this list and tabCommentList, so only one of them is ever attached.
     */
    private ListView fullCommentList;
    /**
     * zoomOutButton switches into full screen and zoomInButton switches back. The exit button and
     * the back key both trigger zoomInButton while in full screen, so leaving full screen always
     * goes through the same handler.
     */
    private ImageButton commentButton, giftButton, shareButton, exitButton, zoomOutButton, zoomInButton;
    /**
     * Single-line field in the main layout. Tapping it opens chatInputDialog, and when the dialog
     * is dismissed it mirrors the dialog's text, so it acts as a draft preview.
     */
    private EditText chatInputCompact;
    /**
     * urlButton and urlButton2 open the shortcut link. centerArea is visible only outside full
     * screen, while actionArea and userInfoArea are visible only in full screen. The zoom handlers
     * and the gift dialog toggle these areas.
     */
    private View urlButton, urlButton2, centerArea, actionArea, userInfoArea;
    /**
     * The views with and without the 2 suffix show the same host data and share click listeners.
     * Both sets are updated together, for example by refreshAttentionState and setMemberCountText.
     */
    private ImageView ownerIcon, ownerIcon2, giftButton2, shareButton2;
    private LinearLayout emojiPanel, giftArea;
    private ViewPager emojiPager;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView ownerName, ownerName2, memberNoText, attentionButton;
    private TextView memberNoText2, attentionButton2;

    private ImageView advertImage;
    /**
     * loadingMembers stops the member list's scroll listener from starting a second page load
     * while one is in flight. allMembersLoaded is set once a page comes back shorter than
     * pageSize, and from then on loadMembers returns at once.
     */
    private boolean loadingMembers, allMembersLoaded;
    /**
     * memberOffset is recomputed from roomMembers.size() before every page request. memberCount
     * starts from the server's total and is then adjusted by IM enter, leave and kick notices.
     * videoAreaHeight is the portrait video height, 180 dp converted to pixels.
     */
    private int memberOffset = 0, pageSize = 10, memberCount, videoAreaHeight;
    private RoomMemberAdapter memberAdapter;
    private RoomPagerAdapter pagerAdapter;
    /**
     * Built on first use by showHostInfoDialog. refreshAttentionState treats a non-null value as
     * proof that the dialog's fan and attention views exist.
     */
    private Dialog infoDialog;
    /**
     * Built once by initInputDialog and reused. Its window attributes are applied the first time
     * it opens, which inputDialogExpanded records.
     */
    private ChatInputDialog chatInputDialog;
    private EditText chatInput;
    private ImageView emojiButton, previewImage;
    private ImageButton danmakuSettingButton;
    private Switch danmakuSwitch;

    private ImageView infoCloseButton, infoIcon;
    private TextView infoName, infoAddress, infoFans, infoAttentionButton, infoDetailButton;
    private Indicator emojiIndicator;
    private List<GridView> emojiPages;
    private GridPagerAdapter emojiPagerAdapter;
    private ListView tabCommentList, memberListView;
    private CommentAdapter commentAdapter;
    /**
     * Members shown in the member tab. IM enterRoom notices insert newcomers at the front,
     * leaveRoom and forbidDance notices remove them, and loadMembers appends server pages at the
     * end.
     */
    private ArrayList<RoomMember> roomMembers;
    /**
     * comments backs commentAdapter and is saved in the instance state, so chat history survives
     * recreation. pendingGiftComments is a queue of gift comments waiting for a free animation
     * frame; showNextGiftAnimation consumes it from the front.
     */
    private ArrayList<Comment> comments, pendingGiftComments = new ArrayList<>();
    /**
     * Gift catalog filled by loadGifts. The gift dialog pages read from it, and gift animations
     * look up the sent gift in it by object id.
     */
    private ArrayList<Gift> gifts = new ArrayList<>();
    /**
     * The room's quick link. It is restored from saved state or fetched by initShortCut, and
     * zoomInButton shows urlButton only when it is set.
     */
    private ShortCut shortCut;
    private MLParrot parrot;
    /**
     * The three IM listeners are kept as fields so the same instances can be unregistered in
     * onDestroy and onSaveInstanceState and registered again in onResume.
     */
    private SimpleDataHandler<Message> messageHandler, systemMessageHandler, selfMessageHandler;
    private Context appContext;
    private Handler mainHandler;
    /**
     * Runs the delayed polls for moderation results, separate from mainHandler, which carries the
     * room-info refresh loop.
     */
    Handler postHandler = new Handler();
    private Advert advert;

    /**
     * videoLayoutParams is captured on the first video size report and then changed in place by
     * the size and zoom handlers. prevueLayoutParams is set while a still prevue image is shown
     * and cleared once real video frames report a size, which makes the zoom handlers skip it.
     */
    private RelativeLayout.LayoutParams videoLayoutParams, prevueLayoutParams;

    private Host host;
    private RoomInfo roomInfo;
    /**
     * userToken is filled from UserManager.getUserIcon and is sent as the third field of the
     * enterRoom and giftmessage IM bodies. shareUrl is built on the first share tap and reused.
     */
    private String userId, userName, userToken, shareUrl;

    /**
     * Volatile because the main thread sets it in onDestroy while the reporting thread reads it in
     * its loop condition.
     */
    private volatile boolean onlineStopped;
    /**
     * Thread that repeats ViewerOnlineEvent tracking. At most one is created per activity
     * instance, on the first live stream size report.
     */
    private Thread onlineThread;
    /**
     * orientationChanged marks a zoom that requested a rotation, and exiting marks a forced close.
     * Either one makes onDestroy skip leaving the room. emojiOpening and inputTouched suppress the
     * input dialog's auto-dismiss. imRoomJoined and enterMessageSent coordinate the one-time
     * enterRoom notice.
     */
    private boolean fullScreen, imRoomJoined, enterMessageSent, inputDialogExpanded, emojiOpening, inputTouched, orientationChanged, exiting;
    /**
     * videoWidth and videoHeight hold the last stream size and stay 0 until the player reports
     * one. inputAreaY is the input area's last screen Y and is reset to 0 on dismiss. retryCount
     * counts playback retries since the last successful prepare.
     */
    private int videoWidth, videoHeight, inputAreaY, retryCount = 0;
    private Dialog giftDialog;
    /**
     * Gift pages are built once, on the first show of the gift dialog, from whatever gifts are
     * loaded at that moment.
     */
    private boolean giftPagesBuilt;
    private Indicator giftIndicator;
    private ViewPager giftPager;
    private List<GridView> giftPages;
    private TextView remainIntegralText, addIntegralButton, sendGiftButton;
    /**
     * The highlighted grid cell and its gift. The send button does nothing until both are set.
     */
    private View selectedGiftView;
    private Gift selectedGift;
    private LayoutInflater layoutInflater;
    /**
     * Three reusable animation frames for incoming gifts, created lazily by showNextGiftAnimation.
     * A frame is free when it is not showing and not attached to giftArea.
     */
    private GiftFrameLayout giftFrame1, giftFrame2, giftFrame3;

    private GridPagerAdapter giftPagerAdapter;
    //弹幕
    private DanmakuView mDanmakuView;
    /**
     * Danmaku configuration, created in initDanmaku. onResume updates its maximum visible count
     * from preferences.
     */
    private DanmakuContext danmakuContext;
    /**
     * Parser that yields an empty Danmakus collection, so the view starts with nothing loaded and
     * every item comes from sendDanmaku at run time.
     */
    private BaseDanmakuParser mParser = new BaseDanmakuParser() {
        @Override
        protected IDanmakus parse() {
            return new Danmakus();
        }
    };

    //视频
    private PLVideoTextureView videoView;

    /**
     * Playback position restored from saved state. It resumes a prevue video at the same point,
     * both when the video path is set and when the video loops.
     */
    private long seekTime;
    /**
     * prevueCountDown ends the prevue at the host's prevue end time. muzzleTimer clears this
     * user's muzzle when a timed muzzle expires.
     */
    private CountDownTimer prevueCountDown, muzzleTimer;
    private TextView countDownView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity itself. The advert click handler uses it to start activities and read
        // resources.
        appContext = this;
        mainHandler = new Handler();
        videoAreaHeight = DensityUtils.dpToPx(this, 180);
        // Restoring these keys lets a recreated screen skip a second enterRoom request and a
        // second enterRoom IM notice, keep its chat history and resume prevue playback.
        if (savedInstanceState != null) {
            fullScreen = savedInstanceState.getBoolean("isAllScreen");
            host = (Host) savedInstanceState.getSerializable("mHost");
            roomInfo = (RoomInfo) savedInstanceState.getSerializable("mRoomInfo");
            comments = (ArrayList<Comment>) savedInstanceState.getSerializable("comments");
            shortCut = (ShortCut) savedInstanceState.getSerializable("mShortCut");
            enterMessageSent = savedInstanceState.getBoolean("hasSendEnterMessage");
            seekTime = savedInstanceState.getLong("seekTime");
        }

        //全屏幕化
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.mlive_activity_room);

        // A host restored from saved state takes precedence over the intent extra, so updates made
        // during the session, such as follow state, are kept.
        if (host == null) {
            host = (Host) getIntent().getSerializableExtra("intent_key_host");
        }

        userId = UserManager.getInstance().getUserId(this);
        userName = UserManager.getInstance().getUserName(this);
        userToken = UserManager.getInstance().getUserIcon(this);

        videoView = findViewById(R.id.PLVideoTextureView);
        previewImage = findViewById(R.id.preview_image_view);

        //初始化弹幕
        initDanmaku();

        // loadRoomInfo runs before initPlayer. When roomInfo was restored, startPlayback has
        // therefore already shown the prevue image, which initPlayer checks to decide which zoom
        // button to reveal. The same sequence runs after a host is fetched by id.
        if (host != null) {
            loadRoomInfo();
            initIm();
            initPlayer();
            initShortCut();
            initInputDialog();
            loadGifts();
        } else {
            // Fallback when no Host object was passed: the host is fetched by the "id" extra.
            String hostId = getIntent().getStringExtra("id");
            if (!TextUtils.isEmpty(hostId)) {
                // Without a host object, the host is fetched by id. Failure, an empty result or a
                // missing id closes the room; an answer after the room was left enters nothing.
                LiveApiClient.getInstance().getHost(hostId, new ApiCallbacks.ResultListener<MaxResponse<Host>>() {
                    @Override
                    public void onSuccess(MaxResponse<Host> result) {
                        // A null response, a null result list or an empty result list counts as an
                        // unknown host. exiting is set so onDestroy does not try to leave a room
                        // that was never entered.
                        if (result == null || result.getResults() == null || result.getResults().size() <= 0) {
                            ToastUtils.showToast(RoomActivity.this, R.string.mlive_room_exit_exception);
                            exiting = true;
                            RoomActivity.this.finish();
                        } else if (!isDestroyed()) {
                            host = result.getResults().get(0);
                            loadRoomInfo();
                            initIm();
                            initPlayer();
                            initShortCut();
                            initInputDialog();
                            loadGifts();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(RoomActivity.this, R.string.mlive_room_exit_exception);
                        exiting = true;
                        RoomActivity.this.finish();
                    }
                });
            } else {
                ToastUtils.showToast(this, R.string.mlive_room_exit_exception);
                exiting = true;
                this.finish();
            }
        }

        // Keeps the display awake while the room is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Emptying the queue stops the moderation polling. A poll answer that still arrives
        // schedules no further poll, because rescheduling happens only while the list is
        // non-empty.
        pendingJudgeComments.clear();
        videoView.stopPlayback();

        // Leaving the IM room and calling exitRoom is skipped on a rotation-driven recreate
        // (orientationChanged), after a forced exit (exiting), where the session either
        // continues or was already ended, and before a host looked up by id has come.
        if (!exiting && !orientationChanged && host != null) {

            //退出聊天室
            sendImMessage(true, "leaveRoom:" + userId + ":" + host.getImRoomId());

            //退出房间接口
            LiveApiClient.getInstance().exitRoom(host.getRoomId(), host.getObjectId(), userId, new ApiCallbacks.ResultListener<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody result) {
                    ToastUtils.log("==========exitRoom:success");
                }

                @Override
                public void onError(Throwable e) {
                    ToastUtils.log("==========exitRoom:failed");
                }
            });
        }

        // Unregisters from the shared MLParrot instance so no further messages are delivered to
        // this destroyed activity.
        if (parrot != null) {
            parrot.offMessage(messageHandler);
            parrot.offSystemMessage(systemMessageHandler);
            parrot.offSelfMessage(selfMessageHandler);
        }

        // Pairs with onLiveStart, which joinImRoom calls.
        LiveStateManager.getInstance().onLiveEnd();
        if (onlineThread != null) {
            // This screen's reporting thread reads the flag and ends after its current sleep.
            onlineStopped = true;
        }
        // Stops the 30 s room-info refresh loop and the prevue countdown that starts it, so neither
        // can run after destroy.
        mainHandler.removeCallbacks(refreshRunnable);
        if (prevueCountDown != null) prevueCountDown.cancel();
        // Dismisses the host info dialog so its window does not outlive the activity.
        if (infoDialog != null) infoDialog.dismiss();
        // 释放弹幕资源
        if (mDanmakuView != null) {
            mDanmakuView.release();
            mDanmakuView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the video and, once the danmaku view is prepared, its drawing while the screen is
        // in the background. onResume resumes both.
        videoView.pause();
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the video. When the danmaku view was paused, it is resumed and the preferences
        // that initDanmaku reads are read again, so a count or visibility change made while this
        // screen was in the background takes effect.
        videoView.start();
        if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
            mDanmakuView.resume();

            //弹幕配置
            int num = SharedPrefsUtils.getInt(getApplicationContext(), "danmaka_file", "danmaka_num", 20);
            danmakuContext.setMaximumVisibleSizeInScreen(num);
            //显示隐藏弹幕
            boolean showDanmaku = SharedPrefsUtils.getBoolean(getApplicationContext(), "danmaka_file", "danmaka_switch", false);
            if (showDanmaku) {
                mDanmakuView.show();
            } else {
                mDanmakuView.hide();
            }
        }
        //重新注册IM消息监听
        if (parrot != null && messageHandler != null) {
            // Removing and then adding the listeners leaves each one registered exactly once. That
            // covers both a plain resume and a resume after onSaveInstanceState unregistered them.
            parrot.offMessage(messageHandler);
            parrot.offSystemMessage(systemMessageHandler);
            parrot.offSelfMessage(selfMessageHandler);

            parrot.onMessage(messageHandler);
            parrot.onSystemMessage(systemMessageHandler);
            parrot.onSelfMessage(selfMessageHandler);
        }
    }

    /**
     * Every close returns the current host, including follow state and fan count changed in this
     * room, to the caller with RESULT_OK.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("intent_key_host_info", host);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 is the HostInfoActivity opened from the info dialog. The host it returns
        // replaces this one, and the attention views are refreshed from it.
        if (resultCode == RESULT_OK && requestCode == 11) {
            host = (Host) data.getSerializableExtra("intent_key_host_info");
            refreshAttentionState();
        }
    }

    /**
     * Tracks the viewer opening the session with host, user and video fields. The width and height
     * fields hold whatever size the player has reported so far.
     */
    private void reportSessionOpen() {
        Map<String, Object> map = new HashMap<>();
        map.put("hostId", host.getObjectId());
        map.put("userId", userId);
        map.put("hostName", host.getName());
        map.put("roomTitle", host.getRoomTitle());
        map.put("userName", userName);
        map.put("videoResolution", host.getPlayRate());
        map.put("videoWidth", videoWidth);
        map.put("videoHeight", videoHeight);
        map.put("videoSize", videoWidth + "*" + videoHeight);
        map.put("referer", "App");
        EventTracker.track(this, "ViewerOpenSessionEvent", map);
    }

    /**
     * Handles three cases. A restored roomInfo plays at once. With no roomInfo and no enter notice
     * sent, the open event is reported and the room is entered through the API. With no roomInfo
     * but the notice already sent, nothing beyond the member load happens.
     */
    private void loadRoomInfo() {
        loadMembers();
        if (roomInfo != null) {
            startPlayback();
        } else if (!enterMessageSent) {
            reportSessionOpen();
            LiveApiClient.getInstance().enterRoom(host.getRoomId(), host.getObjectId(), userId, userName, userToken, new ApiCallbacks.ResultListener<RoomInfo>() {
                @Override
                public void onSuccess(RoomInfo result) {
                    roomInfo = result;
                    startPlayback();
                    // Reveals the zoom control that matches the current mode now that room info
                    // exists. The zoom handlers themselves also depend on prevue and video state.
                    if (fullScreen) {
                        if (zoomInButton != null)
                            zoomInButton.setVisibility(View.VISIBLE);
                    } else {
                        if (zoomOutButton != null)
                            zoomOutButton.setVisibility(View.VISIBLE);
                    }
                    //加入IM聊天室与获取房间信息都成功后才发送enterRoom消息
                    if (imRoomJoined) {
                        // Sent here only when the IM join finished first. Otherwise joinImRoom
                        // sends it once it learns roomInfo is set, and enterMessageSent keeps it
                        // from being sent twice.
                        sendImMessage(true, new StringBuffer("enterRoom:").append(userId).append(":").append(userToken).append(":").append(host.getImRoomId()).toString());
                        enterMessageSent = true;
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Routes by error text, which String.valueOf turns into "null" for a missing
                    // message. A message containing 40415, 40431 or 46000 gets its own toast and
                    // closes the room with exiting set. Any other error shows the generic toast,
                    // and the return keeps the room open.
                    if (String.valueOf(e.getMessage()).contains("40415")) {
                        ToastUtils.showToast(RoomActivity.this, R.string.mlive_room_exit_exception);
                    } else if (String.valueOf(e.getMessage()).contains("40431")) {
                        ToastUtils.showToast(RoomActivity.this, String.format(getString(R.string.mlive_room_privileges_exception), host.getLevels()));
                    } else if (String.valueOf(e.getMessage()).contains("46000")) {
                        ToastUtils.showToast(RoomActivity.this, getString(R.string.mlive_room_enter_exception));
                    } else {
                        ToastUtils.showToast(RoomActivity.this, R.string.mlive_room_toast_get_live_info_error);
                        return;
                    }
                    exiting = true;
                    RoomActivity.this.finish();
                }
            });
        }
    }

    /**
     * Picks what to play. A prevue with empty prevue attributes shows a still image; a prevue with
     * attributes plays a video; without a prevue the RTMP stream plays if there is one. With
     * neither, room info is asked for again in 30 s.
     */
    private void startPlayback() {
        if (host.isPrevueAvailable()) {
            if (TextUtils.isEmpty(host.getPrevueAttributes())) {
                previewImage.setVisibility(View.VISIBLE);
                ImageLoader.with(this).load(roomInfo.getPrevueUrl()).into(previewImage);
                // The params object is changed in place and kept so the zoom handlers can resize
                // the still image later. In full screen it fills the parent.
                prevueLayoutParams = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
                if (fullScreen) {
                    prevueLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    prevueLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                }
            } else {
                // Prevue video. The path is set without an explicit start here, and a restored
                // position is sought so a recreated screen continues where it left off.
                videoView.setVideoPath(roomInfo.getPrevueUrl());
                if (seekTime != 0) {
                    videoView.seekTo(seekTime);
                }
            }
            // Both prevue branches start the countdown that ends the prevue at the host's prevue
            // end time.
            startPrevueCountdown();
        } else if (!TextUtils.isEmpty(roomInfo.getRtmp())) {
            // Live stream case. The stream is started right away.
            videoView.setVideoPath(roomInfo.getRtmp());
            videoView.start();
        } else {
            // No stream yet. refreshRunnable asks for room info every 30 s until an RTMP address
            // arrives.
            mainHandler.postDelayed(refreshRunnable, 30 * 1000);
        }
    }

    //播放出错时的最大重试次数
    private static final int RECONNECT_SIZE = 2;

    /**
     * Wires the player callbacks and then binds every view and click handler of the room. It reads
     * host throughout, so it runs only after host is set.
     */
    private void initPlayer() {
        videoView.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_FIT_PARENT);

        videoView.setOnCompletionListener(new PLOnCompletionListener() {
            @Override
            public void onCompletion() {
                ToastUtils.log("=========onCompletion");
                MLAnalytics2.logEvent("android_complete");
                // 播放结束，可使用同一个 VideoView，切换播放新的 url
                if (host.isPrevueAvailable()) {
                    // A prevue video loops by restarting, jumping to the restored position if
                    // there is one. A live stream instead reloads its RTMP address, or an empty
                    // path when there is none.
                    videoView.start();
                    if (seekTime != 0) {
                        videoView.seekTo(seekTime);
                    }
                } else {
                    videoView.setVideoPath(TextUtils.isEmpty(roomInfo.getRtmp()) ? "" : roomInfo.getRtmp());
                }
            }
        });
        videoView.setOnPreparedListener(new PLOnPreparedListener() {
            @Override
            public void onPrepared(int preparedTime) {
                ToastUtils.log("=========onPrepared=====" + preparedTime);
                // A successful prepare resets the retry budget, so RECONNECT_SIZE limits
                // consecutive failures rather than failures over the whole session.
                retryCount = 0;
            }
        });
        videoView.setOnInfoListener(new PLOnInfoListener() {
            @Override
            public void onInfo(int what, int extra) {
                ToastUtils.log("=========setOnInfoListener=====i:" + what + "=====i1" + extra);
            }
        });

        videoView.setOnVideoSizeChangedListener(new PLOnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                ToastUtils.log("=========setOnVideoSizeChangedListener=====i:" + width + "=====i1" + height);
                // A size report means video frames are playing, so the still prevue is hidden and
                // its params dropped. This happens before the early return, so even a repeated
                // size hides it.
                previewImage.setVisibility(View.GONE);
                prevueLayoutParams = null;
                if (videoWidth == width && videoHeight == height) return;
                videoWidth = width;
                videoHeight = height;
                // Full screen fills the parent and uses the paved aspect mode. The portrait branch
                // fits the video to the screen width or to videoAreaHeight.
                if (fullScreen) {
                    videoView.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_PAVED_PARENT);
                    if (videoLayoutParams == null) {
                        videoLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                    }
                    videoLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    videoLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                } else {
                    if (videoLayoutParams == null) {
                        videoLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                        // The first size report outside full screen is when the zoom-out control
                        // first becomes usable.
                        zoomOutButton.setVisibility(View.VISIBLE);
                    }
                    // Landscape or square video fills the screen width. For example, 1280x720 on a
                    // 1080-pixel-wide screen gives 1080x607 (1080*720/1280). Portrait video keeps
                    // videoAreaHeight; with a 540-pixel area, 720x1280 gives a width of
                    // 540*720/1280 = 303.
                    if (width >= height) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        videoLayoutParams.width = dm.widthPixels;
                        videoLayoutParams.height = videoLayoutParams.width * height / width;
                    } else {
                        videoLayoutParams.width = videoAreaHeight * width / height;
                        videoLayoutParams.height = videoAreaHeight;
                    }
                }

                //直播流统计
                if (TextUtils.isEmpty(roomInfo.getPrevueUrl())) {
                    // Only live playback, with no prevue URL, is reported. scapeType is 1 when the
                    // video is taller than or as tall as it is wide, and 0 otherwise.
                    final Map<String, Object> map = new HashMap<>();
                    map.put("hostId", host.getObjectId());
                    map.put("userId", userId);
                    map.put("hostName", host.getName());
                    map.put("roomTitle", host.getRoomTitle());
                    map.put("userName", userName);
                    map.put("videoResolution", host.getPlayRate());
                    map.put("scapeType", String.valueOf(videoWidth <= videoHeight ? 1 : 0));
                    map.put("videoWidth", videoWidth);
                    map.put("videoHeight", videoHeight);
                    map.put("videoSize", videoWidth + "*" + videoHeight);

                    // Only the first stream size change of this screen starts reporting. Later
                    // sizes reuse the thread.
                    if (onlineThread == null) {
                        onlineThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Tracks the online event every 10 s with the map built at the
                                // first size report until onDestroy sets onlineStopped. The catch
                                // swallows both tracking failures and interrupts, so the loop
                                // keeps going.
                                while (!onlineStopped) {
                                    try {
                                        EventTracker.track(RoomActivity.this, "ViewerOnlineEvent", map);
                                        Thread.sleep(10 * 1000);
                                    } catch (Exception ignored) {
                                    }
                                }
                                onlineStopped = false;
                            }
                        });
                        onlineThread.start();
                    }
                }
            }
        });
        videoView.setOnErrorListener(new PLOnErrorListener() {
            @Override
            public boolean onError(int errorCode) {
                ToastUtils.log("=========setOnErrorListener======i:" + errorCode);
                HashMap<String, Object> params = new HashMap<>();
                params.put("info_code", errorCode);
                MLAnalytics2.logEvent("android_error", params);

                // Seek and open failures are retried by running startPlayback again. IO errors and
                // any other code are only logged.
                boolean reconnect = true;
                switch (errorCode) {
                    case PLOnErrorListener.ERROR_CODE_SEEK_FAILED:
                        ToastUtils.log("failed to seek !");
                        break;
                    case PLOnErrorListener.ERROR_CODE_IO_ERROR:
                        reconnect = false;
                        ToastUtils.log("IO Error !");
                        break;
                    case PLOnErrorListener.ERROR_CODE_OPEN_FAILED:
                        ToastUtils.log("failed to open player !");
                        break;
                    default:
                        reconnect = false;
                        ToastUtils.log("unknown error !");
                        break;
                }
                if (reconnect) {
                    // Allows RECONNECT_SIZE retries. retryCount goes 0 to 1, then 1 to 2, and the
                    // third consecutive failure closes the room without setting exiting, so
                    // onDestroy still leaves it.
                    if (retryCount >= RECONNECT_SIZE) {
                        ToastUtils.showToast(RoomActivity.this, R.string.mlive_room_exit_exception);
                        RoomActivity.this.finish();
                        return false;
                    }
                    retryCount++;
                    startPlayback();
                }
                return false;
            }

        });

        fullCommentList = findViewById(R.id.mlive_room_comment_list);
        urlButton = findViewById(R.id.mlive_room_url);
        urlButton2 = findViewById(R.id.mlive_room_url2);
        commentButton = findViewById(R.id.mlive_room_comment);
        chatInputCompact = findViewById(R.id.chat_input2);
        chatInputCompact.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Shared by the comment button and the compact field. It opens the input dialog with the
        // emoji panel hidden and raises the keyboard after 200 ms, once the dialog is up. The
        // first time, it also sets the dialog window to full width at the bottom with no decor
        // padding.
        View.OnClickListener inputButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatInputDialog.show();
                emojiPanel.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboard(chatInput);
                    }
                }, 200);
                if (!inputDialogExpanded) {
                    WindowManager.LayoutParams lp = chatInputDialog.getWindow().getAttributes();
                    chatInputDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                    chatInputDialog.getWindow().setGravity(Gravity.BOTTOM);
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    chatInputDialog.getWindow().setAttributes(lp);
                    inputDialogExpanded = true;
                }
            }
        };
        commentButton.setOnClickListener(inputButtonClickListener);
        chatInputCompact.setOnClickListener(inputButtonClickListener);
        giftButton = findViewById(R.id.mlive_room_gift);
        giftButton2 = findViewById(R.id.mlive_room_gift2);
        // Hides the action bar while the gift dialog is open. The dialog's dismiss listener
        // restores it.
        View.OnClickListener giftButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionArea.setVisibility(View.INVISIBLE);
                showGiftDialog();
            }
        };
        giftButton.setOnClickListener(giftButtonClick);
        giftButton2.setOnClickListener(giftButtonClick);
        shareButton = findViewById(R.id.mlive_room_share);
        shareButton2 = findViewById(R.id.mlive_room_share2);
        View.OnClickListener shareButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share link joins the configured share host with this host's object id and is
                // built once per activity instance.
                if (shareUrl == null) {
                    shareUrl = ShareUtils.getShareHost(RoomActivity.this) + "/live?id=" + host.getObjectId();
                }
                ShareUtils.share(RoomActivity.this, new ShareContent.Builder()
                        .title(host.getRoomTitle())
                        .desc(host.getName())
                        .picUrl(host.getCover())
                        .shareUrl(shareUrl)
                        .build());
            }
        };
        shareButton.setOnClickListener(shareButtonClick);
        shareButton2.setOnClickListener(shareButtonClick);
        exitButton = findViewById(R.id.mlive_room_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In full screen the exit button first leaves full screen. A second tap closes the
                // room.
                if (fullScreen) {
                    zoomInButton.performClick();
                } else {
                    finish();
                }
            }
        });
        danmakuSettingButton = findViewById(R.id.mlive_danmaku_setting);
        danmakuSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RoomActivity.this, DanmakuSettingsActivity.class));
            }
        });
        ownerIcon = findViewById(R.id.mlive_room_icon);
        // Loads the host avatar as a 26x26 circular thumbnail, using the default user icon while
        // loading and on error. The same load is repeated for ownerIcon2.
        ImageLoader.with(this).load(ImageUrlUtils.getThumbnailUrl(this, host.getIcon(), 26, 26)).circleCrop().placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(ownerIcon);
        ownerName = findViewById(R.id.mlive_room_name);
        ownerName.setText(host.getName());
        memberNoText = findViewById(R.id.mlive_room_member_no);
        View.OnClickListener infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHostInfoDialog();
            }
        };
        ownerIcon.setOnClickListener(infoClickListener);
        ownerName.setOnClickListener(infoClickListener);
        memberNoText.setOnClickListener(infoClickListener);
        attentionButton = findViewById(R.id.mlive_room_attetion);
        // One listener serves the compact, full-screen and dialog attention buttons. It sends 1 to
        // follow or 0 to unfollow based on the current care flag. On success it flips the flag and
        // takes the fan count from the response number.
        attentionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveApiClient.getInstance().attention(host.getObjectId(), !host.isCare() ? 1 : 0, new ApiCallbacks.ResultListener<Attention>() {
                    @Override
                    public void onSuccess(Attention result) {
                        host.setCare(!host.isCare());
                        host.setFanCount(result.getNumber());
                        refreshAttentionState();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(RoomActivity.this, getString(R.string.mlive_room_attention_failed));
                    }
                });
            }
        };
        attentionButton.setOnClickListener(attentionClickListener);

        View.OnClickListener infoClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHostInfoDialog();
            }
        };
        ownerIcon2 = findViewById(R.id.mlive_room_icon2);
        ImageLoader.with(this).load(ImageUrlUtils.getThumbnailUrl(this, host.getIcon(), 26, 26)).circleCrop().placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(ownerIcon2);
        ownerName2 = findViewById(R.id.mlive_room_user_name);
        ownerName2.setText(host.getName());
        memberNoText2 = findViewById(R.id.mlive_room_member_no2);
        attentionButton2 = findViewById(R.id.mlive_room_attetion2);
        attentionButton2.setOnClickListener(attentionClickListener);
        // Runs only after both attention buttons have been found, because it updates both.
        refreshAttentionState();
        ownerIcon2.setOnClickListener(infoClickListener2);
        ownerName2.setOnClickListener(infoClickListener2);
        memberNoText2.setOnClickListener(infoClickListener2);

        // Only a fresh start seeds the list with the room notice. A restored list is used as it
        // is. Type 0 is the notice, type 1 is used for messages from the host's id, type 2 for
        // system notices and type 3 for other senders.
        if (comments == null) {
            comments = new ArrayList<>();
            comments.add(new Comment(0, null, getString(R.string.mlive_room_notice)));
        }
        commentAdapter = new CommentAdapter(this, comments);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.container);
        pagerAdapter = new RoomPagerAdapter();
        memberListView = new ListView(this);
        roomMembers = new ArrayList<>();
        memberAdapter = new RoomMemberAdapter(this, roomMembers);
        memberListView.setAdapter(memberAdapter);
        // The footer marks the end of the member list. A scroll that stops with the footer on
        // screen loads the next page while fewer members are loaded than memberCount, and
        // loadingMembers blocks duplicate requests.
        final View footer = LayoutInflater.from(this).inflate(R.layout.mlive_view_footer, null);
        memberListView.addFooterView(footer, null, false);
        memberListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && footer.isShown()) {
                    if (!loadingMembers && roomMembers.size() < memberCount) {
                        loadingMembers = true;
                        loadMembers();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Comment list for the tabbed portrait view. It is the first pager page and the member
        // list is the second.
        tabCommentList = new ListView(this);
        tabCommentList.setDividerHeight(DensityUtils.dpToPx(this, 2));
        tabCommentList.setDivider(null);
        pagerAdapter.addPage(tabCommentList, getString(R.string.mlive_room_tab_title_im));
        pagerAdapter.addPage(memberListView, getString(R.string.mlive_room_tab_title_mem));
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Attaches commentAdapter to the list that matches the current mode and sets
        // activeCommentList, which the IM handlers scroll.
        refreshListAdapter();

        View shopButton1 = findViewById(R.id.mlive_playback_shop);
        View shopButton2 = findViewById(R.id.mlive_playback_shop2);
        // The shop entry appears only when the host has products switched on. It opens the product
        // category screen through the app's own action and scheme, passing the live id and a
        // title.
        if (host.isProdSwitch()) {
            shopButton1.setVisibility(View.VISIBLE);
            shopButton2.setVisibility(View.VISIBLE);
            View.OnClickListener shopClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("ixdelin.action.goto");
                    intent.putExtra("live_id", host.getObjectId());
                    intent.putExtra("title", getResources().getString(R.string.mlive_product_title));
                    intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.product.category")));
                    startActivity(intent);
                }
            };
            shopButton1.setOnClickListener(shopClick);
            shopButton2.setOnClickListener(shopClick);
        } else {
            shopButton1.setVisibility(View.GONE);
            shopButton2.setVisibility(View.GONE);
        }

        centerArea = findViewById(R.id.mlive_activity_room_center_area);
        zoomOutButton = findViewById(R.id.mlive_room_zoom_out);
        zoomOutButton.setVisibility(View.GONE);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A still prevue whose image has not loaded yet gives no size to judge orientation
                // by, so the tap is ignored. The same guard is in zoomInButton.
                if (host.isPrevueAvailable() && TextUtils.isEmpty(host.getPrevueAttributes()) && previewImage.getDrawable() == null) {
                    return;
                }

                fullScreen = true;
                // Landscape content, meaning a wider video or a wider prevue drawable, requests
                // landscape orientation and sets orientationChanged, so onDestroy does not leave
                // the room if the rotation recreates the activity. Portrait content goes full
                // screen in place.
                if (videoWidth > videoHeight || (previewImage.getDrawable() != null && previewImage.getDrawable().getBounds().width() > previewImage.getDrawable().getBounds().height())) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientationChanged = true;
                } else {
                    // Portrait full screen stretches the video to fill the parent, or the still
                    // prevue when that is showing, then swaps the visible areas and moves the
                    // comment adapter to the overlay list.
                    if (videoLayoutParams != null) {
                        videoLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        videoLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        videoView.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_PAVED_PARENT);
                    }

                    if (prevueLayoutParams != null) {
                        prevueLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        prevueLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    }

                    zoomOutButton.setVisibility(View.GONE);
                    centerArea.setVisibility(View.GONE);
                    actionArea.setVisibility(View.VISIBLE);
                    userInfoArea.setVisibility(View.VISIBLE);
                    urlButton.setVisibility(View.GONE);
                    refreshListAdapter();
                }
            }
        });

        zoomInButton = findViewById(R.id.mlive_room_zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host.isPrevueAvailable() && TextUtils.isEmpty(host.getPrevueAttributes()) && previewImage.getDrawable() == null) {
                    return;
                }

                fullScreen = false;
                // Mirrors zoomOutButton. Landscape content rotates back to portrait, while
                // portrait content is resized in place to the videoAreaHeight layout.
                if (videoWidth > videoHeight || (previewImage.getDrawable() != null && previewImage.getDrawable().getBounds().width() > previewImage.getDrawable().getBounds().height())) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    orientationChanged = true;
                } else {
                    if (videoLayoutParams != null) {
                        // Same fit as the portrait case in onVideoSizeChanged: videoAreaHeight tall,
                        // width scaled by the video's aspect.
                        videoLayoutParams.width = videoAreaHeight * videoWidth / videoHeight;
                        videoLayoutParams.height = videoAreaHeight;
                        videoView.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_FIT_PARENT);
                    }

                    if (prevueLayoutParams != null) {
                        prevueLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        prevueLayoutParams.height = videoAreaHeight;
                    }

                    // Restores the portrait areas. The shortcut button comes back only if a
                    // shortcut was loaded.
                    zoomOutButton.setVisibility(View.VISIBLE);
                    centerArea.setVisibility(View.VISIBLE);
                    actionArea.setVisibility(View.GONE);
                    userInfoArea.setVisibility(View.GONE);
                    if (shortCut != null) {
                        urlButton.setVisibility(View.VISIBLE);
                    }
                    refreshListAdapter();
                }
            }
        });

        // When startPlayback has already shown a still prevue, no size report will come to reveal
        // a zoom control, so the control for the current mode is shown here.
        if (previewImage.getVisibility() == View.VISIBLE) {
            (fullScreen ? zoomInButton : zoomOutButton).setVisibility(View.VISIBLE);
        }
        // These two areas are found after the zoom listeners that use them were set. That works
        // because those listeners run only on later taps, and the full-screen block below runs
        // after this point.
        actionArea = findViewById(R.id.mlive_action_area);
        userInfoArea = findViewById(R.id.mlive_room_user_info_area);

        //送礼物区域
        giftArea = findViewById(R.id.mlive_room_send_gift_area);
        // giftArea animates frames as they are added and removed. That drives both the entrance of
        // each gift frame and the retry of queued gifts.
        LayoutTransition layoutTransition = new LayoutTransition();
        // New gift frames slide in from 230dp to the left. When a slide ends, the frame it moved
        // (the animator's target) starts its own animation.
        ObjectAnimator appearIn = ObjectAnimator.ofFloat(null, "translationX", DensityUtils.dpToPx(this, -230), 0f);
        appearIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ToastUtils.log("===anim====layoutTransition end");
                ((GiftFrameLayout) ((ObjectAnimator) animation).getTarget()).playAnimation(giftArea);
            }
        });
        // When a frame leaves the area, the next queued gift is tried, since a slot may now be
        // free. The room uses its own copy of the shared default animator, and tries once the
        // frame has left its parent.
        final Animator disappearAnimator = layoutTransition.getAnimator(LayoutTransition.DISAPPEARING).clone();
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, disappearAnimator);
        if (disappearAnimator != null) {
            disappearAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    giftArea.post(new Runnable() {
                        @Override
                        public void run() {
                            showNextGiftAnimation();
                        }
                    });
                }
            });
        }
        layoutTransition.setAnimator(LayoutTransition.APPEARING, appearIn);
        giftArea.setLayoutTransition(layoutTransition);

        // Rebuilds the full-screen layout when fullScreen came back from saved state, for example
        // after a zoom that rotated the screen.
        if (fullScreen) {
            zoomOutButton.setVisibility(View.GONE);
            centerArea.setVisibility(View.GONE);
            actionArea.setVisibility(View.VISIBLE);
            userInfoArea.setVisibility(View.VISIBLE);
        }

        advertImage = findViewById(R.id.advert_image);
        advertImage.setVisibility(View.GONE);
        // The advert stays hidden until loadAdvert returns one with an image.
        loadAdvert();
        advertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes by advert type. Types 1 to 3 open product, business or CMS detail through
                // the app's scheme, type 4 opens a form module, and type 5 opens a link or HTML
                // page. Any other type does nothing. Any exception, including a failed class
                // lookup, is printed and the tap ends.
                try {
                    if (advert == null) {
                        return;
                    }
                    Intent intent = new Intent();
                    switch (advert.getType()) {
                        case 1:
                            intent.setAction("ixdelin.action.goto");
                            intent.putExtra("id", String.valueOf(advert.getContent().getProductId()));
                            intent.setData(Uri.parse(appContext.getString(R.string.app_id).concat("://module.product.detail")));
                            appContext.startActivity(intent);
                            break;
                        case 2:
                            intent.setAction("ixdelin.action.goto");
                            intent.putExtra("id", String.valueOf(advert.getContent().getProductId()));
                            intent.setData(Uri.parse(appContext.getString(R.string.app_id).concat("://module.business.detail")));
                            appContext.startActivity(intent);
                            break;
                        case 3:
                            intent.setAction("ixdelin.action.goto");
                            intent.putExtra("id", advert.getContent().getCmsId());
                            intent.setData(Uri.parse(appContext.getString(R.string.app_id).concat("://module.cms.detail")));
                            appContext.startActivity(intent);
                            break;
                        case 4:
                            // A form module needs a logged-in user, so anyone without a user id is
                            // sent to login first.
                            if (TextUtils.isEmpty(UserManager.getInstance().getUserId(appContext))) {
                                LoginHelper.toLogin(appContext);
                                return;
                            }
                            if (advert.getContent() != null && !TextUtils.isEmpty(advert.getContent().getModule())) {
                                String fullActivityClassName = RoomActivity.this.getString(R.string.module_formset_full_activity_class_name);
                                // The form activity class name comes from a string resource and is
                                // loaded by reflection. The module whose name matches the advert's
                                // module is passed along; if none matches, the activity starts
                                // without that extra.
                                Class<?> activityClass = Class.forName(fullActivityClassName);
                                Intent dynamicIntent = new Intent(appContext, activityClass);
                                List<Module> modules = ModuleHelper.getModules(RoomActivity.this);
                                for (Module module : modules) {
                                    if (module.getModule().equals(advert.getContent().getModule())) {
                                        dynamicIntent.putExtra("module", module);
                                        break;
                                    }
                                }
                                RoomActivity.this.startActivity(dynamicIntent);
                            }
                            break;
                        case 5:
                            String url = advert.getContent().getUrl();
                            // A URL that passes this check and that LinkUtils.handleUrl accepts is
                            // handled there. Any other URL opens in WebViewActivity with the
                            // advert's HTML, URL and name.
                            if (url != null && url.contains("www.appvendor.example") && LinkUtils.handleUrl(appContext, url))
                                return;
                            intent.setClass(appContext, WebViewActivity.class);
                            intent.putExtra("intent_key_content", advert.getContent().getHtml());
                            intent.putExtra("intent_key_url", advert.getContent().getUrl());
                            intent.putExtra("intent_key_title", advert.getName());
                            appContext.startActivity(intent);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //加载直播间广告
    private void loadAdvert() {
        // Shows the advert only when the result has an image. A failure, or a result without an
        // image, leaves it hidden.
        LiveApiClient.getInstance().getAdvert(host.getObjectId(), new ApiCallbacks.ResultListener<Advert>() {
            @Override
            public void onSuccess(Advert result) {
                if (result != null && result.getImage() != null) {
                    advert = result;
                    advertImage.setVisibility(View.VISIBLE);
                    ImageLoader.with(RoomActivity.this).load(ImageUrlUtils.getImageUrl(advert.getImage())).into(advertImage);
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    private void startPrevueCountdown() {
        long now = System.currentTimeMillis();
        countDownView = findViewById(R.id.count_down_view);
        countDownView.setVisibility(View.GONE);
        // Runs from now until the host's prevue end time and ticks every second. For example, an
        // end time 90 s away gives 90 ticks. An end time already past makes CountDownTimer finish
        // at once.
        prevueCountDown = new CountDownTimer(host.getPrevueEndTime() - now, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The label stays hidden until the first tick, so a countdown that finishes at
                // once never shows it.
                countDownView.setVisibility(View.VISIBLE);
                countDownView.setText(String.format(getString(R.string.mlive_item_count_down), TimeFormatter.format(millisUntilFinished)));
            }

            @Override
            public void onFinish() {
                // The prevue is over. The image and label are hidden and the video path is
                // cleared. The refresh loop then starts at once, without the 30 s delay, to fetch
                // the live stream address.
                previewImage.setVisibility(View.GONE);
                countDownView.setVisibility(View.GONE);
                videoView.setVideoPath("");
                mainHandler.post(refreshRunnable);
            }
        };
        prevueCountDown.start();
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // refreshRoomInfo answers asynchronously, so the check below tests the roomInfo set by
            // an earlier answer.
            refreshRoomInfo();
            // 还没有直播流地址时30秒后再次请求
            if (roomInfo == null || TextUtils.isEmpty(roomInfo.getRtmp())) {
                mainHandler.postDelayed(this, 30 * 1000);
            }
        }
    };

    /**
     * Enters the room again to get fresh room info. Each answer replaces roomInfo and sets its
     * RTMP address as the video path.
     */
    private void refreshRoomInfo() {
        LiveApiClient.getInstance().enterRoom(host.getRoomId(), host.getObjectId(), userId, userName, userToken, new ApiCallbacks.ResultListener<RoomInfo>() {
            @Override
            public void onSuccess(RoomInfo result) {
                roomInfo = result;
                videoView.setVideoPath(roomInfo.getRtmp());
                // When nothing is playing, a landscape full-screen view first leaves full screen
                // through zoomInButton, which rotates back to portrait. Otherwise playback starts.
                if (!videoView.isPlaying()) {
                    if (fullScreen && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        zoomInButton.performClick();
                    } else {
                        videoView.start();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Same routing as in loadRoomInfo, except that a message containing 40415 only
                // stops playback and keeps the room open. 40431 and 46000 close it with exiting
                // set, and any other error shows the generic toast and stays.
                if (String.valueOf(e.getMessage()).contains("40415")) {
                    videoView.stopPlayback();
                    return;
                } else if (String.valueOf(e.getMessage()).contains("40431")) {
                    ToastUtils.showToast(RoomActivity.this, String.format(getString(R.string.mlive_room_privileges_exception), host.getLevels()));
                } else if (String.valueOf(e.getMessage()).contains("46000")) {
                    ToastUtils.showToast(RoomActivity.this, getString(R.string.mlive_room_enter_exception));
                } else {
                    ToastUtils.showToast(RoomActivity.this, R.string.mlive_room_toast_get_live_info_error);
                    return;
                }
                exiting = true;
                RoomActivity.this.finish();
            }
        });
    }

    /**
     * Assigned in initPlayer and shared by all attention buttons, including the one in the host
     * info dialog built later.
     */
    private View.OnClickListener attentionClickListener;

    /**
     * Updates every attention control from host.isCare(). While following, the compact button is
     * hidden and the second button shows the unfollow style; otherwise both offer follow. The
     * dialog labels are touched only when the dialog exists.
     */
    private void refreshAttentionState() {
        if (infoDialog != null) {
            infoAttentionButton.setText(getString(host.isCare() ? R.string.mlive_room_no_attention : R.string.mlive_room_attention));
            infoFans.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
        }
        if (host.isCare()) {
            attentionButton.setVisibility(View.GONE);
            attentionButton2.setText(R.string.mlive_room_no_attention2);
            attentionButton2.setBackgroundResource(R.drawable.mlive_bg_no_attention);
            attentionButton2.setTextColor(getResources().getColor(R.color.normal_hint_color));
        } else {
            attentionButton.setVisibility(View.VISIBLE);
            attentionButton2.setText(R.string.mlive_room_attention2);
            attentionButton2.setBackgroundResource(R.drawable.mlive_bg_attention);
            attentionButton2.setTextColor(getResources().getColor(R.color.orange));
        }
    }

    /**
     * The comment list currently attached to commentAdapter. The IM handlers scroll it, so
     * refreshListAdapter must set it before the first message arrives.
     */
    private ListView activeCommentList;

    /**
     * Keeps the adapter attached to exactly one list. The other list is detached and hidden, and
     * the text color changes to suit the mode: white over the video in full screen, normal text
     * color in the tabs.
     */
    private void refreshListAdapter() {
        if (fullScreen) {
            activeCommentList = fullCommentList;
            fullCommentList.setVisibility(View.VISIBLE);
            fullCommentList.setAdapter(commentAdapter);
            commentAdapter.setTextColorRes(R.color.white);
            tabCommentList.setVisibility(View.GONE);
            tabCommentList.setAdapter(null);
        } else {
            activeCommentList = tabCommentList;
            tabCommentList.setVisibility(View.VISIBLE);
            tabCommentList.setAdapter(commentAdapter);
            commentAdapter.setTextColorRes(R.color.normal_font_color);
            fullCommentList.setVisibility(View.GONE);
            fullCommentList.setAdapter(null);
        }
    }

    /**
     * Replaces the catalog and hands it to GiftManager only when the result is non-empty; only
     * then is the gift button shown. A failure or an empty result changes nothing.
     */
    private void loadGifts() {
        GiftApiClient.getInstance().getGifts(new ApiCallbacks.ResultListener<MaxResponse<Gift>>() {
            @Override
            public void onSuccess(MaxResponse<Gift> result) {
                if (result != null && result.getResults() != null && result.getResults().size() > 0) {
                    gifts.clear();
                    gifts.addAll(result.getResults());
                    GiftManager.getInstance(RoomActivity.this).setGifts(gifts);
                    giftButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    private void showGiftDialog() {
        // The dialog is built once. Its layout, landscape or portrait, is fixed by the orientation
        // at that first show.
        if (giftDialog == null) {
            giftDialog = new Dialog(this, R.style.live_room_dialog);
            if (fullScreen && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                giftDialog.setContentView(R.layout.mlive_dialog_gift_landscape);
            } else {
                giftDialog.setContentView(R.layout.mlive_dialog_gift);
            }
            giftIndicator = giftDialog.findViewById(R.id.gift_indicator);
            giftIndicator.setBgDrawableId(R.drawable.ic_indicator_gift_color);
            giftPager = giftDialog.findViewById(R.id.gift_viewpager);

            // The remaining points come from UserManager when the dialog is built, and are updated
            // from each successful send's response.
            remainIntegralText = giftDialog.findViewById(R.id.live_remain_integral);
            String integral = UserManager.getInstance().getIntegral(this);
            remainIntegralText.setText(String.format(getString(R.string.mlive_send_gift_integral_remain), integral));
            addIntegralButton = giftDialog.findViewById(R.id.live_add_integral);
            addIntegralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntegralUtils.openIntegralPage(RoomActivity.this);
                }
            });
            sendGiftButton = giftDialog.findViewById(R.id.live_send_gift);
            sendGiftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent until a gift cell has been tapped.
                    if (selectedGiftView == null || selectedGift == null) {
                        return;
                    }
                    final String giftId = selectedGift.getObjectId();
                    LiveApiClient.getInstance().sendGift(giftId, host.getObjectId(), new ApiCallbacks.ResultListener<ResponseBody>() {
                        @Override
                        public void onError(Throwable e) {
                            // An error message containing 801 opens the points dialog. Any other
                            // error is only logged.
                            if (String.valueOf(e.getMessage()).contains("801")) {
                                IntegralUtils.showIntegralDialog(RoomActivity.this, R.string.mlive_send_gift_integral_error_message, null);
                            } else {
                                ToastUtils.log(getString(R.string.mlive_send_gift_integral_error));
                            }
                        }

                        @Override
                        public void onSuccess(ResponseBody result) {
                            // The gift is announced to the room as "giftmessage:" + gift id + ":"
                            // + userToken. sendImMessage sends gift messages straight to
                            // sendChatMessage, skipping the moderation check, and sendChatMessage
                            // also queues the local gift animation.
                            String giftMessage = "giftmessage".concat(":").concat(giftId).concat(":").concat(userToken);
                            sendImMessage(false, giftMessage);
                            try {
                                // Reads currIntegral from the response body to refresh the label
                                // and the stored points. A parse failure leaves both unchanged.
                                JSONObject object = new JSONObject(new String(result.bytes()));
                                remainIntegralText.setText(String.format(getString(R.string.mlive_send_gift_integral_remain), object.optString("currIntegral")));
                                UserManager.getInstance().setValue(RoomActivity.this, "integral", object.optLong("currIntegral"));
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
            // The action bar shows only in full screen, so the dialog's dismiss restores it only
            // there.
            giftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Restores the action bar that was hidden when the dialog opened (it shows only in
                    // full screen).
                    actionArea.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
                }
            });
        }
        giftDialog.show();

        if (!giftPagesBuilt) {
            // Eight gifts per page in portrait, laid out as two rows of four, and seven per page
            // in landscape full screen, as one row.
            int giftsPerPage = 8;
            if (fullScreen && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                giftsPerPage = 7;
            }
            WindowManager.LayoutParams lp = giftDialog.getWindow().getAttributes();
            giftDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            giftDialog.getWindow().setGravity(Gravity.BOTTOM);
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            giftDialog.getWindow().setAttributes(lp);

            giftPagesBuilt = true;
            //Calculate page number;
            int pageNum = gifts.size() / giftsPerPage;
            // Rounds the page count up. For example, 17 gifts at 8 per page give 2 full pages plus
            // 1 for the remaining gift, so 3. No gifts give 0 pages, and the indicator is hidden
            // whenever there is one page or none.
            if (gifts.size() % giftsPerPage > 0) {
                pageNum += 1;
            }

            giftPages = new ArrayList<>();
            giftPagerAdapter = new GridPagerAdapter(giftPages);
            giftPager.setAdapter(giftPagerAdapter);

            if (pageNum <= 1) {
                giftIndicator.setVisibility(View.INVISIBLE);
            }
            giftIndicator.setCount(pageNum);
            giftIndicator.select(0);

            giftPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    giftIndicator.select(position);
                }
            });

            // Each page gets a GiftGridAdapter over the whole gift list with its page index and
            // page size, so each adapter shows only its page's part of the list.
            for (int page = 0; page < pageNum; page++) {
                final GridView gridView = new GridView(this);
                final GiftGridAdapter adapter = new GiftGridAdapter(this, gifts, page, giftsPerPage);
                gridView.setAdapter(adapter);
                gridView.setClickable(true);
                gridView.setFocusable(true);
                // More than seven per page splits into two rows, so 8 gives 4 columns. Seven or
                // fewer use one row.
                int columnCount = giftsPerPage;
                if (giftsPerPage > 7) {
                    columnCount = giftsPerPage / 2;
                }
                gridView.setNumColumns(columnCount);
                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                giftPages.add(gridView);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped gift becomes the selection. The previous cell's highlight is
                        // cleared before the tapped cell gets the selected background.
                        selectedGift = (Gift) adapter.getItem(position);
                        if (selectedGiftView != null) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    selectedGiftView.setBackground(null);
                                }
                            } catch (Exception e) {
                                selectedGiftView.setBackgroundDrawable(null);
                            }
                        }
                        selectedGiftView = view;
                        view.setBackgroundResource(R.drawable.mlive_bg_gift_select);
                    }
                });
            }
            giftPagerAdapter.notifyDataSetChanged();
        }

        // Every show refreshes the page adapters, including shows after the pages were built.
        for (GridView gridView : giftPages) {
            ((GiftGridAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void showHostInfoDialog() {
        // Built once. The name, hometown, icon and fan count come from host at that time, and only
        // the fan count and attention label are refreshed later.
        if (infoDialog == null) {
            infoDialog = new Dialog(this, R.style.live_room_dialog);
            infoDialog.setContentView(R.layout.mlive_dialog_live_info);
            infoCloseButton = infoDialog.findViewById(R.id.mlive_dialog_close_info);
            infoCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoDialog.dismiss();
                }
            });
            infoIcon = infoDialog.findViewById(R.id.mlive_dialog_icon);
            ImageLoader.with(this).load(ImageUrlUtils.getThumbnailUrl(this, host.getIcon(), 60, 60)).circleCrop().placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(infoIcon);
            infoName = infoDialog.findViewById(R.id.mlive_dialog_name);
            infoName.setText(host.getName());
            infoAddress = infoDialog.findViewById(R.id.mlive_dialog_address);
            infoAddress.setText(host.getHometown());
            infoFans = infoDialog.findViewById(R.id.mlive_dialog_fans);
            infoFans.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
            infoAttentionButton = infoDialog.findViewById(R.id.mlive_dialog_attention);
            infoAttentionButton.setOnClickListener(attentionClickListener);
            infoDetailButton = infoDialog.findViewById(R.id.mlive_dialog_detail);
            infoDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RoomActivity.this, HostInfoActivity.class);
                    intent.putExtra("intent_key_host_info", host);
                    // Opened with request code 11, so onActivityResult takes back the host this
                    // screen returns.
                    startActivityForResult(intent, 11);
                    infoDialog.dismiss();
                }
            });
            infoDialog.findViewById(R.id.mlive_dialog_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RoomActivity.this, ReportActivity.class);
                    intent.putExtra("host_id", host.getSysUserId());
                    startActivity(intent);
                    infoDialog.dismiss();
                }
            });
        }
        // The attention label follows the current follow state on every show.
        infoAttentionButton.setText(getString(host.isCare() ? R.string.mlive_room_no_attention : R.string.mlive_room_attention));
        infoDialog.show();
    }

    /**
     * Builds the chat input dialog once. It wires auto-dismiss on keyboard close, emoji toggling,
     * sending, draft mirroring and the danmaku switch.
     */
    private void initInputDialog() {
        if (chatInputDialog == null) {
            chatInputDialog = new ChatInputDialog(this);
            final View inputArea = chatInputDialog.findViewById(R.id.mlive_room_input);
            // Runs on every layout pass of the input area and records its screen Y, from which a
            // keyboard that has closed is detected.
            inputArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] location = new int[2];
                    inputArea.getLocationOnScreen(location);
                    ToastUtils.log("=====inputArea.getLocationOnScreen=====" + location[1]);
                    ToastUtils.log("=====inputArea.height=====" + inputArea.getHeight());
                    // 软键盘收起后关闭输入框
                    if (inputArea.getHeight() <= DensityUtils.dpToPx(RoomActivity.this, 44)) {
                        // Dismisses when the single-row area (44 dp or less) has dropped from a Y
                        // above 1000 to below 1500 px. For example, 900 before and 1700 after
                        // dismisses. Nothing is dismissed while the emoji panel is opening or on
                        // the pass right after a touch.
                        if (inputAreaY > 0 && inputAreaY < 1000 && location[1] > 1500 && !emojiOpening && !inputTouched) {
                            chatInputDialog.dismiss();
                        }
                    }
                    // A touch protects only the next layout pass. inputAreaY then becomes the
                    // reference for the pass after it.
                    inputTouched = false;
                    inputAreaY = location[1];
                }
            });
            chatInput = chatInputDialog.findViewById(R.id.chat_input);
            chatInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // Touching the text field hands the area back to the keyboard by hiding the emoji
            // panel. The touch is not consumed, so normal editing still happens.
            chatInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    inputTouched = true;
                    emojiPanel.setVisibility(View.GONE);
                    return false;
                }
            });
            emojiButton = chatInputDialog.findViewById(R.id.chat_emoji);
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening hides the keyboard, sizes the panel and shows it after 200 ms;
                    // emojiOpening covers that gap, so the layout change from the closing keyboard
                    // does not dismiss the dialog. Tapping again while the panel is open hides it
                    // and closes the dialog.
                    if (emojiPanel.getVisibility() == View.GONE) {
                        emojiOpening = true;
                        KeyboardUtils.hideKeyboard(chatInput);
                        initEmojiPanel();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                emojiOpening = false;
                                emojiPanel.setVisibility(View.VISIBLE);
                            }
                        }, 200);
                    } else {
                        emojiPanel.setVisibility(View.GONE);
                        chatInputDialog.dismiss();
                    }
                }
            });
            TextView chatSend = chatInputDialog.findViewById(R.id.chat_send);
            chatSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without room info, a toast appears and the text is cleared. While muzzled, a
                    // toast appears and the text is kept. Otherwise non-empty trimmed text is sent
                    // and cleared. The dialog closes in every case.
                    String message = chatInput.getText().toString().trim();

                    if (roomInfo == null) {
                        ToastUtils.showToast(RoomActivity.this, getString(R.string.mlive_toast_not_start));
                        chatInput.setText("");
                    } else if (roomInfo.isMuzzled()) {
                        ToastUtils.showToast(RoomActivity.this, getString(R.string.mlive_room_toast_muzzled));
                    } else if (!TextUtils.isEmpty(message)) {
                        sendImMessage(false, message);
                        chatInput.setText("");
                    }
                    chatInputDialog.dismiss();
                }
            });
            chatInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The compact field keeps the unsent text visible. inputAreaY is reset to 0 so
                    // a stale position cannot trigger the auto-dismiss the next time the dialog
                    // opens.
                    chatInputCompact.setText(chatInput.getText());
                    inputAreaY = 0;
                }
            });
            emojiPanel = chatInputDialog.findViewById(R.id.ly_kvml);
            emojiIndicator = chatInputDialog.findViewById(R.id.emoji_indicator);
            emojiIndicator.setBgDrawableId(R.drawable.ic_indicator_dot_primary_color);
            emojiPager = chatInputDialog.findViewById(R.id.emoji_viewpager);
            danmakuSwitch = chatInputDialog.findViewById(R.id.danmaku_switch);
            // The danmaku send switch is persisted, and sendChatMessage reads its current state to
            // decide whether a message goes out as a bullet comment.
            boolean switchOn = SharedPrefsUtils.getBoolean(this, "danmaka_file", "danmaka_switch_send", false);
            danmakuSwitch.setChecked(switchOn);
            danmakuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPrefsUtils.putBoolean(RoomActivity.this, "danmaka_file", "danmaka_switch_send", isChecked);
                }
            });
        }
    }

    /**
     * Sizes the emoji pager to four fifths of the keyboard height, for example 800 px giving 640.
     * When the pager already has that height it returns early, so the pages are built once for
     * each keyboard height.
     */
    private void initEmojiPanel() {
        final int keyboardHeight = KeyboardUtils.getKeyboardHeight(this);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) emojiPager.getLayoutParams();
        int desiredHeight = keyboardHeight * 4 / 5;
        if (layoutParams.height == desiredHeight) {
            return;
        }
        layoutParams.height = desiredHeight;
        emojiPager.setLayoutParams(layoutParams);

        emojiPages = new ArrayList<>();
        emojiPagerAdapter = new GridPagerAdapter(emojiPages);
        emojiPager.setAdapter(emojiPagerAdapter);
        // Four fixed pages of seven columns. Each EmojiGridAdapter receives the full name list and
        // its page index.
        int emojiPageNum = 4;
        emojiIndicator.setCount(emojiPageNum);
        emojiIndicator.select(0);

        emojiPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                emojiIndicator.select(position);
            }
        });

        ArrayList<String> emojiList = EmojiHelper.getInstance(this).getEmojiNames();
        for (int page = 0; page < emojiPageNum; page++) {
            final GridView gridView = new GridView(this);
            int emojiGridNum = 7;
            final EmojiGridAdapter emojiAdapter = new EmojiGridAdapter(this, emojiList, page);
            gridView.setAdapter(emojiAdapter);
            gridView.setGravity(Gravity.CENTER);
            gridView.setClickable(true);
            gridView.setFocusable(true);
            gridView.setNumColumns(emojiGridNum);
            gridView.setBackgroundColor(getResources().getColor(R.color.white));
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            // Spreads three 40 dp rows over the pager height. With 640 px and 40 dp = 120 px, the
            // spare height is 280 px, giving 93 px between rows and 46 px of padding at the top
            // and bottom.
            int spareHeight = layoutParams.height - DensityUtils.dpToPx(this, 40) * 3;
            gridView.setVerticalSpacing(spareHeight / 3);
            gridView.setPadding(0, spareHeight / 6, 0, spareHeight / 6);
            emojiPages.add(gridView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A null item is the delete cell and removes the last emoji from the input.
                    // Any other item inserts its emoji name.
                    if (emojiAdapter.getItem(position) == null) {
                        EmojiHelper.getInstance(RoomActivity.this);
                        EmojiHelper.removeLastEmoji(chatInput);
                    } else {
                        EmojiHelper.getInstance(RoomActivity.this);
                        EmojiHelper.insertEmoji(chatInput, (String) emojiAdapter.getItem(position));
                    }
                }
            });
        }

        emojiPagerAdapter.notifyDataSetChanged();
    }

    private void initIm() {
        // The shared IM client is configured once per process with the app id, REST key, this user
        // as client and the installation id, and reconnects without limit. Login follows every
        // time; success joins the room, while a failure is only logged and chat stays unavailable.
        if (!MLParrot.getInstance().isInited()) {
            String installationId = MLInstallation.getCurrentInstallation().getInstallationId();
            IMSocketService.Options options = MLParrot.getInstance().getBaseOptions();
            options.app(getString(R.string.app_id)).key(getString(R.string.rest_api_key)).client(userId).install(installationId).enableReconnection(Integer.MAX_VALUE);
            MLParrot.getInstance().initWithCustomOptions(options);
        }
        MLParrot.getInstance().login(new DataHandler<String>() {
            @Override
            public void onSuccess(String imToken) {
                ToastUtils.log("IM login() success id: " + imToken);
                joinImRoom();
            }

            @Override
            public void onError(ParrotException e) {
                ToastUtils.log("IM login() fail");
                e.printStackTrace();
            }
        });
    }

    private void joinImRoom() {
        // Marks the live session as started and takes the shared client that sendImMessage and the
        // listener registration need.
        LiveStateManager.getInstance().onLiveStart();
        parrot = MLParrot.getInstance();

        List<String> users = new ArrayList<>();
        users.add(userId);
        // A restored session that has already announced itself skips adding the member again. The
        // listeners below are still registered either way.
        if (!enterMessageSent) {
            parrot.addRoomMembers(host.getImRoomId(), users, new DataHandler<Void>() {
                @Override
                public void onSuccess(Void result) {
                    ToastUtils.log("addRoomMembers success");
                    // The join is done. If room info is already here, the enterRoom notice goes
                    // out now; otherwise the enterRoom answer in loadRoomInfo sends it.
                    imRoomJoined = true;
                    //通知聊天室用户进入
                    if (roomInfo != null) {
                        sendImMessage(true, new StringBuffer("enterRoom:").append(userId).append(":").append(userToken).append(":").append(host.getImRoomId()).toString());
                        enterMessageSent = true;
                    }
                }

                @Override
                public void onError(ParrotException e) {
                    ToastUtils.log("addRoomMembers failed");
                }
            });
        }

        // System notices are colon-separated, with this room's IM id as the last field. Notices
        // for any other room are dropped before any action.
        systemMessageHandler = new SimpleDataHandler<Message>() {
            @Override
            public void onSuccess(Message message) {
                ToastUtils.log("onSystemMessage========" + message.getContent().getBody());
                String[] strings = message.getContent().getBody().split(":");
                if (strings == null) {
                    return;
                } else if (strings.length == 0) {
                    return;
                } else if (!strings[strings.length - 1].equals(host.getImRoomId())) {
                    return;
                }
                if (strings != null && strings.length >= 3) {
                    //禁言开：muzzledEnable:[userId]:[禁言秒数]:[imRoomId]，禁言关：muzzledDisable:[userId]:...:[imRoomId]
                    //踢出用户：forbidDance:[userId]:...:[imRoomId]
                    if (strings[0].equals("muzzledEnable")) {
                        // Every muzzle notice is shown in the chat. Only a notice naming this user
                        // sets the muzzle and its timer; the third field is the muzzle length,
                        // which startMuzzleCountdown treats as seconds.
                        comments.add(new Comment(2, getString(R.string.mlive_room_system_message), String.format(getString(R.string.mlive_room_system_message_muzzled_enable), message.getRemark())));
                        if (strings[1].equals(userId)) {
                            roomInfo.setMuzzled(true);
                            roomInfo.setTime(Long.valueOf(strings[2]));
                            startMuzzleCountdown(roomInfo.getTime());
                            ToastUtils.showToast(RoomActivity.this, R.string.mlive_room_toast_muzzled);
                        }
                    } else if (strings[0].equals("muzzledDisable")) {
                        comments.add(new Comment(2, getString(R.string.mlive_room_system_message), String.format(getString(R.string.mlive_room_system_message_muzzled_disable), message.getRemark())));
                        if (strings[1].equals(userId)) {
                            roomInfo.setMuzzled(false);
                            roomInfo.setTime(0L);
                            cancelMuzzleTimer();
                            ToastUtils.showToast(RoomActivity.this, R.string.mlive_room_toast_muzzled_disable);
                        }
                    } else if (strings[0].equals("forbidDance")) {
                        comments.add(new Comment(2, getString(R.string.mlive_room_system_message), String.format(getString(R.string.mlive_room_system_message_forbid_dance), message.getRemark())));
                        // A kick naming this user closes the room with exiting set, so onDestroy
                        // does not send a leave. A kick naming anyone else removes that member and
                        // adjusts the count.
                        if (strings[1].equals(userId)) {
                            ToastUtils.showToast(RoomActivity.this, getString(R.string.mlive_room_toast_forbid_dance));
                            exiting = true;
                            RoomActivity.this.finish();
                        } else {
                            RoomMember member = new RoomMember(strings[1], null, null);
                            if (roomMembers.contains(member)) {
                                roomMembers.remove(member);

                                // After a removal, a count at or below the list size snaps to the
                                // list size; a larger count drops by one. For example, a count of
                                // 25 with 10 listed becomes 24.
                                if (memberCount <= roomMembers.size()) {
                                    memberCount = roomMembers.size();
                                } else {
                                    memberCount--;
                                }
                                setMemberCountText(String.valueOf(memberCount));
                                memberAdapter.notifyDataSetChanged();
                            }
                        }
                    } else if (strings[0].equals("enterRoom")) {
                        // The icon field may itself contain colons, so fields 2 through the second
                        // to last are joined again with ":". For example, "enterRoom:u1:a:b:r1"
                        // gives the icon "a:b".
                        String imgUrl = "";
                        for (int i = 2; i < strings.length - 1; i++) {
                            if (i == 2) {
                                imgUrl = imgUrl.concat(strings[i]);
                            } else {
                                imgUrl = imgUrl.concat(":").concat(strings[i]);
                            }
                        }

                        RoomMember member = new RoomMember(strings[1], message.getRemark(), imgUrl);
                        // A member built from these fields is looked up with the list's
                        // equals-based search. A member already present moves to the top without a
                        // notice or a count change. A new member gets an enter notice, goes to the
                        // top and raises the count by one.
                        if (roomMembers.indexOf(member) != -1) {
                            roomMembers.remove(member);
                            roomMembers.add(0, member);
                        } else {
                            comments.add(new Comment(2, getString(R.string.mlive_room_system_message), String.format(getString(R.string.mlive_room_system_message_enter_room), message.getRemark())));
                            roomMembers.add(0, member);
                            memberCount++;
                        }
                        memberAdapter.notifyDataSetChanged();
                        setMemberCountText(String.valueOf(memberCount));
                    } else if (strings[0].equals("leaveRoom")) {
                        RoomMember member = new RoomMember(strings[1], null, null);
                        comments.add(new Comment(2, getString(R.string.mlive_room_system_message), String.format(getString(R.string.mlive_room_system_message_leave_room), message.getRemark())));
                        // If fewer are counted than listed, the count snaps to the list size.
                        // Otherwise the count drops by one when more are counted than listed or
                        // the member is listed. For example, 10 counted with 10 listed and the
                        // member absent stays at 10.
                        if (memberCount < roomMembers.size()) {
                            memberCount = roomMembers.size();
                        } else if (memberCount > roomMembers.size() || roomMembers.contains(member)) {
                            memberCount--;
                        }
                        setMemberCountText(String.valueOf(memberCount));
                        if (roomMembers.contains(member)) {
                            roomMembers.remove(member);
                            memberAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (strings != null && strings.length >= 2) {
                    //关闭直播：close:[_join(roomNames,":")]
                    if (strings[0].equals("close")) {
                        //只有已拿到房间信息且有直播流时才退出直播间
                        if (roomInfo != null && !TextUtils.isEmpty(roomInfo.getRtmp())) {
                            // Only a body that splits into exactly two fields reaches here,
                            // because longer bodies take the branch above. Closing also requires
                            // that a live stream was playing.
                            ToastUtils.showToast(RoomActivity.this, R.string.mlive_room_exit_exception);
                            RoomActivity.this.finish();
                        }
                    }
                }
                // Any notice for this room refreshes the list and scrolls to the newest comment,
                // including notice types that matched no branch.
                commentAdapter.notifyDataSetChanged();
                activeCommentList.smoothScrollToPosition(comments.size() - 1);
            }
        };
        parrot.onSystemMessage(systemMessageHandler);

        messageHandler = new SimpleDataHandler<Message>() {
            @Override
            public void onSuccess(Message message) {
                ToastUtils.log("onMessage========" + message.getContent().getBody());
                // Only messages whose sender group is this room's IM room are handled.
                if (!host.getImRoomId().equals(message.getFrom().getGid())) {
                    return;
                }
                // Bullet comments from others are drawn over the video without a border and do not
                // enter the comment list.
                if (message.getContent().getBody().startsWith("bulletSubtitle:")) {
                    String body = message.getContent().getBody().replace("bulletSubtitle:", "");

                    sendDanmaku(body, false);
                    return;
                }
                // Messages from the host's own id become type 1 comments. Everyone else's are type
                // 3, and gift messages are also queued for the full-screen animation.
                if (host.getObjectId().equals(message.getFrom().getId())) {
                    comments.add(new Comment(1, message.getRemark(), message.getContent().getBody()));
                } else {
                    Comment comment = new Comment(3, message.getRemark(), message.getContent().getBody());

                    if (comment.getContent().startsWith("giftmessage")) {
                        queueGiftComment(comment);
                    }
                    comments.add(comment);
                }
                commentAdapter.notifyDataSetChanged();
                activeCommentList.smoothScrollToPosition(comments.size() - 1);
            }
        };
        parrot.onMessage(messageHandler);

        selfMessageHandler = new SimpleDataHandler<Message>() {
            @Override
            public void onSuccess(Message message) {
                ToastUtils.log("onSelfMessage========" + message.getContent().getBody());
                // Echoes of this user's own messages are matched by their destination room id.
                // Bullet comments are drawn; anything else is added to the list as a type 3
                // comment.
                if (!host.getImRoomId().equals(message.getTo().getId())) {
                    return;
                }
                if (message.getContent().getBody().startsWith("bulletSubtitle:")) {
                    String body = message.getContent().getBody().replace("bulletSubtitle:", "");
                    sendDanmaku(body, false);
                    return;
                }

                comments.add(new Comment(3, message.getRemark(), message.getContent().getBody()));
                commentAdapter.notifyDataSetChanged();
                activeCommentList.smoothScrollToPosition(comments.size() - 1);
            }
        };
        parrot.onSelfMessage(selfMessageHandler);
    }

    private void sendImMessage(boolean system, String message) {
        // Nothing is sent until joinImRoom has set parrot.
        if (parrot == null) {
            return;
        }

        if (system) {
            // System messages carry the user name as remark, skip push and go to the room as
            // system messages; the system listeners of other clients parse them.
            Message parrotMessage = MessageBuilder.newBuilder()
                    .disablePush()
                    .remark(userName)
                    .text(message);
            parrot.sendRoomSystemMessage(host.getImRoomId(), parrotMessage, new DataHandler<Void>() {
                @Override
                public void onSuccess(Void result) {
                    ToastUtils.log("send system message success");
                }

                @Override
                public void onError(ParrotException e) {
                    ToastUtils.log("send system message failed");
                }
            });
        } else {
            // With a positive verify time, ordinary chat goes through moderation first. Gift
            // messages and rooms without a verify time are posted at once.
            if (roomInfo.getVerifyTime() > 0 && !message.startsWith("giftmessage")) {//用户发言时先进行屏蔽词过滤
                sendJudgeMessage(message);
            } else {
                sendChatMessage(message);
            }
        }
    }

    /**
     * Posts a chat, gift or bullet message to the IM room. It shows the message locally according
     * to its kind and then always sends it to the room, with no result callback.
     */
    private void sendChatMessage(String message) {
        Comment chatComment = new Comment(3, userName, message);

        // A gift message is queued for animation and also shown in the list.
        if (message.startsWith("giftmessage")) {
            queueGiftComment(chatComment);
            comments.add(chatComment);
            commentAdapter.notifyDataSetChanged();
            activeCommentList.smoothScrollToPosition(comments.size() - 1);
        } else if (danmakuSwitch.isChecked()) {
            // With the danmaku switch on, the text is drawn locally with a green border and sent
            // with the bulletSubtitle prefix. Receivers then draw it as a bullet comment instead
            // of listing it.
            sendDanmaku(message, true);
            message = "bulletSubtitle:" + message;
        } else {
            //本地立即显示自己发的消息
            comments.add(chatComment);
            commentAdapter.notifyDataSetChanged();
            activeCommentList.smoothScrollToPosition(comments.size() - 1);
        }
        Message parrotMessage = MessageBuilder.newBuilder().disablePush().toRoom(host.getImRoomId()).remark(userName).text(message);
        parrot.sendMessage(parrotMessage, null);
        ToastUtils.log("send normal message success");
    }

    /**
     * Submits the text for moderation. A returned result is queued, and only the first entry in an
     * empty queue starts a poll; later entries join the queue that is already being polled.
     */
    private void sendJudgeMessage(final String message) {
        LiveApiClient.getInstance().judgeComment(host.getImRoomId(), message, Integer.valueOf(userId), new ApiCallbacks.ResultListener<JudgeComment>() {
            @Override
            public void onSuccess(JudgeComment result) {
                if (result != null) {
                    pendingJudgeComments.add(result);
                    if (pendingJudgeComments.size() == 1) {
                        Runnable pollJudge = new Runnable() {
                            @Override
                            public void run() {
                                pollJudgeComments();
                            }
                        };
                        // The poll delay is the smaller of the room's verify time in ms and
                        // MAX_VERIFY_DELAY. For example, verifyTime 2 gives 2000 ms and verifyTime
                        // 10 gives 3000 ms.
                        postHandler.postDelayed(pollJudge, roomInfo.getVerifyTime() * 1000L < MAX_VERIFY_DELAY ? roomInfo.getVerifyTime() * 1000L : MAX_VERIFY_DELAY);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * Submissions waiting for moderation. While the list is non-empty, one poll is scheduled or
     * running.
     */
    private ArrayList<JudgeComment> pendingJudgeComments = new ArrayList<>();
    /**
     * Upper bound in ms for the gap between moderation polls.
     */
    private static final long MAX_VERIFY_DELAY = 3000;

    /**
     * Asks for the results of all pending submissions. Each returned item that is still pending
     * leaves the queue; items with status 2 are posted through sendChatMessage and all others are
     * dropped.
     */
    private void pollJudgeComments() {
        LiveApiClient.getInstance().getJudgeResults(host.getImRoomId(), userId, pendingJudgeComments, new ApiCallbacks.ResultListener<ArrayList<JudgeComment>>() {
            @Override
            public void onSuccess(ArrayList<JudgeComment> result) {
                if (result != null && result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        if (pendingJudgeComments.contains(result.get(i))) {
                            pendingJudgeComments.remove(result.get(i));
                            if (result.get(i).getStatus() == 2) {
                                sendChatMessage(result.get(i).getContent());
                            }
                        }
                    }
                }
                // Polling continues, with the same delay rule, for as long as anything is pending.
                // That holds after a request error too.
                if (pendingJudgeComments.size() > 0) {
                    Runnable pollJudge = new Runnable() {
                        @Override
                        public void run() {
                            pollJudgeComments();
                        }
                    };
                    postHandler.postDelayed(pollJudge, roomInfo.getVerifyTime() * 1000L < MAX_VERIFY_DELAY ? roomInfo.getVerifyTime() * 1000L : MAX_VERIFY_DELAY);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (pendingJudgeComments.size() > 0) {
                    Runnable pollJudge = new Runnable() {
                        @Override
                        public void run() {
                            pollJudgeComments();
                        }
                    };
                    postHandler.postDelayed(pollJudge, roomInfo.getVerifyTime() * 1000L < MAX_VERIFY_DELAY ? roomInfo.getVerifyTime() * 1000L : MAX_VERIFY_DELAY);
                }
            }
        });
    }

    /**
     * Loads the next page of members, newest update first. The offset is the number already
     * listed; for example, 10 listed gives offset 10, and a reply with 7 members marks the list
     * complete.
     */
    private void loadMembers() {
        if (allMembersLoaded) {
            return;
        }
        if (roomMembers != null) {
            memberOffset = roomMembers.size();
        }
        LiveApiClient.getInstance().getRoomMembers(memberOffset, pageSize, "-updatedAt", host.getObjectId(), new ApiCallbacks.ResultListener<MaxResponse<RoomMember>>() {
            @Override
            public void onSuccess(MaxResponse<RoomMember> result) {
                if (result != null && result.getResults() != null) {
                    // The server total replaces the count that IM notices have adjusted, and both
                    // member labels are updated.
                    memberCount = result.getCount();
                    setMemberCountText(String.valueOf(memberCount));
                    if (result.getResults().size() < pageSize) {
                        allMembersLoaded = true;
                    }
                    if (roomMembers == null) {
                        roomMembers = new ArrayList<>();
                    }
                    roomMembers.addAll(result.getResults());
                    memberAdapter.notifyDataSetChanged();
                }
                // Cleared on both success and error, so the scroll listener can ask again.
                loadingMembers = false;
            }

            @Override
            public void onError(Throwable e) {
                loadingMembers = false;
            }
        });
    }

    private void sendDanmaku(String message, boolean self) {
        // Creates a right-to-left scrolling item. When the factory returns none, nothing is drawn.
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null) {
            return;
        }
        EmojiHelper.getInstance(RoomActivity.this);
        // Emoji names are converted to displayable text, which the SpannedCacheStuffer set in
        // initDanmaku can render.
        danmaku.text = EmojiHelper.convertEmojiText(message);
        danmaku.padding = 5;
        danmaku.textSize = spToPx(14);
        danmaku.textColor = randomDanmakuColor();
        // Timed at the view's current time so the item appears at once instead of waiting for a
        // later timestamp.
        danmaku.setTime(mDanmakuView.getCurrentTime());
        if (self) {
            danmaku.borderColor = Color.GREEN;
        }
        mDanmakuView.addDanmaku(danmaku);
    }

    /**
     * Each of the five outcomes of nextInt(5) is equally likely. Outcome 0 keeps the starting
     * color and outcomes 1 to 4 pick the others.
     */
    private int randomDanmakuColor() {
        int color = 0xFFFF6633;
        Random random = new Random();
        switch (random.nextInt(5)) {
            case 1:
                color = Color.WHITE;
                break;
            case 2:
                color = 0xFF45A2FF;
                break;
            case 3:
                color = 0xFF43D060;
                break;
            case 4:
                color = 0xFF9012FE;
                break;
        }
        return color;
    }

    /**
     * time is in seconds. -1 starts no timer, so the muzzle lasts until a muzzledDisable notice
     * arrives. Any other value replaces the previous timer.
     */
    private void startMuzzleCountdown(long time) {
        ToastUtils.log("time:" + time / 1000);
        if (time == -1) return;
        cancelMuzzleTimer();
        // The tick interval equals the whole length, so the timer ticks once and finishes after
        // time seconds; for example, 60 ends the muzzle after 60 s by clearing the muzzle flag and
        // time on roomInfo.
        muzzleTimer = new CountDownTimer(time * 1000, time * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                ToastUtils.log("time:" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                roomInfo.setMuzzled(false);
                roomInfo.setTime(0L);
            }
        };
        muzzleTimer.start();
    }

    private void cancelMuzzleTimer() {
        if (muzzleTimer != null) muzzleTimer.cancel();
    }

    /**
     * Gift animations play only in full screen. In portrait, gifts appear only as comments, and
     * nothing is queued.
     */
    private void queueGiftComment(Comment comment) {
        if (!fullScreen) {
            return;
        }
        pendingGiftComments.add(comment);
        showNextGiftAnimation();
    }

    //设置人数
    private void setMemberCountText(String text) {
        memberNoText.setText(text);
        memberNoText2.setText(text);
    }

    /**
     * A restored shortcut is used directly; otherwise the first shortcut fetched for the host is
     * used. urlButton shows only outside full screen, while urlButton2 is shown in both modes.
     * Both buttons open the shortcut's URL with its name.
     */
    private void initShortCut() {
        final View.OnClickListener urlClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转
                LinkUtils.openUrl(RoomActivity.this, shortCut.getUrl(), shortCut.getName());
            }
        };
        if (shortCut != null) {
            if (!fullScreen) {
                urlButton.setVisibility(View.VISIBLE);
            }
            urlButton2.setVisibility(View.VISIBLE);
            ImageLoader.with(this).load(ImageUrlUtils.getThumbnailUrl(this, shortCut.getIcon(), 70, 70)).circleCrop().error(R.mipmap.ic_live_quickactions).into((ImageView) urlButton);
            ImageLoader.with(this).load(ImageUrlUtils.getThumbnailUrl(this, shortCut.getIcon(), 70, 70)).circleCrop().error(R.mipmap.ic_live_quickactions).into((ImageView) urlButton2);
            urlButton.setOnClickListener(urlClickListener);
            urlButton2.setOnClickListener(urlClickListener);
        } else {
            LiveApiClient.getInstance().getShortCuts(host.getObjectId(), new ApiCallbacks.ResultListener<MaxResponse<ShortCut>>() {
                @Override
                public void onSuccess(MaxResponse<ShortCut> result) {
                    if (result != null && result.getResults() != null && result.getResults().size() > 0) {
                        shortCut = result.getResults().get(0);
                        if (!fullScreen) {
                            urlButton.setVisibility(View.VISIBLE);
                        }
                        urlButton2.setVisibility(View.VISIBLE);
                        ImageLoader.with(RoomActivity.this).load(ImageUrlUtils.getThumbnailUrl(RoomActivity.this, shortCut.getIcon(), 70, 70)).circleCrop().error(R.mipmap.ic_live_quickactions).into((ImageView) urlButton);
                        ImageLoader.with(RoomActivity.this).load(ImageUrlUtils.getThumbnailUrl(RoomActivity.this, shortCut.getIcon(), 70, 70)).circleCrop().error(R.mipmap.ic_live_quickactions).into((ImageView) urlButton2);
                        urlButton.setOnClickListener(urlClickListener);
                        urlButton2.setOnClickListener(urlClickListener);
                    }
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    }

    //弹幕
    private void initDanmaku() {
        mDanmakuView = findViewById(R.id.danmaku_view);
        mDanmakuView.enableDanmakuDrawingCache(true);

        // The view starts drawing as soon as it is prepared; the other callbacks are left empty.
        mDanmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void prepared() {
                mDanmakuView.start();
            }

            @Override
            public void updateTimer(DanmakuTimer timer) {

            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {

            }

            @Override
            public void drawingFinished() {

            }
        });

        // The visible-item limit comes from preferences and defaults to 20. The cache stuffer
        // renders spanned text, which sendDanmaku uses for emoji.
        danmakuContext = DanmakuContext.create();
        //弹幕配置
        int num = SharedPrefsUtils.getInt(getApplicationContext(), "danmaka_file", "danmaka_num", 20);
        danmakuContext.setMaximumVisibleSizeInScreen(num);
        danmakuContext.setCacheStuffer(new SpannedCacheStuffer(), null);

        // Prepares the view with the empty parser. Visibility then follows the stored switch,
        // which defaults to hidden.
        mDanmakuView.prepare(mParser, danmakuContext);

        //显示隐藏弹幕
        boolean showDanmaku = SharedPrefsUtils.getBoolean(getApplicationContext(), "danmaka_file", "danmaka_switch", false);
        if (showDanmaku) {
            mDanmakuView.show();
        } else {
            mDanmakuView.hide();
        }
    }

    /**
     * Converts sp to pixels by the font scale, rounding to nearest. For example, 14 sp at a scale
     * of 3 gives 42.5, which becomes 42.
     */
    public int spToPx(float spValue) {
        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Tries to place the head of the gift queue into one of three animation frames. It is called
     * when a gift is queued and again each time a frame leaves giftArea, and it handles at most
     * one comment per call.
     */
    public void showNextGiftAnimation() {

        // layoutInflater doubles as the flag for one-time setup. It creates the three frames, and
        // in landscape it pulls giftArea 40 dp lower through a negative bottom margin.
        if (layoutInflater == null) {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) giftArea.getLayoutParams();
                rlLayoutParams.setMargins(0, 0, 0, DensityUtils.dpToPx(this, -40));
            }
            layoutInflater = LayoutInflater.from(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            giftFrame1 = (GiftFrameLayout) layoutInflater.inflate(R.layout.mlive_item_send_gift, null);
            giftFrame1.setLayoutParams(layoutParams);
            giftFrame2 = (GiftFrameLayout) layoutInflater.inflate(R.layout.mlive_item_send_gift, null);
            giftFrame2.setLayoutParams(layoutParams);
            giftFrame3 = (GiftFrameLayout) layoutInflater.inflate(R.layout.mlive_item_send_gift, null);
            giftFrame3.setLayoutParams(layoutParams);
        }
        if (pendingGiftComments.size() <= 0) {
            return;
        }
        Comment giftComment = pendingGiftComments.get(0);
        // A gift body has the form "giftmessage:<gift id>:<icon>", so field 1 is the gift id. The
        // temporary Gift carries only that id and is used to find the full gift in the loaded
        // catalog.
        String[] giftInfoArray = giftComment.getContent().split(":");

        final Gift tempGift = new Gift();
        tempGift.setObjectId(giftInfoArray[1]);

        // The first condition that holds decides. A free frame takes the gift, but not while
        // another frame is in a combo; the call then returns with the comment still queued. A
        // showing frame with the same gift raises its combo. If no condition holds, the comment
        // waits for the next frame to leave.
        if (!giftFrame1.isShowing() && giftArea.indexOfChild(giftFrame1) == -1) {//第一个frame没有被占用，

            if (giftFrame2.isCombo() || giftFrame3.isCombo()) {//其他连击赠送
                return;
            }
            giftFrame1.setGiftInfo(giftComment, giftInfoArray, gifts.get(gifts.indexOf(tempGift)));

            pendingGiftComments.remove(giftComment);
            // Adding at index 0 starts the APPEARING slide, whose end listener starts the frame's
            // own animation.
            giftArea.addView(giftFrame1, 0);

        } else if (giftFrame1.isShowing() && giftArea.indexOfChild(giftFrame1) > -1 && giftFrame1.isSameGift(giftComment)) {//第一个frame在动画过程中，有连击

            giftFrame1.increaseCombo();
            pendingGiftComments.remove(giftComment);

        } else if (!giftFrame2.isShowing() && giftArea.indexOfChild(giftFrame2) == -1) {

            if (giftFrame1.isCombo() || giftFrame3.isCombo()) {//其他连击赠送
                return;
            }
            giftFrame2.setGiftInfo(giftComment, giftInfoArray, gifts.get(gifts.indexOf(tempGift)));
            pendingGiftComments.remove(giftComment);
            giftArea.addView(giftFrame2, 0);

        } else if (giftFrame2.isShowing() && giftArea.indexOfChild(giftFrame2) > -1 && giftFrame2.isSameGift(giftComment)) {

            giftFrame2.increaseCombo();
            pendingGiftComments.remove(giftComment);

        } else if (!giftFrame3.isShowing() && giftArea.indexOfChild(giftFrame3) == -1) {

            if (giftFrame1.isCombo() || giftFrame2.isCombo()) {//其他连击赠送
                return;
            }
            giftFrame3.setGiftInfo(giftComment, giftInfoArray, gifts.get(gifts.indexOf(tempGift)));
            pendingGiftComments.remove(giftComment);
            giftArea.addView(giftFrame3, 0);

        } else if (giftFrame3.isShowing() && giftArea.indexOfChild(giftFrame3) > -1 && giftFrame3.isSameGift(giftComment)) {

            giftFrame3.increaseCombo();
            pendingGiftComments.remove(giftComment);

        }
    }

    /**
     * Saves the state onCreate restores and unregisters the IM listeners, so none deliver to this
     * instance until onResume registers them again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (parrot != null) {
            parrot.offMessage(messageHandler);
            parrot.offSystemMessage(systemMessageHandler);
            parrot.offSelfMessage(selfMessageHandler);
        }

        outState.putBoolean("isAllScreen", fullScreen);
        outState.putSerializable("comments", comments);
        outState.putSerializable("mRoomInfo", roomInfo);
        outState.putSerializable("mHost", host);
        outState.putSerializable("mShortCut", shortCut);
        outState.putBoolean("hasSendEnterMessage", enterMessageSent);
        // The current playback position becomes seekTime, which lets a recreated screen resume a
        // prevue video.
        outState.putLong("seekTime", videoView.getCurrentPosition());
    }

    /**
     * The back key leaves full screen first, through the same handler as zoomInButton, and closes
     * the room only from the portrait view.
     */
    @Override
    public void onBackPressed() {
        if (fullScreen) {
            zoomInButton.performClick();
        } else {
            super.onBackPressed();
        }
    }
}
