/*
 * Declares the calls on an ad that won or lost a round: its bid, the bidding outcome, a listener
 * per format, rendering, showing and release. Each format has its own listener type and show
 * method.
 */
package com.bririvan.sdk.platform.interfaces.ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bririvan.sdk.common.code.DMAdBiddingCode;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;

import java.util.List;

/**
 * The ad handle the app gets: priced, rendered on request, then shown.
 */
public interface DMTemplateAd {
    /**
     * The bid made from the channel's price; CachedAd stores it as its price.
     */
    long getBidPrice();

    View getView();

    boolean isReady();

    void setTemplateAdListener(AdListener listener);

    /**
     * This overload is chosen by listener type, and this listener adds onAdClose to AdListener's
     * calls.
     */
    void setTemplateAdListener(AdInteractionListener listener);

    void setDislikeAdListener(DislikeAdListener listener);

    void setRewardAdListener(RewardAdListener listener);

    void setSplashAdListener(SplashAdListener listener);

    void startRender();

    void showInteractionAd(Activity activity);

    void showRewardVideoAd(Activity activity);

    void showSplashAd(ViewGroup container);

    void destroy();

    void biddingSuccess(long price);

    void biddingFailed(long price, DMAdBiddingCode code);

    /**
     * Like biddingFailed, but it also receives the round's union trackers and this ad's own
     * tracker.
     */
    void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackers, ChannelAdTracker tracker, long price, DMAdBiddingCode code);

    interface AdListener {
        void onAdShow();

        void onAdClick();

        void onRenderSuccess();

        void onRenderFail(int code, String msg);
    }

    interface AdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRenderSuccess();

        void onRenderFail(int code, String msg);
    }

    interface DislikeAdListener {
        void onShow();

        void onItemClick(int position, String value);

        void onClose();
    }

    interface RewardAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onSkipVideo();

        void onRewardArrived(boolean arrived, Bundle extra);
    }

    interface SplashAdListener {
        void onAdShow();

        void onAdClick();

        // 1: skipped, 2: finished or closed.
        void onAdClose(int type);
    }
}
