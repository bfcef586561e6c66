/*
 * Wraps a Baidu express (template) ad load behind the SDK's TemplateAd contract. loadAd stores the
 * tracker and request listener and builds an anonymous TemplateAd whose methods route bidding
 * reports, listener registration, rendering and teardown back to this object's fields. It then
 * starts an asynchronous load that reports to ExpressLoadListener. That listener and its handlers
 * read and write the public fields of this instance. The static notify helpers log a reason and
 * pass failures to the render or request listener.
 */
package com.bririvan.sdk.ad;

import android.content.Context;

import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.bririvan.sdk.common.bean.TemplateAd;
import com.bririvan.sdk.common.code.DMAdBiddingCode;
import com.bririvan.sdk.common.code.ErrorResult;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.base.ChannelBaseAd;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;
import com.bririvan.sdk.platform.utils.OpenUtils;

import java.util.List;

public class BaiduExpressAd extends ChannelBaseAd {
    /**
     * Set by ExpressLoadListener.onNativeLoad once a response with a price level arrives. It is
     * null before that and after destroy, which is why startRender checks it.
     */
    public ExpressResponse expressResponse;
    /**
     * Registered through templateAd.setTemplateAdListener and may stay null if the caller never
     * registers one, so every use is null-checked.
     */
    public DMTemplateAd.AdListener adListener;
    public DMTemplateAd.DislikeAdListener dislikeListener;
    public ChannelAdRequestListener requestListener;
    public ChannelAdTracker tracker;
    public TemplateAd templateAd;

    public void loadAd(Context context,
                       ChannelAdTracker tracker,
                       ChannelAdRequestListener requestListener) {
        try {
            this.tracker = tracker;
            this.requestListener = requestListener;
            // This TemplateAd is what the request listener receives on success. It must exist
            // before the load starts because onNativeLoad sets its bid price.
            this.templateAd = new TemplateAd() {
                @Override
                public void biddingSuccess(long price) {
                    platformAdBiddingSuccessReport(context, BaiduExpressAd.this.tracker, "百度->信息流->应用层竞价成功->");
                }

                @Override
                public void biddingFailed(long price, DMAdBiddingCode code) {
                    platformAdBiddingFailedReport(context, BaiduExpressAd.this.tracker, "百度->信息流->应用层竞价失败->");
                }

                // Drops the tracker and releases the Baidu response. A later startRender then
                // reports a render failure instead of rendering.
                @Override
                public void destroy() {
                    if (BaiduExpressAd.this.tracker != null) {
                        BaiduExpressAd.this.tracker = null;
                    }
                    if (BaiduExpressAd.this.expressResponse != null) {
                        BaiduExpressAd.this.expressResponse.destroy();
                        BaiduExpressAd.this.expressResponse = null;
                    }
                }

                @Override
                public void setDislikeAdListener(DMTemplateAd.DislikeAdListener dislikeAdListener) {
                    BaiduExpressAd.this.dislikeListener = dislikeAdListener;
                }

                @Override
                public void setTemplateAdListener(DMTemplateAd.AdListener adListener) {
                    BaiduExpressAd.this.adListener = adListener;
                }

                // Works only after onNativeLoad has stored a response. The outcome arrives later
                // through ExpressInteractionHandler.onAdRenderSuccess or onAdRenderFail, and a
                // synchronous exception becomes a render-fail callback.
                @Override
                public void startRender() {
                    try {
                        if (BaiduExpressAd.this.expressResponse != null) {
                            AdReporter.info("信息流广告->开始渲染");
                            BaiduExpressAd.this.expressResponse.render();
                        } else {
                            notifyRenderFail(BaiduExpressAd.this, "广告对象为空,渲染失败");
                        }
                    } catch (Throwable th) {
                        notifyRenderFail(BaiduExpressAd.this, "渲染出现异常: " + th);
                    }
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> unionFailTrackers,
                                                 ChannelAdTracker tracker,
                                                 long price,
                                                 DMAdBiddingCode code) {
                    // The caller's list must be non-null and mutable, since a tracker built from
                    // the passed tracker is appended to it.
                    unionFailTrackers.add(OpenUtils.createChannelTracker(tracker, "聚合SDK->百度->信息流->组装竞价失败Tracker->"));
                }
            };
            // The tracker's channel code id is the Baidu placement. A null tracker throws here,
            // and the catch below reports it through onFailed with that null tracker.
            new BaiduNativeManager(context, tracker.getChannelCodeId()).loadExpressAd(
                    new RequestParameters.Builder().build(), new ExpressLoadListener(this, context));
        } catch (Exception e) {
            if (requestListener != null) {
                requestListener.onFailed(tracker, "信息流广告->请求异常: " + e);
            }
        }
    }

    /**
     * Always logs the reason. The error code comes from ErrorResult.failed() rather than from the
     * channel.
     */
    public static void notifyRenderFail(BaiduExpressAd ad, String reason) {
        AdReporter.error("信息流广告->" + reason);
        DMTemplateAd.AdListener adListener = ad.adListener;
        if (adListener != null) {
            adListener.onRenderFail(ErrorResult.failed(), reason);
        }
    }

    /**
     * Reports with ad.tracker, which is null after destroy.
     */
    public static void notifyLoadFail(BaiduExpressAd ad, String reason) {
        AdReporter.error("信息流广告->" + reason);
        ChannelAdRequestListener requestListener = ad.requestListener;
        if (requestListener != null) {
            requestListener.onFailed(ad.tracker, reason);
        }
    }
}
