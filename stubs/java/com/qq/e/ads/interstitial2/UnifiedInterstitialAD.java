/*
 * Stand-in for GDT's (Tencent) ad SDK class UnifiedInterstitialAD: loads an interstitial of a slot
 * from the stand-in inventory (com.bririvan.stubs.ChannelStandIn), answers on the main looper with
 * the ad, then its render result, and shows it as a plain View over the activity: display fires
 * opened and exposure, a click a click, its close button a close.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bririvan.stubs.ChannelStandIn;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private String ecpm;
    private boolean loaded;
    private View view;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        ChannelStandIn.post(() -> {
            String error = ChannelStandIn.loadErrors.get(posId);
            ecpm = ChannelStandIn.prices.get(posId);
            if (error != null || ecpm == null) {
                listener.onNoAD(error != null ? new AdError(ChannelStandIn.ERROR_CODE, error)
                        : new AdError(ChannelStandIn.NO_AD_CODE, ChannelStandIn.NO_AD));
                return;
            }
            loaded = true;
            listener.onADReceive();
            if (ChannelStandIn.renderErrors.containsKey(posId)) {
                listener.onRenderFail();
            } else {
                listener.onRenderSuccess();
            }
        });
    }

    public int getECPM() {
        return Integer.parseInt(ecpm);
    }

    public boolean isValid() {
        return loaded;
    }

    public void show() {
        view = ChannelStandIn.adView(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, () -> {
            listener.onADOpened();
            listener.onADExposure();
        }, listener::onADClicked, () -> {
            ChannelStandIn.remove(view);
            listener.onADClosed();
        });
        ChannelStandIn.showOver(activity, view);
    }

    public void destroy() {
        loaded = false;
        ChannelStandIn.remove(view);
    }
}
