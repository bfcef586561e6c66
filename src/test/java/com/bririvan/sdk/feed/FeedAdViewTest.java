/*
 * Tests FeedAdView, which fetches a feed ad from the StandInServer, renders it into its own layout
 * and reports show, click and dislike. A successful load is followed by a render through listeners
 * that record events, and the server's /union/event trackers and the AdReporter counters are
 * checked after each step. Other tests cover the shake icon switched on by a static shake config,
 * every failure message a caller can get, and what closing or detaching the view does to its
 * responseId. tearDown clears the static shake configs so they do not carry over between tests.
 */
package com.bririvan.sdk.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.model.AdResult;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;
import com.bririvan.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FeedAdViewTest {
    private StandInServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private DMTemplateAd loaded;
    private String failure;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AdReporter.shakeConfigs.clear();
        server.stop();
    }

    /**
     * Unlike Recorder.waitFor, this sleeps before idling; it still runs at most 250 rounds of 20
     * ms.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static DMAdConfig config(String codeId) {
        DMAdConfig config = new DMAdConfig();
        config.codeId = codeId;
        return config;
    }

    private FeedAdView load(DMAdConfig config) throws InterruptedException {
        FeedAdView view = new FeedAdView(activity, config);
        // Both results are reset so the wait reflects this load alone; a cancel records nothing,
        // so it would end in the wait's failing assert.
        loaded = null;
        failure = null;
        view.loadAd(new ChannelAdRequestListener() {
            public void onSuccess(DMTemplateAd ad, ChannelAdTracker tracker) { loaded = ad; }
            public void onFailed(ChannelAdTracker tracker, String msg) { failure = msg; }
            public void onCancel(String msg) { }
        });
        waitFor(() -> loaded != null || failure != null);
        return view;
    }

    private FeedAdView render(DMAdConfig config) throws InterruptedException {
        FeedAdView view = load(config);
        // Events are cleared after loading so the list holds only render-phase callbacks.
        events.clear();
        loaded.setTemplateAdListener(new DMTemplateAd.AdListener() {
            public void onAdShow() { events.add("show"); }
            public void onAdClick() { events.add("click"); }
            public void onRenderSuccess() { events.add("render"); }
            public void onRenderFail(int code, String msg) { events.add("fail " + msg); }
        });
        loaded.setDislikeAdListener(new DMTemplateAd.DislikeAdListener() {
            public void onShow() { events.add("dislike show"); }
            // The dislike tag records the item position, which tests compare against the dialog
            // item clicked.
            public void onItemClick(int position, String value) { events.add("dislike " + position); }
            public void onClose() { events.add("dislike close"); }
        });
        loaded.startRender();
        return view;
    }

    @Test
    public void loadsRendersShowsClicksAndDislikes() throws Exception {
        FeedAdView view = render(config("feed-1"));
        // The server's answer for "feed-1" bids 500, and one request plus one success are counted.
        assertEquals(500, loaded.getBidPrice());
        assertEquals(1, AdReporter.getValue(activity, "DM_SDK_ADS_REQUEST_AD_COUNT", 0));
        assertEquals(1, AdReporter.getValue(activity, "DM_SDK_ADS_REQUEST_AD_SUCCESS_COUNT", 0));
        assertEquals(Arrays.asList("render"), events);
        assertSame(view.contentView, loaded.getView());
        assertTrue(loaded.isReady());
        assertEquals("Stand-in title", view.tv_title.getText().toString());
        // The image and icon are set asynchronously, so the test waits for both drawables.
        waitFor(() -> view.img_iv.getDrawable() != null && view.icon_iv.getDrawable() != null);

        activity.setContentView(loaded.getView());
        shadowOf(Looper.getMainLooper()).idle();
        // The attach listener is also called by hand after setContentView; since the second server
        // event must be the click, show was reported once.
        view.attachListener.onViewAttachedToWindow(view.contentView);
        waitFor(() -> server.received("/union/event").size() == 1);
        assertEquals("show", server.trackers("/union/event").get(0).getTrackers(0).getEvent());
        assertEquals(1, AdReporter.getStat(activity, "DM_SDK_ADS_AD_SHOW_COUNT", 0));
        assertTrue((Long) AdReporter.getStat(activity, "DM_SDK_ADS_FILL_DELAY_TIME", -1L) >= 0);

        // Two full taps on the root layout still give one click event and a click count of one.
        for (int i = 0; i < 2; i++) {
            view.feed_root_layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.feed_root_layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        waitFor(() -> server.received("/union/event").size() == 2);
        assertEquals("click", server.trackers("/union/event").get(1).getTrackers(0).getEvent());
        assertEquals(1, AdReporter.getStat(activity, "DM_SDK_ADS_AD_CLICK_COUNT", 0));
        // The click opens the landing URL served by the server.
        assertEquals(server.url() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());

        view.adclose.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing opens the dislike dialog; picking item 1 records "dislike 1" and clears
        // responseId.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Arrays.asList("render", "show", "click", "dislike show", "dislike 1"), events);
        assertEquals("", view.responseId);
    }

    @Test
    public void shakeOnShowsTheShakeIcon() throws Exception {
        // A shake config for "feed-2" makes the rendered view show the shake icon with a drawable.
        AdReporter.shakeConfigs.put("feed-2", new AdResult(50, false));
        FeedAdView view = render(config("feed-2"));
        assertEquals(Arrays.asList("render"), events);
        assertEquals(View.VISIBLE, view.shake_iv.getVisibility());
        assertNotNull(view.shake_iv.getDrawable());
    }

    @Test
    public void everyFailedAnswerReachesTheCaller() throws Exception {
        // A code id in noBidCodeIds gets no bid, and the caller receives that failure message.
        server.noBidCodeIds.add("refused");
        load(config("refused"));
        assertTrue(failure, failure.startsWith("当前不出价"));

        // Each answer is paired by index with the failure prefix it must produce: an empty body, a
        // response whose only entry has dsp id 3, and a byte array that does not parse.
        byte[][] answers = {
                new byte[0],
                DMAdsApi.RTBAdsResponse.newBuilder().addInfo(DMAdsApi.RTBAdsResponseInfo.newBuilder().setDspId(3)).build().toByteArray(),
                {(byte) 0xFF, 1, 2}};
        String[] expected = {"未请求到有效的广告，", "未请求到有效的广告资源位", "数据解析异常"};
        for (int i = 0; i < answers.length; i++) {
            server.answerAdsWith(answers[i]);
            load(config("feed-1"));
            assertTrue(failure, failure.startsWith(expected[i]));
        }

        // Setting the server property to port 1 on the loopback address makes the connection fail,
        // and the failure text carries ConnectException with no ad loaded.
        System.setProperty("bririvan.sdk.server", "http://127.0.0.1:1");
        load(config("feed-1"));
        assertTrue(failure, failure.contains("ConnectException"));
        assertNull(loaded);
    }

    @Test
    public void closeFlagSkipsTheDialogAndDetachDestroysUnlessConfigured() throws Exception {
        DMAdConfig noDialog = config("feed-1");
        // With closeDislikeDialog set, close skips the dialog and reports item 0 straight away.
        noDialog.closeDislikeDialog = true;
        FeedAdView view = render(noDialog);
        view.adclose.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("render", "dislike 0"), events);
        assertEquals("", view.responseId);

        DMAdConfig keep = config("feed-1");
        keep.onViewRemoveNotDestroy = true;
        // Detaching a rendered view by replacing the content destroys the ad and empties
        // responseId, unless onViewRemoveNotDestroy keeps it.
        for (DMAdConfig config : new DMAdConfig[]{config("feed-1"), keep}) {
            FeedAdView attached = render(config);
            activity.setContentView(loaded.getView());
            shadowOf(Looper.getMainLooper()).idle();
            activity.setContentView(new FrameLayout(activity));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(config == keep, !attached.responseId.isEmpty());
        }
    }
}
