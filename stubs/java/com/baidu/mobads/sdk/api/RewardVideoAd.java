/*
 * Stand-in for Baidu's ad SDK class RewardVideoAd: loads a reward video of a slot from the
 * stand-in inventory (com.bririvan.stubs.ChannelStandIn) and answers on the main looper. show()
 * lays a plain View over the activity it was made with; display fires show, then the video's
 * completion and reward; a click fires a click, its close button a close.
 */
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bririvan.stubs.ChannelStandIn;

public class RewardVideoAd {
    private final Context context;
    private final String adPlaceId;
    private final RewardVideoAdListener listener;
    private String ecpmLevel;
    private boolean loaded;
    private View view;

    public RewardVideoAd(Context context, String adPlaceId, RewardVideoAdListener listener) {
        this.context = context;
        this.adPlaceId = adPlaceId;
        this.listener = listener;
    }

    public void setShowDialogOnSkip(boolean showDialogOnSkip) {
    }

    public void setUserId(String userId) {
    }

    public void setExtraInfo(String extraInfo) {
    }

    public void load() {
        ChannelStandIn.post(() -> {
            String error = ChannelStandIn.loadErrors.get(adPlaceId);
            ecpmLevel = ChannelStandIn.prices.get(adPlaceId);
            if (error != null || ecpmLevel == null) {
                listener.onAdFailed(error != null ? error : ChannelStandIn.NO_AD);
            } else {
                loaded = true;
                listener.onAdLoaded();
                listener.onVideoDownloadSuccess();
            }
        });
    }

    public String getECPMLevel() {
        return ecpmLevel;
    }

    public boolean isReady() {
        return loaded && view == null;
    }

    public void show() {
        view = ChannelStandIn.adView(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, () -> {
            listener.onAdShow();
            ChannelStandIn.post(() -> {
                listener.playCompletion();
                listener.onRewardVerify(true);
            });
        }, listener::onAdClick, () -> {
            ChannelStandIn.remove(view);
            listener.onAdClose(1f);
        });
        if (context instanceof Activity) {
            ChannelStandIn.showOver((Activity) context, view);
        }
    }

    public interface RewardVideoAdListener {
        void onAdShow();

        void onAdClick();

        void onAdLoaded();

        void onAdFailed(String reason);

        void onAdSkip(float playProgress);

        void onAdClose(float playProgress);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onRewardVerify(boolean rewardVerify);
    }
}
