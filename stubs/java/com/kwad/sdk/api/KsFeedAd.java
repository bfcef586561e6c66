/*
 * Stand-in for Kuaishou's ad SDK interface KsFeedAd: a plain view of the scene's width that
 * fires exposure when attached, click when clicked and dislike when long-clicked.
 */
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The feed view is a blank View with a fixed 300 px height, unlike the real SDK, which renders the
 * ad's creative at its own size.
 */
public class KsFeedAd {
    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onDislikeClicked();
    }

    private final int ecpm;
    private final KsScene scene;
    private AdInteractionListener listener;

    KsFeedAd(int ecpm, KsScene scene) {
        this.ecpm = ecpm;
        this.scene = scene;
    }

    public int getECPM() {
        return ecpm;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getFeedView(Context context) {
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(scene.width > 0 ? scene.width : ViewGroup.LayoutParams.MATCH_PARENT, 300));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked();
            }
        });
        view.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onDislikeClicked();
            }
            return true;
        });
        return view;
    }
}
