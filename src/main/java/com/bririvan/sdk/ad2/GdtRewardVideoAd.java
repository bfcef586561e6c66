/*
 * Requests a reward video from the channel SDK, wraps it in a TemplateAd and reports load, render
 * and playback outcomes. loadAd builds the wrapper, then the SDK ad and its listener. It then
 * attaches server-side verification data from the config when there is any, and starts loading.
 * Load success is reported only from onVideoCached: the ad is priced, onLoadSuccess is sent, and
 * then onRenderSuccess or onRenderFail depending on isValid at that moment. Playback events go to
 * the reward listener that the caller sets on the wrapper, and are dropped while it is null.
 */
package com.bririvan.sdk.ad2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bririvan.sdk.common.bean.TemplateAd;
import com.bririvan.sdk.common.code.DMAdBiddingCode;
import com.bririvan.sdk.common.code.ErrorResult;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.base.ChannelBaseAd;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdLoadListener;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.bririvan.sdk.util.LogUtil;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;

import java.util.List;
import java.util.Map;

public class GdtRewardVideoAd extends ChannelBaseAd {
    public TemplateAd templateAd;
    public RewardVideoAD rewardVideoAd;
    public ChannelAdTracker adTracker;
    /**
     * Receives the load and render outcome; kept on the instance because the SDK reports
     * asynchronously.
     */
    public ChannelAdLoadListener loadListener;
    /**
     * Set through setRewardAdListener; every playback callback checks it for null before use.
     */
    public DMTemplateAd.RewardAdListener rewardListener;

    /**
     * A null adTracker or dmAdConfig throws inside the try block and is reported through
     * onLoadFail rather than propagating.
     */
    public void loadAd(Context context, ChannelAdTracker adTracker, DMAdConfig dmAdConfig, ChannelAdLoadListener listener) {
        try {

            this.loadListener = listener;
            this.adTracker = adTracker;
            templateAd = new TemplateAd() {
                @Override
                public void setRewardAdListener(DMTemplateAd.RewardAdListener listener) {
                    rewardListener = listener;
                }

                @Override
                public void showRewardVideoAd(Activity activity) {
                    try {
                        // The show is refused, and onVideoError is sent instead, when the activity
                        // fails the check or the SDK ad is missing, invalid or already shown. For
                        // example, a second call after a completed show fails on hasShown.
                        if (!OpenUtils.checkActivity(activity)
                                || rewardVideoAd == null
                                || !rewardVideoAd.isValid()
                                || rewardVideoAd.hasShown()) {
                            AdReporter.error("激励视频广告显示失败");
                            if (rewardListener != null) {
                                rewardListener.onVideoError();
                            }
                            return;
                        }
                        // Posted to the UI thread, so the checks above can pass while the show
                        // itself still fails later inside show.
                        activity.runOnUiThread(() -> show(activity));
                    } catch (Throwable t) {
                        AdReporter.error("激励视频显示异常: " + t);
                        if (rewardListener != null) {
                            rewardListener.onVideoError();
                        }
                    }
                }

                // Unlike the refusal path, a failure here happens on the UI thread after
                // showRewardVideoAd has returned, and it is reported through onVideoError.
                private void show(Activity activity) {
                    try {
                        rewardVideoAd.showAD(activity);
                    } catch (Throwable t) {
                        AdReporter.error("激励视频曝光异常: " + t);
                        if (rewardListener != null) {
                            rewardListener.onVideoError();
                        }
                    }
                }

                // Only the tracker reference is dropped; later bidding, exposure and click reports
                // then receive a null tracker.
                @Override
                public void destroy() {
                    if (GdtRewardVideoAd.this.adTracker != null) {
                        GdtRewardVideoAd.this.adTracker = null;
                    }
                }

                @Override
                public void biddingSuccess(long bidPrice) {
                    platformAdBiddingSuccessReport(context, GdtRewardVideoAd.this.adTracker, "GDT->激励视频->应用层竞价成功->");
                }

                @Override
                public void biddingFailed(long winPrice, DMAdBiddingCode code) {
                    platformAdBiddingFailedReport(context, GdtRewardVideoAd.this.adTracker, "GDT->激励视频->应用层竞价失败->");
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackerList, ChannelAdTracker adTracker, long winPrice, DMAdBiddingCode code) {
                    dspTrackerList.add(OpenUtils.createChannelTracker(adTracker, "聚合SDK->GDT->激励视频->组装竞价失败Tracker->"));
                }
            };
            rewardVideoAd = new RewardVideoAD(context, adTracker.getChannelCodeId(), new RewardVideoADListener() {

                @Override
                public void onADShow() {
                }

                @Override
                public void onADExpose() {
                    AdReporter.info("激励视频曝光");

                    if (rewardListener != null) {
                        rewardListener.onAdShow();
                    }

                    // The report is given the application context rather than the context that was
                    // passed in.
                    platformAdShowReport(context.getApplicationContext(), GdtRewardVideoAd.this.adTracker, "GDT->激励视频->曝光事件->");
                }

                @Override
                public void onReward(Map<String, Object> map) {
                    AdReporter.info("激励视频广告激励发放");

                    if (rewardListener != null) {
                        Bundle bundle;
                        if (map != null) {
                            bundle = new Bundle();
                            try {
                                for (Map.Entry<String, Object> entry : map.entrySet()) {
                                    String key = entry.getKey();
                                    Object value = entry.getValue();
                                    if (value instanceof Integer) {
                                        bundle.putInt(key, (Integer) value);
                                    } else if (value instanceof String) {
                                        bundle.putString(key, (String) value);
                                    } else if (value instanceof Boolean) {
                                        bundle.putBoolean(key, (boolean) value);
                                    } else if (value instanceof Float) {
                                        bundle.putFloat(key, (float) value);
                                    } else if (value instanceof Long) {
                                        bundle.putLong(key, (long) value);
                                    } else if (value instanceof Double) {
                                        bundle.putDouble(key, (double) value);
                                    } else if (value instanceof byte[]) {
                                        bundle.putByteArray(key, (byte[]) value);
                                    } else if (value instanceof int[]) {
                                        bundle.putIntArray(key, (int[]) value);
                                    } else if (value instanceof long[]) {
                                        bundle.putLongArray(key, (long[]) value);
                                    } else if (value instanceof float[]) {
                                        bundle.putFloatArray(key, (float[]) value);
                                    } else if (value instanceof double[]) {
                                        bundle.putDoubleArray(key, (double[]) value);
                                    } else if (value instanceof Bundle) {
                                        bundle.putBundle(key, (Bundle) value);
                                    } else {
                                        LogUtil.error("把Map转换成Bundle时无法识别value的类型,key = "
                                                + key
                                                + " ,value = "
                                                + value);
                                    }
                                }
                            } catch (Throwable t) {
                                LogUtil.error("把Map转换成Bundle时异常 : " + t);
                            }
                        } else {
                            bundle = null;
                        }
                        // The first argument is true on every call; the SDK's map is passed on
                        // only as the Bundle.
                        rewardListener.onRewardArrived(true, bundle);
                    }
                }

                @Override
                public void onVideoComplete() {
                    AdReporter.info("激励视频播放完成");

                    if (rewardListener != null) {
                        rewardListener.onVideoComplete();
                    }

                }

                @Override
                public void onADClick() {
                    if (rewardListener != null) {
                        rewardListener.onAdClick();
                    }

                    platformAdClickReport(context.getApplicationContext(), GdtRewardVideoAd.this.adTracker, "GDT->激励视频->点击事件->");
                }


                @Override
                public void onVideoCached() {//此时已拿到了 下载好了的 RewardVideoAD 对象
                    try {
                        // With no load listener there is no one to report to, so pricing is
                        // skipped and the tracker is left untouched.
                        if (loadListener == null) {
                            return;
                        }

                        if (rewardVideoAd == null || templateAd == null) {
                            notifyFailed(GdtRewardVideoAd.this, "渠道返回的激励视频广告为空");
                            return;
                        }
                        int price = rewardVideoAd.getECPM();
                        // An eCPM below 1, for example 0, fails the load instead of entering
                        // bidding.
                        if (price < 1) {
                            notifyFailed(GdtRewardVideoAd.this, "激励视频广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = " + price);
                            return;
                        }

                        int coe;
                        // If the tracker is already cleared, 0 is passed as the ratio and no
                        // prices are recorded on a tracker.
                        if (GdtRewardVideoAd.this.adTracker != null) {
                            coe = GdtRewardVideoAd.this.adTracker.priceRatio;
                        } else {
                            coe = 0;
                        }
                        long bidPrice = getPrice(price, coe);
                        if (GdtRewardVideoAd.this.adTracker != null) {
                            GdtRewardVideoAd.this.adTracker.setPrice(price);
                            GdtRewardVideoAd.this.adTracker.setBidPrice(bidPrice);
                            GdtRewardVideoAd.this.adTracker.setBidTs(getTime());
                        }

                        AdReporter.info("激励视频原价 = " + price + " 分,现价 = " + bidPrice + " 分");

                        // The bid price is set before onLoadSuccess so the receiver can read it at
                        // once.
                        templateAd.setBidPrice(bidPrice);
                        loadListener.onLoadSuccess(templateAd, GdtRewardVideoAd.this.adTracker);

                        // onLoadSuccess has already been sent at this point, so an invalid ad
                        // produces load success followed by onRenderFail.
                        if (rewardVideoAd.isValid()) {
                            AdReporter.info("激励视频资源缓存成功");

                            templateAd.setReady(true);
                            loadListener.onRenderSuccess(templateAd, "广点通");
                        } else {
                            AdReporter.error("渠道返回的激励视频广告为空,无法渲染");
                            if (loadListener != null) {
                                loadListener.onRenderFail(ErrorResult.failed(), "渠道返回的激励视频广告为空,无法渲染");
                            }
                        }

                    } catch (Throwable t) {
                        notifyFailed(GdtRewardVideoAd.this, "请求处理异常: " + t);
                    }
                }

                // Nothing is reported here; the caller hears of a load only once the video is
                // cached.
                @Override
                public void onADLoad() {

                }

                @Override
                public void onError(AdError adError) {

                    // A null error gives an empty message.
                    String msg = adError != null ? adError.getErrorMsg() : "";
                    AdReporter.error("激励视频广告请求失败: " + msg);
                    if (loadListener != null) {
                        loadListener.onLoadFail(GdtRewardVideoAd.this.adTracker, msg);
                    }
                }


                @Override
                public void onADClose() {
                    AdReporter.info("激励视频页面关闭");

                    if (rewardListener != null) {
                        rewardListener.onAdClose();
                    }

                }
            });
            String userId = dmAdConfig.getUserId();
            String extra = dmAdConfig.getExtra();

            // Options are attached only when at least one value is non-empty, and each setter is
            // called only for its non-empty value. For example, userId "u1" with an empty extra
            // sets only the user id.
            if (!TextUtils.isEmpty(userId) || !TextUtils.isEmpty(extra)) {
                ServerSideVerificationOptions.Builder builder = new ServerSideVerificationOptions.Builder();
                if (!TextUtils.isEmpty(userId)) {
                    builder.setUserId(userId);
                }
                if (!TextUtils.isEmpty(extra)) {
                    builder.setCustomData(extra);
                }
                rewardVideoAd.setServerSideVerificationOptions(builder.build());
            }
            rewardVideoAd.loadAD();

        } catch (Throwable t) {
            // Uses the listener argument directly; this covers failures both before and after the
            // field is set.
            if (listener != null) {
                listener.onLoadFail(adTracker, "激励视频广告请求异常: " + t);
            }
        }
    }

    /**
     * Common failure path: logs the message, then reports it with the instance's current tracker,
     * which is null after destroy.
     */
    public static void notifyFailed(GdtRewardVideoAd ad, String msg) {
        AdReporter.error(msg);
        if (ad.loadListener != null) {
            ad.loadListener.onLoadFail(ad.adTracker, msg);
        }
    }
}
