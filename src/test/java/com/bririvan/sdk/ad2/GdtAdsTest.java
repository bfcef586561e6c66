package com.bririvan.sdk.ad2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bririvan.sdk.ad.ChannelTestBase;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.stubs.ChannelStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GdtAdsTest extends ChannelTestBase {
    @Test
    public void interstitialIsPricedRenderedShownAndReported() throws Exception {
        ChannelStandIn.prices.put("g-inter", "600");
        new GdtInterstitialAd().loadAd(activity, tracker("g-inter"), this);
        idle();
        // 600 at ratio 80 gives 480.
        assertEquals(480, ad.getBidPrice());
        ad.setTemplateAdListener((DMTemplateAd.AdInteractionListener) this);
        ad.startRender();
        // The ad reports ready after render, before it is shown.
        assertTrue(ad.isReady());
        ad.showInteractionAd(activity);
        View shown = shownOver();
        shown.performClick();
        shown.findViewWithTag("close").performClick();
        assertEquals(Arrays.asList("success", "renderSuccess", "show", "click", "close"), events);
        assertEquals(Arrays.asList("show:7:g-inter:480", "click:7:g-inter:480"), unionEvents(2));

        ad.destroy();
        ad.startRender();
        // After destroy the callback object is gone, so a second render fails; the failure is
        // index 5, right after the five events above.
        assertEquals("renderFail:插屏广告回调对象为空,渲染失败", events.get(5));
    }

    @Test
    public void rewardVideoIsCachedPricedShownAndRewarded() throws Exception {
        ChannelStandIn.prices.put("g-reward", "900");
        // The payout mixes string, int, boolean and long-array values to check that each reaches
        // the reward Bundle with its type.
        Map<String, Object> payout = new HashMap<>();
        payout.put("transId", "t-1");
        payout.put("amount", 10);
        payout.put("vip", true);
        payout.put("ids", new long[]{1, 2});
        ChannelStandIn.rewards.put("g-reward", payout);
        DMAdConfig config = new DMAdConfig();
        config.userId = "u1";
        config.extra = "x1";
        GdtRewardVideoAd adapter = new GdtRewardVideoAd();
        adapter.loadAd(activity, tracker("g-reward"), config, this);
        idle();
        // The config's userId and extra become the verification options' userId and customData.
        assertEquals("u1", adapter.rewardVideoAd.serverSideVerificationOptions.userId);
        assertEquals("x1", adapter.rewardVideoAd.serverSideVerificationOptions.customData);
        assertEquals(720, ad.getBidPrice());
        ad.setRewardAdListener(this);
        ad.showRewardVideoAd(activity);
        idle();
        View shown = shownOver();
        shown.performClick();
        shown.findViewWithTag("close").performClick();
        // For this channel the reward arrives before complete, and renderSuccess carries the
        // channel's display name.
        assertEquals(Arrays.asList("loadSuccess", "renderSuccess:广点通", "show", "reward:true", "complete", "click", "close"), events);
        assertEquals("t-1", reward.getString("transId"));
        assertEquals(10, reward.getInt("amount"));
        assertTrue(reward.getBoolean("vip"));
        assertArrayEquals(new long[]{1, 2}, reward.getLongArray("ids"));
        assertEquals(Arrays.asList("show:7:g-reward:720", "click:7:g-reward:720"), unionEvents(2));

        // Showing the same ad a second time reports videoError, as index 7.
        ad.showRewardVideoAd(activity);
        assertEquals("videoError", events.get(7));
    }

    @Test
    public void branchesAndFailuresReachTheListeners() {
        ChannelStandIn.prices.put("g-ok", "300");
        ChannelStandIn.prices.put("g-zero", "0");
        ChannelStandIn.loadErrors.put("g-error", "boom");
        // The listener set on success takes the SDK's own render result; startRender adds none.
        onSuccess = ad -> ad.setTemplateAdListener((DMTemplateAd.AdInteractionListener) this);
        new GdtInterstitialAd().loadAd(activity, tracker("g-ok"), this);
        idle();
        ad.startRender();
        // Reset so that later successes don't attach listeners.
        onSuccess = ad -> { };
        // An application context is refused at once, so its failure comes before the early show's
        // videoError.
        new GdtInterstitialAd().loadAd(activity.getApplication(), tracker("g-ok"), this);
        new GdtInterstitialAd().loadAd(activity, tracker("g-zero"), this);
        new GdtInterstitialAd().loadAd(activity, tracker("g-error"), this);
        GdtRewardVideoAd early = new GdtRewardVideoAd();
        early.loadAd(activity, tracker("g-ok"), new DMAdConfig(), this);
        early.templateAd.setRewardAdListener(this);
        // Shown before idle, so videoError comes ahead of the queued zero-price and error
        // failures.
        early.templateAd.showRewardVideoAd(activity);
        new GdtRewardVideoAd().loadAd(activity, tracker("g-error"), new DMAdConfig(), this);
        idle();
        // With a default config, no verification options are set.
        assertNull(early.rewardVideoAd.serverSideVerificationOptions);
        // After idle the remaining results follow in request order; the early adapter still loads
        // and renders after its failed show.
        assertEquals(Arrays.asList("success", "renderSuccess", "failed:传入的Context必须是Activity", "videoError",
                "failed:插屏广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = 0", "failed:boom",
                "loadSuccess", "renderSuccess:广点通", "loadFail:boom"), events);
    }
}
