/*
 * Attached to the loaded ExpressResponse by ExpressLoadListener. It turns Baidu exposure, click
 * and render callbacks into calls on the caller's AdListener and into the SDK's show and click
 * reports. The listener, tracker and response are read from the shared BaiduExpressAd at each
 * event.
 */
package com.bririvan.sdk.ad;

import android.view.View;

import com.baidu.mobads.sdk.api.ExpressResponse;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.base.ChannelBaseAd;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;

public class ExpressInteractionHandler implements ExpressResponse.ExpressInteractionListener {
    public final ExpressLoadListener listener;

    public ExpressInteractionHandler(
            ExpressLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdUnionClick() {
        AdReporter.debug("联盟官网点击回调");
    }

    @Override
    public void onAdExposed() {
        DMTemplateAd.AdListener adListener;
        if ((adListener = listener.ad.adListener) != null) {
            adListener.onAdShow();
        }
        // Sent even when no AdListener is registered, so exposure is reported regardless of the
        // caller.
        ChannelBaseAd.platformAdShowReport(listener.context, listener.ad.tracker, "百度->信息流->曝光事件->");
    }

    @Override
    public void onAdClick() {
        DMTemplateAd.AdListener adListener;
        if ((adListener = listener.ad.adListener) != null) {
            adListener.onAdClick();
        }
        ChannelBaseAd.platformAdClickReport(listener.context, listener.ad.tracker, "百度->信息流->点击事件->");
    }

    /**
     * Success is passed on only if the response is still ready for this context. The rendered view
     * is stored on templateAd and templateAd is marked ready before onRenderSuccess, so the caller
     * can display it at once. A missing piece or an expired ad is reported as a render failure
     * instead.
     */
    @Override
    public void onAdRenderSuccess(View view, float width, float height) {
        try {
            DMTemplateAd.AdListener adListener;
            if (listener.context != null &&
                    (adListener = listener.ad.adListener) != null &&
                    listener.ad.templateAd != null &&
                    listener.ad.expressResponse != null &&
                    listener.ad.expressResponse.isReady(listener.context)) {
                listener.ad.templateAd.setView(listener.ad.expressResponse.getExpressAdView());
                listener.ad.templateAd.setReady(true);
                adListener.onRenderSuccess();
            } else {
                BaiduExpressAd.notifyRenderFail(listener.ad, "广告过期或回调对象为空");
            }
        } catch (Throwable th) {
            BaiduExpressAd.notifyRenderFail(listener.ad, "渲染完成后处理异常: " + th);
        }
    }

    @Override
    public void onAdRenderFail(View view, String reason, int code) {
        DMTemplateAd.AdListener adListener;
        if ((adListener = listener.ad.adListener) != null) {
            // Unlike notifyRenderFail, this passes the channel's own code and reason through
            // unchanged.
            adListener.onRenderFail(code, reason);
        }
    }
}
