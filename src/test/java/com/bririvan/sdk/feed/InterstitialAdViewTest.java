/*
 * Drives InterstitialAdView end to end under Robolectric against a StandInServer. Each test builds
 * a config and starts the view with a Recorder acting as both request and interaction listener,
 * then renders the ad and shows it in its dialog. It then checks the callbacks, the dialog state,
 * the stored stat counters and the tracker events the server received. The show helper fixes the
 * call order: start, wait for the ad, set the interaction listener, render, then show. Background
 * replies are awaited by waitFor, which alternates draining the main looper with short sleeps.
 * AdReporter.shakeConfigs is static, so setUp and tearDown both clear it to keep one test's shake
 * setting out of the next.
 */
package com.bririvan.sdk.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.dialog.AdDialog;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdViewTest {
    private StandInServer server;
    private Application app;
    private Activity activity;

    /** The app's listeners: records what it hears. */
    static class Recorder implements ChannelAdRequestListener, DMTemplateAd.AdInteractionListener {
        /**
         * A copy-on-write list and a volatile ad let waitFor poll from the test thread while
         * callbacks append, and iterating the list never throws a ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile DMTemplateAd ad;

        public void onSuccess(DMTemplateAd ad, ChannelAdTracker tracker) { this.ad = ad; }
        public void onFailed(ChannelAdTracker tracker, String msg) { events.add("failed"); }
        public void onCancel(String msg) { events.add("cancel"); }
        public void onAdShow() { events.add("show"); }
        public void onAdClick() { events.add("click"); }
        public void onAdClose() { events.add("close"); }
        public void onRenderSuccess() { events.add("render"); }
        public void onRenderFail(int code, String msg) { events.add("renderFail"); }

        /**
         * Counts exact matches, e.g. show, click, click gives 2 for click and 0 for close.
         */
        int count(String event) {
            int n = 0;
            for (String e : events) if (e.equals(event)) n++;
            return n;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Started for each test and stopped in tearDown, so tracker reports and the no-bid list
        // belong to this test alone.
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through resume, giving showInteractionAd a live window to
        // attach the dialog to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdReporter.shakeConfigs.clear();
    }

    @After
    public void tearDown() {
        AdReporter.shakeConfigs.clear();
        server.stop();
    }

    /**
     * Tries up to 400 times, idling the main looper before each 10 ms sleep, so both posted UI
     * work and replies from other threads can land; after about 4 s the final assert fails the
     * test if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sums the tracker entries with the given event across every /union/event report for codeId,
     * e.g. two reports each carrying one show give 2; the IOException is rethrown unchecked so the
     * call fits inside a waitFor lambda.
     */
    static long events(StandInServer server, String codeId, String event) {
        try {
            return server.trackers("/union/event").stream().filter(r -> r.getCodeId().equals(codeId))
                    .flatMap(r -> r.getTrackersList().stream()).filter(t -> t.getEvent().equals(event)).count();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** start -> priced ad -> render -> shown in its dialog on the activity. */
    private InterstitialAdView show(String codeId, boolean clickCloses, Recorder recorder) throws Exception {
        DMAdConfig config = new DMAdConfig();
        config.codeId = codeId;
        config.interactionAdClickCloseDialog = clickCloses;
        InterstitialAdView view = new InterstitialAdView(app, config);
        view.start(recorder);
        waitFor(() -> recorder.ad != null);
        // The listener is set before startRender so the render callback reaches the Recorder; the
        // cast picks the interaction-listener type, since Recorder implements two listener
        // interfaces.
        recorder.ad.setTemplateAdListener((DMTemplateAd.AdInteractionListener) recorder);
        recorder.ad.startRender();
        waitFor(() -> recorder.events.contains("render"));
        recorder.ad.showInteractionAd(activity);
        // Runs the posted work so the dialog is already showing when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void tap(View target) {
        long now = SystemClock.uptimeMillis();
        // Touches at x 10 and half the view's height, with a down and then an up 50 ms later, so
        // the pair reads as one tap inside the layout.
        float y = target.getHeight() / 2f;
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    @Test
    public void startRendersShowsInDialogAndReportsExposureOnce() throws Exception {
        Recorder recorder = new Recorder();
        InterstitialAdView view = show("inter-1", false, recorder);

        assertEquals(500, recorder.ad.getBidPrice());
        assertTrue(recorder.ad.isReady());
        assertSame(view.rootView, recorder.ad.getView());
        assertNotNull(view.adImage.getDrawable());
        assertTrue(view.adDialog.isShowing());
        assertTrue(view.rootView.isAttachedToWindow());
        // Firing the attach callback a second time must not add a second exposure: the show
        // callback, the server's show event and the stored show count all stay at 1.
        view.attachListener.onViewAttachedToWindow(view.rootView);
        assertEquals(1, recorder.count("show"));
        waitFor(() -> events(server, "inter-1", "show") == 1);
        assertEquals(1, (int) (Integer) AdReporter.getStat(app, "DM_SDK_ADS_AD_SHOW_COUNT", 0));
    }

    @Test
    public void touchClicksOnceOpensAndClosesByButtonOrByConfig() throws Exception {
        Recorder recorder = new Recorder();
        InterstitialAdView view = show("inter-2", false, recorder);
        AdDialog dialog = view.adDialog;

        // Two taps in a row give only one click, and the dialog stays open because clickCloses is
        // false for this code id.
        tap(view.interactionLayout);
        tap(view.interactionLayout);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.count("click"));
        assertEquals(server.url() + "/landing", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(dialog.isShowing());
        waitFor(() -> (Integer) AdReporter.getStat(app, "DM_SDK_ADS_AD_CLICK_COUNT", 0) == 1);
        waitFor(() -> events(server, "inter-2", "click") == 1);

        // The close button fires one close, dismisses the dialog and nulls both the dialog and
        // attach-listener fields.
        view.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.count("close"));
        assertFalse(dialog.isShowing());
        assertNull(view.adDialog);
        assertNull(view.attachListener);

        Recorder closing = new Recorder();
        // With interactionAdClickCloseDialog set, a single tap both clicks and closes the dialog.
        InterstitialAdView closingView = show("inter-3", true, closing);
        dialog = closingView.adDialog;
        tap(closingView.interactionLayout);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closing.count("click"));
        assertEquals(1, closing.count("close"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shakeIsAClickAndNoBidFails() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Put in place before show, so the view finds a shake config for its code id and its
        // controller is listening right after showing.
        AdReporter.shakeConfigs.put("inter-4", new AdResult(50, false));
        Recorder recorder = new Recorder();
        InterstitialAdView view = show("inter-4", false, recorder);
        assertTrue(view.shakeController.listening);

        // A reading of 25 on the z axis counts as a shake: one click, trigger type 2, and the same
        // landing page a tap opens.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 25f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.count("click"));
        assertEquals(2, view.interactionState.triggerType);
        assertEquals(server.url() + "/landing", shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> (Integer) AdReporter.getStat(app, "DM_SDK_ADS_AD_CLICK_COUNT", 0) == 1);
        // Closing unregisters the accelerometer listener and nulls the controller.
        view.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.shakeController);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // A code id on the no-bid list makes start end in onFailed, with no ad ever handed over.
        server.noBidCodeIds.add("inter-5");
        DMAdConfig config = new DMAdConfig();
        config.codeId = "inter-5";
        Recorder refused = new Recorder();
        new InterstitialAdView(app, config).start(refused);
        waitFor(() -> refused.events.contains("failed"));
        assertNull(refused.ad);
    }
}
