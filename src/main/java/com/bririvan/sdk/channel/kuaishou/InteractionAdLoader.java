/*
 * Requests one Kuaishou interstitial for a channel code id, wraps it in a TemplateAd and hands
 * that to the request listener with a bid price, or reports the failure. The TemplateAd is built
 * before the request, so its methods close over this loader's fields, which the load callback
 * fills in later. Rendering only checks that an ad is loaded. Showing passes the caller's Activity
 * to Kuaishou on the UI thread. Show, click and close events are forwarded to the listener the
 * caller set, and show and click are also reported with the tracker.
 */
package com.bririvan.sdk.channel.kuaishou;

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
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;

import java.util.List;

/**
 * Kuaishou's interstitial as a TemplateAd: one ad loaded and priced, shown on the Activity handed
 * to showInteractionAd, exposure, click and close forwarded.
 */
public class InteractionAdLoader extends ChannelBaseAd {
    /**
     * The wrapper given to the request listener; it exists before the request, so the load
     * callback can set its bid price.
     */
    public TemplateAd templateAd;
    /**
     * Null until the load callback takes the first returned ad; cleared by destroy.
     */
    public KsInterstitialAd interstitialAd;
    /**
     * A field so the Kuaishou callbacks and notifyFailed can reach it after loadAd returns.
     */
    public ChannelAdRequestListener requestListener;
    /**
     * Passed back with each success, failure and report; null after destroy.
     */
    public ChannelAdTracker tracker;
    /**
     * Set by setTemplateAdListener; startRender only logs while it is null.
     */
    public DMTemplateAd.AdInteractionListener adListener;

    /**
     * Stores tracker and listener before building anything, because the callbacks read the fields;
     * setup exceptions go to the listener parameter.
     */
    public void loadAd(final Context context, ChannelAdTracker channelAdTracker, ChannelAdRequestListener listener) {
        try {
            tracker = channelAdTracker;
            requestListener = listener;
            templateAd = new TemplateAd() {
                @Override
                public void setTemplateAdListener(DMTemplateAd.AdInteractionListener listener) {
                    adListener = listener;
                }

                @Override
                public void startRender() {
                    // With no listener, nothing is marked ready and nobody is told.
                    if (adListener == null) {
                        AdReporter.error("插屏广告渲染回调为空,无法回调");
                    } else if (interstitialAd != null) {
                        // Nothing is built here; an interstitial is ready as soon as it has
                        // loaded, and ready is set before onRenderSuccess.
                        templateAd.setReady(true);
                        adListener.onRenderSuccess();
                    } else {
                        adListener.onRenderFail(ErrorResult.failed(), "插屏广告对象为空,渲染失败");
                    }
                }

                @Override
                public void showInteractionAd(Activity activity) {
                    // Needs both a loaded ad and an Activity that passes OpenUtils.checkActivity;
                    // otherwise it only logs, and no listener is told.
                    if (interstitialAd != null && OpenUtils.checkActivity(activity)) {
                        // Kuaishou's show call runs on the Activity's UI thread; an exception
                        // there is logged and not forwarded.
                        activity.runOnUiThread(() -> {
                            try {
                                interstitialAd.showInterstitialAd(activity);
                            } catch (Throwable t) {
                                AdReporter.error("插屏曝光异常: " + t);
                            }
                        });
                    } else {
                        AdReporter.error("插屏广告对象为空,无法调用显示接口");
                    }
                }

                @Override
                public void destroy() {
                    // Drops the tracker and the ad; the listener stays set.
                    tracker = null;
                    interstitialAd = null;
                }

                @Override
                public void biddingSuccess(long bidPrice) {
                    // Prices are not passed on; only the tracker goes into the report.
                    platformAdBiddingSuccessReport(context, tracker, "快手->插屏->应用层竞价成功->");
                }

                @Override
                public void biddingFailed(long winPrice, DMAdBiddingCode code) {
                    platformAdBiddingFailedReport(context, tracker, "快手->插屏->应用层竞价失败->");
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackers, ChannelAdTracker adTracker, long winPrice, DMAdBiddingCode code) {
                    // Adds a loss tracker built from the given tracker to the shared list that the
                    // caller reports as one batch.
                    dspTrackers.add(OpenUtils.createChannelTracker(adTracker, "聚合SDK->快手->插屏->组装竞价失败Tracker->"));
                }
            };
            // The placement id is the channel code id parsed as a long; a parse failure ends in
            // the outer catch.
            KsScene scene = new KsScene.Builder(Long.parseLong(channelAdTracker.getChannelCodeId())).build();
            KsAdSDK.getLoadManager().loadInterstitialAd(scene, new KsLoadManager.InterstitialAdListener() {
                @Override
                public void onError(int code, String msg) {
                    AdReporter.error("插屏广告请求失败, code= " + code + " ,msg= " + msg);
                    if (requestListener != null) {
                        requestListener.onFailed(tracker, msg);
                    }
                }

                @Override
                public void onInterstitialAdLoad(List<KsInterstitialAd> ads) {
                    try {
                        // With no listener the result is dropped.
                        if (requestListener == null) {
                            return;
                        }
                        // Only the first ad is used; null or empty fails just below.
                        interstitialAd = ads != null && !ads.isEmpty() ? ads.get(0) : null;
                        if (interstitialAd == null) {
                            notifyFailed(InteractionAdLoader.this, "渠道返回的插屏广告为空");
                            return;
                        }
                        int price = interstitialAd.getECPM();
                        // An eCPM under 1, such as 0, keeps the ad out of bidding; 1 or more goes
                        // on.
                        if (price < 1) {
                            notifyFailed(InteractionAdLoader.this, "插屏广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = " + price);
                            return;
                        }
                        // recordBid turns the raw eCPM into the price this ad bids with.
                        long bidPrice = recordBid(tracker, price, "插屏广告");
                        // Click and show are forwarded if a listener is set and are reported
                        // either way; close is only forwarded.
                        interstitialAd.setAdInteractionListener(new KsInterstitialAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                if (adListener != null) {
                                    adListener.onAdClick();
                                }
                                platformAdClickReport(context, tracker, "快手->插屏->点击事件->");
                            }

                            @Override
                            public void onAdShow() {
                                if (adListener != null) {
                                    adListener.onAdShow();
                                }
                                platformAdShowReport(context, tracker, "快手->插屏->曝光事件->");
                            }

                            @Override
                            public void onAdClosed() {
                                if (adListener != null) {
                                    adListener.onAdClose();
                                }
                            }
                        });
                        // The price is set before onSuccess, so the listener sees it.
                        templateAd.setBidPrice(bidPrice);
                        requestListener.onSuccess(templateAd, tracker);
                    } catch (Throwable t) {
                        notifyFailed(InteractionAdLoader.this, "请求处理异常: " + t);
                    }
                }
            });
        } catch (Throwable t) {
            if (listener != null) {
                listener.onFailed(channelAdTracker, "插屏广告请求异常: " + t);
            }
        }
    }

    /**
     * Logs the message and passes it, with the current tracker, to the loader's request listener
     * if there is one.
     */
    public static void notifyFailed(InteractionAdLoader loader, String msg) {
        AdReporter.error(msg);
        if (loader.requestListener != null) {
            loader.requestListener.onFailed(loader.tracker, msg);
        }
    }
}
