/*
 * Gives channel adapter tests a shared harness: each test gets a fresh StandInServer and a set-up
 * activity, and the test object itself is every listener an adapter is handed or given. Each
 * callback appends a short string to events, so one list comparison checks the exact order of
 * calls, while ad and reward keep the last ad and the last reward extras received. The helpers
 * build trackers, run queued main-looper work, find the view a full-screen ad added, and read the
 * union reports the server collected. ChannelStandIn's static maps are cleared after each test, so
 * slot settings don't carry over.
 */
package com.bririvan.sdk.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdLoadListener;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;
import com.bririvan.stubs.ChannelStandIn;
import com.bririvan.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Base of the channel adapter tests: a stand-in server and an activity, and the aggregator's side
 * of an adapter, every listener it hands or sets, recording what reaches it.
 */
public abstract class ChannelTestBase implements ChannelAdRequestListener, ChannelAdLoadListener, DMTemplateAd.AdListener,
        DMTemplateAd.AdInteractionListener, DMTemplateAd.DislikeAdListener, DMTemplateAd.RewardAdListener,
        DMTemplateAd.SplashAdListener {
    /**
     * Callback log in arrival order. Some tests read it by index, so one extra or missing callback
     * shifts every later check.
     */
    protected final List<String> events = new ArrayList<>();
    protected DMTemplateAd ad;
    protected Bundle reward;
    /**
     * Runs on each onSuccess after the ad is stored, so a test can attach a listener before any
     * later callback; by default it does nothing.
     */
    protected Consumer<DMTemplateAd> onSuccess = ad -> { };
    protected StandInServer server;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // setup() takes the activity through create, start and resume, so it can host ad views and
        // full-screen overlays.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        ChannelStandIn.clear();
        server.stop();
    }

    protected static ChannelAdTracker tracker(String slot) {
        ChannelAdTracker tracker = new ChannelAdTracker();
        tracker.channelCodeId = slot;
        tracker.priceRatio = 80;
        tracker.dspId = 7;
        return tracker;
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The full-screen ad a stand-in laid over the activity. */
    protected View shownOver() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the full-screen ad being the last view added to the content frame.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The union event reports the server got ("event:dspId:slot:bidPrice"), once there are n. */
    protected List<String> unionEvents(int n) throws Exception {
        // Polls up to 200 times at 25 ms, about 5 s, because reports are sent off the main thread.
        // It counts requests rather than trackers, and it returns whatever has arrived even if
        // that is fewer than n.
        for (int i = 0; i < 200 && server.received("/union/event").size() < n; i++) {
            Thread.sleep(25);
        }
        List<String> events = new ArrayList<>();
        for (UnionTracker.UnionTrackerRequest request : server.trackers("/union/event")) {
            for (UnionTracker.UnionDspTracker t : request.getTrackersList()) {
                events.add(t.getEvent() + ":" + t.getDspId() + ":" + t.getChannelCodeId() + ":" + t.getBidPrice());
            }
        }
        // The worker pool sends the reports side by side, so they can arrive in either order;
        // reverse order puts "show" before "click".
        events.sort(Comparator.reverseOrder());
        return events;
    }

    /**
     * Both success paths store the ad so the test can drive it; only this one also runs the
     * onSuccess hook.
     */
    @Override public void onSuccess(DMTemplateAd ad, ChannelAdTracker tracker) { this.ad = ad; events.add("success"); onSuccess.accept(ad); }
    @Override public void onFailed(ChannelAdTracker tracker, String msg) { events.add("failed:" + msg); }
    @Override public void onCancel(String msg) { events.add("cancel"); }
    @Override public void onLoadSuccess(DMTemplateAd ad, ChannelAdTracker tracker) { this.ad = ad; events.add("loadSuccess"); }
    @Override public void onLoadFail(ChannelAdTracker tracker, String msg) { events.add("loadFail:" + msg); }
    /**
     * This overload records its channel name after a colon, which tells reward-video render
     * results apart from the plain renderSuccess of template ads.
     */
    @Override public void onRenderSuccess(DMTemplateAd ad, String channel) { events.add("renderSuccess:" + channel); }
    @Override public void onLoadCancel(String msg) { events.add("cancel"); }
    @Override public void onRenderSuccess() { events.add("renderSuccess"); }
    @Override public void onRenderFail(int code, String msg) { events.add("renderFail:" + msg); }
    @Override public void onAdShow() { events.add("show"); }
    @Override public void onAdClick() { events.add("click"); }
    @Override public void onAdClose() { events.add("close"); }
    @Override public void onAdClose(int type) { events.add("close:" + type); }
    /**
     * The dislike dialog's callbacks get their own names so they don't collide with the ad's show
     * and close.
     */
    @Override public void onShow() { events.add("dislikeShow"); }
    @Override public void onItemClick(int position, String value) { events.add("item" + position + ":" + value); }
    @Override public void onClose() { events.add("dislikeClose"); }
    @Override public void onVideoComplete() { events.add("complete"); }
    @Override public void onVideoError() { events.add("videoError"); }
    @Override public void onSkipVideo() { events.add("skip"); }
    /**
     * Keeps the extras so tests can read the reward payload's fields.
     */
    @Override public void onRewardArrived(boolean arrived, Bundle extra) { reward = extra; events.add("reward:" + arrived); }
}
