package com.bririvan.sdk.platform.interfaces.channel;

import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;

/**
 * A channel's answer to a reward video or splash request: loaded, then rendered.
 */
public interface ChannelAdLoadListener {
    void onLoadSuccess(DMTemplateAd ad, ChannelAdTracker tracker);

    void onLoadFail(ChannelAdTracker tracker, String msg);

    void onRenderSuccess(DMTemplateAd ad, String channel);

    void onRenderFail(int code, String msg);

    void onLoadCancel(String msg);
}
