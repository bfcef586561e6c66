/*
 * Wraps a RewardVideoAd from the Baidu mobads SDK in a TemplateAd for platform bidding and
 * playback. loadRewardVideo stores the load listener, builds the TemplateAd, creates the SDK ad
 * with a callback listener, sets the user id and extra info from the config, then loads. When the
 * video download succeeds, the eCPM is turned into a bid price and loadListener receives load
 * success followed by render success. Playback events go to rewardListener, which the caller sets
 * through setRewardAdListener. The captured channelAdTracker is used for all platform reports.
 */
package com.bririvan.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.RewardVideoAd;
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

import java.util.List;

public class RewardVideoChannelAd extends ChannelBaseAd {
    public RewardVideoAd rewardVideoAd;
    public TemplateAd templateAd;
    /**
     * Stored on the instance, but the callbacks use the captured parameter of the same name, which
     * is the same object.
     */
    public ChannelAdLoadListener loadListener;
    public DMTemplateAd.RewardAdListener rewardListener;

    /**
     * Results arrive asynchronously through loadListener; only an exception thrown during setup is
     * reported before this method returns.
     */
    public void loadRewardVideo(Context context, ChannelAdTracker channelAdTracker, DMAdConfig adConfig, final ChannelAdLoadListener loadListener) {
        try {
            this.loadListener = loadListener;
            templateAd = new TemplateAd() {

                @Override
                public void setRewardAdListener(DMTemplateAd.RewardAdListener listener) {
                    rewardListener = listener;
                }

                @Override
                public void showRewardVideoAd(Activity activity) {
                    try {
                        // Unlike the interstitial wrapper, a refused show is also reported to
                        // rewardListener as a video error.
                        if (!OpenUtils.checkActivity(activity) || rewardVideoAd == null || !rewardVideoAd.isReady()) {
                            AdReporter.error("");
                            if (rewardListener != null) {
                                rewardListener.onVideoError();
                            }
                            return;
                        }
                        // The show runs later on the UI thread, so errors there are caught in
                        // showAd rather than by this block.
                        activity.runOnUiThread(() -> showAd());
                    } catch (Throwable t) {
                        AdReporter.error("" + t);
                        if (rewardListener != null) {
                            rewardListener.onVideoError();
                        }
                    }
                }

                private void showAd() {
                    try {
                        rewardVideoAd.show();
                    } catch (Throwable t) {
                        AdReporter.error("" + t);
                        if (rewardListener != null) {
                            rewardListener.onVideoError();
                        }
                    }
                }

                @Override
                public void biddingSuccess(long price) {
                    // Uses the tracker passed to loadRewardVideo, which Java requires to be
                    // effectively final for this inner class to capture it.
                    ChannelBaseAd.platformAdBiddingSuccessReport(context, channelAdTracker, "");
                }

                @Override
                public void biddingFailed(long winPrice, DMAdBiddingCode reason) {
                    ChannelBaseAd.platformAdBiddingFailedReport(context, channelAdTracker, "");
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> trackers, ChannelAdTracker adTracker, long winPrice, DMAdBiddingCode reason) {
                    // Adds an entry for the adTracker parameter to the caller's list, which must
                    // be non-null and mutable.
                    trackers.add(OpenUtils.createChannelTracker(adTracker, ""));
                }
            };

            // A null channelAdTracker throws here, before any listener exists, and the outer catch
            // reports it.
            rewardVideoAd = new RewardVideoAd(context, channelAdTracker.getChannelCodeId(), new RewardVideoAd.RewardVideoAdListener() {
                @Override
                public void onAdShow() {
                    if (rewardListener != null) {
                        rewardListener.onAdShow();
                    }
                    ChannelBaseAd.platformAdShowReport(context, channelAdTracker, "");
                }

                @Override
                public void onAdClick() {
                    if (rewardListener != null) {
                        rewardListener.onAdClick();
                    }
                    ChannelBaseAd.platformAdClickReport(context, channelAdTracker, "");
                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailed(String reason) {
                    AdReporter.error("" + (!TextUtils.isEmpty(reason) ? reason : ""));
                    if (loadListener != null) {
                        // The raw reason is passed on, even when it is null or empty.
                        loadListener.onLoadFail(channelAdTracker, reason);
                    }
                }

                @Override
                public void onAdSkip(float percent) {
                    AdReporter.warn("" + percent);
                }

                @Override
                public void onAdClose(float percent) {
                    AdReporter.warn("" + percent);
                    if (rewardListener != null) {
                        rewardListener.onAdClose();
                    }
                }

                @Override
                public void onVideoDownloadSuccess() {
                    try {
                        if (loadListener != null) {
                            if (rewardVideoAd != null && templateAd != null) {
                                final String ecpmLevel = rewardVideoAd.getECPMLevel();
                                if (!TextUtils.isEmpty(ecpmLevel)) {
                                    long origPrice = Long.valueOf(ecpmLevel);
                                    if (origPrice < 1) {
                                        // Calling this listener's own onAdFailed sends price
                                        // rejections through the same log and onLoadFail path as
                                        // SDK failures. For example, a level of "0" fails here,
                                        // while "350" carries on.
                                        onAdFailed("" + origPrice);
                                        return;
                                    }
                                    //获取竞胜价
                                    long price = ChannelBaseAd.getPrice(origPrice, channelAdTracker != null ? channelAdTracker.priceRatio : 0);
                                    if (channelAdTracker != null) {
                                        channelAdTracker.setPrice(origPrice);
                                        channelAdTracker.setBidPrice(price);
                                        channelAdTracker.setBidTs(ChannelBaseAd.getTime());
                                    }
                                    AdReporter.info("" + origPrice + "" + price + "");
                                    templateAd.setBidPrice(price);
                                    // The order matters: load success is sent first with the bid
                                    // price already set, then the ad is marked ready and render
                                    // success is sent.
                                    loadListener.onLoadSuccess(templateAd, channelAdTracker);
                                    templateAd.setReady(true);
                                    loadListener.onRenderSuccess(templateAd, "");
                                } else {
                                    onAdFailed("");
                                }
                            } else {
                                onAdFailed("");
                            }
                        }
                    } catch (Throwable t) {
                        // This also catches a NumberFormatException from a non-numeric eCPM level
                        // and turns it into a load failure.
                        onAdFailed("" + t);
                    }
                }

                @Override
                public void onVideoDownloadFailed() {
                    AdReporter.error("");
                    if (loadListener != null) {
                        // A download failure is reported as a render failure, not a load failure.
                        loadListener.onRenderFail(ErrorResult.failed(), "");
                    }
                }

                @Override
                public void playCompletion() {
                    if (rewardListener != null) {
                        rewardListener.onVideoComplete();
                    }
                }

                @Override
                public void onRewardVerify(boolean rewardVerify) {
                    if (rewardListener != null) {
                        // The verification flag is forwarded with a null second argument.
                        rewardListener.onRewardArrived(rewardVerify, null);
                    }
                }
            });
            //设置点击跳过后是否弹窗
            rewardVideoAd.setShowDialogOnSkip(false);
            // A null adConfig throws here, after the SDK ad has been created; the catch reports it
            // and load is never called.
            rewardVideoAd.setUserId(adConfig.getUserId());
            rewardVideoAd.setExtraInfo(adConfig.getExtra());
            rewardVideoAd.load();
        } catch (Exception e) {
            if (loadListener != null) {
                loadListener.onLoadFail(channelAdTracker, "" + e);
            }
        }
    }
}
