/*
 * Stand-in for Kuaishou's ad SDK interface KsInterstitialAd: shown as a plain view over the
 * activity's content; exposure when shown, click when clicked, close from its close view
 * (tag "ks_close").
 */
package com.kwad.sdk.api;

import android.app.Activity;

public class KsInterstitialAd {
    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdClosed();
    }

    private final int ecpm;
    private AdInteractionListener listener;

    KsInterstitialAd(int ecpm) {
        this.ecpm = ecpm;
    }

    public int getECPM() {
        return ecpm;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showInterstitialAd(Activity activity) {
        KsAdSDK.showOverlay(activity, () -> listener.onAdClicked(), () -> listener.onAdClosed());
        listener.onAdShow();
    }
}
