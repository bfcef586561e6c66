/*
 * Stand-in for GDT's (Tencent) ad SDK class RewardVideoAD: loads a reward video of a slot from the
 * stand-in inventory (com.bririvan.stubs.ChannelStandIn), answers on the main looper, and shows it
 * once as a plain View over the activity: display fires show and exposure, then the reward (with
 * the slot's reward map) and the video's completion; a click fires a click, its close button a close.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bririvan.stubs.ChannelStandIn;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;

public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;
    public ServerSideVerificationOptions serverSideVerificationOptions;
    private String ecpm;
    private boolean loaded;
    private boolean shown;
    private View view;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.serverSideVerificationOptions = options;
    }

    public void loadAD() {
        ChannelStandIn.post(() -> {
            String error = ChannelStandIn.loadErrors.get(posId);
            ecpm = ChannelStandIn.prices.get(posId);
            if (error != null || ecpm == null) {
                listener.onError(error != null ? new AdError(ChannelStandIn.ERROR_CODE, error)
                        : new AdError(ChannelStandIn.NO_AD_CODE, ChannelStandIn.NO_AD));
                return;
            }
            loaded = true;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public int getECPM() {
        return Integer.parseInt(ecpm);
    }

    public boolean isValid() {
        return loaded;
    }

    public boolean hasShown() {
        return shown;
    }

    public void showAD(Activity activity) {
        shown = true;
        view = ChannelStandIn.adView(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, () -> {
            listener.onADShow();
            listener.onADExpose();
            ChannelStandIn.post(() -> {
                listener.onReward(new HashMap<>(ChannelStandIn.rewards.getOrDefault(posId, new HashMap<>())));
                listener.onVideoComplete();
            });
        }, listener::onADClick, () -> {
            ChannelStandIn.remove(view);
            listener.onADClose();
        });
        ChannelStandIn.showOver(activity, view);
    }
}
