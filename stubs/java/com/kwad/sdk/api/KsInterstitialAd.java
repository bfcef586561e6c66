/*
 * Stand-in for Kuaishou's ad SDK interface KsInterstitialAd: shown as a plain view over the
 * activity's content; exposure when shown, click when clicked, close from its close view
 * (tag "ks_close").
 */
package com.kwad.sdk.api;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
        FrameLayout view = new FrameLayout(activity);
        View close = new View(activity);
        close.setTag("ks_close");
        view.addView(close, new FrameLayout.LayoutParams(48, 48));
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked();
            }
        });
        close.setOnClickListener(v -> {
            ((ViewGroup) view.getParent()).removeView(view);
            if (listener != null) {
                listener.onAdClosed();
            }
        });
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onAdShow();
        }
    }
}
