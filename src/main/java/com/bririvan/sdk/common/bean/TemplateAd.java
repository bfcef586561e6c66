package com.bririvan.sdk.common.bean;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;

/**
 * Base of every ad handle. Each channel adapter overrides what its format does; the rest does
 * nothing. Its state is private, so the adapters' anonymous subclasses keep reading their own
 * fields of the same names.
 */
public abstract class TemplateAd implements DMTemplateAd {
    private View adView;
    private boolean adReady;
    private long adBidPrice;

    @Override
    public long getBidPrice() {
        return adBidPrice;
    }

    public void setBidPrice(long bidPrice) {
        this.adBidPrice = bidPrice;
    }

    @Override
    public View getView() {
        return adView;
    }

    public void setView(View view) {
        this.adView = view;
    }

    @Override
    public boolean isReady() {
        return adReady;
    }

    public void setReady(boolean ready) {
        this.adReady = ready;
    }

    @Override
    public void setTemplateAdListener(AdListener listener) {
    }

    @Override
    public void setTemplateAdListener(AdInteractionListener listener) {
    }

    @Override
    public void setDislikeAdListener(DislikeAdListener listener) {
    }

    @Override
    public void setRewardAdListener(RewardAdListener listener) {
    }

    @Override
    public void setSplashAdListener(SplashAdListener listener) {
    }

    @Override
    public void startRender() {
    }

    @Override
    public void showInteractionAd(Activity activity) {
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
    }

    @Override
    public void showSplashAd(ViewGroup container) {
    }

    @Override
    public void destroy() {
    }
}
