/*
 * Connects the splash image load to the channel listener. On success it gives the ad the splash
 * root view, marks it ready and reports a render success. On failure it hands off to
 * SplashAdView's render-fail path.
 */
package com.bririvan.sdk.feed;

import com.bririvan.sdk.common.bean.TemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdLoadListener;
import com.bririvan.sdk.util.ImageLoadListener;

/**
 * The splash's image: once it is set the ad is rendered, else the render fails.
 */
public class ImageLoadCallback implements ImageLoadListener {
    public SplashAdView adView;
    public TemplateAd templateAd;

    public ImageLoadCallback(SplashAdView adView, TemplateAd templateAd) {
        this.adView = adView;
        this.templateAd = templateAd;
    }

    @Override
    public boolean onSuccess() {
        templateAd.setView(adView.rootView);
        templateAd.setReady(true);
        // When no listener is set, the ad is still marked ready but nobody is told.
        ChannelAdLoadListener listener = adView.channelListener;
        if (listener != null) {
            listener.onRenderSuccess(templateAd, "星联");
        }
        return true;
    }

    @Override
    public boolean onFailed(String msg) {
        SplashAdView.forwardRenderFail(adView, msg);
        return true;
    }
}
