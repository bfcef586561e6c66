/*
 * Stand-in for Kuaishou's ad SDK interface KsLoadManager: each load is answered on the main
 * looper from KsAdSDK.inventory, with one ad priced at the position's eCPM or an error.
 */
package com.kwad.sdk.api;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

/**
 * Answers come from a local map without any network request, unlike the real SDK, which fetches
 * ads from Kuaishou's servers.
 */
public class KsLoadManager {
    public static final int NO_AD = 40003;

    public interface FeedAdListener {
        void onError(int code, String msg);

        void onFeedAdLoad(List<KsFeedAd> ads);
    }

    public interface InterstitialAdListener {
        void onError(int code, String msg);

        void onInterstitialAdLoad(List<KsInterstitialAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);
    }

    public interface SplashScreenAdListener {
        void onError(int code, String msg);

        void onSplashScreenAdLoad(KsSplashScreenAd ad);
    }

    public void loadConfigFeedAd(KsScene scene, FeedAdListener listener) {
        answer(scene, ecpm -> listener.onFeedAdLoad(Collections.singletonList(new KsFeedAd(ecpm, scene))), listener::onError);
    }

    public void loadInterstitialAd(KsScene scene, InterstitialAdListener listener) {
        answer(scene, ecpm -> listener.onInterstitialAdLoad(Collections.singletonList(new KsInterstitialAd(ecpm))), listener::onError);
    }

    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
        answer(scene, ecpm -> listener.onRewardVideoAdLoad(Collections.singletonList(new KsRewardVideoAd(ecpm, scene))), listener::onError);
    }

    public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
        answer(scene, ecpm -> listener.onSplashScreenAdLoad(new KsSplashScreenAd(ecpm)), listener::onError);
    }

    private static void answer(KsScene scene, IntConsumer onAd, BiConsumer<Integer, String> onError) {
        KsAdSDK.post(() -> {
            Integer ecpm = KsAdSDK.inventory.get(scene.posId);
            if (ecpm == null) {
                onError.accept(NO_AD, "暂无广告: " + scene.posId);
            } else {
                onAd.accept(ecpm);
            }
        });
    }
}
