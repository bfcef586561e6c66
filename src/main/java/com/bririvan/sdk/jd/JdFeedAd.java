/*
 * Wraps a JADFeed feed ad as a TemplateAd for the aggregation layer. loadAd2 builds the template,
 * sizes a JADSlot from the config and starts the load. The feed listener then keeps the rendered
 * view, checks its price and hands the template and tracker to the request listener. The app later
 * sets an AdListener on the template and calls startRender, which publishes the stored view. Both
 * anonymous classes share the public fields, so the view must arrive through onRenderSuccess
 * before startRender can succeed.
 */
package com.bririvan.sdk.jd;

import android.content.Context;
import android.view.View;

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
import com.jd.ad.sdk.dl.model.JADSlot;
import com.jd.ad.sdk.feed.JADFeed;
import com.jd.ad.sdk.feed.JADFeedListener;

import java.util.List;

/**
 * Holds the state of one load in public fields that both the template and the feed listener read
 * and write, so an instance serves a single loadAd2 call.
 */
public class JdFeedAd extends ChannelBaseAd {
    public TemplateAd templateAd;
    public JADFeed feed;
    /**
     * Rendered view from the feed's onRenderSuccess; startRender reports a render failure while it
     * is still null.
     */
    public View view;
    public ChannelAdRequestListener requestListener;
    public ChannelAdTracker tracker;
    /**
     * Both listeners are set by the app through the template and stay null until then, so every
     * callback checks them before use.
     */
    public DMTemplateAd.AdListener adListener;
    public DMTemplateAd.DislikeAdListener dislikeListener;

    /**
     * Returns at once, and results arrive later through listener. Any exception while building the
     * template, slot or feed is caught and sent to listener.onFailed with the given tracker, and
     * no load is started.
     */
    public void loadAd2(final Context context, ChannelAdTracker channelAdTracker, DMAdConfig adConfig, ChannelAdRequestListener listener) {
        try {
            tracker = channelAdTracker;
            requestListener = listener;
            templateAd = new TemplateAd() {
                @Override
                public void startRender() {
                    try {
                        if (adListener != null) {
                            // The view is set only after onRenderSuccess has passed the price
                            // check, so calling startRender before that goes to notifyRenderFail
                            // instead.
                            if (templateAd != null && view != null) {
                                AdReporter.info("信息流广告回调渲染成功");
                                templateAd.setView(view);
                                templateAd.setReady(true);
                                adListener.onRenderSuccess();
                            } else {
                                notifyRenderFail(JdFeedAd.this, "信息流页面View渲染为空");
                            }
                        } else {
                            // With no adListener there is nowhere to report, so only a log entry
                            // is written and the template is never marked ready.
                            AdReporter.error("信息流广告渲染成功,但对象为空,无法回调");
                        }
                    } catch (Throwable t) {
                        notifyRenderFail(JdFeedAd.this, "开始渲染出现异常: " + t);
                    }
                }

                @Override
                public void setDislikeAdListener(DMTemplateAd.DislikeAdListener dislikeAdListener) {
                    dislikeListener = dislikeAdListener;
                }

                @Override
                public void setTemplateAdListener(DMTemplateAd.AdListener listener) {
                    adListener = listener;
                }

                @Override
                public void destroy() {
                    if (tracker != null) {
                        tracker = null;
                    }
                    // Nulling the feed after destroying it makes a second destroy call do nothing,
                    // and makes onRenderSuccess reject a render that arrives afterwards.
                    if (feed != null) {
                        feed.destroy();
                        feed = null;
                    }
                }

                @Override
                public void biddingSuccess(long bidPrice) {
                    platformAdBiddingSuccessReport(context, tracker, "京东->信息流->应用层竞价成功->");
                }

                @Override
                public void biddingFailed(long bidPrice, DMAdBiddingCode reason) {
                    platformAdBiddingFailedReport(context, tracker, "京东->信息流->应用层竞价失败->");
                }

                @Override
                public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackers, ChannelAdTracker channelAdTracker, long bidPrice, DMAdBiddingCode reason) {
                    // Appends a failure tracker for this channel to the caller's list, which must
                    // be non-null and allow add.
                    dspTrackers.add(OpenUtils.createChannelTracker(channelAdTracker, "聚合SDK->京东->信息流->组装竞价失败Tracker->"));
                }
            };

            float widthDp = adConfig.getViewWidth();
            float heightDp = adConfig.getViewHeight();

            AdReporter.info("用户设置的信息流页面尺寸, width = " + widthDp + " dp, height = " + heightDp + " dp");

            // A width of zero or less counts as unset, and the screen width passed through px2dip
            // is used instead.
            if (widthDp <= 0) {
                widthDp = OpenUtils.px2dip(context, OpenUtils.getScreenWidth(context));
            }
            // An unset height falls back to a fixed 130 dp rather than the screen height.
            if (heightDp <= 0) {
                heightDp = 130; // 默认高度 130 dp
            }

            JADSlot adSlot = new JADSlot.Builder()
                    .setSlotID(channelAdTracker.getChannelCodeId())
                    .setSize(widthDp, heightDp) //dp
                    .setCloseButtonHidden(false)
                    .build();

            // Kept in a field because onRenderSuccess reads the price from it and the template's
            // destroy releases it.
            feed = new JADFeed(context, adSlot);
            feed.loadAd(new JADFeedListener() {
                @Override
                public void onLoadSuccess() {
                    // 在 onRenderSuccess 中处理
                }

                @Override
                public void onRenderSuccess(View view) {
                    try {
                        if (requestListener != null) {
                            if (view != null && templateAd != null && feed != null) {
                                JdFeedAd.this.view = view;
                                int price = feed.getExtra().getPrice();
                                // A price of 0 or below ends the request through notifyFailed. The
                                // view has already been stored, but the template is never handed
                                // out.
                                if (price < 1) {
                                    notifyFailed(JdFeedAd.this, "信息流广告原价低于1分钱,不参与竞价,广告请求失败, ecpm = " + price);
                                    return;
                                }
                                // Without a tracker, a factor of 0 is passed to getPrice.
                                int factor = tracker != null ? tracker.priceRatio : 0;
                                long originalPrice = price;
                                long bidPrice = ChannelBaseAd.getPrice(originalPrice, factor);

                                // The tracker gets the original price, the adjusted bid price and
                                // a bid time before onSuccess, so the listener receives it already
                                // filled.
                                if (tracker != null) {
                                    tracker.setPrice(originalPrice);
                                    tracker.setBidPrice(bidPrice);
                                    tracker.setBidTs(ChannelBaseAd.getTime());
                                }

                                AdReporter.info("信息流广告原价 = " + price + " 分,现价 = " + bidPrice + " 分");
                                templateAd.setBidPrice(bidPrice);
                                requestListener.onSuccess(templateAd, tracker);
                            } else {
                                notifyFailed(JdFeedAd.this, "广告模版对象为空,请求失败");
                            }
                        }
                    } catch (Throwable t) {
                        notifyFailed(JdFeedAd.this, "请求处理异常: " + t);
                    }
                }

                @Override
                public void onRenderFailure(int code, String message) {
                    // Comes instead of onRenderSuccess, where the template is handed out, so the
                    // request fails too. adListener hears it only if the app has set one.
                    notifyRenderFail(JdFeedAd.this, "信息流广告渲染失败,msg: " + message);
                    notifyFailed(JdFeedAd.this, "信息流广告渲染失败,msg: " + message);
                }

                @Override
                public void onLoadFailure(int code, String message) {
                    AdReporter.error("信息流广告请求失败, code= " + code + " ,msg= " + message);
                    // Only the SDK's message reaches the request listener; the error code appears
                    // just in the log.
                    if (requestListener != null) {
                        requestListener.onFailed(tracker, message);
                    }
                }

                // The app listener is told first; the platform exposure report is sent even when
                // no app listener is set.
                @Override
                public void onExposure() {
                    if (adListener != null) {
                        adListener.onAdShow();
                    }

                    platformAdShowReport(context, tracker, "京东->信息流->曝光事件->");
                }

                @Override
                public void onClick() {
                    if (adListener != null) {
                        adListener.onAdClick();
                    }

                    platformAdClickReport(context, tracker, "京东->信息流->点击事件->");
                }

                // A close from the feed is passed on as a dislike with index 0 and a fixed reason
                // text, and is dropped when no dislike listener is set.
                @Override
                public void onClose() {
                    if (dislikeListener != null) {
                        dislikeListener.onItemClick(0, "不感兴趣");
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
     * Always logs, then reports to the request listener with whatever tracker is current, which is
     * null after the template's destroy.
     */
    public static void notifyFailed(JdFeedAd feedAd, String errorMsg) {
        AdReporter.error(errorMsg);
        if (feedAd.requestListener != null) {
            feedAd.requestListener.onFailed(feedAd.tracker, errorMsg);
        }
    }

    /**
     * Render failures go to the template's listener.
     */
    public static void notifyRenderFail(JdFeedAd feedAd, String errorMsg) {
        // Logs even when no adListener is set, and passes the generic ErrorResult.failed() with
        // the message.
        AdReporter.error(errorMsg);
        if (feedAd.adListener != null) {
            feedAd.adListener.onRenderFail(ErrorResult.failed(), errorMsg);
        }
    }
}
