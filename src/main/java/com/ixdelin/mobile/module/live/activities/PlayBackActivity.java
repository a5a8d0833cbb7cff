/*
 * Plays back a host's recorded broadcast full screen, with an overlay for the host, a follow
 * button, sharing, exit and a host info dialog. onCreate reads the host from the launching intent
 * and binds the overlay in initViews. It then either reuses a saved playback URL or asks the API
 * for the recent record's download URL. The host object is shared state: follow actions change its
 * follow flag and fan count, and the host screen can replace it. finish returns the host to the
 * caller on every exit path, including errors and playback completion.
 */
package com.ixdelin.mobile.module.live.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.ShareContent;
import com.ixdelin.mobile.module.common.util.ImageLoader;
import com.ixdelin.mobile.module.common.util.ImageUrlUtils;
import com.ixdelin.mobile.module.common.util.ShareUtils;
import com.ixdelin.mobile.module.common.util.ToastUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.RecordUrl;
import com.ixdelin.mobile.module.live.widgets.PlaybackMediaController;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;

/**
 * Overlay views are bound once in initViews, while the dialog views are filled in only when the
 * dialog is first opened.
 */
public class PlayBackActivity extends BaseLiveActivity {

    private PLVideoTextureView videoView;
    private ImageButton playPauseButton;
    private ImageButton shareButton;
    private ImageButton exitButton;
    private ImageView hostIcon;
    private TextView hostName;
    private TextView memberCount;
    private TextView attentionButton;

    /**
     * Drives the seek bar and time label that the player reports progress to.
     */
    private PlaybackMediaController mediaController;

    /**
     * Read from the intent, then possibly replaced from saved state or by the host screen's
     * result; the follow callbacks change it in place.
     */
    private Host host;
    /**
     * Stays null until the record lookup succeeds, so state saved before that leads to a fresh
     * lookup on recreation.
     */
    private String videoUrl;
    /**
     * Built on the first share tap and reused after that.
     */
    private String shareUrl;

    /**
     * Built lazily on the first tap on the host icon, name or member count; the dialog view fields
     * below stay null until then, which is why other code checks them.
     */
    private Dialog infoDialog;
    private ImageView closeInfoButton;
    private ImageView dialogIcon;
    private TextView dialogName;
    private TextView dialogAddress;
    private TextView fansCount;
    private TextView dialogAttentionButton;
    private TextView dialogDetailButton;

    @Override
    public void finish() {
        // Every exit route calls finish, including the error and completion listeners, so the
        // caller always gets RESULT_OK with the current host.
        setResult(RESULT_OK, new Intent().putExtra("intent_key_host_info", host));
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 is only started from the info dialog's detail button. After a recreation the
        // dialog may not be built yet; it then reads the returned host when it is.
        if (resultCode == RESULT_OK && requestCode == 11) {
            // Expects the host screen to return the host under the same key it was sent with.
            host = (Host) data.getSerializableExtra("intent_key_host_info");
            // isCare true means the viewer already follows, so the overlay follow button is hidden
            // and the dialog offers unfollow.
            if (host.isCare()) {
                attentionButton.setVisibility(View.GONE);
                if (dialogAttentionButton != null) dialogAttentionButton.setText(getString(R.string.mlive_room_no_attention));
            } else {
                attentionButton.setVisibility(View.VISIBLE);
                if (dialogAttentionButton != null) dialogAttentionButton.setText(getString(R.string.mlive_room_attention));
            }
            if (fansCount != null) fansCount.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window flags are set before setContentView so the layout is laid out full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mlive_activity_playback);
        // initViews fills the overlay from this intent host; on recreation the saved host then
        // replaces the field, but the overlay text already shows the intent's values.
        host = (Host) getIntent().getSerializableExtra("intent_key_host");
        initViews();
        // On recreation a saved URL is reused and the record lookup is skipped.
        if (savedInstanceState != null && savedInstanceState.getString("mUrl") != null) {
            host = (Host) savedInstanceState.getSerializable("mHost");
            videoUrl = savedInstanceState.getString("mUrl");
            videoView.setVideoPath(videoUrl);
            mediaController.show();
        } else {
            loadRecordUrl();
        }
        // Keeps the display awake while the video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Releases the player and the info dialog's window before the activity is torn down.
        videoView.stopPlayback();
        if (infoDialog != null) infoDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses with the activity, and onResume restarts it.
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming always calls start and resets the toggle to ic_live_suspend, the icon shown
        // while playing, so a pause made with the button does not last past a trip to the
        // background.
        videoView.start();
        playPauseButton.setImageResource(R.drawable.ic_live_suspend);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both values lets onCreate skip the network lookup when the URL is already known.
        outState.putSerializable("mHost", host);
        outState.putString("mUrl", videoUrl);
    }

    private void loadRecordUrl() {
        // The record to play is the host's most recent record id; on success its download URL
        // becomes the player path and the controller is shown.
        LiveApiClient.getInstance().getRecordUrl(host.getRecentRecordId(), new ApiCallbacks.ResultListener<RecordUrl>() {
            @Override
            public void onSuccess(RecordUrl result) {
                videoUrl = result.getDownloadUrl();
                videoView.setVideoPath(videoUrl);
                mediaController.show();
            }

            @Override
            public void onError(Throwable e) {
                // 40431: the viewer lacks the level required for this room
                if (e.getMessage() != null && e.getMessage().contains("40431")) {
                    ToastUtils.showToast(PlayBackActivity.this, String.format(getString(R.string.mlive_room_privileges_exception),
                            host.getLevels()));
                    // Ends the screen because the room cannot be viewed; other failures only show
                    // a toast and leave the player without a path.
                    PlayBackActivity.this.finish();
                } else {
                    ToastUtils.showToast(PlayBackActivity.this, R.string.mlive_get_record_url_failed);
                }
            }
        });
    }

    private void initViews() {
        videoView = findViewById(R.id.PLVideoTextureView);
        // Fills the parent view rather than letterboxing the video.
        videoView.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_PAVED_PARENT);

        mediaController = new PlaybackMediaController(
                findViewById(R.id.mlive_playback_seekbar),
                findViewById(R.id.mlive_playback_time));
        videoView.setMediaController(mediaController);

        videoView.setOnCompletionListener(new PLOnCompletionListener() {
            @Override
            public void onCompletion() {
                ToastUtils.log("=========onCompletion");
                ToastUtils.showToast(PlayBackActivity.this, R.string.mlive_room_exit_exception);
                // Playback reaching its end closes the screen with the exit message.
                PlayBackActivity.this.finish();
            }
        });

        videoView.setOnPreparedListener(new PLOnPreparedListener() {
            @Override
            public void onPrepared(int preparedTime) {
                ToastUtils.log("=========onPrepared");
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
                // Only wider-than-tall video forces landscape: for example, 1280x720 switches the
                // screen, while 720x1280 leaves the orientation as it is.
                if (width > height) {
                    // Checking first avoids asking for landscape again on every size callback.
                    if (PlayBackActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        PlayBackActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            }
        });
        videoView.setOnErrorListener(new PLOnErrorListener() {
            @Override
            public boolean onError(int errorCode) {
                ToastUtils.log("=========setOnErrorListener======i:" + errorCode);
                // An IO error shows the loading message and any other code shows the exit message;
                // both then close the screen.
                switch (errorCode) {
                    case PLOnErrorListener.ERROR_CODE_IO_ERROR:
                        ToastUtils.showToast(PlayBackActivity.this, R.string.video_loading);
                        break;
                    default:
                        ToastUtils.showToast(PlayBackActivity.this, R.string.mlive_room_exit_exception);
                        break;
                }
                PlayBackActivity.this.finish();
                return false;
            }
        });

        playPauseButton = findViewById(R.id.mlive_playback_comment);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the player's own state instead of a flag, so the icon follows whatever the
                // player is doing at the moment of the tap.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.ic_live_play);
                } else {
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.ic_live_suspend);
                }
            }
        });
        shareButton = findViewById(R.id.mlive_playback_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareUrl == null) {
                    // Share link is the app's share host plus the host's object id, for example an
                    // id of abc gives "<share host>/live?id=abc".
                    shareUrl = ShareUtils.getShareHost(PlayBackActivity.this) + "/live?id=" + host.getObjectId();
                }
                ShareUtils.share(PlayBackActivity.this,
                        new ShareContent.Builder()
                                .title(host.getRoomTitle())
                                .desc(host.getName())
                                .picUrl(host.getCover())
                                .shareUrl(shareUrl)
                                .build());
            }
        });
        exitButton = findViewById(R.id.mlive_playback_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayBackActivity.this.finish();
            }
        });

        hostIcon = findViewById(R.id.mlive_playback_icon);
        // Requests a 26x26 thumbnail and falls back to the generic user icon while loading or on
        // failure.
        ImageLoader.with(PlayBackActivity.this)
                .load(ImageUrlUtils.getThumbnailUrl(PlayBackActivity.this, host.getIcon(), 26, 26))
                .centerCrop()
                .placeholder(R.drawable.ic_user)
                .error(R.drawable.ic_user)
                .into(hostIcon);

        hostName = findViewById(R.id.mlive_playback_name);
        hostName.setText(host.getName());

        memberCount = findViewById(R.id.mlive_playback_member_no);
        // Shows the viewer count of the recent record, not of a live room.
        memberCount.setText(String.valueOf(host.getRecentRecordViewerCount()));

        // One listener serves the icon, name and member count; it builds the dialog on the first
        // tap and refreshes only the follow label on later taps.
        View.OnClickListener infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoDialog == null) {
                    infoDialog = new Dialog(PlayBackActivity.this, R.style.live_room_dialog);
                    infoDialog.setContentView(R.layout.mlive_dialog_live_info);
                    // Report action is hidden in playback.
                    infoDialog.findViewById(R.id.mlive_dialog_report).setVisibility(View.GONE);
                    closeInfoButton = infoDialog.findViewById(R.id.mlive_dialog_close_info);
                    closeInfoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            infoDialog.dismiss();
                        }
                    });
                    dialogIcon = infoDialog.findViewById(R.id.mlive_dialog_icon);
                    // Loads a larger 60x60 thumbnail for the dialog than the overlay's 26x26.
                    ImageLoader.with(PlayBackActivity.this)
                            .load(ImageUrlUtils.getThumbnailUrl(PlayBackActivity.this, host.getIcon(), 60, 60))
                            .centerCrop()
                            .placeholder(R.drawable.ic_user)
                            .error(R.drawable.ic_user)
                            .into(dialogIcon);
                    dialogName = infoDialog.findViewById(R.id.mlive_dialog_name);
                    dialogName.setText(host.getName());
                    dialogAddress = infoDialog.findViewById(R.id.mlive_dialog_address);
                    dialogAddress.setText(host.getHometown());
                    fansCount = infoDialog.findViewById(R.id.mlive_dialog_fans);
                    fansCount.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
                    dialogAttentionButton = infoDialog.findViewById(R.id.mlive_dialog_attention);
                    dialogAttentionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Sends 0 when the host is followed and 1 when not, so the same button
                            // unfollows or follows.
                            LiveApiClient.getInstance().attention(host.getObjectId(), host.isCare() ? 0 : 1, new ApiCallbacks.ResultListener<Attention>() {
                                @Override
                                public void onSuccess(Attention result) {
                                    // Reads the flag before it is flipped below: a host that was
                                    // followed is now unfollowed, so the overlay follow button
                                    // reappears and the dialog offers follow.
                                    if (host.isCare()) {
                                        attentionButton.setVisibility(View.VISIBLE);
                                        dialogAttentionButton.setText(getString(R.string.mlive_room_attention));
                                    } else {
                                        attentionButton.setVisibility(View.GONE);
                                        dialogAttentionButton.setText(getString(R.string.mlive_room_no_attention));
                                    }
                                    // Fan count comes from the server response rather than a local
                                    // increment or decrement.
                                    host.setFanCount(result.getNumber());
                                    // The flip must come after the UI branch above, which relies
                                    // on the old value.
                                    host.setCare(!host.isCare());
                                    fansCount.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
                                }

                                @Override
                                public void onError(Throwable e) {
                                    ToastUtils.showToast(PlayBackActivity.this, getString(R.string.mlive_room_attention_failed));
                                }
                            });
                        }
                    });
                    dialogDetailButton = infoDialog.findViewById(R.id.mlive_dialog_detail);
                    dialogDetailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PlayBackActivity.this, HostInfoActivity.class);
                            intent.putExtra("intent_key_host_info", host);
                            // Request code 11 is the one onActivityResult checks to take back the
                            // updated host.
                            startActivityForResult(intent, 11);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            infoDialog.dismiss();
                        }
                    });
                }
                // The label is set on every opening because the overlay button or the host screen
                // may have changed the follow state since the dialog was built.
                if (host.isCare()) {
                    dialogAttentionButton.setText(getString(R.string.mlive_room_no_attention));
                } else {
                    dialogAttentionButton.setText(getString(R.string.mlive_room_attention));
                }
                infoDialog.show();
            }
        };
        hostIcon.setOnClickListener(infoClickListener);
        hostName.setOnClickListener(infoClickListener);
        memberCount.setOnClickListener(infoClickListener);
        attentionButton = findViewById(R.id.mlive_playback_attetion);
        // Already-followed hosts get no overlay follow button, so this button is only ever used to
        // follow.
        if (host.isCare()) {
            attentionButton.setVisibility(View.GONE);
        }
        attentionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always sends 1 (follow), since the button is hidden whenever the host is
                // followed.
                LiveApiClient.getInstance().attention(host.getObjectId(), 1, new ApiCallbacks.ResultListener<Attention>() {
                    @Override
                    public void onSuccess(Attention result) {
                        host.setCare(true);
                        attentionButton.setVisibility(View.GONE);
                        host.setFanCount(result.getNumber());
                        // fansCount exists only after the dialog has been built; the dialog's
                        // follow label is not changed here and is corrected the next time the
                        // dialog opens.
                        if (infoDialog != null) {
                            fansCount.setText(String.format(getString(R.string.mlive_room_fans), host.getFanCount()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(PlayBackActivity.this, getString(R.string.mlive_room_attention_failed));
                    }
                });
            }
        });
    }
}
