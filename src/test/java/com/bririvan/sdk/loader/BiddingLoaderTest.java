/*
 * Robolectric tests of the bidding feed and interstitial loaders. Each test builds channels,
 * either the Kuaishou channel over the KsAdSDK inventory or in-file TestChannels that answer at a
 * fixed price, then calls loadFromCache with a Recorder as listener. It polls with waitFor until
 * the listener and the static cachePool settle. It then checks which ad was served, the win and
 * loss calls on each TestAd, and the union tracker uploads that StandInServer recorded. setUp
 * starts a new server and empties both static pools, and tearDown restores the three static
 * timeouts that some tests lower, so no test leaks state into the next.
 */
package com.bririvan.sdk.loader;

import static com.bririvan.sdk.channel.kuaishou.Recorder.adConfig;
import static com.bririvan.sdk.channel.kuaishou.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bririvan.sdk.channel.kuaishou.ChannelImpl;
import com.bririvan.sdk.channel.kuaishou.Recorder;
import com.bririvan.sdk.common.bean.TemplateAd;
import com.bririvan.sdk.common.code.DMAdBiddingCode;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.config.DMConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.constants.LoadTimeouts;
import com.bririvan.sdk.platform.PlatformConfig;
import com.bririvan.sdk.platform.base.AbstractChannel;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.bririvan.sdk.result.CachedAd;
import com.bririvan.stubs.StandInServer;
import com.kwad.sdk.api.KsAdSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BiddingLoaderTest {
    /**
     * Snapshot of the static timeouts taken when the instance is made (JUnit makes one per test),
     * put back in tearDown.
     */
    private final long[] timeouts = {LoadTimeouts.feedLoadTimeout, LoadTimeouts.cacheValidTime, LoadTimeouts.interactionLoadTimeout};
    private StandInServer server;
    private Context context;
    /**
     * Listener for most loads; waitFor polls its ad and events.
     */
    private final Recorder recorder = new Recorder();

    /** Answers each feed or interstitial request on the main looper with one ad at its price; below 0 it holds the answer. */
    static class TestChannel extends AbstractChannel {
        final int dspId;
        final long price;
        /**
         * Every ad this channel made, in request order, refill requests included, so index 0 is
         * the first round's ad and index 1 the refill's.
         */
        final List<TestAd> ads = new CopyOnWriteArrayList<>();
        /**
         * Answers of a channel with a negative price; they run only when a test calls them, so
         * such a channel stays silent through any timeout.
         */
        final List<Runnable> held = new CopyOnWriteArrayList<>();

        TestChannel(int dspId, long price) {
            this.dspId = dspId;
            this.price = price;
        }

        @Override
        public int getDspId() {
            return dspId;
        }

        @Override
        public void loadChannelFeedAd(Context context, DMAdConfig adConfig, ChannelAdRequestListener listener) {
            TestAd ad = new TestAd();
            ads.add(ad);
            ad.setBidPrice(price);
            ChannelAdTracker tracker = new ChannelAdTracker();
            tracker.setDspId(dspId);
            tracker.setDmCodeId(adConfig.getCodeId());
            if (price >= 0) {
                // Posted to the main looper so the answer arrives after loadChannelFeedAd has
                // returned, not inside it.
                new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(ad, tracker));
            } else {
                held.add(() -> listener.onSuccess(ad, tracker));
            }
        }

        @Override
        public void loadChannelInteractionAd(Context context, DMAdConfig adConfig, ChannelAdRequestListener listener) {
            // Interstitial requests share the feed path, so one TestChannel serves both loaders.
            loadChannelFeedAd(context, adConfig, listener);
        }
    }

    /**
     * Records each bidding outcome as "win:price" or "lose:price:code" so tests compare exact
     * sequences; a 300 bid beaten by 500 records lose:500:LOW_PRICE, carrying the winning price.
     */
    static class TestAd extends TemplateAd {
        final List<String> calls = new CopyOnWriteArrayList<>();

        public void biddingSuccess(long price) { calls.add("win:" + price); }
        public void biddingFailed(long price, DMAdBiddingCode code) { calls.add("lose:" + price + ":" + code); }
        /**
         * Records no call; it adds a tracker built from the channel tracker to the caller's list.
         */
        public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> trackers, ChannelAdTracker tracker, long price, DMAdBiddingCode code) {
            trackers.add(OpenUtils.createChannelTracker(tracker, ""));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Also sets the system property that points the SDK at this loopback server.
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        // The pools are static and outlive a test; clearing them keeps a cached ad from an earlier
        // test from being served.
        FeedAdLoader.cachePool.clear();
        InterstitialAdLoader.cachePool.clear();
    }

    @After
    public void tearDown() {
        LoadTimeouts.feedLoadTimeout = timeouts[0];
        LoadTimeouts.cacheValidTime = timeouts[1];
        LoadTimeouts.interactionLoadTimeout = timeouts[2];
        server.stop();
    }

    /**
     * Registers dsp 2 with zone dm-1 mapped to channel code 1001, stocks the KsAdSDK inventory for
     * slot 1001 and initialises the channel; idling the main looper runs whatever initChannelSdk
     * posted before the test starts loading.
     */
    private List<AbstractChannel> kuaishou() {
        PlatformConfig.Channel ks = new PlatformConfig.Channel("ks-app");
        ks.zones.put("dm-1", new PlatformConfig.Zone("1001", 80));
        PlatformConfig.channels.put(2, ks);
        KsAdSDK.inventory.put(1001L, 1000);
        ChannelImpl channel = new ChannelImpl();
        channel.initChannelSdk(context, new DMConfig());
        shadowOf(Looper.getMainLooper()).idle();
        return Collections.singletonList(channel);
    }

    /**
     * Parses every tracker upload on the path, asserts that each carries the loader's template id,
     * and flattens their trackers into one list.
     */
    private List<UnionTracker.UnionDspTracker> trackers(String path, int templateId) throws Exception {
        List<UnionTracker.UnionDspTracker> result = new ArrayList<>();
        for (UnionTracker.UnionTrackerRequest request : server.trackers(path)) {
            assertEquals(templateId, request.getTemplateId());
            result.addAll(request.getTrackersList());
        }
        return result;
    }

    /** A live round answers and refills the pool; the next load is served from the pool and refills it. */
    private void assertRoundThenCache(Runnable load, List<CachedAd> pool, int templateId) throws Exception {
        load.run();
        waitFor(() -> recorder.ad != null && pool.size() == 1);
        assertEquals(Arrays.asList("success"), recorder.events);
        assertEquals(800, recorder.ad.getBidPrice());
        // Kept to check that the second load hands out this very entry and that a new entry then
        // replaces it.
        CachedAd cached = pool.get(0);
        load.run();
        assertSame(cached.ad, recorder.ad);
        // Size one again but a different entry: the serve took the cached ad and a refill put a
        // fresh one in.
        waitFor(() -> pool.size() == 1 && pool.get(0) != cached);
        // Three uploads on each path: the first live round, its refill, and the refill after the
        // cached serve.
        waitFor(() -> server.received("/union/req").size() == 3 && server.received("/union/bid").size() == 3);
        UnionTracker.UnionDspTracker request = trackers("/union/req", templateId).get(0);
        // The first request tracker carries the values kuaishou() registered: dsp 2, zone dm-1,
        // code 1001.
        assertEquals(Arrays.asList(2, "dm-1", "1001"), Arrays.asList(request.getDspId(), request.getDmCodeId(), request.getChannelCodeId()));
        assertEquals(800, trackers("/union/bid", templateId).get(0).getBidPrice());
    }

    @Test
    public void feedRoundAnswersThenServesFromRefilledPool() throws Exception {
        List<AbstractChannel> channels = kuaishou();
        FeedAdLoader loader = new FeedAdLoader();
        // 20005 and 50001 are the template ids that the feed and interstitial loaders are expected
        // to stamp on their trackers.
        assertRoundThenCache(() -> loader.loadFromCache(context, adConfig("dm-1"), channels, recorder), FeedAdLoader.cachePool, 20005);
    }

    @Test
    public void interstitialRoundAnswersThenServesFromRefilledPool() throws Exception {
        List<AbstractChannel> channels = kuaishou();
        InterstitialAdLoader loader = new InterstitialAdLoader();
        assertRoundThenCache(() -> loader.loadFromCache(context, adConfig("dm-1"), channels, recorder), InterstitialAdLoader.cachePool, 50001);
    }

    @Test
    public void highestBidWinsAndThirdPartyBidsUnderTwoAreDropped() throws Exception {
        // Dsp 4 bids 300, dsp 3 bids 500, dsps 1 and 5 bid 1, so dsp 3 must win; the own channel
        // (dsp 1) at 1 still loses normally, while jd (dsp 5, third party) is dropped.
        TestChannel gdt = new TestChannel(4, 300), baidu = new TestChannel(3, 500), own = new TestChannel(1, 1), jd = new TestChannel(5, 1);
        new FeedAdLoader().loadFromCache(context, adConfig("dm-r"), Arrays.asList(gdt, baidu, own, jd), recorder);
        waitFor(() -> recorder.ad != null && FeedAdLoader.cachePool.size() == 1);

        assertSame(baidu.ads.get(0), recorder.ad);
        assertEquals(Arrays.asList("win:500"), baidu.ads.get(0).calls);
        assertEquals(Arrays.asList("lose:500:LOW_PRICE"), gdt.ads.get(0).calls);
        assertEquals(Arrays.asList("lose:500:LOW_PRICE"), own.ads.get(0).calls);
        // jd's bid of 1 is below 2, so it gets neither a win nor a loss call.
        assertEquals(Collections.emptyList(), jd.ads.get(0).calls);
        // The refill round is won by the same channel, so the pool holds that channel's second ad.
        assertSame(baidu.ads.get(1), FeedAdLoader.cachePool.get(0).ad);

        // Two rounds, the live one and its refill, give two loss uploads and two bid uploads.
        waitFor(() -> server.received("/union/loss").size() == 2 && server.received("/union/bid").size() == 2);
        // Loss trackers name only the losers that got a loss call, dsps 4 and 1, and not the
        // dropped jd.
        assertEquals(new HashSet<>(Arrays.asList(4, 1)),
                trackers("/union/loss", 20005).stream().map(UnionTracker.UnionDspTracker::getDspId).collect(Collectors.toSet()));
        // Eight is four channels times two rounds, the dropped jd included.
        assertEquals(8, trackers("/union/bid", 20005).size());
    }

    @Test
    public void roundEndsAtTimeoutAndFailsWithoutAds() throws Exception {
        LoadTimeouts.feedLoadTimeout = 300;
        // silent never answers, so the round can end only at the 300 ms timeout.
        TestChannel silent = new TestChannel(3, -1), gdt = new TestChannel(4, 300);
        long start = System.currentTimeMillis();
        new FeedAdLoader().loadFromCache(context, adConfig("dm-t"), Arrays.asList(silent, gdt), recorder);
        waitFor(() -> recorder.ad != null);
        // The elapsed time shows that the loader waited out the timeout instead of answering as
        // soon as gdt replied.
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertSame(gdt.ads.get(0), recorder.ad);
        waitFor(() -> FeedAdLoader.cachePool.size() == 1);

        Recorder none = new Recorder();
        // A round whose only channel stays silent ends in one failure event and no ad.
        new FeedAdLoader().loadFromCache(context, adConfig("dm-t2"), Arrays.asList(silent), none);
        waitFor(() -> none.events.equals(Arrays.asList("failed:所有渠道都未请求到有效广告")));

        Recorder empty = new Recorder();
        new FeedAdLoader().loadFromCache(context, adConfig("dm-t3"), Collections.emptyList(), empty);
        // Read without waitFor: with no channels the failure is delivered inside loadFromCache
        // itself.
        assertTrue(empty.events.get(0).startsWith("failed:信息流广告load异常"));
    }

    @Test
    public void lateAnswerOfATimedOutRoundDoesNotSettleItsRefill() throws Exception {
        LoadTimeouts.feedLoadTimeout = 500;
        TestChannel slow = new TestChannel(3, -1), gdt = new TestChannel(4, 300);
        new FeedAdLoader().loadFromCache(context, adConfig("dm-l"), Arrays.asList(slow, gdt), recorder);
        // Both channels got two requests each, for the first round and its refill; slow holds both
        // answers.
        waitFor(() -> recorder.ad != null && slow.held.size() == 2 && gdt.ads.size() == 2);
        // Runs all queued main-looper work first, so only the late answer is left to change
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        // The answer to the first round, which has already timed out, delivered late.
        slow.held.get(0).run();
        waitFor(() -> FeedAdLoader.cachePool.size() == 1);
        // The late answer must neither reach the listener again nor settle the refill, so the pool
        // still ends with gdt's refill ad.
        assertEquals(Arrays.asList("success"), recorder.events);
        assertSame(gdt.ads.get(1), FeedAdLoader.cachePool.get(0).ad);
    }

    @Test
    public void newLoadDuringARefillKeepsItsOwnRound() throws Exception {
        LoadTimeouts.interactionLoadTimeout = 500;
        TestChannel slow = new TestChannel(3, -1), gdt = new TestChannel(4, 300);
        InterstitialAdLoader loader = new InterstitialAdLoader();
        loader.loadFromCache(context, adConfig("dm-n"), Arrays.asList(slow, gdt), recorder);
        // gdt's second ad means the refill round has started; it then waits on slow until the
        // timeout.
        waitFor(() -> recorder.ad != null && gdt.ads.size() == 2);
        Recorder second = new Recorder();
        // A second load for the same code while that refill is still open.
        loader.loadFromCache(context, adConfig("dm-n"), Arrays.asList(slow, gdt), second);
        waitFor(() -> second.ad != null && InterstitialAdLoader.cachePool.size() == 1);
        // The second load is answered by its own round (gdt's third ad), while the pool keeps the
        // ad from the first refill.
        assertSame(gdt.ads.get(2), second.ad);
        assertSame(gdt.ads.get(1), InterstitialAdLoader.cachePool.get(0).ad);
        // Four request uploads in all across the rounds of both loads.
        waitFor(() -> server.received("/union/req").size() == 4);
    }

    @Test
    public void expiredCachedAdIsNotServed() throws Exception {
        TestChannel gdt = new TestChannel(4, 300);
        FeedAdLoader loader = new FeedAdLoader();
        loader.loadFromCache(context, adConfig("dm-e"), Arrays.asList(gdt), recorder);
        waitFor(() -> recorder.ad != null && FeedAdLoader.cachePool.size() == 1);
        CachedAd expired = FeedAdLoader.cachePool.get(0);

        // With a valid time of 0 the cached entry counts as expired.
        LoadTimeouts.cacheValidTime = 0;
        recorder.events.clear();
        loader.loadFromCache(context, adConfig("dm-e"), Arrays.asList(gdt), recorder);
        // Cache serves are delivered inside the call (see assertRoundThenCache), so having no
        // event right after the call shows that the expired entry was not served.
        assertTrue(recorder.events.isEmpty());
        // Four ads from gdt: the first round, its refill, the new live round and that round's
        // refill.
        waitFor(() -> recorder.events.size() == 1 && gdt.ads.size() == 4);
        // The served ad comes from the new round, not from the expired entry.
        assertSame(gdt.ads.get(2), recorder.ad);
        waitFor(() -> FeedAdLoader.cachePool.size() == 1 && FeedAdLoader.cachePool.get(0) != expired);
    }
}
