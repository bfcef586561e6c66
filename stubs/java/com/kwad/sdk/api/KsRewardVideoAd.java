/*
 * Stand-in for Kuaishou's ad SDK interface KsRewardVideoAd: shown as a plain view over the
 * activity's content; play start when shown, then play end and the reward (with the scene's
 * extra data) on the main looper; click when clicked, dismiss from its close view (tag "ks_close").
 */
package com.kwad.sdk.api;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class KsRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayStart();

        void onVideoPlayEnd();

        void onRewardVerify(Map<String, Object> extraInfo);
    }

    private final int ecpm;
    private final KsScene scene;
    private RewardAdInteractionListener listener;

    KsRewardVideoAd(int ecpm, KsScene scene) {
        this.ecpm = ecpm;
        this.scene = scene;
    }

    public int getECPM() {
        return ecpm;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        KsAdSDK.showOverlay(activity, () -> listener.onAdClicked(), () -> listener.onPageDismiss());
        listener.onVideoPlayStart();
        KsAdSDK.post(() -> {
            listener.onVideoPlayEnd();
            Map<String, Object> extra = new HashMap<>();
            if (scene.rewardCallbackExtraData != null) {
                extra.putAll(scene.rewardCallbackExtraData);
            }
            listener.onRewardVerify(extra);
        });
    }
}
