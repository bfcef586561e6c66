/*
 * Wraps an ExpressInterstitialAd from the Baidu mobads SDK in a TemplateAd so the platform can bid
 * with it and show it. loadExpressAd first stores the tracker and request listener, then builds
 * the TemplateAd, then creates the SDK ad, attaches a load listener and starts loading. The result
 * arrives later through SDK callbacks. A cached ad with a usable eCPM goes to
 * requestListener.onSuccess, and every failure goes through reportFailure. The TemplateAd and the
 * load listener share the public fields expressAd, adTracker and adListener, so destroy and
 * setTemplateAdListener change what later callbacks see.
 */
package com.bririvan.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialListener;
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

public class ExpressInterstitialChannelAd extends ChannelBaseAd {
    /**
     * Read by both the TemplateAd and the load listener; destroy sets it to null, after which
     * showInteractionAd refuses to show.
     */
    public ExpressInterstitialAd expressAd;
    public ChannelAdRequestListener requestListener;
    public ChannelAdTracker adTracker;
    public TemplateAd templateAd;
    /**
     * Supplied by the caller through setTemplateAdListener, so it may still be null when SDK
     * events arrive; every forward checks it first.
     */
    public DMTemplateAd.AdInteractionListener adListener;

    /**
     * Returns nothing useful. The outcome comes later through requestListener, except that an
     * exception thrown during setup is reported at once with the tracker that was passed in.
     */
    public void loadExpressAd(Context context, ChannelAdTracker channelAdTracker, final ChannelAdRequestListener requestListener) {
        try {
            this.adTracker = channelAdTracker;
            this.requestListener = requestListener;
            templateAd = new TemplateAd() {

                @Override
                public void destroy() {
                    // After destroy, the bidding reports receive a null tracker and reportFailure
                    // passes null to onFailed.
                    if (adTracker != null) {
                        adTracker = null;
                    }
                    if (expressAd != null) {
                        expressAd.destroy();
                        expressAd = null;
                    }
                }

                @Override
                public void setTemplateAdListener(DMTemplateAd.AdInteractionListener listener) {
                    adListener = listener;
                }

                @Override
                public void showInteractionAd(Activity activity) {
                    try {
                        // The activity must pass the check, the SDK ad must exist and the SDK must
                        // report it ready; otherwise only a log is written and adListener hears
                        // nothing.
                        if (!OpenUtils.checkActivity(activity) || expressAd == null || !expressAd.isReady()) {
                            AdReporter.error("");
                            return;
                        }
                        // The show is posted to the UI thread, so showAd needs its own catch: by
                        // the time it runs, this try block has already finished.
                        activity.runOnUiThread(() -> showAd(activity));
                    } catch (Throwable t) {
                        AdReporter.error("" + t);
                    }
                }

                private void showAd(Activity activity) {
                    try {
                        expressAd.show(activity);
                    } catch (Throwable t) {
                        AdReporter.error("" + t);
                    }
                }

                @Override
                public void startRender() {
                    try {
                        // With no listener set, nothing happens and the ad is never marked ready,
                        // so setTemplateAdListener must be called before startRender.
                        if (adListener != null) {
                            if (templateAd != null) {
                                templateAd.setReady(true);
                                adListener.onRenderSuccess();
                            } else {
                                adListener.onRenderFail(ErrorResult.failed(), "");
                            }
                        }
                    } catch (Throwable t) {
                        if (adListener != null) {
                            adListener.onRenderFail(ErrorResult.failed(), "" + t);
                        }
                    }
                }

                @Override
                public void biddingSuccess(long price) {
                    ChannelBaseAd.platformAdBiddingSuccessReport(context, adTracker, "");
                }

                @Override
                public void biddingFailed(long winPrice, DMAdBiddingCode reason) {
                    ChannelBaseAd.platformAdBiddingFailedReport(context, adTracker, "");
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> trackers, ChannelAdTracker adTracker, long winPrice, DMAdBiddingCode reason) {
                    // Uses the adTracker parameter, not the field, and adds to the caller's list,
                    // which must be non-null and mutable.
                    trackers.add(OpenUtils.createChannelTracker(adTracker, ""));
                }
            };

            // A null channelAdTracker throws here, and the catch at the end reports it through
            // onFailed.
            expressAd = new ExpressInterstitialAd(context, channelAdTracker.getChannelCodeId());
            //设置弹窗场景样式
            expressAd.setDialogFrame(true);
            expressAd.setLoadListener(new ExpressInterstitialListener() {
                @Override
                public void onADLoaded() {

                }

                @Override
                public void onAdFailed(int errorCode, String errorMsg) {
                    reportFailure(ExpressInterstitialChannelAd.this, "" + (TextUtils.isEmpty(errorMsg) ? "" : errorMsg));
                }

                @Override
                public void onAdCacheSuccess() {
                    try {
                        // If no request listener is set, a cached ad is dropped without any
                        // report.
                        if (requestListener != null) {
                            if (expressAd != null && templateAd != null) {
                                final String ecpmLevel = expressAd.getECPMLevel();
                                if (!TextUtils.isEmpty(ecpmLevel)) {
                                    // A non-numeric level makes Long.valueOf throw; the catch
                                    // below turns that into a failure carrying the exception text.
                                    long origPrice = Long.valueOf(ecpmLevel);
                                    // A level of "0" gives origPrice 0 and is rejected; a level of
                                    // "350" passes on to the price conversion.
                                    if (origPrice < 1) {
                                        reportFailure(ExpressInterstitialChannelAd.this, "" + origPrice);
                                        return;
                                    }
                                    //获取竞胜价
                                    long price = ChannelBaseAd.getPrice(origPrice, adTracker != null ? adTracker.priceRatio : 0);
                                    if (adTracker != null) {
                                        adTracker.setPrice(origPrice);
                                        adTracker.setBidPrice(price);
                                        adTracker.setBidTs(ChannelBaseAd.getTime());
                                    }
                                    AdReporter.info("" + origPrice + "" + price + "");
                                    // The bid price is set on the template before onSuccess, so
                                    // the listener can read it straight away.
                                    templateAd.setBidPrice(price);
                                    requestListener.onSuccess(templateAd, adTracker);
                                } else {
                                    reportFailure(ExpressInterstitialChannelAd.this, "");
                                }
                            } else {
                                reportFailure(ExpressInterstitialChannelAd.this, "");
                            }
                        }
                    } catch (Throwable t) {
                        reportFailure(ExpressInterstitialChannelAd.this, "" + t);
                    }
                }

                @Override
                public void onAdCacheFailed() {
                    AdReporter.error("");
                    if (adListener != null) {
                        adListener.onRenderFail(ErrorResult.failed(), "");
                    }
                    // Comes instead of onAdCacheSuccess, so the request has had no answer yet.
                    reportFailure(ExpressInterstitialChannelAd.this, "");
                }

                @Override
                public void onADExposed() {
                    if (adListener != null) {
                        adListener.onAdShow();
                    }
                    // The show is reported to the platform even when no adListener is set; clicks
                    // below work the same way.
                    ChannelBaseAd.platformAdShowReport(context, adTracker, "");
                }

                @Override
                public void onADExposureFailed() {
                    AdReporter.error("");
                }

                @Override
                public void onAdClick() {
                    if (adListener != null) {
                        adListener.onAdClick();
                    }
                    ChannelBaseAd.platformAdClickReport(context, adTracker, "");
                }

                @Override
                public void onAdClose() {
                    if (adListener != null) {
                        adListener.onAdClose();
                    }
                }

                @Override
                public void onLpClosed() {
                    // 落地页被关闭之后
                    AdReporter.warn("");
                }

                @Override
                public void onNoAd(int errorCode, String errorMsg) {
                    reportFailure(ExpressInterstitialChannelAd.this, "");
                }
            });
            expressAd.load();
        } catch (Exception e) {
            if (requestListener != null) {
                requestListener.onFailed(channelAdTracker, "" + e);
            }
        }
    }

    // 记录错误并通知请求监听器失败
    public static void reportFailure(ExpressInterstitialChannelAd ad, String reason) {
        // Reads the listener and tracker from the instance at the moment of the call, so a failure
        // after destroy reaches onFailed with a null tracker.
        AdReporter.error("" + reason);
        ChannelAdRequestListener listener = ad.requestListener;
        if (listener != null) {
            listener.onFailed(ad.adTracker, reason);
        }
    }
}
