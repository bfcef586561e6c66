package com.bririvan.sdk.ads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.Config;
import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.common.proto.Reward;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.feed.AdStateRegistry;
import com.bririvan.sdk.heartbeat.ConfigHolder;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.media.MediaOptionCache;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoPlayActivityTest {
    private static final String SLOT = "rv-slot";
    /**
     * Registry key for this ad's show and click states.
     */
    private static final String KEY = "resp-1";
    private StandInServer server;
    private DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad;
    private final List<String> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        ad = fetchAd();
        // Both are cleared so each test starts without media options and the reward is granted
        // locally; the server-award test sets them itself.
        MediaOptionCache.mediaOptions = null;
        ConfigHolder.config = null;
        fillStarter(ad);
        // 8000 ms duration with a 100 ms preparation delay: playback starts once the looper has
        // moved 100 ms and completes after 8 s of play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.getMaterial().getVideoUrl()),
                new ShadowMediaPlayer.MediaInfo(8000, 100));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the SDK does before it starts the player: the ad, its slot and listener, the key registered. */
    private void fillStarter(DMAdsApi.RTBAdsResponseInfo.Seat.Ad startAd) {
        DMAdConfig config = new DMAdConfig();
        config.codeId = SLOT;
        config.userId = "user-1";
        // rewardTime 5 is the countdown's starting "5", and the reward falls due after about 5 s
        // of play.
        config.rewardTime = 5;
        ChannelAdTracker tracker = new ChannelAdTracker();
        tracker.dmCodeId = SLOT;
        tracker.templateId = 10002;
        RewardVideoPlayActivity.ad = startAd;
        RewardVideoPlayActivity.adConfig = config;
        RewardVideoPlayActivity.adpId = SLOT;
        RewardVideoPlayActivity.adType = 4;
        RewardVideoPlayActivity.videoUrl = startAd.getMaterial().getVideoUrl();
        // The start time is 300 ms in the past, so the fill delay stat comes out at 300 or more.
        RewardVideoPlayActivity.videoStartTime = System.currentTimeMillis() - 300;
        RewardVideoPlayActivity.adTracker = tracker;
        RewardVideoPlayActivity.adKey = KEY;
        // Reset to false so the activity reports show and click afresh; a later fillStarter with
        // the same KEY resets them again.
        AdStateRegistry.showStates.put(KEY, false);
        AdStateRegistry.clickStates.put(KEY, false);
        RewardVideoPlayActivity.rewardListener = new DMTemplateAd.RewardAdListener() {
            public void onAdShow() { events.add("show"); }
            public void onAdClick() { events.add("click"); }
            public void onAdClose() { events.add("close"); }
            public void onVideoComplete() { events.add("complete"); }
            public void onVideoError() { events.add("error"); }
            public void onSkipVideo() { events.add("skip"); }
            public void onRewardArrived(boolean arrived, Bundle extra) {
                // Records the extras' empty-key string: null for a local reward, the reward
                // server's answer otherwise.
                events.add("reward " + arrived + " " + (extra == null ? null : extra.getString("")));
            }
        };
    }

    private DMAdsApi.RTBAdsResponseInfo.Seat.Ad fetchAd() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/adSDK").openConnection();
        connection.setDoOutput(true);
        // A one-impression protobuf request for SLOT with template 10002; the first ad of the
        // first seat of the first info is used.
        connection.getOutputStream().write(DMAdsApi.RTBAdsRequest.newBuilder().setRid("r1")
                .addImp(DMAdsApi.RTBAdsRequest.Impression.newBuilder().setId("1").setCodeId(SLOT).setTemplateId(10002))
                .build().toByteArray());
        return DMAdsApi.RTBAdsResponse.parseFrom(connection.getInputStream()).getInfo(0).getSeat(0).getAd(0);
    }

    /** The host launches the activity and its video surface becomes available; the video is prepared. */
    private RewardVideoPlayActivity launch() {
        RewardVideoPlayActivity activity = Robolectric.buildActivity(RewardVideoPlayActivity.class).setup().get();
        SurfaceTexture texture = new SurfaceTexture(0);
        // The test sets the texture and fires the availability callback itself, so the activity
        // can attach its player.
        activity.videoView.setSurfaceTexture(texture);
        activity.videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
        return activity;
    }

    private RewardVideoPlayActivity launchPlaying() {
        RewardVideoPlayActivity activity = launch();
        // 100 ms covers the preparation delay, so playback has begun.
        advance(100);
        return activity;
    }

    private static void advance(long millis) {
        // Moves the paused main looper's clock and runs each task that falls due, which drives the
        // countdown and the player's timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 passes of 20 ms, about 5 s. Each pass idles the looper so results posted back
        // from worker threads get run, and the test fails if the condition never holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> trackedEvents() {
        List<String> result = new ArrayList<>();
        try {
            for (UnionTracker.UnionTrackerRequest request : server.trackers("/union/event")) {
                // Reads only the first tracker of each request, in the order the server got them.
                result.add(request.getTrackers(0).getEvent());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return result;
    }

    private static void touch(View view) {
        // A down and then an up at (10, 10), 10 ms apart, so the view's touch handling sees a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void playsCountsDownRewardsLocallyAndCompletes() throws Exception {
        RewardVideoPlayActivity activity = launchPlaying();

        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.countdownText.getVisibility());
        assertEquals("5", activity.countdownText.getText().toString());
        assertEquals(Collections.singletonList("show"), events);
        // The show count and fill delay are stored locally through AdReporter as soon as the ad
        // shows.
        assertEquals(1, (int) (Integer) AdReporter.getStat(context, "DM_SDK_ADS_AD_SHOW_COUNT", 0));
        assertTrue((Long) AdReporter.getStat(context, "DM_SDK_ADS_FILL_DELAY_TIME", 0L) >= 300);
        waitFor(() -> trackedEvents().equals(Collections.singletonList("show")));

        // At 4.6 s of play the countdown has moved past 5, but the reward is not yet due.
        advance(4500);
        assertNotEquals("5", activity.countdownText.getText().toString());
        MediaPlayer player = activity.mediaPlayer;
        // A second surface must not replace the player or report show again.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        assertSame(player, activity.mediaPlayer);
        assertEquals(1, events.size());
        // Passing 5 s grants the reward locally, with no extras.
        advance(1000);
        assertEquals(List.of("show", "reward true null"), events);

        // Play now passes the 8 s duration, so complete follows and the cover replaces the video.
        advance(3000);
        assertEquals(List.of("show", "reward true null", "complete"), events);
        waitFor(() -> activity.coverView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.videoView.getVisibility());
    }

    @Test
    public void lateCountdownTickStillRewards() {
        launchPlaying();
        advance(4000);
        // The clock jumps 2 s without running the looper, so the next tick sees far more than one
        // interval pass at once; the reward must still be given.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        advance(0);
        assertEquals(List.of("show", "reward true null"), events);
    }

    @Test
    public void serverAwardTypeAsksTheRewardServer() throws Exception {
        Config.MediaOption option = Config.MediaOption.newBuilder().setAdpId(SLOT).setTemplateId(10002)
                .setPlaySounds(true).setAwardCbType(Config.MediaOption.AwardCbType.SERVER).build();
        MediaOptionCache.mediaOptions = new ArrayList<>(List.of(option));
        ConfigHolder.config = MediaOptionCache.mediaOptions;
        launchPlaying();

        advance(5500);
        // The reward answer comes back over the network, so the test polls with waitFor rather
        // than using a fixed advance.
        waitFor(() -> events.size() == 2);
        assertEquals(List.of("show", "reward true reward for user-1"), events);
        assertEquals(SLOT, Reward.RewardRequest.parseFrom(server.received("/reward").get(0)).getCodeId());
    }

    @Test
    public void closeAsksBeforeTheRewardAndClosesAfterIt() {
        RewardVideoPlayActivity activity = launchPlaying();
        // Before the reward, close asks first: a dialog opens and playback pauses.
        activity.closeButton.performClick();
        assertTrue(activity.exitDialog.isShowing());
        assertFalse(activity.mediaPlayer.isPlaying());
        // The right button dismisses the dialog; once the posted work has run, the field is null
        // and play has resumed.
        activity.exitDialog.rightView.performClick();
        advance(0);
        assertNull(activity.exitDialog);
        assertTrue(activity.mediaPlayer.isPlaying());

        advance(5500);
        // After the reward, close ends the activity at once: it reports close and shows no dialog.
        activity.closeButton.performClick();
        assertEquals(List.of("show", "reward true null", "close"), events);
        assertTrue(activity.isFinishing());

        events.clear();
        RewardVideoPlayActivity skipped = launchPlaying();
        skipped.closeButton.performClick();
        // The left button gives up the reward: skip is reported and the activity finishes.
        skipped.exitDialog.leftView.performClick();
        assertEquals(List.of("skip"), events);
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void touchOnTheAdClicksOnceAndOpensItsLandingOrDeeplink() throws Exception {
        RewardVideoPlayActivity activity = launchPlaying();
        touch(activity.adLayout);
        assertEquals(ad.getLandingUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
        // A second touch opens nothing new for the listener; the click is reported and counted
        // once.
        touch(activity.adLayout);
        assertEquals(List.of("show", "click"), events);
        assertEquals(1, (int) (Integer) AdReporter.getStat(context, "DM_SDK_ADS_AD_CLICK_COUNT", 0));
        waitFor(() -> trackedEvents().contains("click"));

        // A copy of the ad with a deeplink; fillStarter also resets the click state under KEY.
        fillStarter(ad.toBuilder().setDeeplinkUrl("bririvan://ad/1").build());
        RewardVideoPlayActivity deeplinked = launchPlaying();
        // A touch on the parent layout also counts, and with a deeplink the started activity
        // carries that link instead of the landing URL.
        touch(deeplinked.parentLayout);
        advance(0);
        assertEquals("bririvan://ad/1", shadowOf(deeplinked).getNextStartedActivity().getDataString());
    }

    @Test
    public void playbackErrorsAreRetriedAndMissingAdOrVideoFailsAtOnce() {
        RewardVideoPlayActivity activity = launchPlaying();
        // Error code 1 with extra 0; within 100 ms the activity has prepared again and is playing.
        shadowOf(activity.mediaPlayer).invokeErrorListener(1, 0);
        advance(100);
        assertTrue(activity.mediaPlayer.isPlaying());
        events.clear();
        // Five more errors are still retried without any event; the sixth gives up, reports error
        // and finishes the activity.
        for (int i = 0; i < 5; i++) {
            shadowOf(activity.mediaPlayer).invokeErrorListener(1, 0);
        }
        assertTrue(events.isEmpty());
        assertFalse(activity.isFinishing());
        shadowOf(activity.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals(List.of("error"), events);
        assertTrue(activity.isFinishing());

        // With no video URL, or no ad, the activity finishes during setup and reports error.
        RewardVideoPlayActivity.videoUrl = null;
        assertTrue(Robolectric.buildActivity(RewardVideoPlayActivity.class).setup().get().isFinishing());
        fillStarter(ad);
        RewardVideoPlayActivity.ad = null;
        assertTrue(Robolectric.buildActivity(RewardVideoPlayActivity.class).setup().get().isFinishing());
        assertEquals(List.of("error", "error", "error"), events);
    }
}
