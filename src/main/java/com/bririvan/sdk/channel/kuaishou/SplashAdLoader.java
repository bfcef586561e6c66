/*
 * Loads one Kuaishou splash ad for a channel code id, wraps it in a TemplateAd and reports it
 * through a load listener. The view is built in the load callback right after onLoadSuccess, then
 * onRenderSuccess follows. showSplashAd adds that view to the caller's container. Show and click
 * are forwarded to the splash listener and reported with the tracker. Every ending goes through
 * notifyClose with a type: 1 for a skip, and 2 when the ad ends or fails to show.
 */
package com.bririvan.sdk.channel.kuaishou;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bririvan.sdk.common.bean.TemplateAd;
import com.bririvan.sdk.common.code.DMAdBiddingCode;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.base.ChannelBaseAd;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdLoadListener;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;

import java.util.List;

/**
 * Kuaishou's splash as a TemplateAd: one ad loaded, priced and rendered into its view, shown in
 * the container handed to showSplashAd, show, click, skip (1) and end (2) forwarded.
 */
public class SplashAdLoader extends ChannelBaseAd {
    /**
     * The wrapper the load listener receives; it exists before the request, so the callback can
     * price it.
     */
    public TemplateAd splashTemplateAd;
    /**
     * The rendered splash view; null until getView returns and again after destroy. showSplashAd
     * needs it.
     */
    public View view;
    /**
     * A field so the Kuaishou callbacks and notifyFailed can reach it after loadAd returns.
     */
    public ChannelAdLoadListener loadListener;
    /**
     * Sent with each load result and report; null after destroy.
     */
    public ChannelAdTracker tracker;
    /**
     * Set by setSplashAdListener; notifyClose and the event forwards skip it while it is null.
     */
    public DMTemplateAd.SplashAdListener splashListener;

    /**
     * Stores tracker and listener first, because the callbacks read the fields; setup exceptions
     * go to onLoadFail on the listener parameter.
     */
    public void loadAd(final Context context, ChannelAdTracker channelAdTracker, DMAdConfig adConfig, ChannelAdLoadListener listener) {
        try {
            tracker = channelAdTracker;
            loadListener = listener;
            splashTemplateAd = new TemplateAd() {
                @Override
                public void showSplashAd(ViewGroup container) {
                    // Without a view or a container there is nothing to show, so the caller hears
                    // close type 2 instead of waiting.
                    if (view == null || container == null) {
                        AdReporter.error("开屏展示失败,展示容器或展示View为空,展示View是否为空: " + (view == null));
                        notifyClose(SplashAdLoader.this, 2);
                        return;
                    }
                    // addView is posted to the container's UI thread; a failure there also closes
                    // with type 2.
                    container.post(() -> {
                        try {
                            container.addView(view);
                        } catch (Throwable t) {
                            AdReporter.error("开屏广告曝光异常: " + t);
                            notifyClose(SplashAdLoader.this, 2);
                        }
                    });
                }

                @Override
                public void setSplashAdListener(DMTemplateAd.SplashAdListener listener) {
                    splashListener = listener;
                }

                @Override
                public void destroy() {
                    // Drops the tracker and the view; the listener stays set.
                    tracker = null;
                    view = null;
                }

                @Override
                public void biddingSuccess(long bidPrice) {
                    // Prices are not passed on; the report uses this ad's tracker.
                    platformAdBiddingSuccessReport(context, tracker, "快手->开屏->应用层竞价成功->");
                }

                @Override
                public void biddingFailed(long winPrice, DMAdBiddingCode code) {
                    platformAdBiddingFailedReport(context, tracker, "快手->开屏->应用层竞价失败->");
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackers, ChannelAdTracker adTracker, long winPrice, DMAdBiddingCode code) {
                    // Adds a loss tracker from the given tracker to the shared list that the
                    // caller reports as one batch.
                    dspTrackers.add(OpenUtils.createChannelTracker(adTracker, "聚合SDK->快手->开屏->组装竞价失败Tracker->"));
                }
            };
            // The placement id is the channel code id parsed as a long; a parse failure ends in
            // the outer catch.
            KsScene scene = new KsScene.Builder(Long.parseLong(channelAdTracker.getChannelCodeId())).build();
            KsAdSDK.getLoadManager().loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
                @Override
                public void onError(int code, String msg) {
                    AdReporter.error("开屏广告请求失败, code= " + code + " ,msg= " + msg);
                    if (loadListener != null) {
                        loadListener.onLoadFail(tracker, msg);
                    }
                }

                @Override
                public void onSplashScreenAdLoad(KsSplashScreenAd ad) {
                    try {
                        // With no listener the result is dropped.
                        if (loadListener == null) {
                            return;
                        }
                        if (ad == null) {
                            notifyFailed(SplashAdLoader.this, "渠道返回的开屏广告为空");
                            return;
                        }
                        int price = ad.getECPM();
                        // An eCPM under 1 keeps the ad out of bidding: ecpm 0 fails, ecpm 1 goes
                        // on to recordBid.
                        if (price < 1) {
                            notifyFailed(SplashAdLoader.this, "开屏广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = " + price);
                            return;
                        }
                        // recordBid turns the raw eCPM into the price set on the TemplateAd before
                        // onLoadSuccess.
                        long bidPrice = recordBid(tracker, price, "开屏广告");
                        splashTemplateAd.setBidPrice(bidPrice);
                        loadListener.onLoadSuccess(splashTemplateAd, tracker);
                        // The view exists only after onLoadSuccess has returned, so showSplashAd
                        // called from inside that callback finds view null and closes with type 2.
                        view = ad.getView(context, new KsSplashScreenAd.SplashScreenAdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                if (splashListener != null) {
                                    splashListener.onAdClick();
                                }
                                platformAdClickReport(context, tracker, "快手->开屏->点击事件->");
                            }

                            @Override
                            public void onAdShowStart() {
                                if (splashListener != null) {
                                    splashListener.onAdShow();
                                }
                                platformAdShowReport(context, tracker, "快手->开屏->曝光事件->");
                            }

                            @Override
                            public void onAdShowEnd() {
                                // The ad playing to its end closes with type 2.
                                notifyClose(SplashAdLoader.this, 2);
                            }

                            @Override
                            public void onSkippedAd() {
                                // A user skip closes with type 1.
                                notifyClose(SplashAdLoader.this, 1);
                            }
                        });
                        // Ready is set before onRenderSuccess, so the caller may show the ad from
                        // that callback.
                        splashTemplateAd.setReady(true);
                        loadListener.onRenderSuccess(splashTemplateAd, "快手");
                    } catch (Throwable t) {
                        notifyFailed(SplashAdLoader.this, "请求处理异常: " + t);
                    }
                }
            });
        } catch (Throwable t) {
            if (listener != null) {
                listener.onLoadFail(channelAdTracker, "开屏广告请求异常: " + t);
            }
        }
    }

    /**
     * Logs the message and passes it, with the current tracker, to the loader's load listener if
     * there is one.
     */
    public static void notifyFailed(SplashAdLoader loader, String msg) {
        AdReporter.error(msg);
        if (loader.loadListener != null) {
            loader.loadListener.onLoadFail(loader.tracker, msg);
        }
    }

    /**
     * Passes the close type to the splash listener, if one is set; in this class the type is 1 for
     * a skip and 2 for an end or a failure to show.
     */
    public static void notifyClose(SplashAdLoader loader, int type) {
        if (loader.splashListener != null) {
            loader.splashListener.onAdClose(type);
        }
    }
}
