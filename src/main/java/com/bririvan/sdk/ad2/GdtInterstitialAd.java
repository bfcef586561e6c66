/*
 * Requests one interstitial ad from the channel SDK and wraps it in a TemplateAd that the
 * aggregation layer prices, renders, shows and destroys. loadAd builds the wrapper first, then the
 * SDK ad. The SDK listener reports the request outcome: onADReceive prices the ad and calls
 * onSuccess, and onNoAD calls onFailed. Render, exposure, click and close events go to the
 * interaction listener that the caller sets on the wrapper. The wrapper and the SDK listener share
 * the instance fields and a one-element render flag, so startRender stays silent once the SDK has
 * reported a render result.
 */
package com.bririvan.sdk.ad2;

import android.app.Activity;
import android.content.Context;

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
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class GdtInterstitialAd extends ChannelBaseAd {

    /**
     * Created in loadAd and cleared by the wrapper's destroy; after that, showInteractionAd and
     * startRender take their missing-ad branches.
     */
    public UnifiedInterstitialAD interstitialAd;

    public TemplateAd templateAd;

    public ChannelAdTracker adTracker;
    /**
     * Kept on the instance because the SDK callbacks that report the request outcome run after
     * loadAd has returned.
     */
    public ChannelAdRequestListener requestListener;

    /**
     * Set through setTemplateAdListener; every event callback checks it for null, so events that
     * arrive before it is set are dropped.
     */
    public DMTemplateAd.AdInteractionListener adListener;

    /**
     * Only starts the request; the result arrives later through the listener. A non-Activity
     * Context or an exception during setup is the exception to this, and is reported to the
     * listener before loadAd returns.
     */
    public void loadAd(Context context, ChannelAdTracker adTracker, ChannelAdRequestListener listener) {
        try {
            // Set once the channel SDK has reported a render result, so startRender does not report again
            final boolean[] renderReported = {false};
            this.requestListener = listener;
            this.adTracker = adTracker;
            // The SDK constructor below takes an Activity, so any other Context fails the request
            // without creating the SDK ad.
            if (!(context instanceof Activity)) {
                if (listener != null) {
                    listener.onFailed(adTracker, "传入的Context必须是Activity");
                }
                return;
            }
            templateAd = new TemplateAd() {
                @Override
                public void setTemplateAdListener(DMTemplateAd.AdInteractionListener listener) {
                    adListener = listener;
                }

                @Override
                public void startRender() {
                    // With no listener set, nothing is reported and renderReported stays false, so a later
                    // SDK render result is still delivered. Readiness depends on isValid at the
                    // moment of the call.
                    if (adListener != null && !renderReported[0]) {
                        if (templateAd != null && interstitialAd != null && interstitialAd.isValid()) {
                            templateAd.setReady(true);
                            adListener.onRenderSuccess();
                        } else {
                            adListener.onRenderFail(ErrorResult.failed(), "插屏广告回调对象为空,渲染失败");
                        }
                    }
                }

                @Override
                public void showInteractionAd(Activity activity) {
                    // The show call is posted to the activity's UI thread, so this method can
                    // return before the ad appears.
                    if (interstitialAd != null && OpenUtils.checkActivity(activity)) {
                        activity.runOnUiThread(this::show);
                    } else {
                        AdReporter.error("插屏广告对象为空,无法调用显示接口");
                    }
                }

                // An exception from the SDK show is logged and swallowed; no listener callback
                // reports it.
                private void show() {
                    try {
                        interstitialAd.show();
                    } catch (Throwable t) {
                        AdReporter.error("插屏曝光异常: " + t);
                    }
                }

                // Releases the SDK ad and drops the tracker; later bidding, exposure and click
                // reports then receive a null tracker.
                @Override
                public void destroy() {
                    if (GdtInterstitialAd.this.adTracker != null) {
                        GdtInterstitialAd.this.adTracker = null;
                    }
                    if (interstitialAd != null) {
                        interstitialAd.destroy();
                        interstitialAd = null;
                    }

                }

                @Override
                public void biddingSuccess(long bidPrice) {
                    platformAdBiddingSuccessReport(context, GdtInterstitialAd.this.adTracker, "GDT->插屏->应用层竞价成功->");
                }

                @Override
                public void biddingFailed(long winPrice, DMAdBiddingCode code) {
                    platformAdBiddingFailedReport(context, GdtInterstitialAd.this.adTracker, "GDT->插屏->应用层竞价失败->");
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackerList, ChannelAdTracker adTracker, long winPrice, DMAdBiddingCode code) {
                    // Builds the tracker from the adTracker parameter, not from the field, so it
                    // does not depend on whether destroy has run.
                    dspTrackerList.add(OpenUtils.createChannelTracker(adTracker, "聚合SDK->GDT->插屏->组装竞价失败Tracker->"));
                }
            };
            // The callbacks below fire after loadAD starts the request.
            interstitialAd = new UnifiedInterstitialAD((Activity) context, adTracker.getChannelCodeId(), new UnifiedInterstitialADListener() {

                @Override
                public void onADReceive() {
                    try {
                        if (requestListener != null
                                && interstitialAd != null
                                && templateAd != null) {
                            // An eCPM below 1, for example 0, fails the request instead of
                            // entering bidding.
                            int price = interstitialAd.getECPM();
                            if (price < 1) {
                                notifyFailed(GdtInterstitialAd.this, "插屏广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = " + price);
                                return;
                            }

                            int coe;
                            // If destroy has already cleared the tracker, 0 is passed as the ratio
                            // and no prices are recorded on a tracker.
                            if (GdtInterstitialAd.this.adTracker != null) {
                                coe = GdtInterstitialAd.this.adTracker.priceRatio;
                            } else {
                                coe = 0;
                            }
                            long bidPrice = getPrice(price, coe);
                            if (GdtInterstitialAd.this.adTracker != null) {
                                GdtInterstitialAd.this.adTracker.setPrice(price);
                                GdtInterstitialAd.this.adTracker.setBidPrice(bidPrice);
                                GdtInterstitialAd.this.adTracker.setBidTs(getTime());
                            }

                            AdReporter.info("插屏广告原价 = " + price + " 分,现价 = " + bidPrice + " 分");

                            // The bid price is stored on the wrapper before onSuccess, so the
                            // receiver can read it at once.
                            templateAd.setBidPrice(bidPrice);
                            requestListener.onSuccess(templateAd, GdtInterstitialAd.this.adTracker);

                            return;
                        }
                        // Reached when the request listener, the SDK ad or the wrapper is null;
                        // notifyFailed still reports only when a request listener exists.
                        notifyFailed(GdtInterstitialAd.this, "插屏对象为空,无法回调请求成功");
                    } catch (Throwable t) {
                        notifyFailed(GdtInterstitialAd.this, "请求处理异常: " + t);
                    }
                }

                @Override
                public void onVideoCached() {
                    AdReporter.debug("插屏视频广告，视频素材下载完成");
                }


                @Override
                public void onADOpened() {

                }
                @Override
                public void onADExposure() {
                    if (adListener != null) {
                        adListener.onAdShow();
                    }
                    platformAdShowReport(context, GdtInterstitialAd.this.adTracker, "GDT->插屏->曝光事件->");
                }

                @Override
                public void onADClicked() {
                    if (adListener != null) {
                        adListener.onAdClick();
                    }
                    platformAdClickReport(context, GdtInterstitialAd.this.adTracker, "GDT->插屏->点击事件->");
                }

                @Override
                public void onADLeftApplication() {

                }

                @Override
                public void onADClosed() {
                    AdReporter.debug("插屏\u2f34告\u2eda\u2faf关闭");
                    if (adListener != null) {
                        adListener.onAdClose();
                    }
                }

                @Override
                public void onRenderSuccess() {
                    if (adListener != null) {
                        // Set before branching so that a later startRender does not report a
                        // second result.
                        renderReported[0] = true;
                        if (templateAd != null) {
                            templateAd.setReady(true);
                            adListener.onRenderSuccess();
                        } else {
                            adListener.onRenderFail(ErrorResult.failed(), "插屏广告模版对象为空,渲染失败");
                        }
                    }
                }

                @Override
                public void onRenderFail() {
                    if (adListener != null) {
                        renderReported[0] = true;
                        adListener.onRenderFail(ErrorResult.failed(), "插屏广告渲染失败");
                    }
                }

                @Override
                public void onNoAD(AdError adError) {
                    // A null error gives an empty message.
                    String msg = adError != null ? adError.getErrorMsg() : "";
                    AdReporter.error("插屏广告请求失败,msg= " + msg);
                    if (requestListener != null) {
                        requestListener.onFailed(GdtInterstitialAd.this.adTracker, msg);
                    }
                }
            });
            interstitialAd.loadAD();

        } catch (Throwable t) {
            if (listener != null) {
                listener.onFailed(adTracker, "插屏广告请求异常: " + t);
            }
        }
    }

    /**
     * Common failure path: logs the message, then reports it with the instance's current tracker,
     * which is null after destroy.
     */
    public static void notifyFailed(GdtInterstitialAd ad, String msg) {
        AdReporter.error(msg);
        if (ad.requestListener != null) {
            ad.requestListener.onFailed(ad.adTracker, msg);
        }
    }
}
