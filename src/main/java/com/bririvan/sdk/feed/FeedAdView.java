/*
 * Requests a single feed ad from the exchange, hands it to the caller as a priced TemplateAd, and
 * renders it when startRender is called. Rendering inflates a layout picked from cached media
 * options, fills the text, sets up shake detection and the touch and close handlers, then loads
 * the images. Clicks and exposures are reported at most once per request id through two static
 * maps. Each entry is created false when the ad arrives, set true on the first report and removed
 * by destroy. Callers must run loadAd, then set the listeners on the TemplateAd, then call
 * startRender, because bindView relies on the views and contentView that startRender assigns.
 */
package com.bririvan.sdk.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvan.sdk.ads.R;
import com.bririvan.sdk.callback.AdCallback;
import com.bririvan.sdk.common.bean.TemplateAd;
import com.bririvan.sdk.common.code.DMAdBiddingCode;
import com.bririvan.sdk.common.code.ErrorResult;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.Config;
import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.common.proto.UnionConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.heartbeat.ConfigHolder;
import com.bririvan.sdk.media.MediaOptionCache;
import com.bririvan.sdk.model.AdResult;
import com.bririvan.sdk.model.AdSession;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.shake.ShakeHelper;
import com.bririvan.sdk.util.ImageLoadListener;
import com.bririvan.sdk.util.LogUtil;
import com.bririvan.sdk.util.SafeClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FeedAdView extends BaseAdLoader {
    // Per responseId: whether the click / the exposure has already been reported
    public static Map<String, Boolean> clickedMap = new ConcurrentHashMap();
    public static Map<String, Boolean> exposedMap = new ConcurrentHashMap();
    /**
     * The first ad of the response, set in onAdsLoaded and cleared by destroy; the render, touch
     * and shake code read it.
     */
    public DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad;
    public AdSession adSession;
    public ImageView adclose;
    public DMTemplateAd.AdListener adListener;
    public String codeId = "";
    public Context context;
    public TextView detailText;
    public DMTemplateAd.DislikeAdListener dislikeListener;
    public LinearLayout feed_root_layout;
    public ImageView icon_iv;
    public ImageView img_iv;
    public AdResult shakeInfo;
    public ImageView shake_iv;
    public ShakeHelper shakeHelper;
    public TextView tv_desc;
    public TextView tv_title;
    public DMAdConfig adConfig = null;
    /**
     * The UUID generated for the request that returned the ad; it is the key into clickedMap and
     * exposedMap, and destroy resets it to empty.
     */
    public String responseId = "";
    /**
     * Which layout createView inflated: 1 stays for the default left layout, 2, 3 and 4 come from
     * the media option tag, and 66 means the custom self-rendering layout.
     */
    public int layoutType = 1;
    public long startTime = 0;
    public View contentView = null;
    /**
     * Set in bindView when the shake sensitivity is not positive, so that neither attach nor focus
     * gain restarts shake detection.
     */
    public boolean shakeDisabled = false;
    public int adType = 0;
    public ChannelAdTracker adTracker = null;
    public TemplateAd templateAd = null;
    public ChannelAdRequestListener requestListener;
    public ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = null;
    /**
     * Fires the exposure once per request id when the rendered view reaches a window, and tears
     * down listeners when the view leaves it.
     */
    public View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            try {
                // The containsKey check means exposure is reported only after onAdsLoaded has
                // seeded the id and before destroy has removed it.
                if (FeedAdView.exposedMap != null && FeedAdView.exposedMap.containsKey(FeedAdView.this.responseId)) {
                    if (!FeedAdView.exposedMap.get(FeedAdView.this.responseId).booleanValue()) {
                        // The id is marked exposed before any callback runs, so a detach and
                        // re-attach of the same view does not report the exposure twice.
                        FeedAdView.exposedMap.put(FeedAdView.this.responseId, true);
                        // Shake detection begins only once the ad is actually on screen.
                        if (!FeedAdView.this.shakeDisabled && FeedAdView.this.shakeHelper != null) {
                            FeedAdView.this.shakeHelper.start();
                        }
                        if (FeedAdView.this.adListener != null) {
                            FeedAdView.this.adListener.onAdShow();
                        }
                        AdReporter.reportExposure(FeedAdView.this.context, FeedAdView.this.startTime, FeedAdView.this.ad, "");
                        BaseAdLoader.logExposureEvent(FeedAdView.this.context, FeedAdView.this.adTracker, "");
                    }
                }
            } catch (Throwable th) {
                LogUtil.log("示例->信息流->页面曝光出现异常 : " + th);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            try {
                if (FeedAdView.this.shakeHelper != null) {
                    FeedAdView.this.shakeHelper.stop();
                    FeedAdView.this.shakeHelper = null;
                }
                // The detached view itself, since destroy() may already have dropped contentView.
                if (view != null) {
                    if (FeedAdView.this.windowFocusListener != null) {
                        view.getViewTreeObserver().removeOnWindowFocusChangeListener(FeedAdView.this.windowFocusListener);
                        FeedAdView.this.windowFocusListener = null;
                    }
                    if (FeedAdView.this.attachListener != null) {
                        view.removeOnAttachStateChangeListener(FeedAdView.this.attachListener);
                        FeedAdView.this.attachListener = null;
                    }
                }
                // If the config asks to keep the ad on removal, its state and map entries survive.
                // Otherwise destroy clears them, so the ad can never report again.
                if (FeedAdView.this.adConfig != null && FeedAdView.this.adConfig.getOnViewRemoveNotDestroy()) {
                    LogUtil.log("示例->信息流->当前页面被移除,不执行销毁方法");
                } else {
                    LogUtil.log("示例->信息流->当前页面被移除,执行销毁方法");
                    FeedAdView.this.destroy();
                }
            } catch (Throwable th) {
                LogUtil.log("示例->信息流->页面移除处理异常: " + th);
            }
        }
    };

    /**
     * Builds a tracker carrying the union DSP id, the code id and template 20005, which is the
     * template id this file uses throughout. The bid price is added to it later in onAdsLoaded.
     */
    public FeedAdView(Context context, DMAdConfig dMAdConfig) {
        super(context);
        this.context = context;
        this.adConfig = dMAdConfig;
        this.codeId = dMAdConfig.getCodeId();
        this.adTracker = new ChannelAdTracker();
        this.adTracker.setDspId(UnionConfig.UnionDspId.UNION_DOMOB.getNumber());
        this.adTracker.setDmCodeId(dMAdConfig.getCodeId());
        this.adTracker.setTemplateId(20005);
    }

    /**
     * Static helper that lets the anonymous TemplateAd route render failures through
     * notifyRenderFail.
     */
    public static void dispatchRenderFail(FeedAdView feedAdView, String msg) {
        feedAdView.notifyRenderFail(msg);
    }

    /**
     * Asks the ad exchange for one ad of this slot and hands it, priced, to the listener.
     */
    public void loadAd(ChannelAdRequestListener listener) {
        this.requestListener = listener;
        // The UUID becomes responseId only on success, and requestTime later becomes startTime for
        // the exposure report, so the measured time counts from before the request.
        final String reqId = UUID.randomUUID().toString();
        final long requestTime = System.currentTimeMillis();
        DMAdsApi.RTBAdsRequest.Impression impression = DMAdsApi.RTBAdsRequest.Impression.newBuilder()
                .setId("1").setCodeId(this.codeId).setTemplateId(20005).build();
        // Uses the inherited loadAd overload. A response is delivered to onAdsLoaded, and an error
        // from the request goes to onFailed.
        loadAd(this.context, impression, reqId, new AdCallback() {
            @Override
            public void onAdsLoaded(List<DMAdsApi.RTBAdsResponseInfo.Seat.Ad> ads, int dspId) {
                try {
                    // Only the first ad is used. An empty list throws here and is turned into
                    // onFailed by the catch below.
                    FeedAdView.this.ad = ads.get(0);
                    FeedAdView.this.responseId = reqId;
                    FeedAdView.this.startTime = requestTime;
                    // Seeding both maps with false is what enables the one-time click and exposure
                    // reports; without an entry nothing is ever reported.
                    clickedMap.put(reqId, false);
                    exposedMap.put(reqId, false);
                    long price = FeedAdView.this.ad.getBidPrice();
                    FeedAdView.this.adTracker.setPrice(price);
                    FeedAdView.this.adTracker.setBidPrice(price);
                    // The setters store the listeners on the outer object, so they must be called
                    // before startRender or any event for callbacks to reach the caller.
                    FeedAdView.this.templateAd = new TemplateAd() {
                        @Override
                        public void setTemplateAdListener(DMTemplateAd.AdListener listener) {
                            FeedAdView.this.adListener = listener;
                        }

                        @Override
                        public void setDislikeAdListener(DMTemplateAd.DislikeAdListener listener) {
                            FeedAdView.this.dislikeListener = listener;
                        }

                        @Override
                        public void startRender() {
                            try {
                                // contentView is assigned here because bindView and loadImages
                                // read it.
                                View view = FeedAdView.this.contentView = createView();
                                if (view == null) {
                                    dispatchRenderFail(FeedAdView.this, "信息流页面View为空,渲染失败");
                                    return;
                                }
                                feed_root_layout = view.findViewById(R.id.feed_root_layout);
                                img_iv = view.findViewById(R.id.img_iv);
                                icon_iv = view.findViewById(R.id.icon_iv);
                                tv_title = view.findViewById(R.id.tv_title);
                                tv_desc = view.findViewById(R.id.tv_desc);
                                detailText = view.findViewById(R.id.tv_detail);
                                shake_iv = view.findViewById(R.id.shake_iv);
                                adclose = view.findViewById(R.id.adclose);
                                DMAdsApi.RTBAdsResponseInfo.Seat.Ad.Material material = FeedAdView.this.ad.getMaterial();
                                tv_title.setText(material.getTitle());
                                tv_desc.setText(material.getDescription());
                                // bindView runs before loadImages, because loadImages marks the
                                // template ready and signals render success.
                                bindView();
                                // Uses the first image URL if the material has any, otherwise an
                                // empty string, along with the icon URL.
                                loadImages(material.getImgUrlsCount() > 0 ? material.getImgUrls(0) : "", material.getIconUrl());
                            } catch (Throwable th) {
                                dispatchRenderFail(FeedAdView.this, "渲染出现异常: " + th);
                            }
                        }

                        @Override
                        public void destroy() {
                            FeedAdView.this.destroy();
                        }

                        @Override
                        public void biddingSuccess(long price) {
                            logBidSuccess(FeedAdView.this.context, FeedAdView.this.adTracker, "信息流->");
                        }

                        @Override
                        public void biddingFailed(long price, DMAdBiddingCode code) {
                            logBidFailed(FeedAdView.this.context, FeedAdView.this.adTracker, "信息流->");
                        }

                        @Override
                        public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackers, ChannelAdTracker tracker, long price, DMAdBiddingCode code) {
                            // Appends a tracker built from the given channel tracker to the
                            // caller-supplied list instead of logging locally.
                            dspTrackers.add(OpenUtils.createChannelTracker(tracker, "聚合SDK->星联->信息流->组装竞价失败Tracker->"));
                        }
                    };
                    FeedAdView.this.templateAd.setBidPrice(price);
                    LogUtil.log("示例->信息流->广告价格 = " + price + " 分");
                    // The listener receives both the TemplateAd and the tracker, which now holds
                    // the ad's bid price.
                    FeedAdView.this.requestListener.onSuccess(FeedAdView.this.templateAd, FeedAdView.this.adTracker);
                } catch (Throwable th) {
                    // Calls this callback's own onFailed, which forwards only the tracker and the
                    // message; the error code is not passed on.
                    onFailed(ErrorResult.failed(), "信息流广告处理异常: " + th);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                if (FeedAdView.this.requestListener != null) {
                    FeedAdView.this.requestListener.onFailed(FeedAdView.this.adTracker, msg);
                }
            }
        });
    }

    /**
     * Starts from the left layout, then looks for the first cached media option that matches this
     * code id and template 20005. A self-rendering option switches to the custom layout. Otherwise
     * the option's first tag picks the layout: 2 for right, 3 for bottom, 4 sets layoutType 4. Any
     * failure returns null, and startRender reports that as a render failure.
     */
    public final View createView() {
        try {
            LayoutInflater from = LayoutInflater.from(this.context);
            View view = inflateLayout(from, "dm_ads_feed_left");
            if (ConfigHolder.config != null) {
                // Creates an empty cache list if none exists. With an empty list the loop is
                // skipped and the left layout is returned.
                if (MediaOptionCache.mediaOptions == null) {
                    MediaOptionCache.mediaOptions = new ArrayList();
                }
                List<Config.MediaOption> options = MediaOptionCache.mediaOptions;
                if (options != null && options.size() > 0) {
                    String codeId = this.adConfig.getCodeId();
                    for (int i = 0; i < options.size(); i++) {
                        Config.MediaOption mediaOption = options.get(i);
                        if (mediaOption != null && mediaOption.getAdpId().equals(codeId) && mediaOption.getTemplateId() == 20005) {
                            Config.MediaOption.RenderType renderType = mediaOption.getRenderType();
                            // If the custom layout cannot be inflated, render failure is reported
                            // and execution continues to the tag-based choice below.
                            if (renderType != null && renderType == Config.MediaOption.RenderType.SELF_RENDERING) {
                                try {
                                    View customView = inflateLayout(from, "dm_ads_feed_custom");
                                    if (customView != null) {
                                        this.layoutType = 66;
                                        return customView;
                                    }
                                    AdReporter.logError("信息流自定义布局文件dm_ads_feed_custom.xml不存在");
                                    notifyRenderFail("");
                                } catch (Throwable th) {
                                    LogUtil.log("信息流自定义获取布局文件异常 : " + th);
                                    notifyRenderFail("自定义信息流布局文件不存在");
                                }
                            }
                            // Only the first tag is considered. An option without tags throws
                            // here, and the outer catch turns that into null.
                            long tagId2 = mediaOption.getTagId(0);
                            if (tagId2 == 2) {
                                view = inflateLayout(from, "dm_ads_feed_right");
                                this.layoutType = 2;
                            } else if (tagId2 == 4) {
                                view = inflateLayout(from, "");
                                this.layoutType = 4;
                            } else if (tagId2 == 3) {
                                view = inflateLayout(from, "dm_ads_feed_bottom");
                                this.layoutType = 3;
                            }
                            return view;
                        }
                    }
                    return view;
                }
            }
            LogUtil.log("");
            return view;
        } catch (Throwable th) {
            LogUtil.log("示例->信息流->配置页面View失败");
            return null;
        }
    }

    /**
     * On ACTION_DOWN it records the touch start only while the click is still unreported, and
     * always returns true so that the matching UP arrives. On ACTION_UP it reports the click and
     * calls onAdClick once per id, but opens the ad on every UP. Any other action returns false.
     */
    private boolean handleTouch(boolean fromButton, View view, MotionEvent motionEvent) {
        try {
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                Map<String, Boolean> map = clickedMap;
                if (map != null && map.containsKey(this.responseId) && !clickedMap.get(this.responseId).booleanValue()) {
                    AdReporter.recordTouchDown(this.context, this.adSession, motionEvent);
                    return true;
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                Map<String, Boolean> map = clickedMap;
                LogUtil.log("示例->信息流->触发点击事件,判断是否需要回调,responseId = " + this.responseId + " -> " + (map != null ? map.toString() : ""));
                Map<String, Boolean> map2 = clickedMap;
                if (map2 != null && map2.containsKey(this.responseId) && !clickedMap.get(this.responseId).booleanValue()) {
                    clickedMap.put(this.responseId, true);
                    AdReporter.reportClick(this.context, this.adSession, motionEvent, this.ad, true, "");
                    if (this.adListener != null) {
                        this.adListener.onAdClick();
                    }
                    BaseAdLoader.logClickEvent(this.context, this.adTracker, "");
                }
                AdResult adResult = this.shakeInfo;
                // fromButton is true for the shake icon and the detail text and false for the root
                // layout, as set in bindView; it is passed on to openAd.
                AdReporter.openAd(this.context, this.ad, adResult != null ? adResult.enabled : false, fromButton, null);
                return true;
            }
        } catch (Throwable th) {
            LogUtil.log("示例->信息流->处理点击事件异常: " + th);
        }
        return false;
    }

    /**
     * Resolves the layout id by name in the application package, caching the package name and
     * resources in LogUtil's static fields. It returns null for a null inflater, an empty name or
     * a null context. If the lookup finds nothing, layoutId stays 0, inflate then throws, and the
     * callers' catch blocks handle it.
     */
    public final View inflateLayout(LayoutInflater layoutInflater, String layoutName) {
        if (layoutInflater == null || TextUtils.isEmpty(layoutName) || this.context == null) {
            return null;
        }
        int layoutId = 0;
        try {
            if (LogUtil.packageName == null || LogUtil.resources == null) {
                LogUtil.packageName = this.context.getApplicationContext().getPackageName();
                LogUtil.resources = this.context.getApplicationContext().getResources();
            }
            if (LogUtil.resources != null && LogUtil.packageName != null) {
                layoutId = LogUtil.resources.getIdentifier(layoutName, "layout", LogUtil.packageName);
            }
        } catch (Throwable th) {
            LogUtil.log("反射读取本地布局文件异常: " + th);
        }
        return layoutInflater.inflate(layoutId, null);
    }

    /**
     * Loads the icon and then the rounded large image with corner radius 6. A failed icon load
     * only hides the icon, while a failed large image hides it and reports a render failure.
     */
    public final void loadImages(String imageUrl, String iconUrl) {
        try {
            if (this.icon_iv != null && !TextUtils.isEmpty(iconUrl)) {
                LogUtil.loadImage(this.context, iconUrl, this.icon_iv, new ImageLoadListener() {
                    @Override
                    public boolean onFailed(String msg) {
                        LogUtil.hideView(FeedAdView.this.icon_iv);
                        LogUtil.log("" + msg);
                        return true;
                    }

                    @Override
                    public boolean onSuccess() {
                        LogUtil.debug("示例->信息流->LOGO 图片加载成功");
                        return false;
                    }
                });
            }
            LogUtil.preloadImage(this.context, imageUrl);
            // The view is attached and marked ready before the large image finishes loading, so
            // onRenderSuccess can be followed later by onRenderFail from that image's failure.
            if (this.templateAd != null) {
                this.templateAd.setView(this.contentView);
                this.templateAd.setReady(true);
            }
            if (this.adListener != null) {
                this.adListener.onRenderSuccess();
            }
            LogUtil.loadRoundImage(this.context, imageUrl, this.img_iv, 6, new ImageLoadListener() {
                @Override
                public boolean onFailed(String msg) {
                    LogUtil.hideView(FeedAdView.this.img_iv);
                    FeedAdView.this.notifyRenderFail("大图加载失败: " + msg);
                    return true;
                }

                @Override
                public boolean onSuccess() {
                    LogUtil.debug("示例->信息流->大图加载成功");
                    return false;
                }
            });
        } catch (Throwable th) {
            notifyRenderFail("" + th);
        }
    }

    /**
     * Logs the message and forwards it to the ad listener with the generic failure code. With no
     * listener set, the failure is only logged.
     */
    public final void notifyRenderFail(String msg) {
        AdReporter.logError("" + msg);
        if (this.adListener != null) {
            this.adListener.onRenderFail(ErrorResult.failed(), msg);
        } else {
            AdReporter.logError("示例->信息流->事件监听回调为空,无法通知渲染失败");
        }
    }

    /**
     * The session is reset and triggerType is set to 2 to mark a shake. The first shake for an id
     * records the click. When shouldNotifyShakeClick allows it and a listener is set, onAdClick
     * fires and the click is reported with 1. When it does not allow it, the click is reported
     * with 0. The ad opens on every shake. After destroy the session is null, so the reset throws
     * and the catch absorbs it.
     */
    private void onShake() {
        try {
            this.adSession.reset();
            this.adSession.triggerType = 2;
            Map<String, Boolean> map0 = clickedMap;
            LogUtil.log("示例->信息流->触发摇一摇,判断是否需要回调,responseId = " + this.responseId + " -> " + (map0 != null ? map0.toString() : ""));
            Map<String, Boolean> map = clickedMap;
            if (map != null && map.containsKey(this.responseId) && !clickedMap.get(this.responseId).booleanValue()) {
                clickedMap.put(this.responseId, true);
                if (AdReporter.shouldNotifyShakeClick(this.codeId, this.adType, 20005, "")) {
                    if (this.adListener != null) {
                        this.adListener.onAdClick();
                        AdReporter.reportShakeClick(this.context, this.ad, this.adSession, "", 1);
                    }
                } else {
                    AdReporter.reportShakeClick(this.context, this.ad, this.adSession, "", 0);
                }
                BaseAdLoader.logClickEvent(this.context, this.adTracker, "");
            }
            AdResult adResult = this.shakeInfo;
            AdReporter.openAd(this.context, this.ad, adResult != null ? adResult.enabled : false, false, null);
        } catch (Throwable th) {
            LogUtil.log("示例->信息流->触发摇一摇功能处理异常: " + th);
        }
    }

    /**
     * On focus gain shake detection restarts unless disabled, and on focus loss it is only paused,
     * so it can resume when focus returns.
     */
    private void onWindowFocusChanged(boolean hasFocus) {
        try {
            LogUtil.debug("示例->信息流->======页面焦点发生变化====== " + hasFocus);
            if (hasFocus) {
                if (!this.shakeDisabled && this.shakeHelper != null) {
                    this.shakeHelper.start();
                }
            } else if (this.shakeHelper != null) {
                this.shakeHelper.pause();
            }
        } catch (Throwable th) {
            LogUtil.log("示例->信息流->广告监测焦点出现异常 : " + th);
        }
    }

    /**
     * Every view wired here shares handleTouch, differing only in the fromButton flag.
     */
    public final void setTouchListener(View view, final boolean fromButton) {
        if (view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent motionEvent) {
                    return FeedAdView.this.handleTouch(fromButton, v, motionEvent);
                }
            });
        }
    }

    /**
     * Stops shake detection and removes this id's map entries, so later touches, shakes or
     * attaches report nothing. It then drops references and releases LogUtil's hold on the
     * context. Calling it again is harmless: each step checks for null or an empty id.
     */
    public void destroy() {
        try {
            if (this.shakeHelper != null) {
                this.shakeHelper.stop();
                this.shakeHelper = null;
            }
            if (!TextUtils.isEmpty(this.responseId)) {
                if (clickedMap != null) {
                    clickedMap.remove(this.responseId);
                }
                if (exposedMap != null) {
                    exposedMap.remove(this.responseId);
                }
                this.responseId = "";
            }
            if (this.adConfig != null) {
                this.adConfig = null;
            }
            if (this.ad != null) {
                this.ad = null;
            }
            if (this.adSession != null) {
                this.adSession = null;
            }
            if (this.adListener != null) {
                this.adListener = null;
            }
            if (this.dislikeListener != null) {
                this.dislikeListener = null;
            }
            if (this.contentView != null) {
                this.contentView = null;
            }
            this.startTime = 0L;
            LogUtil.release(this.context);
        } catch (Throwable th) {
            LogUtil.log("示例->信息流->页面销毁异常: " + th);
        }
    }

    @Override
    public String getLogTag() {
        return "";
    }

    /**
     * Each render gets a fresh AdSession and reads the shake config for template 20005. A positive
     * sensitivity creates a ShakeHelper on contentView, shows the shake icon and tracks window
     * focus. Otherwise shake is disabled, the icon is hidden and the detail text falls back to a
     * default or the material's ad words. After that come the attach listener, session binding,
     * touch listeners and the close button.
     */
    public final void bindView() {
        try {
            this.adSession = new AdSession();
            this.shakeInfo = AdReporter.getShakeConfig(20005, this.adType, this.codeId, "");
            int sensitivity = this.shakeInfo.sensitivity;
            if (sensitivity > 0) {
                // The helper is created but not started here; the attach listener or a focus gain
                // starts it.
                this.shakeHelper = new ShakeHelper(this.context, this.contentView, sensitivity, "", () -> FeedAdView.this.onShake());
                LogUtil.showShakeIcon(this.context, this.shake_iv);
                if (this.contentView != null) {
                    this.windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                        @Override
                        public final void onWindowFocusChanged(boolean hasFocus) {
                            FeedAdView.this.onWindowFocusChanged(hasFocus);
                        }
                    };
                    this.contentView.getViewTreeObserver().addOnWindowFocusChangeListener(this.windowFocusListener);
                }
            } else {
                LogUtil.log("示例->信息流->关闭陀螺仪功能");
                this.shakeDisabled = true;
                LogUtil.hideView(this.shake_iv);
                if (this.detailText != null) {
                    this.detailText.setText("点击查看详情");
                    this.detailText.setCompoundDrawables(null, null, null, null);
                    if (this.ad != null) {
                        DMAdsApi.RTBAdsResponseInfo.Seat.Ad.Material material = this.ad.getMaterial();
                        if (material != null && !TextUtils.isEmpty(material.getAdWords())) {
                            this.detailText.setText("" + material.getAdWords());
                        }
                    }
                } else {
                    LogUtil.log("关闭陀螺仪功能后设置提示文字,TextView为空");
                }
            }
            // Registered after the shake setup so that the first attach can start the helper that
            // was just created.
            this.contentView.addOnAttachStateChangeListener(this.attachListener);
            AdReporter.bindSession(this.context, this.contentView, this.adSession);
            setTouchListener(this.feed_root_layout, false);
            setTouchListener(this.shake_iv, true);
            setTouchListener(this.detailText, true);
            LogUtil.initCloseView(this.adclose);
            // Unless the config disables the dislike dialog, closing shows it and forwards its
            // events. Picking a reason notifies the dislike listener and destroys the ad.
            this.adclose.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    try {
                        if (FeedAdView.this.adConfig == null || !FeedAdView.this.adConfig.isCloseDislikeDialog()) {
                            AdReporter.showDislikeDialog(FeedAdView.this.context, FeedAdView.this.ad, "", new DMTemplateAd.DislikeAdListener() {
                                @Override
                                public void onClose() {
                                    if (FeedAdView.this.dislikeListener != null) {
                                        FeedAdView.this.dislikeListener.onClose();
                                    }
                                }

                                @Override
                                public void onItemClick(int position, String value) {
                                    if (FeedAdView.this.dislikeListener != null) {
                                        FeedAdView.this.dislikeListener.onItemClick(position, value);
                                        FeedAdView.this.destroy();
                                    }
                                }

                                @Override
                                public void onShow() {
                                    if (FeedAdView.this.dislikeListener != null) {
                                        FeedAdView.this.dislikeListener.onShow();
                                    }
                                }
                            });
                        } else {
                            // With the dialog disabled, closing acts as an immediate pick of item
                            // 0 and reports event 101. The ad is destroyed only when a dislike
                            // listener is set.
                            if (FeedAdView.this.dislikeListener != null) {
                                FeedAdView.this.dislikeListener.onItemClick(0, "");
                                FeedAdView.this.destroy();
                            }
                            AdReporter.reportEvent(FeedAdView.this.ad, 101, "");
                        }
                    } catch (Throwable th) {
                        LogUtil.log("" + th);
                    }
                }
            });
        } catch (Throwable th) {
            LogUtil.log("示例->信息流->点击事件出现异常 : " + th);
        }
    }
}
