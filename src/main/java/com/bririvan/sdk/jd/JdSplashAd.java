/*
 * Wraps a JADSplash splash ad as a TemplateAd for the aggregation layer. loadAd3 builds the
 * template, sizes the slot (full screen when unset) and starts loading. Unlike the feed wrapper,
 * the price check runs in onLoadSuccess, and the rendered view arrives separately in
 * onRenderSuccess, which marks the template ready and sends its own callback. showSplashAd adds
 * the stored view to the app's container. Each display failure and the SDK's close end in
 * notifyClose.
 */
package com.bririvan.sdk.jd;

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
import com.jd.ad.sdk.dl.model.JADSlot;
import com.jd.ad.sdk.splash.JADSplash;
import com.jd.ad.sdk.splash.JADSplashListener;

import java.util.List;

/**
 * Holds the state of one load in public fields shared by the template and the splash listener, so
 * an instance serves a single loadAd3 call.
 */
public class JdSplashAd extends ChannelBaseAd {
    public TemplateAd splashTemplateAd;
    public JADSplash splash;
    /**
     * Set by onRenderSuccess and added to the container by showSplashAd.
     */
    public View view;
    public ChannelAdLoadListener loadListener;
    public ChannelAdTracker tracker;
    public DMTemplateAd.SplashAdListener splashListener;

    /**
     * The load listener hears in two stages: onLoadSuccess or onLoadFail, then onRenderSuccess or
     * onRenderFail. Exceptions during setup go to onLoadFail with the given tracker, and no load
     * is started.
     */
    public void loadAd3(final Context context, ChannelAdTracker channelAdTracker, DMAdConfig adConfig, ChannelAdLoadListener listener) {
        try {
            loadListener = listener;
            tracker = channelAdTracker;
            splashTemplateAd = new TemplateAd() {
                @Override
                public void showSplashAd(ViewGroup viewGroup) {
                    try {
                        if (view != null && viewGroup != null) {
                            // View.post runs addSplashView later on the container's UI thread, so
                            // errors from addView are caught there, not by the catch below.
                            viewGroup.post(() -> addSplashView(viewGroup));
                        } else {
                            AdReporter.error("开屏展示失败,展示容器或展示View为空,展示View是否为空: " + (view == null));
                            // A missing view or container ends the splash through notifyClose, the
                            // same path as a normal close.
                            notifyClose(JdSplashAd.this);
                        }
                    } catch (Throwable t) {
                        AdReporter.error("开屏广告显示异常: " + t);
                        notifyClose(JdSplashAd.this);
                    }
                }

                @Override
                public void setSplashAdListener(DMTemplateAd.SplashAdListener splashAdListener) {
                    splashListener = splashAdListener;
                }

                @Override
                public void destroy() {
                    if (tracker != null) {
                        tracker = null;
                    }
                    // Nulling the splash after destroying it makes a second destroy call do
                    // nothing.
                    if (splash != null) {
                        splash.destroy();
                        splash = null;
                    }
                }

                @Override
                public void biddingSuccess(long bidPrice) {
                    platformAdBiddingSuccessReport(context, tracker, "京东->开屏->应用层竞价成功->");
                }

                @Override
                public void biddingFailed(long bidPrice, DMAdBiddingCode reason) {
                    platformAdBiddingFailedReport(context, tracker, "京东->开屏->应用层竞价失败->");
                }

                private void addSplashView(ViewGroup viewGroup) {
                    try {
                        // Android throws if the view already has a parent, for example when
                        // showSplashAd runs twice; that case is also turned into a close.
                        viewGroup.addView(view);
                    } catch (Throwable t) {
                        AdReporter.error("开屏广告曝光异常: " + t);
                        notifyClose(JdSplashAd.this);
                    }
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackers, ChannelAdTracker channelAdTracker, long bidPrice, DMAdBiddingCode reason) {
                    dspTrackers.add(OpenUtils.createChannelTracker(channelAdTracker, "聚合SDK->京东->开屏->组装竞价失败Tracker->"));
                }
            };

            float widthDp = adConfig.getViewWidth();
            float heightDp = adConfig.getViewHeight();

            AdReporter.info("用户设置的开屏页面尺寸, width = " + widthDp + " dp, height = " + heightDp + " dp");

            // An unset width or height falls back to the screen size passed through px2dip, so an
            // unconfigured slot covers the screen.
            if (widthDp <= 0) {
                widthDp = OpenUtils.px2dip(context, OpenUtils.getScreenWidth(context));
            }
            if (heightDp <= 0) {
                heightDp = OpenUtils.px2dip(context, OpenUtils.getScreenHeight(context));
            }

            JADSlot jadSlot = new JADSlot.Builder()
                    .setSlotID(channelAdTracker.getChannelCodeId())
                    .setSize(widthDp, heightDp)
                    .setTolerateTime(3.0f)
                    .setSkipTime(5)
                    .setSkipButtonHidden(false)
                    .build();

            // Kept in a field because onLoadSuccess reads the price from it and the template's
            // destroy releases it.
            splash = new JADSplash(context, jadSlot);
            splash.loadAd(new JADSplashListener() {
                @Override
                public void onLoadSuccess() {
                    try {
                        // Without a load listener or template, a successful load reports nothing
                        // at all.
                        if (loadListener != null && splashTemplateAd != null) {
                            int price = splash.getJADExtra().getPrice();
                            // A price of 1 or more is bid; for example, a price of 0 skips bidding
                            // and reports onLoadFail with the current tracker.
                            if (price >= 1) {
                                int factor = tracker != null ? tracker.priceRatio : 0;
                                long originalPrice = price;
                                long bidPrice = ChannelBaseAd.getPrice(originalPrice, factor);

                                // The tracker is filled with the original price, bid price and bid
                                // time before onLoadSuccess hands it out.
                                if (tracker != null) {
                                    tracker.setPrice(originalPrice);
                                    tracker.setBidPrice(bidPrice);
                                    tracker.setBidTs(ChannelBaseAd.getTime());
                                }

                                AdReporter.info("开屏广告原价 = " + price + " 分,现价 = " + bidPrice + " 分");
                                splashTemplateAd.setBidPrice(bidPrice);
                                loadListener.onLoadSuccess(splashTemplateAd, tracker);
                            } else {
                                String errorMsg = "开屏广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = " + price;
                                AdReporter.error(errorMsg);
                                if (loadListener != null) {
                                    loadListener.onLoadFail(tracker, errorMsg);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        String errorMsg = "请求处理异常: " + t;
                        AdReporter.error(errorMsg);
                        if (loadListener != null) {
                            loadListener.onLoadFail(tracker, errorMsg);
                        }
                    }
                }

                @Override
                public void onLoadFailure(int code, String message) {
                    AdReporter.error("开屏广告请求失败, code= " + code + " ,msg= " + message);
                    if (loadListener != null) {
                        loadListener.onLoadFail(tracker, message);
                    }
                }

                @Override
                public void onRenderSuccess(View view) {
                    // The view is stored and the template is marked ready whether or not the price
                    // check passed; the render result goes to its own callback with a channel
                    // label.
                    JdSplashAd.this.view = view;
                    if (splashTemplateAd != null) {
                        splashTemplateAd.setReady(true);
                    }
                    if (loadListener != null) {
                        loadListener.onRenderSuccess(splashTemplateAd, "京东");
                    }
                }

                @Override
                public void onRenderFailure(int code, String message) {
                    AdReporter.error("开屏广告渲染失败, code= " + code + " ,msg= " + message);
                    if (loadListener != null) {
                        // The SDK's code and message are passed on unchanged.
                        loadListener.onRenderFail(code, message);
                    }
                }

                @Override
                public void onExposure() {
                    if (splashListener != null) {
                        splashListener.onAdShow();
                    }

                    platformAdShowReport(context, tracker, "京东->开屏->曝光事件->");
                }

                @Override
                public void onClick() {
                    if (splashListener != null) {
                        splashListener.onAdClick();
                    }

                    platformAdClickReport(context, tracker, "京东->开屏->点击事件->");
                }

                @Override
                public void onClose() {
                    notifyClose(JdSplashAd.this);
                }
            });
        } catch (Throwable t) {
            if (listener != null) {
                listener.onLoadFail(channelAdTracker, "开屏广告请求异常: " + t);
            }
        }
    }

    /**
     * Close type 2 is sent for the SDK's close and for every display failure alike; nothing
     * happens when no splash listener is set.
     */
    public static void notifyClose(JdSplashAd splashAd) {
        if (splashAd.splashListener != null) {
            splashAd.splashListener.onAdClose(2);
        }
    }
}
