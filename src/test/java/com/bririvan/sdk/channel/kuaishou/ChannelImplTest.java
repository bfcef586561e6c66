/*
 * Drives ChannelImpl through init and each ad format on Robolectric, with ad requests and trackers
 * answered by a StandInServer and the KsAdSDK classes filled from a static inventory. setUp
 * rebuilds the static state the channel reads: the platform channel map, the SDK inventory, the
 * channel's ready flag and saved config, and the heartbeat adapter list, so tests do not see each
 * other's leftovers. Each format test first calls init, loads through the shared Recorder and
 * drives the returned ad's views. It then compares the exact callback sequence and checks that the
 * server got one show and one click tracker.
 */
package com.bririvan.sdk.channel.kuaishou;

import static com.bririvan.sdk.channel.kuaishou.Recorder.adConfig;
import static com.bririvan.sdk.channel.kuaishou.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.config.DMConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.heartbeat.HeartbeatReporter;
import com.bririvan.sdk.platform.PlatformConfig;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.stubs.StandInServer;
import com.kwad.sdk.api.KsAdSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ChannelImplTest {
    private StandInServer server;
    private Context context;
    private Activity activity;
    /**
     * JUnit builds a new test instance per test method, so each test gets its own channel and
     * Recorder, while static state is reset in setUp.
     */
    private final ChannelImpl channel = new ChannelImpl();
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformConfig.Channel ks = new PlatformConfig.Channel("ks-app");
        // Code id "dm-1" maps to SDK slot "1001" with 80; the format tests then expect a bid price
        // of 800 from the slot's 1000 inventory, which is 80 percent of it.
        ks.zones.put("dm-1", new PlatformConfig.Zone("1001", 80));
        // The channel map is static, so it is cleared before the channel's config is put under its
        // own dsp id.
        PlatformConfig.channels.clear();
        PlatformConfig.channels.put(channel.getDspId(), ks);
        KsAdSDK.inventory.clear();
        KsAdSDK.inventory.put(1001L, 1000);
        // Without these resets, a channel initialised by an earlier test would already report
        // ready and the cancel test would not reach its not-initialised case.
        ChannelImpl.channelReady = false;
        ChannelImpl.dmConfig = null;
        HeartbeatReporter.ReporterHolder.instance.adapters = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Init finishes on the main looper: checkInit stays false after the call and turns true only
     * once the looper is idled.
     */
    private void init() {
        channel.initChannelSdk(context, new DMConfig());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the union server's show and click events. */
    private void waitForShowAndClick() throws Exception {
        // Waits for exactly two union events before reading them; collecting them into a set makes
        // the check ignore their order, while each must carry dsp id 2 in its first tracker.
        waitFor(() -> server.received("/union/event").size() == 2);
        Set<String> events = new HashSet<>();
        for (UnionTracker.UnionTrackerRequest request : server.trackers("/union/event")) {
            assertEquals(2, request.getTrackers(0).getDspId());
            events.add(request.getTrackers(0).getEvent());
        }
        assertEquals(new HashSet<>(Arrays.asList("show", "click")), events);
    }

    private void clickAdThenClose() {
        // Idling first lets the shown ad attach its views so the view tagged "ks_close" can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        // The parent of the close view is clicked before the close view itself, so the recorded
        // events end with click then close.
        View close = activity.getWindow().getDecorView().findViewWithTag("ks_close");
        ((View) close.getParent()).performClick();
        close.performClick();
    }

    /**
     * Requests feed, interstitial and reward video with one code id, and splash only when asked;
     * the not-initialised case leaves splash out and expects three events.
     */
    private void loadAll(String codeId, boolean splash) {
        channel.loadChannelFeedAd(activity, adConfig(codeId), recorder);
        channel.loadChannelInteractionAd(activity, adConfig(codeId), recorder);
        channel.loadChannelRewardVideoAd(activity, adConfig(codeId), recorder);
        if (splash) {
            channel.requestSplash(activity, adConfig(codeId), recorder);
        }
    }

    @Test
    public void initStartsAndReachesHeartbeatAndController() throws Exception {
        DMConfig config = new DMConfig();
        // These three permission settings are checked below against the SDK's custom controller
        // and recommend flags.
        config.permissionConfig.usePersonalRecommend = false;
        config.permissionConfig.canGetLocation = true;
        config.permissionConfig.oaid = "oaid-1";

        channel.initChannelSdk(context, config);
        // The call returns before the SDK is ready; readiness, the adapter list and the controller
        // values are checked only after the main looper idles.
        assertFalse(channel.checkInit());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(channel.checkInit());
        // The heartbeat reporter lists the channel's dsp id 2 as its only adapter.
        assertEquals(Arrays.asList(2), HeartbeatReporter.ReporterHolder.instance.adapters);
        assertTrue(KsAdSDK.config.customController.canReadLocation());
        assertEquals("oaid-1", KsAdSDK.config.customController.getOaid());
        // Turning off personal recommendation clears both the personal and the programmatic
        // recommend flags.
        assertFalse(KsAdSDK.personalRecommend);
        assertFalse(KsAdSDK.programmaticRecommend);
        assertTrue(channel.sdkExists());
        assertEquals(2, channel.getDspId());

        // The reporter's context is set by hand before a heartbeat is submitted with null
        // arguments; the server must then see one heartbeat naming adapter 2.
        HeartbeatReporter.appContext = context;
        HeartbeatReporter.ReporterHolder.instance.submitHeartbeat(null, null);
        waitFor(() -> server.received("/heartbeat").size() == 1);
        assertEquals(Arrays.asList(2), server.heartbeats().get(0).getAdaptersList());

        // Re-initialising with no permission config leaves location off and the oaid null.
        config.permissionConfig = null;
        channel.initChannelSdk(context, config);
        assertFalse(KsAdSDK.config.customController.canReadLocation());
        assertEquals(null, KsAdSDK.config.customController.getOaid());
    }

    @Test
    public void feedLoadsPricedRendersAndReportsEvents() throws Exception {
        init();
        channel.loadChannelFeedAd(activity, adConfig("dm-1"), recorder);
        waitFor(() -> recorder.ad != null);
        // The ad's bid price is 800 while the tracker keeps the slot's full 1000.
        assertEquals(800, recorder.ad.getBidPrice());
        assertEquals(1000, recorder.tracker.price);

        // Recorder implements both AdListener and AdInteractionListener, so the cast picks which
        // one the ad is given.
        recorder.ad.setTemplateAdListener((DMTemplateAd.AdListener) recorder);
        recorder.ad.setDislikeAdListener(recorder);
        recorder.ad.startRender();
        View view = recorder.ad.getView();
        assertTrue(recorder.ad.isReady());
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // A plain click records click, and a long click records the dislike item with its label.
        view.performClick();
        view.performLongClick();
        assertEquals(Arrays.asList("success", "rendered", "show", "click", "dislike:不感兴趣"), recorder.events);
        waitForShowAndClick();
    }

    @Test
    public void interstitialLoadsAndShowsOnActivity() throws Exception {
        init();
        channel.loadChannelInteractionAd(activity, adConfig("dm-1"), recorder);
        waitFor(() -> recorder.ad != null);
        assertEquals(800, recorder.ad.getBidPrice());

        recorder.ad.setTemplateAdListener((DMTemplateAd.AdInteractionListener) recorder);
        recorder.ad.startRender();
        recorder.ad.showInteractionAd(activity);
        clickAdThenClose();
        assertEquals(Arrays.asList("success", "rendered", "show", "click", "close"), recorder.events);
        waitForShowAndClick();
    }

    @Test
    public void rewardVideoLoadsRendersShowsAndRewards() throws Exception {
        init();
        DMAdConfig config = adConfig("dm-1");
        config.userId = "user-1";
        channel.loadChannelRewardVideoAd(activity, config, recorder);
        waitFor(() -> recorder.ad != null);
        assertEquals(800, recorder.ad.getBidPrice());

        recorder.ad.setRewardAdListener(recorder);
        // No startRender here: the reward load listener already got loaded and rendered with the
        // channel name before show.
        recorder.ad.showRewardVideoAd(activity);
        clickAdThenClose();
        assertEquals(Arrays.asList("loaded", "rendered:快手", "show", "complete", "reward:true", "click", "close"), recorder.events);
        // The userId set on the ad config comes back in the reward bundle under thirdUserId.
        assertEquals("user-1", recorder.reward.getString("thirdUserId"));
        waitForShowAndClick();
    }

    @Test
    public void splashLoadsRendersAndShowsInContainer() throws Exception {
        init();
        channel.requestSplash(activity, adConfig("dm-1"), recorder);
        // Splash reports loaded and rendered through the load listener, so the wait also needs
        // both events before the ad is shown.
        waitFor(() -> recorder.ad != null && recorder.events.size() == 2);
        assertEquals(800, recorder.ad.getBidPrice());

        recorder.ad.setSplashAdListener(recorder);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        recorder.ad.showSplashAd(container);
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the splash adds exactly one child to the container, which is then clicked.
        assertEquals(1, container.getChildCount());
        container.getChildAt(0).performClick();
        // Advancing the main looper clock by five seconds ends the splash; the recorded close
        // carries type 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("loaded", "rendered:快手", "show", "click", "close:2"), recorder.events);
        waitForShowAndClick();
    }

    @Test
    public void loadsCancelWithoutConfigOrInitOrKnownCodeId() throws Exception {
        // remove returns the channel's config so it can be put back once the loads have been
        // cancelled.
        PlatformConfig.Channel ks = PlatformConfig.channels.remove(2);
        loadAll("dm-1", true);
        PlatformConfig.channels.put(2, ks);
        // With no channel config the three formats cancel with the missing-config message, yet
        // splash reports the unknown code id message.
        String noConfig = "cancel:渠道参数配置获取为空", unknown = "cancel:广告位错误或获取失败,无法请求广告";
        assertEquals(Arrays.asList(noConfig, noConfig, noConfig, unknown), recorder.events);

        // Not initialised: cancelled, and the init is retried.
        ChannelImpl.dmConfig = new DMConfig();
        recorder.events.clear();
        // Splash is left out here, so only three cancels are expected.
        loadAll("dm-1", false);
        String notReady = "cancel:渠道未初始化成功";
        assertEquals(Arrays.asList(notReady, notReady, notReady), recorder.events);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the looper completes the retried init, so the channel becomes ready.
        assertTrue(channel.checkInit());

        recorder.events.clear();
        // With the channel ready and its config present, the unmapped code id "dm-x" cancels all
        // four formats with the same message.
        loadAll("dm-x", true);
        assertEquals(Arrays.asList(unknown, unknown, unknown, unknown), recorder.events);
    }
}
