/*
 * Stand-in for Baidu's ad SDK class ExpressInterstitialAd: loads an interstitial of a slot from
 * the stand-in inventory (com.bririvan.stubs.ChannelStandIn), answers on the main looper (a slot
 * with a render error fails to cache its media), and shows it as a plain View over the activity:
 * display fires exposure, a click a click, its close button a close.
 */
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bririvan.stubs.ChannelStandIn;

public class ExpressInterstitialAd {
    private final String adPlaceId;
    private ExpressInterstitialListener listener;
    private String ecpmLevel;
    private boolean loaded;
    private View view;

    public ExpressInterstitialAd(Context context, String adPlaceId) {
        this.adPlaceId = adPlaceId;
    }

    public void setDialogFrame(boolean dialogFrame) {
    }

    public void setLoadListener(ExpressInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        ChannelStandIn.post(() -> {
            String error = ChannelStandIn.loadErrors.get(adPlaceId);
            ecpmLevel = ChannelStandIn.prices.get(adPlaceId);
            if (error != null) {
                listener.onAdFailed(ChannelStandIn.ERROR_CODE, error);
            } else if (ecpmLevel == null) {
                listener.onNoAd(ChannelStandIn.NO_AD_CODE, ChannelStandIn.NO_AD);
            } else {
                loaded = true;
                listener.onADLoaded();
                if (ChannelStandIn.renderErrors.containsKey(adPlaceId)) {
                    listener.onAdCacheFailed();
                } else {
                    listener.onAdCacheSuccess();
                }
            }
        });
    }

    public String getECPMLevel() {
        return ecpmLevel;
    }

    public boolean isReady() {
        return loaded && view == null;
    }

    public void show(Activity activity) {
        view = ChannelStandIn.adView(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                () -> listener.onADExposed(), () -> listener.onAdClick(), () -> {
                    ChannelStandIn.remove(view);
                    listener.onAdClose();
                });
        ChannelStandIn.showOver(activity, view);
    }

    public void destroy() {
        loaded = false;
        ChannelStandIn.remove(view);
    }
}
