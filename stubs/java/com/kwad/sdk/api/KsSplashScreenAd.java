/*
 * Stand-in for Kuaishou's ad SDK interface KsSplashScreenAd: a plain view that fires show start
 * when attached and show end 5 s later, click when clicked, skip from its skip view (tag "ks_skip").
 */
package com.kwad.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view is a blank frame holding a 48 px skip view, unlike the real SDK, which draws the ad's
 * creative inside it.
 */
public class KsSplashScreenAd {
    public interface SplashScreenAdInteractionListener {
        void onAdClicked();

        void onAdShowStart();

        void onAdShowEnd();

        void onSkippedAd();
    }

    private final int ecpm;

    KsSplashScreenAd(int ecpm) {
        this.ecpm = ecpm;
    }

    public int getECPM() {
        return ecpm;
    }

    public View getView(Context context, SplashScreenAdInteractionListener listener) {
        FrameLayout view = new FrameLayout(context);
        View skip = new View(context);
        skip.setTag("ks_skip");
        view.addView(skip, new FrameLayout.LayoutParams(48, 48));
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable end = listener::onAdShowEnd;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listener.onAdShowStart();
                handler.postDelayed(end, 5000);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view.setOnClickListener(v -> listener.onAdClicked());
        skip.setOnClickListener(v -> {
            handler.removeCallbacks(end);
            listener.onSkippedAd();
        });
        return view;
    }
}
