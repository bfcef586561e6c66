/*
 * A single listener that implements every channel and ad callback interface the tests use,
 * appending one short tag per callback to events so a test can compare the whole sequence.
 * Callbacks that deliver data store the latest ad, tracker or reward bundle in volatile fields
 * that the polling test thread reads. The static helpers poll the main looper for a condition and
 * build an ad config holding only a code id.
 */
package com.bririvan.sdk.channel.kuaishou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMLoadTemplateAdListener;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdLoadListener;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Records what the SDK hands its listeners, in order. */
public class Recorder implements ChannelAdRequestListener, ChannelAdLoadListener, DMLoadTemplateAdListener,
        DMTemplateAd.AdInteractionListener, DMTemplateAd.AdListener, DMTemplateAd.RewardAdListener,
        DMTemplateAd.SplashAdListener, DMTemplateAd.DislikeAdListener {
    /**
     * CopyOnWriteArrayList lets callbacks append while the test thread reads or compares the list.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile DMTemplateAd ad;
    public volatile ChannelAdTracker tracker;
    public volatile Bundle reward;

    /**
     * The ad and tracker are stored before the tag is appended, so a test that sees the tag also
     * sees them.
     */
    public void onSuccess(DMTemplateAd ad, ChannelAdTracker tracker) { this.ad = ad; this.tracker = tracker; events.add("success"); }
    public void onSuccess(DMTemplateAd ad) { this.ad = ad; events.add("success"); }
    public void onLoadSuccess(DMTemplateAd ad, ChannelAdTracker tracker) { this.ad = ad; this.tracker = tracker; events.add("loaded"); }
    /**
     * Both failure callbacks and both cancel callbacks share a prefix, so expected lists do not
     * depend on which listener interface fired.
     */
    public void onFailed(ChannelAdTracker tracker, String msg) { events.add("failed:" + msg); }
    public void onFailed(int code, String msg) { events.add("failed:" + msg); }
    public void onLoadFail(ChannelAdTracker tracker, String msg) { events.add("failed:" + msg); }
    public void onCancel(String msg) { events.add("cancel:" + msg); }
    public void onLoadCancel(String msg) { events.add("cancel:" + msg); }
    /**
     * The render tag carries the channel name only when the callback supplies one.
     */
    public void onRenderSuccess(DMTemplateAd ad, String channel) { events.add("rendered:" + channel); }
    public void onRenderSuccess() { events.add("rendered"); }
    public void onRenderFail(int code, String msg) { events.add("renderFail:" + msg); }
    public void onAdShow() { events.add("show"); }
    public void onAdClick() { events.add("click"); }
    public void onAdClose() { events.add("close"); }
    public void onAdClose(int type) { events.add("close:" + type); }
    public void onVideoComplete() { events.add("complete"); }
    public void onVideoError() { events.add("videoError"); }
    public void onSkipVideo() { events.add("skip"); }
    /**
     * The bundle is kept before the tag is added, so a test can read thirdUserId once
     * "reward:true" is recorded.
     */
    public void onRewardArrived(boolean arrived, Bundle extra) { reward = extra; events.add("reward:" + arrived); }
    public void onShow() { events.add("dislikeShow"); }
    public void onItemClick(int position, String value) { events.add("dislike:" + value); }
    public void onClose() { events.add("dislikeClose"); }

    /** Runs the main looper until the condition holds (at most 5 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of idle then a 20 ms sleep, about 5 s in all; the final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static DMAdConfig adConfig(String codeId) {
        DMAdConfig config = new DMAdConfig();
        config.codeId = codeId;
        return config;
    }
}
