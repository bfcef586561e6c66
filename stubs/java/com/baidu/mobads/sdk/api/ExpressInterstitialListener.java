/*
 * Stand-in for Baidu's ad SDK interface ExpressInterstitialListener: the callbacks of an express
 * interstitial ad.
 */
package com.baidu.mobads.sdk.api;

public interface ExpressInterstitialListener {
    void onADLoaded();

    void onAdFailed(int code, String msg);

    void onAdCacheSuccess();

    void onAdCacheFailed();

    void onADExposed();

    void onADExposureFailed();

    void onAdClick();

    void onAdClose();

    void onLpClosed();

    void onNoAd(int code, String msg);
}
