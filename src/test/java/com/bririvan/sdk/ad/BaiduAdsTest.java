package com.bririvan.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.stubs.ChannelStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaiduAdsTest extends ChannelTestBase {
    @Test
    public void feedIsPricedRenderedShownAndReported() throws Exception {
        ChannelStandIn.prices.put("b-feed", "1000");
        ChannelAdTracker tracker = tracker("b-feed");
        new BaiduExpressAd().loadAd(activity, tracker, this);
        idle();
        assertEquals(800, ad.getBidPrice());
        assertEquals(1000, tracker.price);
        assertEquals(800, tracker.bidPrice);
        assertTrue(tracker.bidTs > 0);

        // The cast picks the feed-listener overload, because this object implements several
        // listener types.
        ad.setTemplateAdListener((DMTemplateAd.AdListener) this);
        ad.setDislikeAdListener(this);
        ad.startRender();
        idle();
        assertTrue(ad.isReady());
        activity.setContentView(ad.getView());
        // A click on the ad view gives click. The later click on its close-tagged view gives the
        // whole dislike sequence: dialog shown, the first item chosen, dialog closed.
        ad.getView().performClick();
        ad.getView().findViewWithTag("close").performClick();
        assertEquals(Arrays.asList("success", "renderSuccess", "show", "click", "dislikeShow", "item0:不感兴趣", "dislikeClose"), events);
        // Only show and click are reported, each with dspId 7, the slot and the bid price rather
        // than the raw price.
        assertEquals(Arrays.asList("show:7:b-feed:800", "click:7:b-feed:800"), unionEvents(2));

        // After destroy the ad object is gone, so a second render fails; it becomes index 7, right
        // after the seven events above.
        ad.destroy();
        ad.startRender();
        assertEquals("renderFail:广告对象为空,渲染失败", events.get(7));
    }

    @Test
    public void interstitialIsPricedRenderedShownAndReported() throws Exception {
        ChannelStandIn.prices.put("b-inter", "500");
        new ExpressInterstitialChannelAd().loadExpressAd(activity, tracker("b-inter"), this);
        idle();
        assertEquals(400, ad.getBidPrice());
        ad.setTemplateAdListener((DMTemplateAd.AdInteractionListener) this);
        ad.startRender();
        ad.showInteractionAd(activity);
        // The interstitial is laid over the activity content, so shownOver returns it as the last
        // child.
        View shown = shownOver();
        shown.performClick();
        shown.findViewWithTag("close").performClick();
        assertEquals(Arrays.asList("success", "renderSuccess", "show", "click", "close"), events);
        assertEquals(Arrays.asList("show:7:b-inter:400", "click:7:b-inter:400"), unionEvents(2));
    }

    @Test
    public void rewardVideoLoadsRendersShowsAndRewards() throws Exception {
        ChannelStandIn.prices.put("b-reward", "2000");
        new RewardVideoChannelAd().loadRewardVideo(activity, tracker("b-reward"), new DMAdConfig(), this);
        idle();
        assertEquals(1600, ad.getBidPrice());
        ad.setRewardAdListener(this);
        ad.showRewardVideoAd(activity);
        idle();
        View shown = shownOver();
        shown.performClick();
        shown.findViewWithTag("close").performClick();
        // For reward video, renderSuccess carries an empty channel name, and complete and reward
        // arrive before click and close.
        assertEquals(Arrays.asList("loadSuccess", "renderSuccess:", "show", "complete", "reward:true", "click", "close"), events);
        assertEquals(Arrays.asList("show:7:b-reward:1600", "click:7:b-reward:1600"), unionEvents(2));
    }

    @Test
    public void failuresReachTheListeners() {
        ChannelStandIn.prices.put("b-zero", "0");
        ChannelStandIn.prices.put("b-text", "abc");
        ChannelStandIn.loadErrors.put("b-error", "boom");
        ChannelStandIn.prices.put("b-uncached", "500");
        ChannelStandIn.renderErrors.put("b-uncached", "no media");
        // A null tracker fails inside loadAd itself, before any idle, so its NullPointerException
        // message is the first event.
        new BaiduExpressAd().loadAd(activity, null, this);
        assertTrue(events.remove(0).startsWith("failed:信息流广告->请求异常: java.lang.NullPointerException"));
        // b-none has no price entry, which the expected list maps to no ad returned; a zero price
        // and a non-numeric price fail with their own messages.
        for (String slot : Arrays.asList("b-none", "b-zero", "b-text")) {
            new BaiduExpressAd().loadAd(activity, tracker(slot), this);
        }
        new ExpressInterstitialChannelAd().loadExpressAd(activity, tracker("b-none"), this);
        new ExpressInterstitialChannelAd().loadExpressAd(activity, tracker("b-error"), this);
        new ExpressInterstitialChannelAd().loadExpressAd(activity, tracker("b-zero"), this);
        new ExpressInterstitialChannelAd().loadExpressAd(activity, tracker("b-uncached"), this);
        // This show runs before the load has been idled, so it reports videoError at once and
        // heads the list; the same adapter's loadFail still arrives later.
        RewardVideoChannelAd early = new RewardVideoChannelAd();
        early.loadRewardVideo(activity, tracker("b-error"), new DMAdConfig(), this);
        early.templateAd.setRewardAdListener(this);
        early.templateAd.showRewardVideoAd(activity);
        idle();
        // After idle the failures follow in request order; the interstitial's missing price and
        // its render error on b-uncached both surface with empty messages.
        assertEquals(Arrays.asList("videoError", "failed:无广告返回", "failed:原价低于1分钱,不参与竞价,广告请求失败, ecpm = 0",
                "failed:请求处理异常: java.lang.NumberFormatException: For input string: \"abc\"",
                "failed:", "failed:boom", "failed:0", "failed:", "loadFail:boom"), events);
    }
}
