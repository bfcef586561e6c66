/*
 * Plays a rewarded video ad full screen on a TextureView and reports its lifecycle to the host
 * through the static RewardAdListener. The static fields describe the ad and must be filled before
 * the activity starts; onCreate checks them, binds the layout, reads per-placement options and
 * wires the listeners. The surface becoming available creates the MediaPlayer, and its prepared
 * callback starts a once-per-second countdown that grants the reward at zero, or at completion if
 * that comes first. Touches, shakes and deeplinks become click reports, and per-adKey flags in
 * AdStateRegistry limit reporting to the first click and first show. Closing, errors and onDestroy
 * stop the countdown, release the player and clear the static state.
 */
package com.bririvan.sdk.ads.ui;

import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bririvan.sdk.model.AdResult;
import com.bririvan.sdk.model.AdSession;
import com.bririvan.sdk.callback.VideoPlayerCallback;
import com.bririvan.sdk.listener.TouchEventListener;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.report.RewardDispatcher;
import com.bririvan.sdk.feed.AdStateRegistry;
import com.bririvan.sdk.feed.BaseAdLoader;
import com.bririvan.sdk.ads.R;
import com.bririvan.sdk.common.base.BaseActivity;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.Config;
import com.bririvan.sdk.common.proto.DMAdsApi.RTBAdsResponseInfo;
import com.bririvan.sdk.common.ui.CustomDialog;
import com.bririvan.sdk.image.IconLoadCallback;
import com.bririvan.sdk.shake.ShakeHelper;
import com.bririvan.sdk.heartbeat.ConfigHolder;
import com.bririvan.sdk.loader.core.SdkInitializer;
import com.bririvan.sdk.media.MediaOptionCache;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd.RewardAdListener;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.bririvan.sdk.util.ImageLoadListener;
import com.bririvan.sdk.util.LogUtil;
import com.bririvan.sdk.util.SafeClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Also acts as the TextureView's surface listener, so the surface becoming available is what
 * creates or reattaches the player.
 */
public class RewardVideoPlayActivity extends BaseActivity implements TextureView.SurfaceTextureListener {
    /**
     * Static, so it is shared by every instance; onDestroy clears it. When it is null, the
     * countdown never grants the reward, and only completion does.
     */
    public static DMAdConfig adConfig;
    /**
     * Placement id; it selects the matching MediaOption in onCreate and is passed to the shake
     * configuration and click-report checks.
     */
    public static String adpId = "";
    public static RTBAdsResponseInfo.Seat.Ad ad;
    public static int adType;
    public static String videoUrl;
    /**
     * Local copy of the video; it is preferred over videoUrl when it exists and a Uri can be made
     * for it.
     */
    public static File videoFile;
    /**
     * Passed to the video-start report on first show; onDestroy resets it to 0.
     */
    public static long videoStartTime;
    public static RewardAdListener rewardListener;
    public static ChannelAdTracker adTracker;
    /**
     * Key into AdStateRegistry.clickStates and showStates. A report is made only while the map
     * holds this key with false; the flag is then set to TRUE, and onDestroy removes the key and
     * resets this field to empty.
     */
    public static String adKey = "";
    public CustomDialog exitDialog;
    /**
     * The countdown tick. pauseVideo removes it, playVideo posts it again, and cancelCountdown
     * drops it for good.
     */
    public Runnable progressRunnable;
    public CheckBox soundSwitch;
    public TextView countdownText;
    public ImageView closeButton;
    public FrameLayout parentLayout;
    public TextureView videoView;
    public ImageView pauseButton;
    public ImageView coverView;
    public FrameLayout adLayout;
    public ImageView logoView;
    public TextView titleView;
    public TextView msgView;
    public FrameLayout checkLayout;
    public ImageView shakeView;
    public TextView checkText;
    public FrameLayout progressLayout;
    public ProgressBar progressBar;
    public TextView progressText;
    public LinearLayout loadingLayout;
    public MediaPlayer mediaPlayer;
    public AdSession adViewState;
    public ShakeHelper shakeHelper;
    public String videoCover = "";
    /**
     * Set to true before grantReward, so the countdown and completion paths together grant at most
     * once; while false and not completed, the close button asks for confirmation first.
     */
    public boolean rewarded = false;
    /**
     * 10002 in portrait; onCreate switches to 70001 when the screen is not vertical. The value
     * selects the MediaOption and is passed to the shake and click checks.
     */
    public int templateType = 10002;
    // 10 before playback, 11 playing, 12 completed, 13 failed
    public int playState = 10;
    /**
     * 0 reports the reward locally with no extras; any other value, taken from the matching
     * MediaOption, routes the reward through RewardDispatcher.
     */
    public int awardType = 0;
    /**
     * Set when shake sensitivity is 0 or less, so onResume leaves the shake sensor off.
     */
    public boolean shakeDisabled = false;
    /**
     * Counts re-preparations after playback errors. It is reset to 0 on every successful prepare,
     * so only consecutive failures count toward the limit of 5.
     */
    public int retryCount = 0;
    /**
     * Bound to the looper of the thread that constructs the activity. cancelCountdown sets it to
     * null, and scheduleRelease and startCountdown create a new one when needed.
     */
    public Handler handler = new Handler();
    /**
     * Taken from the shake configuration's enabled flag and passed on to the landing, deeplink and
     * download helpers.
     */
    public boolean canSkip = false;
    /**
     * Records whether onPause actually stopped a playing video, so onResume does not restart one
     * the user paused.
     */
    public boolean pausedOnPause = false;

    /**
     * Lets the countdown runnable set the flag through the outer instance; it returns the value it
     * stored.
     */
    public static boolean setRewarded(RewardVideoPlayActivity rewardVideoPlayActivity, boolean rewarded) {
        rewardVideoPlayActivity.rewarded = rewarded;
        return rewarded;
    }

    public static void resumePlayback(RewardVideoPlayActivity rewardVideoPlayActivity) {
        rewardVideoPlayActivity.playVideo();
    }

    /**
     * Restores the download-progress label. When finished is true it clears the label; otherwise
     * it shows the ad's ad words, or an empty string when the ad, its material or its ad words are
     * missing.
     */
    public static void setProgressText(RewardVideoPlayActivity rewardVideoPlayActivity, boolean finished) {
        Objects.requireNonNull(rewardVideoPlayActivity);
        try {
            TextView textView = rewardVideoPlayActivity.progressText;
            if (textView != null) {
                if (finished) {
                    textView.setText("");
                    return;
                }
                RTBAdsResponseInfo.Seat.Ad.Material material = null;
                RTBAdsResponseInfo.Seat.Ad ad2 = ad;
                if (ad2 != null) {
                    material = ad2.getMaterial();
                }
                String str = "";
                if (material == null || TextUtils.isEmpty(material.getAdWords())) {
                    LogUtil.error(str);
                } else {
                    str = material.getAdWords();
                }
                rewardVideoPlayActivity.progressText.setText(str);
            }
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
        }
    }

    public static void closeAd(RewardVideoPlayActivity rewardVideoPlayActivity) {
        rewardVideoPlayActivity.closeActivity();
    }

    /**
     * Passes a deeplink result code on to handleAdClick.
     */
    public static void handleAction(RewardVideoPlayActivity rewardVideoPlayActivity, int deeplinkResult) {
        rewardVideoPlayActivity.handleAdClick(deeplinkResult);
    }

    /**
     * scheduleRelease runs before cancelCountdown because it posts the release on the current
     * handler. cancelCountdown then removes only the countdown task before setting the handler to
     * null, so the queued release still runs. finish sits in finally so the activity closes even
     * if cleanup throws.
     */
    public final void closeActivity() {
        try {
            this.rewarded = false;
            scheduleRelease();
            cancelCountdown();
            if (videoFile != null) {
                videoFile = null;
            }
            if (adTracker != null) {
                adTracker = null;
            }
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
        } finally {
            finish();
        }
    }

    /**
     * Reports a click only on the first tap for this adKey, then always opens the landing page.
     * Repeat taps therefore navigate again but are not counted again.
     */
    public final void openLandingPage() {
        try {
            StringBuilder i = new StringBuilder("");
            i.append(adKey);
            i.append("");
            Map<String, Boolean> map = AdStateRegistry.clickStates;
            String str = "";
            i.append(map != null ? map.toString() : str);
            LogUtil.error(i.toString());
            Map<String, Boolean> map2 = AdStateRegistry.clickStates;
            // The key must be present and still false; a missing key means nothing is reported.
            // Setting it to TRUE before the reports is what stops later taps from reporting.
            if (map2 != null && map2.containsKey(adKey) && !AdStateRegistry.clickStates.get(adKey).booleanValue()) {
                AdStateRegistry.clickStates.put(adKey, Boolean.TRUE);
                AdSession adSession = this.adViewState;
                if (adSession != null) {
                    AdReporter.reportAdClick(this.mContext, ad, adSession, str, 1);
                }
                RewardAdListener rewardAdListener = rewardListener;
                if (rewardAdListener != null) {
                    rewardAdListener.onAdClick();
                }
                BaseAdLoader.logClickEvent(this.mContext, adTracker, str);
            }
            // Sits outside the first-click check, so it runs on every call.
            AdReporter.openLanding(this, ad, this.canSkip);
        } catch (Throwable th) {
            StringBuilder i2 = new StringBuilder("");
            i2.append(th);
            LogUtil.error(i2.toString());
        }
    }

    /**
     * Must run whenever a new MediaPlayer is created, since the prepared callback is what starts
     * playback and the countdown.
     */
    public final void bindPlayerListeners() {
        try {
            this.mediaPlayer.setOnPreparedListener(player -> onVideoPrepared(player));
            this.mediaPlayer.setOnCompletionListener(player -> onVideoCompleted(player));
            this.mediaPlayer.setOnErrorListener((player, what, extra) -> onPlaybackError(player, what, extra));
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
        }
    }

    /**
     * Acts only when both the handler and the tick exist. Setting the handler to null makes later
     * playVideo calls unable to resume the countdown; if no tick was ever created, the handler is
     * kept.
     */
    public final void cancelCountdown() {
        try {
            Handler handler2 = this.handler;
            if (handler2 != null) {
                Runnable runnable = this.progressRunnable;
                if (runnable != null) {
                    handler2.removeCallbacks(runnable);
                    this.handler = null;
                    this.progressRunnable = null;
                }
            }
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
        }
    }

    /**
     * Callers set rewarded first. With awardType 0 the listener gets an immediate positive result
     * with no bundle; otherwise RewardDispatcher decides, and its answer reaches the listener
     * through notifyRewardArrived. Either way the countdown label is cleared.
     */
    public final void grantReward() {
        try {
            if (this.awardType == 0) {
                RewardAdListener rewardAdListener = rewardListener;
                if (rewardAdListener != null) {
                    rewardAdListener.onRewardArrived(true, null);
                }
                TextView textView = this.countdownText;
                if (textView != null) {
                    textView.setText("");
                }
            } else {
                new RewardDispatcher().requestReward(this, adConfig, (arrived, message) -> notifyRewardArrived(arrived, message));
            }
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
        }
    }

    /**
     * A result of 1 takes the fallback path: the landing page if the ad has a click-through or
     * landing URL, otherwise a play/pause toggle. Any other value only records the first click for
     * this adKey.
     */
    public final void handleAdClick(int deeplinkResult) {
        try {
            if (deeplinkResult == 1) {
                RTBAdsResponseInfo.Seat.Ad ad2 = ad;
                if (ad2 != null && (!TextUtils.isEmpty(ad2.getClickThroughUrl()) || !TextUtils.isEmpty(ad.getLandingUrl()))) {
                    openLandingPage();
                } else {
                    LogUtil.error("");
                    MediaPlayer player = this.mediaPlayer;
                    if (player != null) {
                        if (player.isPlaying()) {
                            pauseVideo();
                        } else {
                            playVideo();
                        }
                    } else {
                        LogUtil.error("");
                    }
                }
            } else {
                StringBuilder i2 = new StringBuilder("");
                i2.append(adKey);
                i2.append("");
                Map<String, Boolean> map = AdStateRegistry.clickStates;
                i2.append(map != null ? map.toString() : "");
                LogUtil.error(i2.toString());
                Map<String, Boolean> map2 = AdStateRegistry.clickStates;
                // Same first-click guard as openLandingPage. This path navigates nowhere itself,
                // because the deeplink call that produced the result has already run.
                if (map2 != null && map2.containsKey(adKey) && !AdStateRegistry.clickStates.get(adKey).booleanValue()) {
                    AdStateRegistry.clickStates.put(adKey, Boolean.TRUE);
                    RewardAdListener rewardAdListener = rewardListener;
                    if (rewardAdListener != null) {
                        rewardAdListener.onAdClick();
                    }
                    BaseAdLoader.logClickEvent(this.mContext, adTracker, "");
                    AdSession adSession = this.adViewState;
                    if (adSession != null) {
                        AdReporter.reportAdClick(this.mContext, ad, adSession, "", 1);
                    }
                }
            }
        } catch (Throwable th) {
            StringBuilder i3 = new StringBuilder("");
            i3.append(th);
            LogUtil.error(i3.toString());
        }
    }

    /**
     * Touch handler for the ad info bar and the check area. Returning true on ACTION_DOWN is
     * required for Android to deliver the matching ACTION_UP to this view. Coordinates are
     * recorded only before the first click, but reportClick runs on every ACTION_UP. Other actions
     * return false.
     */
    private boolean handleTouch(boolean fromButton, View view, MotionEvent motionEvent) {
        try {
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                Map<String, Boolean> map = AdStateRegistry.clickStates;
                if (map != null && map.containsKey(adKey) && !AdStateRegistry.clickStates.get(adKey).booleanValue()) {
                    AdReporter.recordTouchDown(this.mContext, this.adViewState, motionEvent);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                Map<String, Boolean> map2 = AdStateRegistry.clickStates;
                if (map2 != null && map2.containsKey(adKey) && !AdStateRegistry.clickStates.get(adKey).booleanValue()) {
                    AdReporter.recordTouchUp(this.mContext, this.adViewState, motionEvent, ad, true, "");
                }
                reportClick(false, fromButton);
                return true;
            }
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
        }
        return false;
    }

    /**
     * A bundle is built only for a non-empty message, so the listener receives null extras when
     * the dispatcher gives no message.
     */
    private void notifyRewardArrived(boolean arrived, String message) {
        Bundle bundle = null;
        if (!TextUtils.isEmpty(message)) {
            bundle = new Bundle();
            bundle.putString("", message);
        }
        RewardAdListener rewardAdListener = rewardListener;
        if (rewardAdListener != null) {
            rewardAdListener.onRewardArrived(arrived, bundle);
        }
        TextView textView = this.countdownText;
        if (textView != null) {
            textView.setText("");
        }
    }

    /**
     * Errors are handled only before or during playback; states 12 and 13 are ignored. The method
     * always returns true, which tells MediaPlayer the error is handled, so the completion
     * listener is not called for it.
     */
    private boolean onPlaybackError(MediaPlayer player, int what, int extra) {
        try {
            StringBuilder i3 = new StringBuilder("");
            i3.append(this.retryCount);
            i3.append("");
            i3.append(what);
            i3.append("");
            i3.append(extra);
            i3.append("");
            i3.append(this.playState);
            LogUtil.error(i3.toString());
            int state = this.playState;
            if (state == 10 || state == 11) {
                Handler handler2 = this.handler;
                if (handler2 != null) {
                    // Stops the tick so it no longer polls the player that is about to be
                    // released.
                    handler2.removeCallbacks(this.progressRunnable);
                }
                int retries = this.retryCount;
                // Each retry calls onSurfaceTextureAvailable with the player set to null, which
                // builds and prepares a new one. Counting from 0, the first five errors retry, and
                // a sixth consecutive error with no successful prepare in between closes the ad
                // through onVideoError.
                if (retries < 5) {
                    this.retryCount = retries + 1;
                    // A player in the error state plays no more, so a new one is prepared.
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                    onSurfaceTextureAvailable(this.videoView.getSurfaceTexture(), 0, 0);
                } else {
                    StringBuilder i6 = new StringBuilder("");
                    i6.append(what);
                    i6.append("");
                    i6.append(extra);
                    i6.append("");
                    i6.append(this.playState);
                    onVideoError(i6.toString());
                }
            }
        } catch (Throwable th) {
            StringBuilder i7 = new StringBuilder("");
            i7.append(th);
            onVideoError(i7.toString());
        }
        return true;
    }

    /**
     * A checked switch means muted; onCreate sets it checked when the option disables sound.
     */
    private void onSoundChanged(CompoundButton compoundButton, boolean muted) {
        try {
            MediaPlayer player = this.mediaPlayer;
            if (player != null) {
                if (muted) {
                    this.mediaPlayer.setVolume(0.0f, 0.0f);
                } else {
                    this.mediaPlayer.setVolume(1.0f, 1.0f);
                }
            }
        } catch (Throwable unused) {
            // If setting the volume fails, the switch is hidden rather than left showing a state
            // it cannot apply.
            LogUtil.hide(this.soundSwitch);
        }
    }

    /**
     * Marks the video completed, which also makes onSurfaceTextureAvailable ignore later surfaces.
     * It stops the countdown, posts the release, locks the sound switch, grants the reward if the
     * countdown has not, and reports completion at 100 percent. It then loads the cover image, and
     * on success shows it in place of the video and gives it the same touch handling as the parent
     * layout.
     */
    private void onVideoCompleted(MediaPlayer player) {
        try {
            AdReporter.trace("");
            this.playState = 12;
            cancelCountdown();
            scheduleRelease();
            CheckBox checkBox = this.soundSwitch;
            if (checkBox != null) {
                checkBox.setClickable(false);
                LogUtil.hide(this.soundSwitch);
            }
            TextView textView = this.countdownText;
            if (textView != null) {
                textView.setText("");
            }
            // The reward is granted here only when a listener exists. This is the only grant path
            // when adConfig is null or the countdown was 0.
            if (rewardListener != null) {
                if (!this.rewarded) {
                    this.rewarded = true;
                    grantReward();
                }
                rewardListener.onVideoComplete();
            }
            // Uses the same event code that the close button sends with the watched percentage.
            AdReporter.reportEvent(ad, 8, 100, "");
            LogUtil.loadImage(this.mContext, this.videoCover, this.coverView, new ImageLoadListener() {
                @Override
                public boolean onSuccess() {
                    LogUtil.info("");
                    RewardVideoPlayActivity rewardVideoPlayActivity = RewardVideoPlayActivity.this;
                    rewardVideoPlayActivity.setTouchHandler(rewardVideoPlayActivity.coverView);
                    LogUtil.show(RewardVideoPlayActivity.this.coverView);
                    LogUtil.hide(RewardVideoPlayActivity.this.videoView);
                    return false;
                }

                @Override
                public boolean onFailed(String str) {
                    LogUtil.info("");
                    return true;
                }
            });
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            onVideoError(i.toString());
        }
    }

    /**
     * Setting state 13 first makes onPlaybackError ignore any later errors. If notifying or
     * closing throws, the activity still finishes unless it is already finishing.
     */
    public final void onVideoError(String message) {
        try {
            this.playState = 13;
            StringBuilder i = new StringBuilder("");
            i.append(message);
            LogUtil.error(i.toString());
            RewardAdListener rewardAdListener = rewardListener;
            if (rewardAdListener != null) {
                rewardAdListener.onVideoError();
            }
            closeActivity();
        } catch (Throwable th) {
            StringBuilder i2 = new StringBuilder("");
            i2.append(th);
            i2.append("");
            i2.append(message);
            LogUtil.error(i2.toString());
            if (!isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Sizes the view, then counts down to the smaller of the configured reward time and the video
     * length. For example, a 30000 ms video gives 30 s; a reward time of 15 gives 15, and 45 gives
     * 30. Without adConfig the countdown equals the length. A countdown of 0 starts no tick, which
     * leaves the reward to completion.
     */
    private void onVideoPrepared(MediaPlayer player) {
        if (player != null) {
            try {
                int videoWidth = player.getVideoWidth();
                int videoHeight = player.getVideoHeight();
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(videoWidth);
                sb.append("");
                sb.append(videoHeight);
                LogUtil.info(sb.toString());
                LogUtil.fitVideoSize(this.videoView, videoWidth, videoHeight, this.coverView);
                // Integer division truncates, so a 29900 ms video counts as 29 seconds.
                int duration = player.getDuration() / 1000;
                DMAdConfig adConfig2 = adConfig;
                int rewardTime;
                if (adConfig2 != null) {
                    rewardTime = adConfig2.getRewardTime();
                } else {
                    rewardTime = duration;
                }
                // count down to whichever comes first: the reward time or the end of the video
                int countdown;
                if (rewardTime > duration) {
                    countdown = duration;
                } else {
                    countdown = rewardTime;
                }
                AdReporter.log("" + duration + "" + rewardTime + "" + countdown + "");
                LogUtil.show(this.countdownText);
                // startCountdown only posts the first tick, so it runs after this callback
                // returns, by which time start() below has run.
                startCountdown(player, countdown);
                player.start();
                this.playState = 11;
                // A successful prepare clears the error count, so later failures get the full five
                // retries again.
                this.retryCount = 0;
                LogUtil.hide(this.loadingLayout);
                LogUtil.show(this.soundSwitch);
                // The show is reported once per adKey, so a retry that prepares a new player does
                // not report it twice.
                Map<String, Boolean> map = AdStateRegistry.showStates;
                if (map != null && map.containsKey(adKey) && !AdStateRegistry.showStates.get(adKey).booleanValue()) {
                    AdStateRegistry.showStates.put(adKey, Boolean.TRUE);
                    RewardAdListener rewardAdListener = rewardListener;
                    if (rewardAdListener != null) {
                        rewardAdListener.onAdShow();
                    }
                    AdReporter.reportEvent(ad, 1, 0, "");
                    BaseAdLoader.logExposureEvent(this.mContext, adTracker, "");
                    AdReporter.reportVideoStart(this.mContext, videoStartTime, ad, "");
                }
                // Preloaded now so the cover can be shown promptly at completion.
                if (!TextUtils.isEmpty(this.videoCover)) {
                    LogUtil.preloadImage(this.mContext, this.videoCover);
                }
                // Applies the switch state, which onCreate may have set before any player existed.
                try {
                    if (this.soundSwitch.isChecked()) {
                        player.setVolume(0.0f, 0.0f);
                    } else {
                        player.setVolume(1.0f, 1.0f);
                    }
                } catch (Throwable unused) {
                    LogUtil.hide(this.soundSwitch);
                }
            } catch (Throwable th) {
                StringBuilder i = new StringBuilder("");
                i.append(th);
                onVideoError(i.toString());
            }
        }
    }

    /**
     * Acts only while playing. Removing the tick freezes the countdown at its last value, and the
     * pause button is shown.
     */
    public final void pauseVideo() {
        try {
            MediaPlayer player = this.mediaPlayer;
            if (player != null && player.isPlaying()) {
                this.mediaPlayer.pause();
                Handler handler2 = this.handler;
                if (handler2 != null) {
                    Runnable runnable = this.progressRunnable;
                    if (runnable != null) {
                        handler2.removeCallbacks(runnable);
                    }
                }
                LogUtil.show(this.pauseButton);
                AdReporter.log("");
            }
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
        }
    }

    /**
     * Acts only while not playing. It posts the tick at once so the label catches up; after
     * cancelCountdown has set the handler to null, the countdown is not resumed.
     */
    public final void playVideo() {
        try {
            MediaPlayer player = this.mediaPlayer;
            if (player != null && !player.isPlaying()) {
                this.mediaPlayer.start();
                Handler handler2 = this.handler;
                if (handler2 != null) {
                    Runnable runnable = this.progressRunnable;
                    if (runnable != null) {
                        handler2.post(runnable);
                    }
                }
                LogUtil.hide(this.pauseButton);
                AdReporter.log("");
            }
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
        }
    }

    /**
     * Stops, releases and clears the player. If this throws, the activity finishes.
     */
    private void releasePlayer() {
        try {
            MediaPlayer player = this.mediaPlayer;
            if (player != null) {
                player.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
            finish();
        }
    }

    /**
     * Records the first click for this adKey. A shake click with a session either notifies the
     * listener and reports with flag 1, when shouldReportClick allows it and a listener exists, or
     * reports with flag 0. A shake with no session only logs. A touch click only notifies the
     * listener, because the touch-up was already recorded. The ad is then opened on every call,
     * with callbacks that drive the download progress bar.
     */
    public final void reportClick(boolean fromShake, boolean fromButton) {
        try {
            StringBuilder i = new StringBuilder("");
            i.append(adKey);
            i.append("");
            Map<String, Boolean> map = AdStateRegistry.clickStates;
            String str = "";
            i.append(map != null ? map.toString() : str);
            LogUtil.error(i.toString());
            Map<String, Boolean> map2 = AdStateRegistry.clickStates;
            if (map2 != null && map2.containsKey(adKey) && !AdStateRegistry.clickStates.get(adKey).booleanValue()) {
                AdStateRegistry.clickStates.put(adKey, Boolean.TRUE);
                if (fromShake) {
                    AdSession adSession = this.adViewState;
                    if (adSession != null) {
                        if (AdReporter.shouldReportClick(adpId, adType, this.templateType, str)) {
                            RewardAdListener rewardAdListener = rewardListener;
                            if (rewardAdListener != null) {
                                rewardAdListener.onAdClick();
                                AdReporter.reportAdClick(this.mContext, ad, this.adViewState, str, 1);
                            }
                        } else {
                            AdReporter.reportAdClick(this.mContext, ad, adSession, str, 0);
                        }
                    } else {
                        LogUtil.error(str);
                    }
                } else {
                    RewardAdListener rewardAdListener2 = rewardListener;
                    if (rewardAdListener2 != null) {
                        rewardAdListener2.onAdClick();
                    }
                }
                BaseAdLoader.logClickEvent(this.mContext, adTracker, str);
            }
            // onStart shows the progress area, onProgress writes the percentage into the bar and
            // label, onReset restores the ad words, and onFinished clears the label.
            AdReporter.openAdWithProgress(this, ad, this.canSkip, fromButton, new VideoPlayerCallback() {
                @Override
                public void onStart() {
                    LogUtil.show(RewardVideoPlayActivity.this.progressLayout);
                }

                @Override
                public void onProgress(int percent) {
                    try {
                        RewardVideoPlayActivity rewardVideoPlayActivity = RewardVideoPlayActivity.this;
                        if (rewardVideoPlayActivity.progressLayout != null) {
                            ProgressBar progressBar = rewardVideoPlayActivity.progressBar;
                            if (progressBar != null) {
                                progressBar.setProgress(percent);
                            }
                            TextView textView = RewardVideoPlayActivity.this.progressText;
                            if (textView != null) {
                                StringBuilder i2 = new StringBuilder("").append(percent);
                                i2.append("");
                                textView.setText(i2.toString());
                            }
                        }
                    } catch (Throwable th) {
                        StringBuilder i3 = new StringBuilder("");
                        i3.append(th);
                        LogUtil.error(i3.toString());
                    }
                }

                @Override
                public void onReset() {
                    RewardVideoPlayActivity.setProgressText(RewardVideoPlayActivity.this, false);
                }

                @Override
                public void onFinished() {
                    RewardVideoPlayActivity.setProgressText(RewardVideoPlayActivity.this, true);
                }
            });
        } catch (Throwable th) {
            StringBuilder i2 = new StringBuilder("");
            i2.append(th);
            LogUtil.error(i2.toString());
        }
    }

    /**
     * Releasing through a post lets the current player callback, such as completion, return before
     * the player is released. A main-looper handler is created when cancelCountdown has already
     * set it to null.
     */
    public final void scheduleRelease() {
        try {
            if (this.handler == null) {
                this.handler = new Handler(Looper.getMainLooper());
            }
            this.handler.post(() -> releasePlayer());
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
            finish();
        }
    }

    /**
     * Used for the ad info bar and the check area; fromButton tells the opener which one was
     * touched.
     */
    public final void setClickTouchHandler(View view, boolean fromButton) {
        if (view != null) {
            view.setOnTouchListener((touchedView, motionEvent) -> handleTouch(fromButton, touchedView, motionEvent));
        }
    }

    /**
     * Used for the parent layout and, after completion, the cover image; these try a deeplink,
     * then a landing page, then a play/pause toggle.
     */
    public final void setTouchHandler(View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener((touchedView, motionEvent) -> onAdTouch(touchedView, motionEvent));
    }

    /**
     * Wires the sound switch, the close button with its confirm-to-skip dialog, the shake detector
     * and the touch handlers. onCreate calls it last, after the session exists, since onShake uses
     * that session.
     */
    public final void setupListeners() {
        try {
            this.soundSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onSoundChanged(compoundButton, isChecked));
            this.closeButton.setOnClickListener(new SafeClickListener() {
                // Reports how much was watched before closing. For example, 12000 ms into a 30000
                // ms video gives 40. Nothing is sent when the video is completed or either value
                // is 0.
                private void skipAndClose() {
                    try {
                        RewardVideoPlayActivity rewardVideoPlayActivity = RewardVideoPlayActivity.this;
                        MediaPlayer player = rewardVideoPlayActivity.mediaPlayer;
                        if (player != null && rewardVideoPlayActivity.playState != 12) {
                            int duration = player.getDuration();
                            int currentPosition = RewardVideoPlayActivity.this.mediaPlayer.getCurrentPosition();
                            if (duration > 0 && currentPosition > 0) {
                                int percent = currentPosition * 100 / duration;
                                LogUtil.debug("" + percent + "");
                                AdReporter.reportEvent(RewardVideoPlayActivity.ad, 8, percent, "");
                            }
                        }
                    } catch (Throwable th) {
                        StringBuilder i = new StringBuilder("");
                        i.append(th);
                        LogUtil.error(i.toString());
                    } finally {
                        RewardAdListener rewardAdListener = RewardVideoPlayActivity.rewardListener;
                        if (rewardAdListener != null) {
                            rewardAdListener.onSkipVideo();
                        }
                        RewardVideoPlayActivity.this.closeActivity();
                    }
                }

                // Any dismissal resumes playback and drops the dialog reference, so the next close
                // tap builds a new dialog.
                private void onDialogDismiss(DialogInterface dialogInterface) {
                    RewardVideoPlayActivity.resumePlayback(RewardVideoPlayActivity.this);
                    RewardVideoPlayActivity rewardVideoPlayActivity = RewardVideoPlayActivity.this;
                    if (rewardVideoPlayActivity.exitDialog != null) {
                        rewardVideoPlayActivity.exitDialog = null;
                    }
                }

                @Override
                public void onSafeClick(View view) {
                    try {
                        RewardVideoPlayActivity rewardVideoPlayActivity = RewardVideoPlayActivity.this;
                        if (!rewardVideoPlayActivity.rewarded && rewardVideoPlayActivity.playState != 12) {
                            rewardVideoPlayActivity.exitDialog = new CustomDialog(RewardVideoPlayActivity.this.mActivity)
                                    .setMessage("")
                                    .setRightText("")
                                    .setLeftClickListener("", () -> skipAndClose());
                            RewardVideoPlayActivity.this.exitDialog.setOnDismissListener(dialogInterface -> onDialogDismiss(dialogInterface));
                            // The dialog is shown only when the activity check passes, and the
                            // pause comes after show so the video stops behind the dialog.
                            if (!RewardVideoPlayActivity.this.exitDialog.isShowing() && OpenUtils.checkActivity(RewardVideoPlayActivity.this.mActivity)) {
                                RewardVideoPlayActivity.this.exitDialog.show();
                                RewardVideoPlayActivity.this.pauseVideo();
                            }
                        } else {
                            RewardAdListener rewardAdListener = RewardVideoPlayActivity.rewardListener;
                            if (rewardAdListener != null) {
                                rewardAdListener.onAdClose();
                            }
                            RewardVideoPlayActivity.this.closeActivity();
                        }
                    } catch (Throwable th) {
                        StringBuilder i = new StringBuilder("");
                        i.append(th);
                        LogUtil.error(i.toString());
                        // Any failure building the dialog closes the ad, so the close button never
                        // does nothing.
                        RewardVideoPlayActivity.closeAd(RewardVideoPlayActivity.this);
                    }
                }
            });
            // The enabled flag becomes canSkip. A sensitivity above 0 creates a shake detector
            // that reports a click; otherwise the shake icon is hidden and the check text falls
            // back to the ad words.
            AdResult shakeConfig = AdReporter.getShakeConfig(this.templateType, adType, adpId, "");
            this.canSkip = shakeConfig.enabled;
            int sensitivity = shakeConfig.sensitivity;
            if (sensitivity > 0) {
                this.shakeHelper = new ShakeHelper(this.mContext, sensitivity, "", () -> onShake());
            } else {
                this.shakeDisabled = true;
                LogUtil.error("");
                LogUtil.hide(this.shakeView);
                TextView textView = this.checkText;
                if (textView != null) {
                    textView.setText("");
                    RTBAdsResponseInfo.Seat.Ad ad2 = ad;
                    if (ad2 != null) {
                        RTBAdsResponseInfo.Seat.Ad.Material material = ad2.getMaterial();
                        if (material != null && !TextUtils.isEmpty(material.getAdWords())) {
                            this.checkText.setText("" + material.getAdWords());
                        }
                    }
                }
            }
            // The parent layout gets the deeplink/landing/toggle handler; the info bar and check
            // area report clicks, and only the check area counts as the button.
            setTouchHandler(this.parentLayout);
            setClickTouchHandler(this.adLayout, false);
            setClickTouchHandler(this.checkLayout, true);
        } catch (Throwable th) {
            StringBuilder i2 = new StringBuilder("");
            i2.append(th);
            LogUtil.error(i2.toString());
        }
    }

    /**
     * Clears the previous touch data and marks the trigger as type 2 before reporting, so the
     * shake click is not mixed with earlier touch coordinates.
     */
    private void onShake() {
        this.adViewState.reset();
        this.adViewState.triggerType = 2;
        reportClick(true, false);
    }

    /**
     * With seconds at 0 or less it only logs. Otherwise it posts a tick that shows seconds minus
     * the played whole seconds and reposts itself every 1000 ms while the player is playing. For
     * example, seconds 15 at position 9400 ms shows 6. A tick that finds the player stopped does
     * not repost, so playVideo must post it again.
     */
    public final void startCountdown(MediaPlayer player, long seconds) {
        try {
            if (seconds > 0) {
                if (this.handler == null) {
                    this.handler = new Handler();
                }
                Runnable countdownTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (player != null && player.isPlaying()) {
                                long currentPosition = player.getCurrentPosition() / 1000;
                                // A late tick can pass the last second; it counts as 0.
                                long remaining = Math.max(seconds - currentPosition, 0);
                                if (remaining >= 0) {
                                    TextView textView = RewardVideoPlayActivity.this.countdownText;
                                    if (textView != null) {
                                        StringBuilder i = new StringBuilder("");
                                        i.append(remaining);
                                        i.append("");
                                        textView.setText(i.toString());
                                    }
                                    // Once reached, later ticks keep showing 0 and rescheduling,
                                    // and the rewarded flag stops any second grant.
                                    if (remaining == 0) {
                                        RewardVideoPlayActivity rewardVideoPlayActivity = RewardVideoPlayActivity.this;
                                        // Requires adConfig and a listener. Without adConfig the
                                        // countdown equals the video length, and completion grants
                                        // instead.
                                        if (!rewardVideoPlayActivity.rewarded && RewardVideoPlayActivity.adConfig != null
                                                && RewardVideoPlayActivity.rewardListener != null) {
                                            RewardVideoPlayActivity.setRewarded(rewardVideoPlayActivity, true);
                                            RewardVideoPlayActivity.this.grantReward();
                                        }
                                    }
                                    Handler handler = RewardVideoPlayActivity.this.handler;
                                    if (handler != null) {
                                        handler.postDelayed(this, 1000);
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            StringBuilder i2 = new StringBuilder("");
                            i2.append(th);
                            LogUtil.error(i2.toString());
                        }
                    }
                };
                // Stored so pause, play and cancel can remove it or post it again.
                this.progressRunnable = countdownTask;
                this.handler.post(countdownTask);
                return;
            }
            LogUtil.error("");
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
            LogUtil.hide(this.countdownText);
        }
    }

    /**
     * On ACTION_UP a deeplink comes first. Below API 31 the synchronous result goes to
     * handleAdClick for fallback and click reporting; from API 31 the asynchronous opener gets an
     * empty listener, so nothing falls back from here. Without a deeplink it opens the landing
     * page, or else toggles play/pause.
     */
    private boolean onAdTouch(View view, MotionEvent motionEvent) {
        try {
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                Map<String, Boolean> map = AdStateRegistry.clickStates;
                if (map != null && map.containsKey(adKey) && !AdStateRegistry.clickStates.get(adKey).booleanValue()) {
                    AdReporter.recordTouchDown(this.mContext, this.adViewState, motionEvent);
                }
                // Returning true on ACTION_DOWN keeps the ACTION_UP coming to this view.
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                Map<String, Boolean> map2 = AdStateRegistry.clickStates;
                if (map2 != null && map2.containsKey(adKey) && !AdStateRegistry.clickStates.get(adKey).booleanValue()) {
                    AdReporter.recordTouchUp(this.mContext, this.adViewState, motionEvent, ad, false, "");
                }
                RTBAdsResponseInfo.Seat.Ad ad2 = ad;
                if (ad2 != null && !TextUtils.isEmpty(ad2.getDeeplinkUrl())) {
                    LogUtil.debug("" + this.canSkip);
                    if (Build.VERSION.SDK_INT < 31) {
                        handleAdClick(AdReporter.openDeeplink(this.mActivity, ad, this.canSkip, false));
                    } else {
                        AdReporter.openDeeplinkAsync(this.mActivity, ad, this.canSkip, false, false, null, new TouchEventListener() {});
                    }
                } else {
                    RTBAdsResponseInfo.Seat.Ad ad3 = ad;
                    if (ad3 != null
                            && (!TextUtils.isEmpty(ad3.getClickThroughUrl()) || !TextUtils.isEmpty(ad.getLandingUrl()))) {
                        openLandingPage();
                    } else {
                        MediaPlayer player = this.mediaPlayer;
                        if (player != null) {
                            if (player.isPlaying()) {
                                pauseVideo();
                            } else {
                                playVideo();
                            }
                        } else {
                            LogUtil.error("");
                        }
                    }
                }
                return true;
            }
        } catch (Throwable th) {
            StringBuilder i = new StringBuilder("");
            i.append(th);
            LogUtil.error(i.toString());
        }
        return false;
    }

    /**
     * Consumes the back key's down event instead of passing it to default handling, so only the
     * close button ends the ad; other keys and actions go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        return true;
    }

    /**
     * A missing ad, or neither a file nor a URL, fails through onVideoError, which finishes the
     * activity and returns. Orientation picks the template type, which must be set before the
     * option lookup below. Setup continues even if view binding failed, and each failure also goes
     * to onVideoError.
     */
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        RTBAdsResponseInfo.Seat.Ad ad2 = ad;
        if (ad2 == null || (videoFile == null && TextUtils.isEmpty(videoUrl))) {
            StringBuilder i = new StringBuilder("");
            i.append(ad == null);
            i.append(videoFile == null);
            i.append(videoUrl == null);
            onVideoError(i.toString());
            return;
        }
        if (!OpenUtils.isVertical(this)) {
            this.templateType = 70001;
        }
        try {
            setContentView(R.layout.dm_ads_reward_video);
            this.soundSwitch = (CheckBox) findViewById(R.id.dm_ads_reward_video_sound_switch);
            this.countdownText = (TextView) findViewById(R.id.dm_ads_reward_video_time);
            this.closeButton = (ImageView) findViewById(R.id.dm_ads_reward_video_close);
            this.parentLayout = (FrameLayout) findViewById(R.id.dm_ads_reward_video_parent);
            TextureView textureView = (TextureView) findViewById(R.id.dm_ads_reward_video_view);
            this.videoView = textureView;
            textureView.setSurfaceTextureListener(this);
            this.pauseButton = (ImageView) findViewById(R.id.dm_ads_reward_video_pause);
            this.coverView = (ImageView) findViewById(R.id.dm_ads_reward_video_cover);
            this.adLayout = (FrameLayout) findViewById(R.id.dm_ads_reward_video_ad_layout);
            this.logoView = (ImageView) findViewById(R.id.dm_ads_reward_video_logo_img);
            this.titleView = (TextView) findViewById(R.id.dm_ads_reward_video_title);
            this.msgView = (TextView) findViewById(R.id.dm_ads_reward_video_msg);
            this.checkLayout = (FrameLayout) findViewById(R.id.dm_ads_reward_video_check_parent);
            this.shakeView = (ImageView) findViewById(R.id.dm_ads_reward_video_check_shake);
            this.checkText = (TextView) findViewById(R.id.dm_ads_reward_video_check_text);
            this.progressLayout = (FrameLayout) findViewById(R.id.dm_ads_download_progress_bar_layout);
            this.progressBar = (ProgressBar) findViewById(R.id.dm_ads_download_progress_bar);
            this.progressText = (TextView) findViewById(R.id.dm_ads_download_progress_text);
        } catch (Throwable th) {
            StringBuilder i2 = new StringBuilder("");
            i2.append(th);
            onVideoError(i2.toString());
        }
        try {
            // The cover URL is read here so onVideoPrepared can preload it. The title prefers the
            // material title over its description.
            RTBAdsResponseInfo.Seat.Ad.Material material = ad.getMaterial();
            if (material != null) {
                this.videoCover = material.getVideoCover();
                if (!TextUtils.isEmpty(ad.getAppName())) {
                    this.titleView.setText(ad.getAppName());
                }
                if (!TextUtils.isEmpty(material.getTitle())) {
                    this.msgView.setText(material.getTitle());
                } else if (!TextUtils.isEmpty(material.getDescription())) {
                    this.msgView.setText(material.getDescription());
                }
                if (!TextUtils.isEmpty(material.getAdWords())) {
                    this.checkText.setText("" + material.getAdWords());
                }
                LogUtil.loadRoundImage(this.mContext, material.getIconUrl(), this.logoView, 6, new IconLoadCallback(this));
            }
            // Screen size in dp is stored in the session so touch reports can relate coordinates
            // to the screen.
            int widthDp = OpenUtils.px2dip(this, OpenUtils.getScreenWidth(this));
            int heightDp = OpenUtils.px2dip(this, OpenUtils.getScreenHeight(this));
            AdSession adSession = new AdSession();
            this.adViewState = adSession;
            adSession.screenWidthDp = widthDp;
            adSession.screenHeightDp = heightDp;
            // Options are consulted only when ConfigHolder.config is set. A null cache becomes an
            // empty list, which then logs and keeps the defaults: sound on and awardType 0.
            if (ConfigHolder.config == null) {
                LogUtil.error("");
            } else {
                if (MediaOptionCache.mediaOptions == null) {
                    MediaOptionCache.mediaOptions = new ArrayList<>();
                }
                List<Config.MediaOption> mediaOptions = MediaOptionCache.mediaOptions;
                if (mediaOptions == null || mediaOptions.size() <= 0) {
                    LogUtil.error("");
                } else {
                    for (int i = 0; i < mediaOptions.size(); i++) {
                        Config.MediaOption mediaOption = mediaOptions.get(i);
                        // The first option matching both adpId and the current template type wins;
                        // the loop stops there.
                        if (mediaOption != null && mediaOption.getAdpId().equals(adpId) && mediaOption.getTemplateId() == this.templateType) {
                            LogUtil.debug("" + this.templateType);
                            // The switch means muted, so playSounds true leaves it unchecked.
                            this.soundSwitch.setChecked(!mediaOption.getPlaySounds());
                            this.awardType = mediaOption.getAwardCbTypeValue();
                            break;
                        }
                    }
                }
            }
        } catch (Throwable th) {
            StringBuilder i4 = new StringBuilder("");
            i4.append(th);
            onVideoError(i4.toString());
        }
        // Runs even after an earlier failure has called onVideoError; listeners are still wired,
        // and the activity finishes anyway.
        setupListeners();
        SdkInitializer.instance.init(getApplication());
    }

    /**
     * Removing both flags for adKey means a later ad with the same key starts unreported. Cancel
     * and release run directly rather than posted, and the static ad, config, listener and start
     * time are cleared for the next showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (!TextUtils.isEmpty(adKey)) {
                Map<String, Boolean> map = AdStateRegistry.clickStates;
                if (map != null) {
                    map.remove(adKey);
                }
                Map<String, Boolean> map2 = AdStateRegistry.showStates;
                if (map2 != null) {
                    map2.remove(adKey);
                }
                adKey = "";
            }
            try {
                ShakeHelper shakeHelper = this.shakeHelper;
                if (shakeHelper != null) {
                    shakeHelper.destroy();
                    this.shakeHelper = null;
                }
            } catch (Throwable th) {
                StringBuilder i = new StringBuilder("");
                i.append(th);
                LogUtil.error(i.toString());
            }
            cancelCountdown();
            releasePlayer();
            if (adConfig != null) {
                adConfig = null;
            }
            if (ad != null) {
                ad = null;
            }
            if (rewardListener != null) {
                rewardListener = null;
            }
            videoStartTime = 0;
            LogUtil.releaseActivity(this);
        } catch (Throwable th) {
            StringBuilder i2 = new StringBuilder("");
            i2.append(th);
            LogUtil.error(i2.toString());
        }
    }

    /**
     * Pauses the shake sensor and, only while in the playing state, records whether the video was
     * actually playing before pausing it.
     */
    @Override
    public void onPause() {
        super.onPause();
        StringBuilder i = new StringBuilder("");
        i.append(this.playState);
        i.append("");
        i.append(this.shakeDisabled);
        LogUtil.error(i.toString());
        try {
            ShakeHelper shakeHelper = this.shakeHelper;
            if (shakeHelper != null) {
                shakeHelper.pause();
            }
        } catch (Throwable th) {
            StringBuilder i2 = new StringBuilder("");
            i2.append(th);
            LogUtil.error(i2.toString());
        }
        if (this.playState == 11) {
            // Only a video that this pause stops is started again on resume.
            this.pausedOnPause = this.mediaPlayer != null && this.mediaPlayer.isPlaying();
            pauseVideo();
        }
    }

    /**
     * Resumes the shake sensor only when shaking is enabled. Playback resumes only if onPause
     * stopped it, so a video the user paused before leaving stays paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        StringBuilder i = new StringBuilder("");
        i.append(this.playState);
        i.append("");
        i.append(this.shakeDisabled);
        LogUtil.error(i.toString());
        try {
            if (!this.shakeDisabled) {
                ShakeHelper shakeHelper = this.shakeHelper;
                if (shakeHelper != null) {
                    shakeHelper.resume();
                }
            }
        } catch (Throwable th) {
            StringBuilder i2 = new StringBuilder("");
            i2.append(th);
            LogUtil.error(i2.toString());
        }
        if (this.playState == 11 && this.pausedOnPause) {
            playVideo();
        }
    }

    /**
     * Returning true lets the TextureView release the old texture. A new one arrives through
     * onSurfaceTextureAvailable, which attaches it to the existing player.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Skipped once completed, so a returning surface does not restart a finished video.
     * onPlaybackError also calls it, passing 0 for both sizes, which are not used. A local file
     * prepares synchronously; a URL prepares asynchronously behind a loading indicator. With no
     * context, view or source, it ends in onVideoError.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (this.playState != 12) {
            LogUtil.info("");
            try {
                if (this.mediaPlayer != null) {
                    // The surface is back (after the background): the player goes on where it was.
                    this.mediaPlayer.setSurface(new Surface(surfaceTexture));
                    return;
                }
                if (this.mContext != null && this.videoView != null) {
                    MediaPlayer player = new MediaPlayer();
                    this.mediaPlayer = player;
                    player.setSurface(new Surface(this.videoView.getSurfaceTexture()));
                    File file = videoFile;
                    if (file != null && file.exists()) {
                        Uri uri = AdReporter.getFileUri(this.mContext, videoFile);
                        if (uri != null) {
                            LogUtil.info("");
                            this.mediaPlayer.setDataSource(this.mContext, uri);
                            // Synchronous prepare blocks the calling thread until the local file
                            // is ready.
                            this.mediaPlayer.prepare();
                            bindPlayerListeners();
                            return;
                        }
                        // The file exists but no Uri could be built, so control falls through to
                        // the URL.
                        LogUtil.error("");
                    }
                    // fall back to streaming when no local file can be played
                    if (!TextUtils.isEmpty(videoUrl)) {
                        LogUtil.info("");
                        this.loadingLayout = (LinearLayout) findViewById(R.id.dm_ads_reward_video_loading_layout);
                        LogUtil.show(this.loadingLayout);
                        ImageView imageView = (ImageView) findViewById(R.id.dm_ads_reward_video_loading_img);
                        LogUtil.loadGif(this, R.drawable.dm_ads_loading, imageView);
                        this.mediaPlayer.setDataSource(videoUrl);
                        this.mediaPlayer.prepareAsync();
                        bindPlayerListeners();
                        return;
                    }
                }
                // Reached when the context or view is missing, or when neither a usable file nor a
                // URL is available.
                onVideoError("");
            } catch (Throwable th) {
                StringBuilder i6 = new StringBuilder("");
                i6.append(th);
                onVideoError(i6.toString());
            }
        }
    }
}
