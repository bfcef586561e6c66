/*
 * Loads one Kuaishou reward video for a channel code id and wraps it in a TemplateAd. Unlike feed
 * and interstitial, success is reported through a load listener in two steps: onLoadSuccess with
 * the bid price, then onRenderSuccess at once, with no render call needed. The caller's user id
 * and extra go into the request, so Kuaishou can return them with the reward. Showing runs on the
 * Activity's UI thread. Click, show, completion, close and reward are forwarded to the reward
 * listener set on the TemplateAd, and click and show are also reported with the tracker.
 */
package com.bririvan.sdk.channel.kuaishou;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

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
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kuaishou's reward video as a TemplateAd: one ad loaded, priced and rendered, shown on an
 * Activity, show, click, completion, reward (its extra map as a Bundle) and close forwarded.
 */
public class RewardVideoAdLoader extends ChannelBaseAd {
    /**
     * The wrapper the load listener receives; it exists before the request, so the callback can
     * price it.
     */
    public TemplateAd templateAd;
    /**
     * Null until the load callback takes the first returned ad; showRewardVideoAd checks it.
     */
    public KsRewardVideoAd rewardVideoAd;
    /**
     * A field so the Kuaishou callbacks and notifyFailed can reach it after loadAd returns.
     */
    public ChannelAdLoadListener loadListener;
    /**
     * Sent with each load result and report; after destroy, reports carry null.
     */
    public ChannelAdTracker tracker;
    /**
     * Set by setRewardAdListener; every forwarded event is skipped while it is null.
     */
    public DMTemplateAd.RewardAdListener rewardListener;

    /**
     * Stores tracker and listener first, because the callbacks read the fields; setup exceptions
     * go to onLoadFail on the listener parameter.
     */
    public void loadAd(final Context context, ChannelAdTracker channelAdTracker, DMAdConfig adConfig, ChannelAdLoadListener listener) {
        try {
            tracker = channelAdTracker;
            loadListener = listener;
            templateAd = new TemplateAd() {
                @Override
                public void setRewardAdListener(DMTemplateAd.RewardAdListener listener) {
                    rewardListener = listener;
                }

                @Override
                public void showRewardVideoAd(Activity activity) {
                    // A missing ad or an Activity that fails OpenUtils.checkActivity ends in
                    // onVideoError, not an exception, so the caller always gets an answer.
                    if (rewardVideoAd == null || !OpenUtils.checkActivity(activity)) {
                        AdReporter.error("激励视频广告显示失败");
                        if (rewardListener != null) {
                            rewardListener.onVideoError();
                        }
                        return;
                    }
                    // Kuaishou's show call runs on the UI thread; an exception there also becomes
                    // onVideoError.
                    activity.runOnUiThread(() -> {
                        try {
                            rewardVideoAd.showRewardVideoAd(activity);
                        } catch (Throwable t) {
                            AdReporter.error("激励视频曝光异常: " + t);
                            if (rewardListener != null) {
                                rewardListener.onVideoError();
                            }
                        }
                    });
                }

                @Override
                public void destroy() {
                    // Clears only the tracker, so later reports from this ad carry null.
                    tracker = null;
                }

                @Override
                public void biddingSuccess(long bidPrice) {
                    // Prices are not passed on; the report uses this ad's tracker.
                    platformAdBiddingSuccessReport(context, tracker, "快手->激励视频->应用层竞价成功->");
                }

                @Override
                public void biddingFailed(long winPrice, DMAdBiddingCode code) {
                    platformAdBiddingFailedReport(context, tracker, "快手->激励视频->应用层竞价失败->");
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackers, ChannelAdTracker adTracker, long winPrice, DMAdBiddingCode code) {
                    // Adds a loss tracker from the given tracker to the shared list that the
                    // caller reports as one batch.
                    dspTrackers.add(OpenUtils.createChannelTracker(adTracker, "聚合SDK->快手->激励视频->组装竞价失败Tracker->"));
                }
            };
            // The placement id is the channel code id as a long; a non-numeric id ends in the
            // outer catch.
            KsScene.Builder scene = new KsScene.Builder(Long.parseLong(channelAdTracker.getChannelCodeId()));
            // The user id and extra come back with the reward.
            if (!TextUtils.isEmpty(adConfig.getUserId()) || !TextUtils.isEmpty(adConfig.getExtra())) {
                Map<String, String> extraData = new HashMap<>();
                extraData.put("thirdUserId", adConfig.getUserId());
                extraData.put("extraData", adConfig.getExtra());
                scene.setRewardCallbackExtraData(extraData);
            }
            KsAdSDK.getLoadManager().loadRewardVideoAd(scene.build(), new KsLoadManager.RewardVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    AdReporter.error("激励视频广告请求失败, code= " + code + " ,msg= " + msg);
                    if (loadListener != null) {
                        loadListener.onLoadFail(tracker, msg);
                    }
                }

                @Override
                public void onRewardVideoAdLoad(List<KsRewardVideoAd> ads) {
                    try {
                        // With no listener the result is dropped and no events are connected.
                        if (loadListener == null) {
                            return;
                        }
                        // Only the first ad is used; null or empty fails just below.
                        rewardVideoAd = ads != null && !ads.isEmpty() ? ads.get(0) : null;
                        if (rewardVideoAd == null) {
                            notifyFailed(RewardVideoAdLoader.this, "渠道返回的激励视频广告为空");
                            return;
                        }
                        int price = rewardVideoAd.getECPM();
                        // An eCPM under 1 keeps the ad out of bidding: ecpm 0 fails, ecpm 1 goes
                        // on.
                        if (price < 1) {
                            notifyFailed(RewardVideoAdLoader.this, "激励视频广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = " + price);
                            return;
                        }
                        // recordBid takes the raw eCPM and returns the price the TemplateAd bids
                        // with.
                        long bidPrice = recordBid(tracker, price, "激励视频");
                        rewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                if (rewardListener != null) {
                                    rewardListener.onAdClick();
                                }
                                platformAdClickReport(context, tracker, "快手->激励视频->点击事件->");
                            }

                            @Override
                            public void onPageDismiss() {
                                if (rewardListener != null) {
                                    rewardListener.onAdClose();
                                }
                            }

                            @Override
                            public void onVideoPlayStart() {
                                if (rewardListener != null) {
                                    rewardListener.onAdShow();
                                }
                                platformAdShowReport(context, tracker, "快手->激励视频->曝光事件->");
                            }

                            @Override
                            public void onVideoPlayEnd() {
                                if (rewardListener != null) {
                                    rewardListener.onVideoComplete();
                                }
                            }

                            @Override
                            public void onRewardVerify(Map<String, Object> extraInfo) {
                                if (rewardListener == null) {
                                    return;
                                }
                                Bundle bundle = new Bundle();
                                if (extraInfo != null) {
                                    for (Map.Entry<String, Object> entry : extraInfo.entrySet()) {
                                        bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                                    }
                                }
                                rewardListener.onRewardArrived(true, bundle);
                            }
                        });
                        // Order matters: the price is set before onLoadSuccess, and ready is set
                        // before onRenderSuccess, so each callback sees a complete ad.
                        templateAd.setBidPrice(bidPrice);
                        loadListener.onLoadSuccess(templateAd, tracker);
                        templateAd.setReady(true);
                        loadListener.onRenderSuccess(templateAd, "快手");
                    } catch (Throwable t) {
                        notifyFailed(RewardVideoAdLoader.this, "请求处理异常: " + t);
                    }
                }
            });
        } catch (Throwable t) {
            if (listener != null) {
                listener.onLoadFail(channelAdTracker, "激励视频广告请求异常: " + t);
            }
        }
    }

    /**
     * Logs the message and passes it, with the current tracker, to the loader's load listener if
     * there is one.
     */
    public static void notifyFailed(RewardVideoAdLoader loader, String msg) {
        AdReporter.error(msg);
        if (loader.loadListener != null) {
            loader.loadListener.onLoadFail(loader.tracker, msg);
        }
    }
}
