/*
 * Plays a live room's stream full screen and shows the host's header, follow button and info
 * dialog. onCreate takes the host from the intent or fetches it by id; then loadRoomInfo enters
 * the room and startPlayback hands the RTMP address to the video view, while setupPlayer wires the
 * player listeners and the header views. The fields roomInfo, host, retryCount and the video size
 * are shared by the player callbacks, the delayed refresh task and a background thread that
 * reports online status every 10 seconds. finish always returns the host as the result. onDestroy
 * stops playback, removes the pending refresh and signals the report thread to end.
 */
package com.ixdelin.mobile.module.live.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.maxleap.MLAnalytics2;
import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.analytics.EventTracker;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.util.ImageLoader;
import com.ixdelin.mobile.module.common.util.ImageUrlUtils;
import com.ixdelin.mobile.module.common.util.ToastUtils;
import com.ixdelin.mobile.module.common.util.UserManager;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.RoomInfo;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.util.HashMap;
import java.util.Map;

/**
 * Expects either a serialized Host under "intent_key_host" or a host id under "id". If it gets
 * neither, or the lookup fails or returns no results, it shows a toast and closes.
 */
public class ViewActivity extends BaseLiveActivity {

    private ImageButton exitButton;
    private ImageView roomIcon;
    private Dialog infoDialog;
    private ImageView dialogCloseButton, dialogIcon;
    private View userInfoArea;
    private TextView roomName, attentionNoView, attentionView, dialogName, dialogAddress, dialogFans, dialogAttention, dialogDetail;
    private PLVideoTextureView videoView;
    private RoomInfo roomInfo;
    private Host host;
    private String userId;
    private String userName;
    private String userToken;
    /**
     * Last size reported by the player, 0 until the first size change. Used to choose orientation
     * and filled into the analytics maps.
     */
    private int videoWidth;
    private int videoHeight;
    private Handler handler;
    /**
     * Runs on the main-thread handler. It asks for the room again and, while no usable RTMP
     * address is known, posts itself again after 30 seconds.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshRoomInfo();
            // refreshRoomInfo replies asynchronously, so this check still sees the roomInfo from
            // before the new request.
            if (roomInfo == null || TextUtils.isEmpty(roomInfo.getRtmp())) {
                handler.postDelayed(this, 30000);
            }
        }
    };
    /**
     * Counts reconnect attempts after playback errors. onPrepared resets it to 0, and onError
     * gives up once it has reached 2.
     */
    private int retryCount = 0;
    /**
     * This screen's own reporting thread. onDestroy sets stopOnlineReport, and the thread clears
     * it itself on exit.
     */
    private Thread onlineThread;
    private volatile boolean stopOnlineReport = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that refreshTask runs on the main thread, where it may touch the video
        // view.
        handler = new Handler();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mlive_activity_view);
        // On a new instance host is still null here, so the intent extra is read.
        if (host == null) {
            host = (Host) getIntent().getSerializableExtra("intent_key_host");
        }
        userId = UserManager.getInstance().getUserId(this);
        userName = UserManager.getInstance().getUserName(this);
        userToken = UserManager.getInstance().getUserToken(this);
        videoView = findViewById(R.id.PLVideoTextureView);
        if (host != null) {
            loadRoomInfo();
            setupPlayer();
        } else {
            String id = getIntent().getStringExtra("id");
            if (!TextUtils.isEmpty(id)) {
                // Fetches the host by id. Only the first result is used, and loading and player
                // setup wait until it arrives.
                LiveApiClient.getInstance().getHost(id, new ApiCallbacks.ResultListener<MaxResponse<Host>>() {
                    @Override
                    public void onSuccess(MaxResponse<Host> response) {
                        if (response != null && response.getResults() != null && response.getResults().size() > 0) {
                            host = response.getResults().get(0);
                            loadRoomInfo();
                            setupPlayer();
                        } else {
                            ToastUtils.showToast(ViewActivity.this, R.string.mlive_room_exit_exception);
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(ViewActivity.this, R.string.mlive_room_exit_exception);
                        finish();
                    }
                });
            } else {
                ToastUtils.showToast(this, R.string.mlive_room_exit_exception);
                finish();
            }
        }
        // Keeps the screen on for the whole time the stream is watched.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Sends the viewer-opened analytics event. When loadRoomInfo calls it, no size has been
     * reported yet, so videoWidth and videoHeight are 0 and videoSize goes out as "0*0".
     */
    private void reportOpenSession() {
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
     * Enters the room only once; later calls reuse the stored roomInfo and go straight to
     * startPlayback.
     */
    private void loadRoomInfo() {
        if (roomInfo == null) {
            reportOpenSession();
            // The session event is sent before the room request, so it is logged even if entering
            // the room fails.
            LiveApiClient.getInstance().enterRoom(host.getRoomId(), host.getObjectId(), userId, userName, userToken, new ApiCallbacks.ResultListener<RoomInfo>() {
                @Override
                public void onSuccess(RoomInfo response) {
                    roomInfo = response;
                    startPlayback();
                }

                @Override
                public void onError(Throwable e) {
                    // Each error is told apart only by a code string inside the exception message.
                    // String.valueOf turns a null message into "null", so contains never throws.
                    // The three known codes show their own toast and then fall through to finish.
                    if (String.valueOf(e.getMessage()).contains("40415")) {
                        ToastUtils.showToast(ViewActivity.this, R.string.mlive_room_exit_exception);
                    } else if (String.valueOf(e.getMessage()).contains("40431")) {
                        ToastUtils.showToast(ViewActivity.this, String.format(getString(R.string.mlive_room_privileges_exception), host.getLevels()));
                    } else if (String.valueOf(e.getMessage()).contains("46000")) {
                        ToastUtils.showToast(ViewActivity.this, getString(R.string.mlive_room_enter_exception));
                    } else {
                        ToastUtils.showToast(ViewActivity.this, R.string.mlive_room_toast_get_live_info_error);
                        // Any other error shows a generic toast and returns early, so the activity
                        // stays open without playing.
                        return;
                    }
                    finish();
                }
            });
        } else {
            startPlayback();
        }
    }

    /**
     * Needs roomInfo to be set; loadRoomInfo and the error listener only call it after a room
     * reply has arrived.
     */
    private void startPlayback() {
        // An empty RTMP address starts nothing; the room info is asked again after 30 seconds.
        if (!TextUtils.isEmpty(roomInfo.getRtmp())) {
            videoView.setVideoPath(roomInfo.getRtmp());
            videoView.start();
        } else {
            handler.postDelayed(refreshTask, 30000);
        }
    }

    private void setupPlayer() {
        // Fills the parent with the video, cropping as needed rather than letting it box.
        videoView.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_PAVED_PARENT);
        videoView.setOnCompletionListener(new PLOnCompletionListener() {
            @Override
            public void onCompletion() {
                ToastUtils.log("=========onCompletion");
                MLAnalytics2.logEvent("android_complete");
                // When a prevue is available the same source is started again, so it loops.
                // Otherwise the path is reset to the live address, or to "" when none is known.
                if (host.isPrevueAvailable()) {
                    videoView.start();
                } else {
                    videoView.setVideoPath(TextUtils.isEmpty(roomInfo.getRtmp()) ? "" : roomInfo.getRtmp());
                }
            }
        });

        videoView.setOnPreparedListener(new PLOnPreparedListener() {
            @Override
            public void onPrepared(int preparedTime) {
                ToastUtils.log("=========onPrepared======" + preparedTime);
                // A successful prepare clears the reconnect budget, so later errors again get two
                // retries.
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
                // Only acts when the size actually changes. For example, a 1280x720 report after
                // 0x0 stores the new size and, since 1280 > 720, goes on to the orientation check.
                if (videoWidth != width || videoHeight != height) {
                    videoWidth = width;
                    videoHeight = height;
                    if (videoWidth > videoHeight) {
                        // A wider-than-tall video on a portrait screen switches to landscape and
                        // returns, so no online report starts in this call.
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            return;
                        }
                    }
                    // Online reporting only runs for live playback, that is when the room has no
                    // prevue URL.
                    if (TextUtils.isEmpty(roomInfo.getPrevueUrl())) {
                        final Map<String, Object> map = new HashMap<>();
                        map.put("hostId", host.getObjectId());
                        map.put("userId", userId);
                        map.put("hostName", host.getName());
                        map.put("roomTitle", host.getRoomTitle());
                        map.put("userName", userName);
                        map.put("videoResolution", host.getPlayRate());
                        // scapeType is "0" when the video is wider than tall and "1" otherwise.
                        map.put("scapeType", String.valueOf(videoWidth > videoHeight ? 0 : 1));
                        map.put("videoWidth", videoWidth);
                        map.put("videoHeight", videoHeight);
                        map.put("videoSize", videoWidth + "*" + videoHeight);
                        // The thread is created at most once per instance, so it keeps sending the
                        // map built on its first start, even after later size changes.
                        if (onlineThread == null) {
                            onlineThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (true) {
                                        // onDestroy sets this flag. The thread sees it within one
                                        // 10-second sleep and clears it before ending.
                                        if (stopOnlineReport) {
                                            stopOnlineReport = false;
                                            return;
                                        }
                                        // Any exception from the tracker or from sleep, including
                                        // an interrupt, is swallowed and the loop goes on.
                                        try {
                                            EventTracker.track(ViewActivity.this, "ViewerOnlineEvent", map);
                                            Thread.sleep(10 * 1000);
                                        } catch (Exception e) {
                                            /* don't care */
                                        }
                                    }
                                }
                            });
                            onlineThread.start();
                        }
                    }
                }
            }
        });

        videoView.setOnErrorListener(new PLOnErrorListener() {
            @Override
            public boolean onError(int errorCode) {
                ToastUtils.log("=========setOnErrorListener======i:" + errorCode);
                // Only open and seek failures lead to a reconnect; IO errors and unknown codes are
                // logged and left alone.
                boolean reconnect = true;
                Map<String, Object> map = new HashMap<>();
                map.put("info_code", errorCode);
                MLAnalytics2.logEvent("android_error", map);
                switch (errorCode) {
                    case PLOnErrorListener.ERROR_CODE_OPEN_FAILED:
                        ToastUtils.log("failed to open player !");
                        break;
                    case PLOnErrorListener.ERROR_CODE_IO_ERROR:
                        reconnect = false;
                        ToastUtils.log("IO Error !");
                        break;
                    case PLOnErrorListener.ERROR_CODE_SEEK_FAILED:
                        ToastUtils.log("failed to seek !");
                        break;
                    default:
                        reconnect = false;
                        ToastUtils.log("unknown error !");
                        break;
                }
                if (reconnect) {
                    // Trace: the first and second reconnect-worthy errors raise retryCount to 1
                    // and 2 and call startPlayback again. A third error before a successful
                    // prepare shows the exit toast and finishes.
                    if (retryCount >= 2) {
                        ToastUtils.showToast(ViewActivity.this, R.string.mlive_room_exit_exception);
                        finish();
                        return false;
                    }
                    retryCount++;
                    startPlayback();
                }
                // Returns false whether or not a retry was started.
                return false;
            }
        });
        exitButton = findViewById(R.id.mlive_room_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        roomIcon = findViewById(R.id.mlive_room_icon);
        ImageLoader.with(this).load(ImageUrlUtils.getThumbnailUrl(this, host.getIcon(), 26, 26)).centerCrop().placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(roomIcon);
        roomName = findViewById(R.id.mlive_room_name);
        roomName.setText(host.getName());
        attentionNoView = findViewById(R.id.mlive_room_attention_no);
        // The icon, the name and the follow-count view all open the same host info dialog.
        View.OnClickListener showDialog = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHostDialog();
            }
        };
        roomIcon.setOnClickListener(showDialog);
        roomName.setOnClickListener(showDialog);
        attentionNoView.setOnClickListener(showDialog);
        attentionView = findViewById(R.id.mlive_room_attetion);
        // Stored in a field so that the follow button in the dialog can share it.
        attentionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 0 when the host is already followed and 1 otherwise. On success it flips
                // the local flag, takes the count from the reply and refreshes both the header and
                // the dialog.
                LiveApiClient.getInstance().attention(host.getObjectId(), host.isCare() ? 0 : 1, new ApiCallbacks.ResultListener<Attention>() {
                    @Override
                    public void onSuccess(Attention attention) {
                        host.setCare(!host.isCare());
                        host.setFanCount(attention.getNumber());
                        updateAttentionView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(ViewActivity.this, getString(R.string.mlive_room_attention_failed));
                    }
                });
            }
        };
        attentionView.setOnClickListener(attentionClickListener);
        updateAttentionView();
        userInfoArea = findViewById(R.id.mlive_room_user_info_area);
        // The user info area is only shown once a host is known and the header has been filled.
        userInfoArea.setVisibility(View.VISIBLE);
    }

    /**
     * Enters the room again on behalf of refreshTask. On success it sets the new address and
     * starts the player if it is not already playing.
     */
    private void refreshRoomInfo() {
        LiveApiClient.getInstance().enterRoom(host.getRoomId(), host.getObjectId(), userId, userName, userToken, new ApiCallbacks.ResultListener<RoomInfo>() {
            @Override
            public void onSuccess(RoomInfo response) {
                roomInfo = response;
                videoView.setVideoPath(roomInfo.getRtmp());
                if (!videoView.isPlaying()) {
                    videoView.start();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Uses the same code strings as loadRoomInfo, but the first code stops playback
                // and keeps the activity open instead of finishing.
                if (String.valueOf(e.getMessage()).contains("40415")) {
                    videoView.stopPlayback();
                } else if (String.valueOf(e.getMessage()).contains("40431")) {
                    ToastUtils.showToast(ViewActivity.this, String.format(getString(R.string.mlive_room_privileges_exception), host.getLevels()));
                    finish();
                } else if (String.valueOf(e.getMessage()).contains("46000")) {
                    ToastUtils.showToast(ViewActivity.this, getString(R.string.mlive_room_enter_exception));
                    finish();
                } else {
                    ToastUtils.showToast(ViewActivity.this, R.string.mlive_room_toast_get_live_info_error);
                    return;
                }
            }
        });
    }

    private View.OnClickListener attentionClickListener;

    /**
     * The dialog views exist only after showHostDialog has built the dialog, hence the null check.
     * The header follow button is hidden while the host is followed.
     */
    private void updateAttentionView(){
        if(infoDialog != null){
            dialogAttention.setText(getString(host.isCare() ? R.string.mlive_room_no_attention : R.string.mlive_room_attention));
            dialogFans.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
        }
        attentionView.setVisibility(host.isCare() ? View.GONE : View.VISIBLE);
    }

    private void showHostDialog() {
        // The dialog and its listeners are built on the first call and reused afterwards; only the
        // follow label is refreshed on each show.
        if (infoDialog == null) {
            infoDialog = new Dialog(this, R.style.live_room_dialog);
            infoDialog.setContentView(R.layout.mlive_dialog_live_info);
            dialogCloseButton = infoDialog.findViewById(R.id.mlive_dialog_close_info);
            dialogCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoDialog.dismiss();
                }
            });
            dialogIcon = infoDialog.findViewById(R.id.mlive_dialog_icon);
            ImageLoader.with(this).load(ImageUrlUtils.getThumbnailUrl(this, host.getIcon(), 60, 60)).centerCrop().placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(dialogIcon);
            dialogName = infoDialog.findViewById(R.id.mlive_dialog_name);
            dialogName.setText(host.getName());
            dialogAddress = infoDialog.findViewById(R.id.mlive_dialog_address);
            dialogAddress.setText(host.getHometown());
            dialogFans = infoDialog.findViewById(R.id.mlive_dialog_fans);
            dialogFans.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
            dialogAttention = infoDialog.findViewById(R.id.mlive_dialog_attention);
            dialogAttention.setOnClickListener(attentionClickListener);
            dialogDetail = infoDialog.findViewById(R.id.mlive_dialog_detail);
            dialogDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ViewActivity.this, HostInfoActivity.class);
                    intent.putExtra("intent_key_host_info", host);
                    // Request code 11 is matched in onActivityResult to take back the possibly
                    // changed host.
                    startActivityForResult(intent, 11);
                    infoDialog.dismiss();
                }
            });
            infoDialog.findViewById(R.id.mlive_dialog_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ViewActivity.this, ReportActivity.class);
                    // The report screen gets the host's system user id, not its object id.
                    intent.putExtra("host_id", host.getSysUserId());
                    startActivity(intent);
                    infoDialog.dismiss();
                }
            });
        }
        dialogAttention.setText(getString(host.isCare() ? R.string.mlive_room_no_attention : R.string.mlive_room_attention));
        infoDialog.show();
    }

    @Override
    public void finish() {
        // Every close, whether from the exit button, an error or the back key, hands back the
        // current host so the caller sees any change in follow state or fan count.
        setResult(RESULT_OK, new Intent().putExtra("intent_key_host_info", host));
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the host detail screen replaces host. The header and
        // dialog follow views are then refreshed from it.
        if (resultCode == RESULT_OK && requestCode == 11) {
            host = (Host) data.getSerializableExtra("intent_key_host_info");
            updateAttentionView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        if (infoDialog != null) infoDialog.dismiss();
        // Releases the common module's resources when this screen is destroyed.
        CommonModule.getInstance().release();
        // Only signals the report thread; it may send one more event before it notices the flag.
        if (onlineThread != null) {
            stopOnlineReport = true;
        }
        // Drops a pending 30-second refresh so it does not run after destruction.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the stream while the screen is hidden; onResume starts it again.
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
    }


}
