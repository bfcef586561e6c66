/*
 * Stand-in for GDT's (Tencent) ad SDK interface UnifiedInterstitialADListener: the callbacks of an
 * interstitial ad.
 */
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialADListener {
    void onADReceive();

    void onVideoCached();

    void onADOpened();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADClosed();

    void onRenderSuccess();

    void onRenderFail();

    void onNoAD(AdError error);
}
