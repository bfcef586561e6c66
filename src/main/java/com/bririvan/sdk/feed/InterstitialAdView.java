/*
 * Requests one interstitial ad from the ad API and wraps the first returned ad in a TemplateAd,
 * which is handed to the caller together with a tracker carrying the bid price. The calls must
 * come in order: start, then onSuccess, then setTemplateAdListener and startRender, then
 * showInteractionAd. startRender inflates a layout, wires shake, touch and close handling, and
 * loads the first image. showInteractionAd places the rendered view in a dialog. Two static maps
 * keyed by the request id make sure exposure and click are each counted once per loaded ad.
 * Closing is posted to the main thread, where it removes listeners, notifies the caller, dismisses
 * the dialog and releases the shake helper.
 */
package com.bririvan.sdk.feed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvan.sdk.ads.R;
import com.bririvan.sdk.callback.AdCallback;
import com.bririvan.sdk.model.AdResult;
import com.bririvan.sdk.model.AdSession;
import com.bririvan.sdk.common.bean.TemplateAd;
import com.bririvan.sdk.common.code.DMAdBiddingCode;
import com.bririvan.sdk.common.code.ErrorResult;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.common.proto.UnionConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.dialog.AdDialog;
import com.bririvan.sdk.shake.ShakeHelper;
import com.bririvan.sdk.heartbeat.SdkHelper;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.bririvan.sdk.util.ImageLoadListener;
import com.bririvan.sdk.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance holds the state of one ad request. renderAd reads adInfo, so render and show only
 * work after start has delivered onAdsLoaded.
 */
public class InterstitialAdView extends BaseAdLoader {

    //广告的曝光缓存
    public static Map<String, Boolean> exposedMap = new ConcurrentHashMap<>();
    //广告的点击缓存
    public static Map<String, Boolean> clickedMap = new ConcurrentHashMap<>();

    /**
     * Set through setTemplateAdListener and null-checked before every use, so any event that
     * happens before the caller sets it is dropped without notice.
     */
    public DMTemplateAd.AdInteractionListener adListener;
    public DMAdConfig adConfig;
    public Context context;
    public ChannelAdTracker adTracker;

    /**
     * Stays null until a load succeeds. It is read by rendering, exposure reporting and click
     * handling.
     */
    public DMAdsApi.RTBAdsResponseInfo.Seat.Ad adInfo;
    /**
     * Key into exposedMap and clickedMap. While it is still empty, the containsKey checks fail, so
     * exposure and click reporting stay switched off.
     */
    public String responseId = "";
    /**
     * Load timestamp, passed to the exposure report when the view first attaches.
     */
    public long startTime = 0L;

    //摇一摇控制对象
    public ShakeHelper shakeController;
    //是否关闭了摇一摇
    public boolean shakeDisabled = false;
    //sdk容器视图
    public View rootView;
    //弹窗
    public AdDialog adDialog;

    //交互数据
    public AdSession interactionState;

    //广告类型
    public int adType = 0;
    //广告样式的代码位id
    public String codeId = "";
    public TemplateAd templateAd;

    /**
     * Registered only when shake sensitivity is above zero, and removed again in closeAd.
     */
    public ViewTreeObserver.OnWindowFocusChangeListener focusListener;

    /**
     * The exposure is counted when the view is attached to a window, which happens when the dialog
     * shows it. The map entry is flipped to true before the callbacks run, so a later
     * re-attachment finds true and reports nothing more.
     */
    public View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            try {
                //自定义View曝光监测
                if (exposedMap != null && exposedMap.containsKey(responseId)) {
                    // The entry is known to exist here because containsKey has already passed, so
                    // unboxing the Boolean cannot meet a missing key.
                    if (!exposedMap.get(responseId)) {
                        exposedMap.put(responseId, true);
                        // The shake helper is started only on exposure and only if initInteraction
                        // did not turn shaking off.
                        if (!shakeDisabled) {
                            if (shakeController != null)
                                shakeController.start();
                        }

                        //曝光回调
                        if (adListener != null) {
                            adListener.onAdShow();
                        }
                        AdReporter.reportExposure(context, startTime, adInfo, "");
                        //上报一次曝光
                        logExposureEvent(context, adTracker, "");
                    }
                }
            } catch (Throwable e) {
                // The exception is logged and swallowed, so a failure while reporting never
                // reaches the view system.
                LogUtil.info("多盟->插屏->页面曝光出现异常 : " + e);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {

        }
    };

    public ImageView adImage;
    public TextView shakeText;
    public ImageView closeButton;
    public ImageView shakeImage;
    public FrameLayout interactionLayout;
    public LinearLayout shakeLayout;

    /**
     * The tracker is pre-filled with the DSP number, the code id and template 50001. The request
     * in start uses the same template, so both reports agree.
     */
    public InterstitialAdView(Context ctx, DMAdConfig adConfig) {
        super(ctx);
        this.context = ctx;
        this.adConfig = adConfig;
        this.codeId = adConfig.getCodeId();
        adTracker = new ChannelAdTracker();
        adTracker.setDspId(UnionConfig.UnionDspId.UNION_DOMOB.getNumber());
        adTracker.setDmCodeId(adConfig.getCodeId());
        adTracker.setTemplateId(50001); //上报插屏广告类型
    }

    /**
     * 请求插屏广告,把出价后的广告交给调用方
     */
    public void start(final ChannelAdRequestListener listener) {
        // A fresh random id is made for each request. It becomes responseId only on success, so a
        // failed request leaves the earlier responseId and its map entries as they were.
        final String reqId = UUID.randomUUID().toString();
        DMAdsApi.RTBAdsRequest.Impression impression = DMAdsApi.RTBAdsRequest.Impression.newBuilder()
                .setId("1").setCodeId(codeId).setTemplateId(50001).build();
        loadAd(context, impression, reqId, new AdCallback() {
            @Override
            public void onAdsLoaded(List<DMAdsApi.RTBAdsResponseInfo.Seat.Ad> ads, int dspId) {
                try {
                    // Only the first ad is used. An empty list throws, and the catch below turns
                    // that into a failure for the listener.
                    adInfo = ads.get(0);
                    responseId = reqId;
                    startTime = System.currentTimeMillis();
                    // Both entries start at false, and this is what enables the once-only exposure
                    // and click checks for this request.
                    exposedMap.put(responseId, false);
                    clickedMap.put(responseId, false);
                    // One bid price feeds the tracker's price, its bid price and the TemplateAd,
                    // so every later bid report carries the same value.
                    long price = adInfo.getBidPrice();
                    adTracker.setPrice(price);
                    adTracker.setBidPrice(price);
                    adTracker.setBidTs(System.currentTimeMillis());
                    templateAd = createTemplateAd();
                    templateAd.setBidPrice(price);
                    LogUtil.info("星联->插屏->广告价格 = " + price + " 分");
                    if (listener != null) listener.onSuccess(templateAd, adTracker);
                } catch (Throwable e) {
                    // Calls this callback's own onFailed, which logs the error and hands the
                    // tracker and message to the listener.
                    onFailed(ErrorResult.failed(), "星联->插屏->广告处理异常: " + e);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtil.info("星联->插屏->广告请求失败: " + code + " , " + msg);
                if (listener != null) listener.onFailed(adTracker, msg);
            }
        });
    }

    /**
     * An adapter that forwards each TemplateAd call to this object. biddingSuccess and
     * biddingFailed ignore their price argument and report the tracker, which already holds the
     * price set at load.
     */
    private TemplateAd createTemplateAd() {
        return new TemplateAd() {
            @Override
            public void setTemplateAdListener(DMTemplateAd.AdInteractionListener listener) {
                adListener = listener;
            }

            @Override
            public void startRender() {
                renderAd(this);
            }

            @Override
            public void showInteractionAd(Activity activity) {
                showDialog(activity);
            }

            @Override
            public void biddingSuccess(long price) {
                logBidSuccess(context, adTracker, "");
            }

            @Override
            public void biddingFailed(long price, DMAdBiddingCode code) {
                logBidFailed(context, adTracker, "");
            }

            @Override
            public void biddingFailedPrivate(List<UnionTracker.UnionDspTracker> dspTrackers, ChannelAdTracker tracker, long price, DMAdBiddingCode code) {
                // Appends to the caller's list a channel tracker built from the tracker passed in.
                // The list is changed in place and nothing is returned.
                dspTrackers.add(OpenUtils.createChannelTracker(tracker, "星联->插屏->组装竞价失败Tracker->"));
            }
        };
    }

    /**
     * initViews has to run before initInteraction, because the interaction setup uses rootView and
     * its child views. The ad gets its view and is marked ready only once the image has loaded.
     */
    private void renderAd(TemplateAd ad) {
        try {
            initViews();
            initInteraction();
            List<String> imgUrls = adInfo.getMaterial().getImgUrlsList();
            // If there are no image URLs, an empty string is passed to the loader. Success or
            // failure then comes from the loader's own callback.
            LogUtil.loadImage(context, imgUrls.isEmpty() ? "" : imgUrls.get(0), adImage, new ImageLoadListener() {
                @Override
                public boolean onSuccess() {
                    ad.setView(rootView);
                    ad.setReady(true);
                    if (adListener != null) adListener.onRenderSuccess();
                    return true;
                }

                @Override
                public boolean onFailed(String msg) {
                    // A failed image load leaves the ad not ready and sends onRenderFail to the
                    // listener.
                    dispatchRenderFail(InterstitialAdView.this, msg);
                    return true;
                }
            });
        } catch (Throwable e) {
            // Covers exceptions thrown while setting up, before the image loader is reached.
            dispatchRenderFail(this, "星联->插屏->渲染异常: " + e);
        }
    }

    private void showDialog(Activity activity) {
        try {
            // If the activity fails the check or the ad has not been rendered, the method returns
            // with only a log line. The listener is not told.
            if (!OpenUtils.checkActivity(activity) || rootView == null) {
                LogUtil.info("星联->插屏->Activity不可用或广告未渲染,无法展示");
                return;
            }
            // A new dialog is built on each call, always around the same rootView.
            adDialog = new AdDialog(activity, rootView);
            adDialog.show();
        } catch (Throwable e) {
            LogUtil.info("星联->插屏->弹窗展示异常: " + e);
        }
    }

    /**
     * 插屏广告的交互功能
     */
    public final void initInteraction() {
        // Runs once per render. The configuration comes from AdReporter for template 50001, adType
        // and codeId. Any exception stops the wiring at that point and is only logged.
        try {
            interactionState = new AdSession();
            //交互配置
            AdResult adResult = AdReporter.getInteractionResult(50001, adType, codeId,
                    "");
            // A sensitivity above zero turns on shaking. Zero or below hides the shake layout and
            // sets shakeDisabled, which later stops the attach and focus handlers from starting
            // the helper.
            int sensitivity = adResult.sensitivity;
            if (sensitivity > 0) {
                shakeController = new ShakeHelper(context, rootView, sensitivity, "", new ShakeHelper.ShakeCallBack() {
                    @Override
                    public void onShake() {
                        InterstitialAdView.this.onShake(adResult);
                    }
                });
                LogUtil.startShakeAnimation(context, shakeImage);
                if (rootView != null) {
                    focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                        @Override
                        public void onWindowFocusChanged(boolean hasFocus) {
                            InterstitialAdView.this.onFocusChanged(hasFocus);
                        }
                    };
                    // The helper pauses while the window loses focus and restarts when focus comes
                    // back, unless shaking is turned off.
                    rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
                }
            } else {
                LogUtil.info("多盟->插屏->关闭陀螺仪功能");
                shakeDisabled = true;
                LogUtil.hide(shakeLayout);
            }
            // At this point rootView has no parent window yet, so the exposure handler first fires
            // when the dialog displays it.
            rootView.addOnAttachStateChangeListener(attachListener);
            //添加整个广告的触摸事件上报
            AdReporter.trackTouch(context, rootView, interactionState);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InterstitialAdView.this.onCloseClick(v);
                }
            });

            // The same flag is passed to handleClick for taps here and also for shakes in onShake.
            boolean deeplinkFirst = adResult.enabled;
            //初始化图片上的Touch监听事件
            bindTouchListener(interactionLayout, deeplinkFirst, false);
            bindTouchListener(shakeLayout, deeplinkFirst, true);
        } catch (Throwable ex) {
            LogUtil.info("多盟->插屏->点击事件初始化异常 : " + ex);
        }
    }

    /**
     * A null view is skipped, for example a child that initViews did not find.
     */
    public final void bindTouchListener(View touchView, boolean deeplinkFirst, boolean fromButton) {
        if (touchView != null) {
            touchView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return InterstitialAdView.this.handleTouch(deeplinkFirst, fromButton, v, event);
                }
            });
        }
    }

    /**
     * On DOWN the touch is recorded only while the click is still uncounted. Returning true
     * consumes the DOWN so that the UP is delivered. On UP the click is counted once per
     * responseId, but closing and handleClick run on every UP. For example, on the first tap the
     * entry is false, so it becomes true and onAdClick fires. On a second tap only handleClick
     * runs again. Other actions leave the switch and return false.
     */
    private boolean handleTouch(boolean deeplinkFirst, boolean fromButton, View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (clickedMap != null && clickedMap.containsKey(responseId)) {
                        if (!clickedMap.get(responseId)) {
                            AdReporter.recordTouchDown(context, interactionState, event);
                        }
                    }
                }
                return true;
                case MotionEvent.ACTION_UP: {
                    LogUtil.info("多盟->插屏->触发点击事件,判断是否需要回调,responseId = " + responseId + " -> " + (clickedMap != null ? clickedMap.toString() : ""));
                    if (clickedMap != null && clickedMap.containsKey(responseId)) {
                        if (!clickedMap.get(responseId)) {
                            clickedMap.put(responseId, true);
                            AdReporter.reportTouchClick(context, interactionState, event, adInfo, true, "");
                            if (adListener != null) {
                                adListener.onAdClick();
                            }
                            //上报一次点击
                            logClickEvent(context, adTracker, "");
                        }
                    }
                    if (adConfig != null) {
                        // The dialog closes on a click only when the config says it should. The
                        // close itself is posted, so it runs after this handler has returned.
                        if (adConfig.isInteractionAdClickCloseDialog()) closeOnMainThread();
                    }
                    // Runs for every UP event whether or not the click was newly counted.
                    AdReporter.handleClick(context, adInfo, deeplinkFirst, fromButton, null);
                }
                return true;
            }
        } catch (Throwable e) {
            LogUtil.info("多盟->插屏->处理页面点击事件异常: " + e);
        }
        return false;
    }

    //广告页面屏幕的焦点发生变化会触发
    private void onFocusChanged(boolean hasFocus) {
        // Focus changes only come in when shaking was enabled, because that is the only case in
        // which the listener was registered.
        try {
            LogUtil.debug("多盟->插屏->======页面焦点发生变化====== " + hasFocus);
            if (hasFocus) {
                //窗口获得焦点，开启陀螺仪
                if (!shakeDisabled) {
                    if (shakeController != null)
                        shakeController.start();
                }
            } else {//窗口失去焦点，暂停陀螺仪监听
                if (shakeController != null) shakeController.pause();
            }
        } catch (Throwable e) {
            LogUtil.info("多盟->插屏->广告监测焦点出现异常 : " + e);
        }
    }

    /**
     * A shake shares the click entry with taps, so whichever comes first counts the click.
     * checkShakeClick decides whether onAdClick fires, and the flag passed to reportShakeClick is
     * 1 or 0 to match. The click event is logged in both cases. Closing and handleClick run on
     * every shake.
     */
    private void onShake(AdResult adResult) {
        try {
            interactionState.reset();
            // The session is cleared and marked with trigger type 2 before it is reported, so no
            // earlier touch data is carried into the shake report.
            interactionState.triggerType = 2;
            LogUtil.info("多盟->插屏->触发摇一摇,判断是否需要回调,responseId = " + responseId + " -> " + (clickedMap != null ? clickedMap.toString() : ""));
            if (clickedMap != null && clickedMap.containsKey(responseId)) {
                if (!clickedMap.get(responseId)) {
                    clickedMap.put(responseId, true);
                    if (AdReporter.checkShakeClick(codeId, adType, 50001, "")) {
                        if (adListener != null) {
                            adListener.onAdClick();
                        }
                        AdReporter.reportShakeClick(context, adInfo, interactionState, "", 1);
                    } else {
                        AdReporter.reportShakeClick(context, adInfo, interactionState, "", 0);
                    }
                    //上报一次点击
                    logClickEvent(context, adTracker, "");
                }
            }
            if (adConfig != null) {
                if (adConfig.isInteractionAdClickCloseDialog()) closeOnMainThread();
            }
            AdReporter.handleClick(context, adInfo, adResult.enabled, false, null);
        } catch (Throwable e) {
            LogUtil.info("多盟->插屏->触发摇一摇功能处理异常: " + e);
        }
    }

    //关闭广告页面
    private void onCloseClick(View v) {
        closeOnMainThread();
    }

    /**
     * Uses the shared main-thread handler, or a new handler on the main looper if that one is
     * null. Because the close is posted, it always runs later on the UI thread, where the dialog
     * and view work must happen.
     */
    public final void closeOnMainThread() {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    InterstitialAdView.this.closeAd();
                }
            };
            Handler handler = SdkHelper.MainHandlerHolder.mainHandler;
            if (handler == null) handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        } catch (Throwable e) {
            LogUtil.info("多盟->插屏->页面关闭,线程切换出现异常");
        }
    }

    /**
     * Listener fields are set to null after removal, so a second close skips removing them again.
     * The dialog is dismissed only while it is showing, and the shake helper is released and
     * dropped.
     */
    private void closeAd() {
        try {
            if (rootView != null) {
                if (focusListener != null) {
                    rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                    focusListener = null;
                }
                if (attachListener != null) {
                    rootView.removeOnAttachStateChangeListener(attachListener);
                    attachListener = null;
                }
            }

            // Called on every invocation, whether or not the dialog is still showing.
            if (adListener != null) adListener.onAdClose();

            if (adDialog != null && adDialog.isShowing()) {
                adDialog.dismiss();
                adDialog = null;
            }

            if (shakeController != null) {
                shakeController.release();
                shakeController = null;
            }

        } catch (Throwable e) {
            LogUtil.info("多盟->插屏->关闭页面出现异常: " + e);
        }
    }

    /**
     * Lets the anonymous image-load callback route a failure back through this instance.
     */
    public static void dispatchRenderFail(InterstitialAdView adView, String msg) {
        adView.notifyRenderFail(msg);
    }

    public final void notifyRenderFail(String msg) {
        // The failure is reported before the listener is notified. The message is concatenated
        // with an empty string, so a null msg becomes the text null rather than failing.
        AdReporter.reportRenderFail("" + msg);
        if (adListener != null) {
            adListener.onRenderFail(ErrorResult.failed(), msg);
        }
    }

    /**
     * Inflates with no parent, so rootView stays detached until the dialog adds it. If an
     * exception occurs it is only logged, and any fields not yet assigned keep their earlier
     * values, which may be null.
     */
    public final void initViews() {
        try {
            rootView = LayoutInflater.from(context).inflate(R.layout.dm_ads_interaction, null);
            interactionLayout = rootView.findViewById(R.id.dm_ads_interaction_layout);
            adImage = rootView.findViewById(R.id.dm_ads_interaction_img);
            closeButton = rootView.findViewById(R.id.dm_ads_interaction_close);
            shakeLayout = rootView.findViewById(R.id.dm_ads_interaction_shake_parent);
            shakeImage = rootView.findViewById(R.id.dm_ads_interaction_shake_image);
            shakeText = rootView.findViewById(R.id.dm_ads_interaction_shake_text);
        } catch (Throwable e) {
            LogUtil.info("" + e);
        }
    }

    @Override
    public String getLogTag() {
        // Returns an empty tag for the base class.
        return "";
    }
}
