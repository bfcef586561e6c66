/*
 * Exercises SplashAdView under Robolectric against a StandInServer, using an activity whose
 * content view is a FrameLayout the ad is shown in. The show helper runs start, waits for the
 * render that follows on its own, sets the Recorder as splash listener and shows the ad. Tests
 * then check the callback order, the skip countdown driven by the main looper clock, the pause on
 * window focus loss, and clicks by touch or by shake. They also cover the failures for no bid and
 * for unusable creatives. waitFor and events are reused from InterstitialAdViewTest, and the
 * static shakeConfigs map is cleared around each test.
 */
package com.bririvan.sdk.feed;

import static com.bririvan.sdk.feed.InterstitialAdViewTest.events;
import static com.bririvan.sdk.feed.InterstitialAdViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.model.AdResult;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdLoadListener;
import com.bririvan.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SplashAdViewTest {
    private StandInServer server;
    private Activity activity;
    private FrameLayout container;

    /** The app's listeners: records what it hears. */
    static class Recorder implements ChannelAdLoadListener, DMTemplateAd.SplashAdListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile DMTemplateAd ad;

        public void onLoadSuccess(DMTemplateAd ad, ChannelAdTracker tracker) { this.ad = ad; events.add("load"); }
        public void onLoadFail(ChannelAdTracker tracker, String msg) { events.add("loadFail"); }
        public void onRenderSuccess(DMTemplateAd ad, String channel) { events.add("render"); }
        public void onRenderFail(int code, String msg) { events.add("renderFail"); }
        public void onLoadCancel(String msg) { events.add("cancel"); }
        public void onAdShow() { events.add("show"); }
        public void onAdClick() { events.add("click"); }
        public void onAdClose(int type) { events.add("close" + type); }

        /**
         * Collections.frequency counts equal entries, e.g. 2 for click in show, click, click.
         */
        int count(String event) {
            return Collections.frequency(events, event);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The container becomes the activity's content view, so the ad shown into it ends up
        // attached to a window.
        container = new FrameLayout(activity);
        activity.setContentView(container);
        AdReporter.shakeConfigs.clear();
    }

    @After
    public void tearDown() {
        AdReporter.shakeConfigs.clear();
        server.stop();
    }

    private SplashAdView newView(String codeId) {
        DMAdConfig config = new DMAdConfig();
        config.codeId = codeId;
        return new SplashAdView(activity, config);
    }

    /** start -> onLoadSuccess -> rendered -> shown in the container. */
    private SplashAdView show(String codeId, Recorder recorder) throws Exception {
        SplashAdView view = newView(codeId);
        view.start(recorder);
        // Waits for render, not just load; no startRender call is made, so load and render are
        // both recorded once this returns.
        waitFor(() -> recorder.events.contains("render"));
        // The listener is set before showSplashAd so show, click and close all reach the Recorder.
        recorder.ad.setSplashAdListener(recorder);
        recorder.ad.showSplashAd(container);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void idleFor(long millis) {
        // Advances the looper's fake clock and runs whatever falls due, which is what moves the
        // countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void focus(SplashAdView view, boolean hasFocus) {
        // Calls the ViewTreeObserver's hidden dispatchOnWindowFocusChange through reflection, so
        // the view's focus listener fires as on a real focus change.
        ReflectionHelpers.callInstanceMethod(view.rootView.getViewTreeObserver(), "dispatchOnWindowFocusChange",
                ReflectionHelpers.ClassParameter.from(boolean.class, hasFocus));
    }

    private static void tap(View target) {
        long now = SystemClock.uptimeMillis();
        // Touches at 5,5 with a down and then an up 50 ms later, which reads as one tap.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void startLoadsRendersShowsOnceAndCountsDown() throws Exception {
        Recorder recorder = new Recorder();
        SplashAdView view = show("splash-1", recorder);

        // Exactly load, render and show, in that order and with nothing else between.
        assertEquals(List.of("load", "render", "show"), recorder.events);
        assertEquals(500, recorder.ad.getBidPrice());
        assertTrue(recorder.ad.isReady());
        assertSame(view.rootView, recorder.ad.getView());
        assertSame(container, view.rootView.getParent());
        // A repeated attach callback still leaves one show callback, one stored show count and one
        // server show event.
        view.attachListener.onViewAttachedToWindow(view.rootView);
        assertEquals(1, recorder.count("show"));
        waitFor(() -> (Integer) AdReporter.getStat(activity, "DM_SDK_ADS_AD_SHOW_COUNT", 0) == 1);
        waitFor(() -> events(server, "splash-1", "show") == 1);

        // The skip text starts at 5 and drops by one per 1000 ms of looper time, e.g. 5 and then
        // 4; the further 6000 ms runs the count out.
        assertEquals(View.VISIBLE, view.skipText.getVisibility());
        assertEquals("5", view.skipText.getText().toString());
        idleFor(1000);
        assertEquals("4", view.skipText.getText().toString());
        idleFor(6000);
        // subList(3, size) skips load, render and show; running out closes with type 2 and clears
        // the timer.
        assertEquals(List.of("close2"), recorder.events.subList(3, recorder.events.size()));
        assertNull(view.tickTimer);
    }

    @Test
    public void focusPausesCountdownAndSkipCloses() throws Exception {
        Recorder recorder = new Recorder();
        SplashAdView view = show("splash-2", recorder);

        // Losing focus stops the timer, so 2000 ms later the text still reads 5; once focus
        // returns, 1000 ms brings it to 4.
        focus(view, false);
        assertFalse(view.tickTimer.running);
        idleFor(2000);
        assertEquals("5", view.skipText.getText().toString());
        focus(view, true);
        idleFor(1000);
        assertEquals("4", view.skipText.getText().toString());

        // Tapping skip closes at once with type 1 and clears the timer, attach-listener and
        // focus-listener fields.
        view.skipText.performClick();
        assertEquals(List.of("close1"), recorder.events.subList(3, recorder.events.size()));
        assertNull(view.tickTimer);
        assertNull(view.attachListener);
        assertNull(view.focusListener);
    }

    @Test
    public void touchWithShakeOffOrShakeWithShakeOnClicksOnce() throws Exception {
        Recorder touched = new Recorder();
        SplashAdView view = show("splash-3", touched);
        // With no shake config for this code id, the touch layout shows and the shake layout is
        // gone.
        assertEquals(View.VISIBLE, view.clickLayout.getVisibility());
        assertEquals(View.GONE, view.shakeLayout.getVisibility());
        // The second tap adds no click.
        tap(view.clickLayout);
        tap(view.clickLayout);
        assertEquals(1, touched.count("click"));
        assertEquals(server.url() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> (Integer) AdReporter.getStat(activity, "DM_SDK_ADS_AD_CLICK_COUNT", 0) == 1);
        waitFor(() -> events(server, "splash-3", "click") == 1);

        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // With a shake config put in place before show, shakeHelper is listening, and a z reading
        // of 25 gives one click with trigger type 2 and opens the landing page.
        AdReporter.shakeConfigs.put("splash-4", new AdResult(80, false));
        Recorder shaken = new Recorder();
        SplashAdView shakeView = show("splash-4", shaken);
        assertTrue(shakeView.shakeHelper.listening);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 25f}).build());
        assertEquals(1, shaken.count("click"));
        assertEquals(2, shakeView.session.triggerType);
        assertEquals(server.url() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noBidFailsLoadAndNonImageFailsRender() throws Exception {
        // The no-bid code id ends start in onLoadFail, and no ad is stored.
        server.noBidCodeIds.add("splash-5");
        Recorder recorder = new Recorder();
        SplashAdView view = newView("splash-5");
        view.start(recorder);
        waitFor(() -> recorder.events.contains("loadFail"));
        assertNull(recorder.ad);

        // A video creative handed to forwardRender with null fails render, and so does an image
        // creative whose material has only a video URL, which makes the second renderFail.
        DMAdsApi.RTBAdsResponseInfo.Seat.Ad video = DMAdsApi.RTBAdsResponseInfo.Seat.Ad.newBuilder()
                .setCreativeType(DMAdsApi.RTBAdsResponseInfo.Seat.Ad.CreativeType.Video)
                .setMaterial(DMAdsApi.RTBAdsResponseInfo.Seat.Ad.Material.newBuilder().setVideoUrl(server.url() + StandInServer.VIDEO_PATH))
                .build();
        SplashAdView.forwardRender(view, null, video);
        waitFor(() -> recorder.count("renderFail") == 1);
        DMAdsApi.RTBAdsResponseInfo.Seat.Ad noImage = video.toBuilder()
                .setCreativeType(DMAdsApi.RTBAdsResponseInfo.Seat.Ad.CreativeType.Image).build();
        SplashAdView.forwardRender(view, null, noImage);
        waitFor(() -> recorder.count("renderFail") == 2);
    }
}
