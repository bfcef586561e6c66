package com.bririvan.sdk.platform.interfaces.channel;

import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;

/**
 * A channel's answer to a feed or interstitial request.
 */
public interface ChannelAdRequestListener {
    void onSuccess(DMTemplateAd ad, ChannelAdTracker tracker);

    void onFailed(ChannelAdTracker tracker, String msg);

    void onCancel(String msg);
}
