/*
 * Requests one Kuaishou feed ad for a channel code id, wraps it in a TemplateAd and hands that to
 * the request listener with a bid price, or reports why it failed. loadAd builds the TemplateAd
 * before sending the request, so its render, bidding and destroy methods close over this loader's
 * fields. The Kuaishou load callback later fills feedAd and connects the ad's events to whatever
 * listener the caller has set on the TemplateAd. The view is built only when the caller calls
 * startRender after onSuccess. The tracker field goes with every success, failure and report.
 */
package com.bririvan.sdk.channel.kuaishou;

import android.content.Context;

import com.bririvan.sdk.common.bean.TemplateAd;
import com.bririvan.sdk.common.code.DMAdBiddingCode;
import com.bririvan.sdk.common.code.ErrorResult;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.base.ChannelBaseAd;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;

import java.util.List;

/**
 * Kuaishou's feed ad as a TemplateAd: one ad loaded and priced, its view built on startRender,
 * exposure, click and dislike forwarded.
 */
public class FeedAdLoader extends ChannelBaseAd {
    /**
     * The wrapper given to the request listener; it exists before the request is sent, so the load
     * callback can set its bid price.
     */
    public TemplateAd templateAd;
    /**
     * Null until the load callback takes the first returned ad; startRender reads it and destroy
     * clears it.
     */
    public KsFeedAd feedAd;
    /**
     * Kept as a field so the Kuaishou callbacks and notifyFailed can reach it after loadAd has
     * returned.
     */
    public ChannelAdRequestListener requestListener;
    /**
     * Passed back with each success, failure and report; after destroy, reports carry null.
     */
    public ChannelAdTracker tracker;
    /**
     * Set through setTemplateAdListener; while it is null, startRender only logs.
     */
    public DMTemplateAd.AdListener adListener;
    public DMTemplateAd.DislikeAdListener dislikeListener;

    /**
     * Tracker and listener are stored first, because the callbacks read the fields, not the
     * parameters. An exception during setup, such as a code id that Long.parseLong rejects, goes
     * to the listener parameter.
     */
    public void loadAd(final Context context, ChannelAdTracker channelAdTracker, DMAdConfig adConfig, ChannelAdRequestListener listener) {
        try {
            tracker = channelAdTracker;
            requestListener = listener;
            templateAd = new TemplateAd() {
                @Override
                public void startRender() {
                    try {
                        // With no listener there is nobody to tell, so no view is built and the ad
                        // is not marked ready.
                        if (adListener == null) {
                            AdReporter.error("信息流广告渲染回调为空,无法回调");
                        } else if (feedAd != null) {
                            // The view comes from the loaded ad and the context given to loadAd;
                            // ready is set before onRenderSuccess, so the caller sees a ready ad
                            // inside that callback.
                            templateAd.setView(feedAd.getFeedView(context));
                            templateAd.setReady(true);
                            adListener.onRenderSuccess();
                        } else {
                            adListener.onRenderFail(ErrorResult.failed(), "信息流广告对象为空,渲染失败");
                        }
                    } catch (Throwable t) {
                        AdReporter.error("开始渲染出现异常: " + t);
                        adListener.onRenderFail(ErrorResult.failed(), "开始渲染出现异常: " + t);
                    }
                }

                @Override
                public void setTemplateAdListener(DMTemplateAd.AdListener listener) {
                    adListener = listener;
                }

                @Override
                public void setDislikeAdListener(DMTemplateAd.DislikeAdListener listener) {
                    dislikeListener = listener;
                }

                @Override
                public void destroy() {
                    // Only the tracker and the ad are dropped; the listeners stay set.
                    tracker = null;
                    feedAd = null;
                }

                @Override
                public void biddingSuccess(long bidPrice) {
                    // The bid price is not passed on; the report uses this ad's tracker only.
                    platformAdBiddingSuccessReport(context, tracker, "快手->信息流->应用层竞价成功->");
                }

                @Override
                public void biddingFailed(long winPrice, DMAdBiddingCode code) {
                    platformAdBiddingFailedReport(context, tracker, "快手->信息流->应用层竞价失败->");
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackers, ChannelAdTracker adTracker, long winPrice, DMAdBiddingCode code) {
                    // Adds a loss tracker built from the given tracker, not the field, to the
                    // shared list that the caller reports as one batch.
                    dspTrackers.add(OpenUtils.createChannelTracker(adTracker, "聚合SDK->快手->信息流->组装竞价失败Tracker->"));
                }
            };
            // The Kuaishou placement id is the channel code id as a long.
            KsScene.Builder scene = new KsScene.Builder(Long.parseLong(channelAdTracker.getChannelCodeId()));
            // The width is given in dp and converted to pixels; when it is zero or less, Kuaishou
            // picks the width.
            if (adConfig.getViewWidth() > 0) {
                scene.width(OpenUtils.dp2px(context, adConfig.getViewWidth()));
            }
            KsAdSDK.getLoadManager().loadConfigFeedAd(scene.build(), new KsLoadManager.FeedAdListener() {
                @Override
                public void onError(int code, String msg) {
                    AdReporter.error("信息流广告请求失败, code= " + code + " ,msg= " + msg);
                    if (requestListener != null) {
                        requestListener.onFailed(tracker, msg);
                    }
                }

                @Override
                public void onFeedAdLoad(List<KsFeedAd> ads) {
                    try {
                        // With no listener the result is dropped and no interaction listener is
                        // set.
                        if (requestListener == null) {
                            return;
                        }
                        // Only the first ad counts; a null or empty list fails just below.
                        feedAd = ads != null && !ads.isEmpty() ? ads.get(0) : null;
                        if (feedAd == null) {
                            notifyFailed(FeedAdLoader.this, "渠道返回的信息流广告为空");
                            return;
                        }
                        int price = feedAd.getECPM();
                        // An eCPM below 1 keeps the ad out of bidding: ecpm 0 fails here, ecpm 1
                        // goes on to recordBid.
                        if (price < 1) {
                            notifyFailed(FeedAdLoader.this, "信息流广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = " + price);
                            return;
                        }
                        // recordBid takes the raw eCPM and returns the price this TemplateAd bids
                        // with.
                        long bidPrice = recordBid(tracker, price, "信息流广告");
                        // Click and show reach the caller's listener if one is set and are
                        // reported to the platform either way; dislike is only forwarded.
                        feedAd.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                if (adListener != null) {
                                    adListener.onAdClick();
                                }
                                platformAdClickReport(context, tracker, "快手->信息流->点击事件->");
                            }

                            @Override
                            public void onAdShow() {
                                if (adListener != null) {
                                    adListener.onAdShow();
                                }
                                platformAdShowReport(context, tracker, "快手->信息流->曝光事件->");
                            }

                            @Override
                            public void onDislikeClicked() {
                                if (dislikeListener != null) {
                                    dislikeListener.onItemClick(0, "不感兴趣");
                                }
                            }
                        });
                        // The price is set before onSuccess, so the listener already sees it.
                        templateAd.setBidPrice(bidPrice);
                        requestListener.onSuccess(templateAd, tracker);
                    } catch (Throwable t) {
                        notifyFailed(FeedAdLoader.this, "请求处理异常: " + t);
                    }
                }
            });
        } catch (Throwable t) {
            if (listener != null) {
                listener.onFailed(channelAdTracker, "信息流广告请求异常: " + t);
            }
        }
    }

    /**
     * Logs the message and passes it, with the loader's current tracker, to its request listener
     * if there is one.
     */
    public static void notifyFailed(FeedAdLoader loader, String msg) {
        AdReporter.error(msg);
        if (loader.requestListener != null) {
            loader.requestListener.onFailed(loader.tracker, msg);
        }
    }
}
