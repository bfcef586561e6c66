/*
 * Checks JdFeedAd and JdSplashAd against ChannelStandIn, whose static maps set, per code id, the
 * price the channel returns and any load or render error. The test class is itself the listener
 * for every callback. ChannelTestBase supplies the activity, tracker, idle, the ad field, the
 * events list and unionEvents used here. Each test loads, idles so the callbacks land, then
 * renders, shows, clicks or closes. It compares the listener events and the union report entries
 * against fixed lists.
 */
package com.bririvan.sdk.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.bririvan.sdk.ad.ChannelTestBase;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.bririvan.stubs.ChannelStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JdAdsTest extends ChannelTestBase {
    @Test
    public void feedIsPricedOnRenderShownAndReported() throws Exception {
        ChannelStandIn.prices.put("j-feed", "700");
        new JdFeedAd().loadAd2(activity, tracker("j-feed"), new DMAdConfig(), this);
        idle();
        assertEquals(560, ad.getBidPrice());
        ad.setTemplateAdListener((DMTemplateAd.AdListener) this);
        ad.setDislikeAdListener(this);
        ad.startRender();
        View view = ad.getView();
        // With no size in the config, the feed view spans the screen width and is 130 dp high.
        assertEquals(OpenUtils.getScreenWidth(activity), view.getLayoutParams().width);
        assertEquals(OpenUtils.dp2px(activity, 130), view.getLayoutParams().height);
        activity.setContentView(view);
        view.performClick();
        // The view tagged close goes to the dislike listener, which records the first item with
        // its text.
        view.findViewWithTag("close").performClick();
        assertEquals(Arrays.asList("success", "renderSuccess", "show", "click", "item0:不感兴趣"), events);
        assertEquals(Arrays.asList("show:7:j-feed:560", "click:7:j-feed:560"), unionEvents(2));
    }

    @Test
    public void splashIsPricedRenderedShownInItsContainerAndReported() throws Exception {
        ChannelStandIn.prices.put("j-splash", "1500");
        new JdSplashAd().loadAd3(activity, tracker("j-splash"), new DMAdConfig(), this);
        idle();
        assertEquals(1200, ad.getBidPrice());
        ad.setSplashAdListener(this);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ad.showSplashAd(container);
        idle();
        // showSplashAd adds the ad view as the container's first child.
        View view = container.getChildAt(0);
        view.performClick();
        view.findViewWithTag("close").performClick();
        assertEquals(Arrays.asList("loadSuccess", "renderSuccess:京东", "show", "click", "close:2"), events);
        assertEquals(Arrays.asList("show:7:j-splash:1200", "click:7:j-splash:1200"), unionEvents(2));
    }

    @Test
    public void branchesAndFailuresReachTheListeners() {
        ChannelStandIn.prices.put("j-ok", "300");
        ChannelStandIn.prices.put("j-zero", "0");
        ChannelStandIn.prices.put("j-norender", "300");
        ChannelStandIn.renderErrors.put("j-norender", "no view");
        ChannelStandIn.loadErrors.put("j-error", "boom");
        DMAdConfig sized = new DMAdConfig();
        sized.viewWidth = 300;
        sized.viewHeight = 200;
        // After idle, callbacks come in load order, so the expected list follows these calls. The
        // 300 feed succeeds, the 0 price and the load error fail, and the render error reaches
        // both the template listener set on unrendered and the load listener.
        new JdFeedAd().loadAd2(activity, tracker("j-ok"), sized, this);
        new JdFeedAd().loadAd2(activity, tracker("j-zero"), sized, this);
        new JdFeedAd().loadAd2(activity, tracker("j-error"), sized, this);
        JdFeedAd unrendered = new JdFeedAd();
        unrendered.loadAd2(activity, tracker("j-norender"), sized, this);
        unrendered.templateAd.setTemplateAdListener((DMTemplateAd.AdListener) this);
        idle();
        // The sized config gives the rendered view 300 by 200 dp, converted to pixels.
        ad.setTemplateAdListener((DMTemplateAd.AdListener) this);
        ad.startRender();
        assertEquals(OpenUtils.dp2px(activity, 300), ad.getView().getLayoutParams().width);
        assertEquals(OpenUtils.dp2px(activity, 200), ad.getView().getLayoutParams().height);
        // For splash, a zero price fails the load yet still renders, and a load error fails. The
        // render-error case loads and then fails render; showing it afterwards closes with type 2.
        new JdSplashAd().loadAd3(activity, tracker("j-zero"), sized, this);
        new JdSplashAd().loadAd3(activity, tracker("j-error"), sized, this);
        new JdSplashAd().loadAd3(activity, tracker("j-norender"), sized, this);
        idle();
        ad.setSplashAdListener(this);
        ad.showSplashAd(new FrameLayout(activity));
        JdSplashAd rendered = new JdSplashAd();
        rendered.loadAd3(activity, tracker("j-ok"), sized, this);
        idle();
        ad.setSplashAdListener(this);
        // Showing the rendered ad with a null container is expected to give close:2 and no show
        // event.
        ad.showSplashAd(null);
        assertEquals(Arrays.asList("success", "failed:信息流广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = 0",
                "failed:boom", "renderFail:信息流广告渲染失败,msg: no view",
                "failed:信息流广告渲染失败,msg: no view", "renderSuccess",
                "loadFail:开屏广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = 0",
                "renderSuccess:京东", // the SDK still renders the refused ad; the aggregator has dropped it
                "loadFail:boom",
                "loadSuccess", "renderFail:no view", "close:2",
                "loadSuccess", "renderSuccess:京东", "close:2"), events);
    }
}
