/*
 * Loads one splash ad through the bidding request inherited from BaseAdLoader, hands a TemplateAd
 * and its price to the channel listener, then renders the creative on the main thread. Rendering
 * inflates the layout, sizes the image and the click or shake area, binds touch, shake, skip and
 * window-focus handlers, and loads the first image URL. Exposure starts on the first attach of
 * rootView: it starts a countdown that closes the ad when it ends, while the skip button closes it
 * at once. Exposure and click callbacks fire once per response id through static maps shared by
 * all instances, and closeAd releases the timers, shake detection and listeners.
 */
package com.bririvan.sdk.feed;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvan.sdk.ads.R;
import com.bririvan.sdk.callback.AdCallback;
import com.bririvan.sdk.common.bean.TemplateAd;
import com.bririvan.sdk.common.code.DMAdBiddingCode;
import com.bririvan.sdk.common.code.ErrorResult;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.common.proto.UnionConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.heartbeat.SdkHelper;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdLoadListener;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.bririvan.sdk.shake.ShakeHelper;
import com.bririvan.sdk.model.AdResult;
import com.bririvan.sdk.model.AdSession;
import com.bririvan.sdk.util.LogUtil;
import com.bririvan.sdk.util.SafeClickListener;
import com.bririvan.sdk.util.TickHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds all state for a single ad load; start must run before rendering, because it sets
 * responseId and creates the map entries that the exposure and click handlers check.
 */
public class SplashAdView extends BaseAdLoader {

    public Context context;

    public DMAdConfig config;

    public DMTemplateAd.SplashAdListener splashListener;

    public ChannelAdLoadListener channelListener;

    /**
     * Taken from config in the constructor and used as the code id of the request impression, of
     * the tracker and of the shake config lookup.
     */
    public String adCodeId = "";

    /**
     * No code here assigns it, so it stays 0 unless set from outside; it goes to the shake config
     * lookup and the shake click check.
     */
    public int positionId = 0;

    /**
     * Set to the request UUID once ads arrive and used as the key into exposedIds and clickedIds.
     */
    public String responseId = "";

    /**
     * Carries the dsp id, code id and template id, plus the price and bid time after the bid; it
     * is passed to the load callbacks and to every log call.
     */
    public ChannelAdTracker tracker;

    // 广告素材根布局对象
    public View rootView;
    public ImageView splashImage;
    public TextView skipText;
    public LinearLayout shakeLayout;
    public ImageView shakeImage;
    public TextView shakeText;
    public LinearLayout clickLayout;
    public TextView clickText;

    /**
     * Kept in fields so that closeAd can unregister these same instances from rootView.
     */
    public View.OnAttachStateChangeListener attachListener;
    public ViewTreeObserver.OnWindowFocusChangeListener focusListener;

    // 倒计时
    public TickHandler tickTimer;

    /**
     * Fallback countdown, created only when the TickHandler cannot be built, or by resumeTimer
     * after pauseTimer dropped it.
     */
    public CountDownTimer backupTimer;

    // 用来统计的对象
    public AdSession session;

    /**
     * Time the bid response arrived, later passed to the exposure report.
     */
    public long showTime = 0L;

    /**
     * Created in layoutSplashView with rootView and calls onShakeTriggered when it fires; it is
     * null after release, and every caller checks for that.
     */
    public ShakeHelper shakeHelper;

    // 摇一摇是否已关闭
    public boolean shakeDisabled = false;

    /**
     * Server shake config from layoutSplashView; its sensitivity picks the shake mode and its
     * enabled flag is passed to reportClick.
     */
    public AdResult adResult;

    // 曝光状态,判断此广告是否已曝光
    public static Map<String, Boolean> exposedIds = new ConcurrentHashMap<>();

    // 点击状态,判断此广告是否已点击
    public static Map<String, Boolean> clickedIds = new ConcurrentHashMap<>();

    /**
     * Seeds the tracker from config; template id 60002 is the same value sent in start and used
     * for the shake config and the shake click check.
     */
    public SplashAdView(Context context, DMAdConfig config) {
        super(context);
        this.context = context;
        this.config = config;
        this.adCodeId = config.getCodeId();

        tracker = new ChannelAdTracker();
        tracker.setDspId(UnionConfig.UnionDspId.UNION_DOMOB.getNumber());
        tracker.setDmCodeId(config.getCodeId());
        tracker.setTemplateId(60002);
    }

    @Override
    public String getLogTag() {
        return "";
    }

    /**
     * 请求开屏广告,出价后交给调用方并开始渲染
     */
    public void start(ChannelAdLoadListener listener) {
        channelListener = listener;
        // A fresh UUID for each call; it becomes responseId only when ads arrive, so a failed load
        // keeps the previous value.
        final String reqId = UUID.randomUUID().toString();
        // A single impression with id "1" that requests this code id and template 60002.
        DMAdsApi.RTBAdsRequest.Impression impression = DMAdsApi.RTBAdsRequest.Impression.newBuilder()
                .setId("1").setCodeId(adCodeId).setTemplateId(60002).build();
        loadAd(context, impression, reqId, new AdCallback() {
            @Override
            public void onAdsLoaded(List<DMAdsApi.RTBAdsResponseInfo.Seat.Ad> ads, int dspId) {
                try {
                    // Only the first ad is used; an empty list throws here, and the catch turns
                    // that into a render failure.
                    DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad = ads.get(0);
                    responseId = reqId;
                    showTime = System.currentTimeMillis();
                    // Both entries must exist as false before the view attaches or is touched,
                    // since the exposure and click handlers act only on an entry that is present
                    // and false.
                    exposedIds.put(responseId, false);
                    clickedIds.put(responseId, false);
                    // The bid price is copied into both price fields of the tracker and onto the
                    // template ad handed to the caller.
                    long price = ad.getBidPrice();
                    tracker.setPrice(price);
                    tracker.setBidPrice(price);
                    tracker.setBidTs(System.currentTimeMillis());
                    TemplateAd templateAd = createTemplateAd();
                    templateAd.setBidPrice(price);
                    LogUtil.info("星联->开屏->广告价格 = " + price + " 分");
                    // The caller receives the ad before rendering starts; rendering is posted to
                    // the main thread, so calling showSplashAd right away may find rootView still
                    // null and only log an error.
                    if (channelListener != null) channelListener.onLoadSuccess(templateAd, tracker);
                    forwardRender(SplashAdView.this, templateAd, ad);
                } catch (Throwable e) {
                    forwardRenderFail(SplashAdView.this, "星联->开屏->广告处理异常: " + e);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                // Load failures go only to onLoadFail; no render failure is raised.
                notifyLoadFail(SplashAdView.this, msg);
            }
        });
    }

    /**
     * Wraps this view in a TemplateAd whose methods act on this instance's fields, so the listener
     * the caller sets here is the one the timers, skip button and clicks later call.
     */
    private TemplateAd createTemplateAd() {
        return new TemplateAd() {
            @Override
            public void setSplashAdListener(DMTemplateAd.SplashAdListener listener) {
                splashListener = listener;
            }

            @Override
            public void showSplashAd(ViewGroup container) {
                try {
                    if (container != null && rootView != null) {
                        // Only adds rootView; the attach listener registered during rendering then
                        // starts exposure.
                        container.addView(rootView);
                    } else {
                        LogUtil.error("星联->开屏->展示容器或广告页面为空");
                    }
                } catch (Throwable e) {
                    LogUtil.error("星联->开屏->广告展示异常: " + e);
                }
            }

            @Override
            public void biddingSuccess(long price) {
                // Both bidding outcomes only log through the tracker; the price argument is not
                // used.
                logBidSuccess(context, tracker, "");
            }

            @Override
            public void biddingFailed(long price, DMAdBiddingCode code) {
                logBidFailed(context, tracker, "");
            }

            @Override
            public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackers, ChannelAdTracker channelAdTracker, long price, DMAdBiddingCode code) {
                // Appends one tracker to the caller's list instead of logging, built from the
                // tracker passed in rather than from this instance's own tracker.
                dspTrackers.add(OpenUtils.createChannelTracker(channelAdTracker, "星联->开屏->组装竞价失败Tracker->"));
            }
        };
    }

    /**
     * Static helper called from the anonymous callback; concatenating with the empty string turns
     * a null msg into the text null.
     */
    public static void notifyLoadFail(SplashAdView adView, String msg) {
        ChannelAdLoadListener adLoadListener = adView.channelListener;
        if (adLoadListener != null) {
            adLoadListener.onLoadFail(adView.tracker, "" + msg);
        }
    }

    /**
     * 切换到主线程展示广告
     */
    public final void showAd(TemplateAd templateAd, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad) {
        // Rendering inflates and binds views, so it is posted to the main handler; without a
        // handler the render fails with an empty message.
        Handler mainHandler = SdkHelper.MainHandlerHolder.mainHandler;
        if (mainHandler != null) {
            mainHandler.post(() -> renderAd(ad, templateAd));
        } else {
            dispatchRenderFail("");
        }
    }

    /**
     * 有效广告展示回调方法
     */
    private void renderAd(DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, TemplateAd templateAd) {
        try {
            // The steps run in a fixed order: the session comes first because trackView and shake
            // clicks use it, and initViews next because layoutSplashView and bindClickListeners
            // need rootView and its child views.
            AdReporter.beginRender("");
            // 统计对象赋值
            session = new AdSession();

            // 获取广告页面
            initViews();

            // 调整广告大小
            layoutSplashView(ad);

            // 广告点击事件绑定监听器
            bindClickListeners(ad);

            // 广告素材展示
            DMAdsApi.RTBAdsResponseInfo.Seat.Ad.Material bidAdMaterial = ad.getMaterial();
            // A missing material, a non-image creative type or an empty URL list each end in a
            // render failure; adWords, when present, replaces the text of both the click and shake
            // labels.
            if (bidAdMaterial != null) {
                String adWords = bidAdMaterial.getAdWords();
                if (!TextUtils.isEmpty(adWords)) {
                    clickText.setText("" + adWords);
                    shakeText.setText("" + adWords);
                }
                DMAdsApi.RTBAdsResponseInfo.Seat.Ad.CreativeType creativeType = ad.getCreativeType();
                if (creativeType != null && creativeType == DMAdsApi.RTBAdsResponseInfo.Seat.Ad.CreativeType.Image){
                    List<String> imgUrls = bidAdMaterial.getImgUrlsList();
                    if (imgUrls != null && !imgUrls.isEmpty()) {
                        String imageUrl = imgUrls.get(0);
                        try {
                            // Success or failure of the render is then decided by
                            // ImageLoadCallback, which receives this view and the template ad.
                            LogUtil.loadImage(context, imageUrl, splashImage, new ImageLoadCallback(this, templateAd));
                        } catch (Throwable th) {
                            dispatchRenderFail("" + th);
                        }
                    }else {
                        dispatchRenderFail("");
                    }
                }else {
                    dispatchRenderFail("");
                }
            }else {
                dispatchRenderFail("");
            }
        } catch (Throwable e) {
            // Any throw from the steps above, such as a failed view lookup, lands here.
            dispatchRenderFail("" + e);
        }
    }

    /**
     * Static entry points used by the load callback, which runs inside an anonymous class.
     */
    public static void forwardRender(SplashAdView adView, TemplateAd templateAd, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad) {
        adView.showAd(templateAd, ad);
    }

    public static void forwardRenderFail(SplashAdView adView, String msg) {
        adView.dispatchRenderFail(msg);
    }

    /**
     * Reports the error, then delivers onRenderFail on the main thread when the handler exists, or
     * on the calling thread when it does not.
     */
    public final void dispatchRenderFail(String msg) {
        AdReporter.reportError(""+msg);
        // 切换到主线程执行
        if (SdkHelper.MainHandlerHolder.mainHandler != null) {
            SdkHelper.MainHandlerHolder.mainHandler.post(() -> {
                notifyRenderFail(msg);
            });
        } else {
            LogUtil.error("Handler为空,渲染失败回调无法切换主线程");
            ChannelAdLoadListener adLoadListener = channelListener;
            if (adLoadListener != null) {
                adLoadListener.onRenderFail(ErrorResult.failed(), msg);
            } else {
                AdReporter.reportError("多盟->开屏->事件监听回调为空,无法通知渲染失败");
            }
        }
    }

    private void notifyRenderFail(String msg) {
        ChannelAdLoadListener adLoadListener = channelListener;
        if (adLoadListener != null) {
            adLoadListener.onRenderFail(ErrorResult.failed(), msg);
        } else {
            AdReporter.reportError("多盟->开屏->事件监听回调为空,无法通知渲染失败");
        }
    }

    /**
     * Inflates a fresh layout on each call without a parent, so rootView stays detached until
     * showSplashAd adds it.
     */
    public final void initViews() {
        try {
            rootView = LayoutInflater.from(context).inflate(R.layout.dm_ads_splash, null);
            splashImage = rootView.findViewById(R.id.dm_ads_splash_image);
            skipText = rootView.findViewById(R.id.dm_ads_splash_skip);
            shakeLayout = rootView.findViewById(R.id.dm_ads_splash_shake_parent);
            shakeImage = rootView.findViewById(R.id.dm_ads_splash_shake_image);
            shakeText = rootView.findViewById(R.id.dm_ads_splash_shake_text);
            clickLayout = rootView.findViewById(R.id.dm_ads_splash_click_parent);
            clickText = rootView.findViewById(R.id.dm_ads_splash_click);

            // 按照横竖屏调整跳过按钮位置
            FrameLayout.LayoutParams skipParams = (FrameLayout.LayoutParams) skipText.getLayoutParams();
            int statusBarHeight = LogUtil.getStatusBarHeight(context);
            // Portrait puts half the status bar height above the skip button and 15dp to its
            // right, and landscape swaps them; a 96px status bar gives a 48px top margin in
            // portrait and a 48px right margin in landscape.
            int halfStatusBarHeight = statusBarHeight / 2;
            int edgeMargin = OpenUtils.dp2px(context, 15f);
            // 判断是否为竖屏
            if (OpenUtils.isVertical(context)) {
                skipParams.topMargin = halfStatusBarHeight;
                skipParams.rightMargin = edgeMargin;
            } else {
                skipParams.topMargin = edgeMargin;
                skipParams.rightMargin = halfStatusBarHeight;
            }
            skipText.setLayoutParams(skipParams);

            // 初始化秒级倒计时,默认5秒
            try {
                // 创建倒计时
                tickTimer = new TickHandler(5000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {
                            // Integer division truncates, so 4999ms shows 4, where the backup
                            // timer adds one and would show 5.
                            long second = millisUntilFinished / 1000;
                            if (skipText != null) {
                                skipText.setText("" + second);
                            }
                        } catch (Throwable th) {
                            LogUtil.error("多盟->开屏->倒计页面更新异常: " + th);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The timer ending closes the ad with code 2, while the skip button uses
                        // code 1.
                        if (splashListener != null) {
                            splashListener.onAdClose(2);
                        }
                        closeAd(SplashAdView.this);
                    }
                };

            } catch (Throwable th) {
                // If the TickHandler cannot be built, the CountDownTimer takes its place, and
                // startTimer starts whichever one exists.
                startBackupTimer();
            }
        } catch (Throwable th) {
            dispatchRenderFail("页面初始化异常: " + th);
        }
    }

    /**
     * Every touch goes to onTouchAd, which consumes down and up events.
     */
    public final void bindTouchListener(View view, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad) {
        if (view != null) {
            view.setOnTouchListener((v, event) -> onTouchAd(ad, v, event));
        }
    }

    /**
     * Registers the focus, attach, skip and touch handlers; rootView must already exist because
     * the attach listener is added without a null check, and any throw is only logged. The shake
     * layout always gets a touch binding here, even after layoutSplashView has hidden it and bound
     * clickLayout instead.
     */
    public final void bindClickListeners(DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad) {
        try {
            if (rootView != null) {
                focusListener = hasFocus -> onWindowFocusChanged(hasFocus);

                rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
            }

            // 创建view生命周期监听器对象
            attachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    try {
                        // 判断广告是否曝光
                        if (exposedIds != null && exposedIds.containsKey(responseId)) {
                            if (exposedIds.get(responseId)) {
                                return;
                            }else {
                                exposedIds.put(responseId, true);
                                if (!shakeDisabled && shakeHelper != null) {
                                    shakeHelper.resume();
                                }
                                // The skip button is revealed only now, together with the start of
                                // the countdown.
                                LogUtil.showView(skipText);
                                // 开始计时
                                startTimer();
                                // 向外传广告展示回调
                                if (splashListener != null) {
                                    splashListener.onAdShow();
                                }
                                // The exposure report and the tracker log run once per response
                                // id, after onAdShow.
                                AdReporter.reportExposure(context, showTime, ad, "");
                                logExposureEvent(context, tracker, "");
                            }
                        }
                    } catch (Throwable th) {
                        LogUtil.error("多盟->开屏->页面曝光出现异常 : " + th);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View view) {

                }
            };
            rootView.addOnAttachStateChangeListener(attachListener);
            // Hands rootView and the session to the reporter for view tracking.
            AdReporter.trackView(context, rootView, session);

            // 跳过按钮点击事件
            skipText.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // 向外传点击跳过,直接进入场景
                    if (splashListener != null) {
                        // Skipping closes with code 1 and is not counted as a click.
                        splashListener.onAdClose(1);
                    }
                    closeAd(SplashAdView.this);
                }
            });
            // 点击事件注册
            bindTouchListener(shakeLayout, ad);
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->点击事件出现异常 : " + th);
        }
    }

    /**
     * Runs before bindClickListeners, so the shake mode decision and any clickLayout touch binding
     * are made first.
     */
    public final void layoutSplashView(DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad) {
        try {
            shakeHelper = new ShakeHelper(context, rootView, 80, "", () -> {
                onShakeTriggered(ad);
            });
            LogUtil.setupShakeImage(context, shakeImage);
            ViewGroup.LayoutParams imageParams = splashImage.getLayoutParams();
            FrameLayout.LayoutParams clickParams = (FrameLayout.LayoutParams) clickLayout.getLayoutParams();
            int viewHeight = OpenUtils.dp2px(context, config.getViewHeight());
            int screenWidth = OpenUtils.getScreenWidth(context);
            int screenHeight = OpenUtils.getScreenHeight(context);
            // For a 2400px screen the threshold is 2400 / 4 * 3 - 10 = 1790; a configured height
            // below it gives a full-screen image, otherwise the configured height is used and the
            // click area gets a 30dp bottom margin.
            int threeQuarterHeight = (int) (screenHeight / 4f * 3f) - 10;
            if (viewHeight < threeQuarterHeight) {
                // 全屏展示
                imageParams.height = screenHeight;
            } else {
                imageParams.height = viewHeight;
                clickParams.bottomMargin = OpenUtils.dp2px(context, 30);
            }
            imageParams.width = screenWidth;
            // The click area is 110dp narrower than the screen.
            clickParams.width = screenWidth - OpenUtils.dp2px(context, 110f);
            clickLayout.setLayoutParams(clickParams);
            splashImage.setLayoutParams(imageParams);

            // 获取摇一摇触发模式
            adResult = AdReporter.resolveShakeConfig(context, clickLayout, 60002, positionId, adCodeId, "");
            int shakeType = adResult.sensitivity;
            if (shakeType > 0) {
                // A positive sensitivity other than 80 overrides the value passed to the
                // constructor; 80 needs no change because the helper already uses it.
                if (shakeType != 80) {
                    shakeHelper.applyShakeType(shakeType, "多盟->开屏->服务器配置");
                }
            } else {
                // Zero or a negative value turns shake off: the helper is released, shakeDisabled
                // blocks later resumes, and the click area replaces the shake area as the touch
                // target.
                LogUtil.error("多盟->开屏->关闭陀螺仪功能");
                shakeDisabled = true;
                releaseShakeHelper();
                LogUtil.hideView(shakeLayout);
                LogUtil.showView(clickLayout);
                // 点击事件注册
                bindTouchListener(clickLayout, ad);
            }
        } catch (Throwable th) {
            dispatchRenderFail(""+th);
        }
    }

    /**
     * Returns true for down and up so the view keeps receiving the gesture; other actions, and any
     * throw, return false.
     */
    private boolean onTouchAd(DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, View view, MotionEvent e) {
        try {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Touch coordinates are recorded only until the first click for this response
                    // id.
                    if (clickedIds != null && clickedIds.containsKey(responseId)) {
                        if (!clickedIds.get(responseId)) {
                            // 首次点击了
                            AdReporter.recordTouchDown(context, session, e);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (clickedIds != null && clickedIds.containsKey(responseId)) {
                        if (!clickedIds.get(responseId)) {
                            // 首次点击了
                            AdReporter.recordTouchUp(context, session, e, ad, true, "");
                        }
                    }
                    // Every up event calls handleAdClick, which itself limits the click callback
                    // to a single call.
                    handleAdClick(ad, false, true);
                    return true;
            }
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->广告的点击事件处理异常: " + th);
        }
        return false;
    }

    /**
     * The first call for a response id marks it clicked, may fire onAdClick and logs the click;
     * later calls skip all of that but still send reportClick.
     */
    public final void handleAdClick(DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean isShake, boolean isTouch) {
        try {
            LogUtil.error("多盟->开屏->触发摇一摇或点击,判断是否需要回调,responseId = " + responseId + " -> " + (clickedIds != null ? clickedIds.toString() : ""));
            // 判断是否需要回调,点击回调单次发出
            if (clickedIds != null && clickedIds.containsKey(responseId)) {
                if (!clickedIds.get(responseId)) {
                    // 标记为已点击
                    clickedIds.put(responseId, true);
                    if (isShake) {
                        // 执行上报前判定触发模式
                        if (AdReporter.isShakeClickValid(adCodeId, positionId, 60002, "")) {
                            if (splashListener != null) {
                                splashListener.onAdClick();
                                AdReporter.reportShakeClick(context, ad, session, "", 1);
                            }
                        } else {
                            AdReporter.reportShakeClick(context, ad, session, "", 0);
                        }
                    } else {
                        if (splashListener != null) {
                            splashListener.onAdClick();
                        }
                    }
                    // Logged once per response id, whether or not the shake check passed.
                    logClickEvent(context, tracker, "");
                }
            }
            // 点击上报
            boolean deeplinkFirst = adResult != null ? adResult.enabled : false;
            AdReporter.reportClick(context, ad, deeplinkFirst, isTouch, null);
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->点击减少比例事件处理异常 : " + th);
        }
    }

    private void onWindowFocusChanged(boolean hasFocus) {
        try {
            LogUtil.debug("多盟->开屏->======页面焦点发生变化====== " + hasFocus);
            // Gaining focus resumes the countdown and, unless shake is disabled, shake detection;
            // losing focus pauses both, so the countdown freezes while another window holds focus.
            if (hasFocus) {
                // 重启倒计时
                resumeTimer();
                if (!shakeDisabled && shakeHelper != null) {
                    // 重启监听
                    shakeHelper.resume();
                }
            } else {
                // 暂停倒计时
                pauseTimer();
                if (shakeHelper != null) {
                    // 挂起监听
                    shakeHelper.pause();
                }
            }
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->焦点处理异常: " + th);
        }
    }

    /**
     * Builds a 5 second CountDownTimer that ticks each second but does not start it; startTimer
     * does that.
     */
    public final void startBackupTimer() {
        try {
            LogUtil.error("多盟->开屏->使用备用线路启动倒计时");
            backupTimer = new CountDownTimer(5 * 1000, 1 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // 切换到主线程执行
                    if (SdkHelper.MainHandlerHolder.mainHandler != null) {
                        // Each tick is posted to the main handler before skipText is touched.
                        SdkHelper.MainHandlerHolder.mainHandler.post(() -> {
                            updateCountdown(millisUntilFinished);
                        });
                    } else {
                        LogUtil.error("Handler为空,备用定时器无法刷新UI");
                    }
                }

                @Override
                public void onFinish() {
                    // 主动关闭广告页面
                    if (splashListener != null) {
                        splashListener.onAdClose(2);
                    }
                    closeAd(SplashAdView.this);
                }

                private void updateCountdown(long millisUntilFinished) {
                    try {
                        // 剩余时间高一秒展示
                        long leftSec = millisUntilFinished / 1000 + 1;
                        if (skipText != null) {
                            skipText.setText("" + leftSec);
                        }
                    } catch (Throwable th) {
                        LogUtil.error("多盟->开屏->备用定时器更新页面异常: " + th);
                    }
                }
            };
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->备用计时器创建异常 :" + th);
        }
    }

    /**
     * 打开定时器
     */
    private void startTimer() {
        try {
            // Starts whichever timers exist.
            if (tickTimer != null) {
                tickTimer.start();
            }
            if (backupTimer != null) {
                backupTimer.start();
            }
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->startTimer()异常: " + th);
        }
    }

    /**
     * 挂起定时器
     */
    public final void pauseTimer() {
        try {
            // The tick handler is paused by dropping its queued messages while the object is kept
            // for resumeTimer; the backup timer cannot pause, so it is cancelled and dropped.
            if (tickTimer != null && tickTimer.running) {
                tickTimer.removeCallbacksAndMessages(null);
                tickTimer.running = false;
                LogUtil.debug("定时器已暂停");
            }
            if (backupTimer != null) {
                backupTimer.cancel();
                backupTimer = null;
            }
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->pauseTimer()异常: " + th);
        }
    }

    /**
     * 重启定时器
     */
    private void resumeTimer() {
        try {
            if (tickTimer != null) {
                if (!tickTimer.running) {
                    // Ticking resumes one interval later through a queued message; the running
                    // flag keeps a second focus gain from queuing a duplicate message.
                    tickTimer.sendEmptyMessageDelayed(0, tickTimer.interval);
                    tickTimer.running = true;
                    LogUtil.debug("定时器已恢复");
                }
            } else if (backupTimer == null) {
                // pauseTimer dropped the backup timer; a running one is left as it is.
                startBackupTimer();
                // The rebuilt backup timer starts again from the full 5 seconds.
                startTimer();
            }
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->resumeTimer()异常: " + th);
        }
    }

    /**
     * 关闭定时器并释放
     */
    public final void stopTimer() {
        try {
            // Unlike pauseTimer this also drops tickTimer; closeAd removes the focus listener
            // afterwards, so no later focus change can bring a timer back.
            if (tickTimer != null) {
                if (tickTimer.running) {
                    tickTimer.removeCallbacksAndMessages(null);
                    tickTimer.running = false;
                    LogUtil.debug("定时器已停止");
                }
                // 主动释放引用
                tickTimer = null;
            }
            if (backupTimer != null) {
                backupTimer.cancel();
                backupTimer = null;
            }
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->stopTimer()异常: " + th);
        }
    }

    private void onShakeTriggered(DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad) {
        try {
            // Sets the session trigger type to 2, then handles the event as a shake click rather
            // than a touch.
            session.triggerType = 2;
            handleAdClick(ad, true, false);
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->触发摇一摇功能处理异常: " + th);
        }
    }

    /**
     * Called by both timer ends and by the skip button after their onAdClose; each step checks for
     * null and clears its field, so a second call does nothing more.
     */
    public static void closeAd(SplashAdView adView) {
        try {
            // 释放摇一摇监听
            adView.releaseShakeHelper();
            adView.stopTimer();
            // 释放页面监听
            if (adView.rootView != null) {
                if (adView.focusListener != null) {
                    adView.rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(adView.focusListener);
                    adView.focusListener = null;
                }
                if (adView.attachListener != null) {
                    adView.rootView.removeOnAttachStateChangeListener(adView.attachListener);
                    adView.attachListener = null;
                }
            }
        } catch (Throwable th) {
            LogUtil.error("多盟->开屏->关闭页面处理异常: " + th);
        }
    }

    public final void releaseShakeHelper() {
        // Clearing the field makes every later shake check skip the helper.
        if (shakeHelper != null) {
            shakeHelper.release();
            shakeHelper = null;
        }
    }

}
