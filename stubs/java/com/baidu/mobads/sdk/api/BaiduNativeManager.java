/*
 * Stand-in for Baidu's ad SDK class BaiduNativeManager: loads express (feed) ads of a slot from
 * the stand-in inventory (com.bririvan.stubs.ChannelStandIn) and answers on the main looper.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;

import com.bririvan.stubs.ChannelStandIn;

import java.util.Collections;
import java.util.List;

public class BaiduNativeManager {
    private final Context context;
    private final String adPlaceId;

    public BaiduNativeManager(Context context, String adPlaceId) {
        this.context = context;
        this.adPlaceId = adPlaceId;
    }

    /**
     * Answers from the ChannelStandIn maps on the main looper and ignores the parameters, where
     * Baidu's SDK requests ads over the network.
     */
    public void loadExpressAd(RequestParameters parameters, ExpressAdListener listener) {
        ChannelStandIn.post(() -> {
            String error = ChannelStandIn.loadErrors.get(adPlaceId);
            String price = ChannelStandIn.prices.get(adPlaceId);
            if (error != null) {
                listener.onNativeFail(ChannelStandIn.ERROR_CODE, error, null);
            } else if (price == null) {
                listener.onNoAd(ChannelStandIn.NO_AD_CODE, ChannelStandIn.NO_AD, null);
            } else {
                List<ExpressResponse> ads = Collections.singletonList(new ExpressResponse(context, adPlaceId, price));
                listener.onNativeLoad(ads);
            }
        });
    }

    public interface ExpressAdListener {
        void onLpClosed();

        void onNativeFail(int code, String msg, ExpressResponse response);

        void onVideoDownloadFailed();

        void onVideoDownloadSuccess();

        void onNoAd(int code, String msg, ExpressResponse response);

        void onNativeLoad(List<ExpressResponse> responses);
    }
}
