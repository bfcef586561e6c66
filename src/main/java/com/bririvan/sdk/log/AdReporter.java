/*
 * Static hub for the SDK's own ads. It wraps LogUtil for logging, keeps a typed key–value store
 * over one private SharedPreferences file, records touches on an AdSession and opens an ad's
 * deeplink or landing page. Many public methods are thin aliases that forward to a few core
 * methods (getShakeConfig, recordTouchUp, openAd, reportExposure), so the feed, interstitial,
 * splash and reward code share one behaviour. Per-slot interaction configs live in the shared
 * shakeConfigs map, keyed by code id.
 */
package com.bririvan.sdk.log;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.bririvan.sdk.callback.VideoPlayerCallback;
import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.model.AdResult;
import com.bririvan.sdk.model.AdSession;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.bririvan.sdk.util.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's reports and its stored values: one SharedPreferences store for counters, stats and
 * config versions.
 */
public class AdReporter {
    /**
     * Every get and put here uses this one file, so stats and config values share a single key
     * space.
     */
    public static final String PREFERENCES = "dm_sdk_ads";
    // Interaction config per code id, from the SDK config; a slot without one has no shake.
    public static final Map<String, AdResult> shakeConfigs = new ConcurrentHashMap<>();

    /**
     * Level-specific pass-throughs to LogUtil; logError does the same as error.
     */
    public static void debug(String msg) {
        LogUtil.debug(msg);
    }

    public static void info(String msg) {
        LogUtil.info(msg);
    }

    public static void warn(String msg) {
        LogUtil.warn(msg);
    }

    public static void error(String msg) {
        LogUtil.error(msg);
    }

    public static void logError(String msg) {
        LogUtil.error(msg);
    }

    /**
     * Reads a stored value; the default's type says how it was stored.
     */
    public static Object getValue(Context context, String key, Object defaultValue) {
        // Dispatch follows the default's runtime class, so an Integer default calls getInt, and so
        // on. If the key was stored with another type, the platform getter throws
        // ClassCastException, so a key must always be read with the type it was written with.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        }
        // Any other default, including null, reads a string. A non-null default of an unhandled
        // type is turned into text, so getValue(ctx, k, 5.0d) returns a String, not a Double.
        return preferences.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }

    public static void putValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as Double, is stored as its text form. A null value passed to
            // putString removes the key.
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        // commit writes synchronously, so calling this on the main thread blocks it for the disk
        // write.
        editor.commit();
    }

    /**
     * getStat, putStat and getConfig use the same store without any key prefix, so a stat and a
     * config that share a key overwrite each other.
     */
    public static Object getStat(Context context, String key, Object defaultValue) {
        return getValue(context, key, defaultValue);
    }

    public static void putStat(Context context, String key, Object value) {
        putValue(context, key, value);
    }

    public static Object getConfig(Context context, String key, Object defaultValue) {
        return getValue(context, key, defaultValue);
    }

    // ---- The SDK's own ads: shared interaction reports ----

    public static AdResult getShakeConfig(int templateId, int adType, String codeId, String tag) {
        // A null code id skips the lookup, which ConcurrentHashMap would reject. An unknown slot
        // gets a fresh default AdResult rather than null, so callers can read its fields directly.
        // templateId, adType and tag do not affect the result.
        AdResult result = codeId == null ? null : shakeConfigs.get(codeId);
        return result != null ? result : new AdResult();
    }

    /**
     * The time from the request to the first show is added to the fill delay of the stats.
     */
    public static void reportExposure(Context context, long startTime, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, String tag) {
        // With no context or a start time of zero or less, nothing is recorded or logged.
        if (context == null || startTime <= 0) {
            return;
        }
        // Clamped at zero so a clock that moved backwards cannot shrink the total. For example,
        // start 1000 and now 1350 adds 350 ms, while now 900 adds 0.
        long delay = Math.max(0, System.currentTimeMillis() - startTime);
        // The class lock turns the read and the write into one step for callers of this method, so
        // two exposures at the same moment are both added.
        synchronized (AdReporter.class) {
            // Read with a Long default so getLong is used; this key must always be written as a
            // Long.
            Long total = (Long) getStat(context, "DM_SDK_ADS_FILL_DELAY_TIME", 0L);
            putStat(context, "DM_SDK_ADS_FILL_DELAY_TIME", total + delay);
        }
        info(tag + "曝光, 素材ID = " + (ad == null ? "" : ad.getMaterialId()) + ", 延迟 = " + delay + " ms");
    }

    public static void recordTouchDown(Context context, AdSession session, MotionEvent event) {
        if (session == null || event == null) {
            return;
        }
        // Sets triggerType to 1 and overwrites any earlier down point, so only the latest press is
        // kept. Raw coordinates are relative to the screen, not the view.
        session.triggerType = 1;
        session.downX = event.getRawX();
        session.downY = event.getRawY();
        session.downTime = System.currentTimeMillis();
    }

    public static void recordTouchUp(Context context, AdSession session, MotionEvent event, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean valid, String tag) {
        if (session == null || event == null) {
            return;
        }
        // Completes the pair begun by recordTouchDown. If no down was recorded, the down fields
        // keep whatever the session held before.
        session.upX = event.getRawX();
        session.upY = event.getRawY();
        session.upTime = System.currentTimeMillis();
        info(tag + "点击, 素材ID = " + (ad == null ? "" : ad.getMaterialId()) + ", down = (" + session.downX + ","
                + session.downY + "), up = (" + session.upX + "," + session.upY + "), 有效 = " + valid);
    }

    /**
     * A click made by a shake; notified says whether the app's listener heard of it.
     */
    public static void reportShakeClick(Context context, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, AdSession session, String tag, int notified) {
        // Only logs. With no session, the trigger is printed as 0.
        info(tag + "摇一摇点击, 素材ID = " + (ad == null ? "" : ad.getMaterialId()) + ", trigger = "
                + (session == null ? 0 : session.triggerType) + ", notified = " + notified);
    }

    /**
     * Opens a clicked ad: its deeplink first when asked and present, else its landing page.
     */
    public static void openAd(Context context, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean deeplinkFirst, boolean fromButton, VideoPlayerCallback callback) {
        if (context == null || ad == null) {
            return;
        }
        // The deeplink is tried only when asked for and present. If starting it fails, control
        // falls through to the web URL instead of returning.
        if (deeplinkFirst && !TextUtils.isEmpty(ad.getDeeplinkUrl()) && startView(context, ad.getDeeplinkUrl())) {
            return;
        }
        // The click-through URL wins over the landing URL. With neither one, nothing opens and the
        // callback is never called.
        String url = !TextUtils.isEmpty(ad.getClickThroughUrl()) ? ad.getClickThroughUrl() : ad.getLandingUrl();
        if (!TextUtils.isEmpty(url)) {
            // onStart and onFinished bracket the launch even when startView fails, so onFinished
            // does not mean the page opened.
            if (callback != null) {
                callback.onStart();
            }
            startView(context, url);
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    public static boolean startView(Context context, String url) {
        try {
            // NEW_TASK lets a non-activity context start the intent. Any exception, such as no app
            // handling the URL or a null URL, is logged and returns false instead of propagating.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            warn("打开广告失败: " + url + " : " + e);
            return false;
        }
    }

    // ---- Own feed ----

    public static void reportClick(Context context, AdSession session, MotionEvent event, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean valid, String tag) {
        recordTouchUp(context, session, event, ad, valid, tag);
    }

    /**
     * A shake click reaches the app's listener only where the slot's config turns the shake on.
     */
    public static boolean shouldNotifyShakeClick(String codeId, int adType, int templateId, String tag) {
        // A slot counts as shake-enabled only when its config's sensitivity is positive. For an
        // unknown slot, the answer depends on AdResult's default.
        return getShakeConfig(templateId, adType, codeId, tag).sensitivity > 0;
    }

    public static void bindSession(Context context, View view, AdSession session) {
        if (context == null || session == null) {
            return;
        }
        // Stores only the screen size in dp, converted from pixels; the view argument is not used.
        session.screenWidthDp = OpenUtils.px2dip(context, OpenUtils.getScreenWidth(context));
        session.screenHeightDp = OpenUtils.px2dip(context, OpenUtils.getScreenHeight(context));
    }

    public static void reportEvent(DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, int eventType, String tag) {
        info(tag + "事件上报, event = " + eventType + ", 素材ID = " + (ad == null ? "" : ad.getMaterialId()));
    }

    /**
     * The reasons to pick from when the app's user closes an ad; a pick is reported as event 101.
     */
    public static void showDislikeDialog(Context context, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, String tag, DMTemplateAd.DislikeAdListener listener) {
        // Any failure while building or showing the dialog is logged rather than thrown.
        try {
            final String[] reasons = {"不感兴趣", "内容重复", "内容质量差", "关闭广告"};
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("选择不喜欢的原因")
                    .setItems(reasons, (d, which) -> {
                        // Event 101 is reported before the listener hears the pick. which indexes
                        // reasons, so the listener gets both the index and the text.
                        reportEvent(ad, 101, tag);
                        listener.onItemClick(which, reasons[which]);
                    })
                    .setOnCancelListener(d -> listener.onClose())
                    .create();
            // The show listener is set on the dialog because the builder has none. Cancelling by
            // back press or an outside tap calls onClose, but picking an item does not.
            dialog.setOnShowListener(d -> listener.onShow());
            dialog.show();
        } catch (Throwable e) {
            warn(tag + "不喜欢弹窗展示异常: " + e);
        }
    }

    // ---- Own interstitial and splash ----

    public static AdResult getInteractionResult(int templateId, int adType, String codeId, String tag) {
        return getShakeConfig(templateId, adType, codeId, tag);
    }

    public static AdResult resolveShakeConfig(Context context, View view, int templateId, int positionId, String codeId, String tag) {
        // Passes positionId in the ad-type slot, which getShakeConfig ignores anyway.
        return getShakeConfig(templateId, positionId, codeId, tag);
    }

    public static void trackTouch(Context context, View view, AdSession session) {
        bindSession(context, view, session);
    }

    public static void trackView(Context context, View view, AdSession session) {
        // trackView forwards to trackTouch and then bindSession, so all three only record the
        // screen size.
        trackTouch(context, view, session);
    }

    public static void reportTouchClick(Context context, AdSession session, MotionEvent event, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean valid, String tag) {
        recordTouchUp(context, session, event, ad, valid, tag);
    }

    public static void handleClick(Context context, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean deeplinkFirst, boolean fromButton, VideoPlayerCallback callback) {
        openAd(context, ad, deeplinkFirst, fromButton, callback);
    }

    public static void reportClick(Context context, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean deeplinkFirst, boolean fromButton, VideoPlayerCallback callback) {
        openAd(context, ad, deeplinkFirst, fromButton, callback);
    }

    public static boolean checkShakeClick(String codeId, int adType, int templateId, String tag) {
        return shouldNotifyShakeClick(codeId, adType, templateId, tag);
    }

    public static boolean isShakeClickValid(String codeId, int positionId, int templateId, String tag) {
        // isShakeClickValid and checkShakeClick both end in shouldNotifyShakeClick, so their
        // result depends only on codeId.
        return checkShakeClick(codeId, positionId, templateId, tag);
    }

    public static void reportError(String msg) {
        error(msg);
    }

    public static void reportRenderFail(String msg) {
        error(msg);
    }

    public static void beginRender(String msg) {
        info(msg);
    }

    // ---- Reward video ----

    public static void log(String msg) {
        LogUtil.log(msg);
    }

    public static void trace(String msg) {
        LogUtil.debug(msg);
    }

    public static void reportVideoStart(Context context, long videoStartTime, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, String tag) {
        // A video start counts like an exposure: its delay is added to the same fill-delay total.
        reportExposure(context, videoStartTime, ad, tag);
    }

    /**
     * A video event: 1 started, 8 left or finished at value percent.
     */
    public static void reportEvent(DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, int eventType, int value, String tag) {
        info(tag + "视频事件 = " + eventType + ", 值 = " + value + ", 素材ID = " + (ad == null ? "" : ad.getMaterialId()));
    }

    /**
     * Same answer as shouldNotifyShakeClick for the same code id.
     */
    public static boolean shouldReportClick(String codeId, int adType, int templateId, String tag) {
        return shouldNotifyShakeClick(codeId, adType, templateId, tag);
    }

    public static void reportAdClick(Context context, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, AdSession session, String tag, int notified) {
        reportShakeClick(context, ad, session, tag, notified);
    }

    public static void openLanding(android.app.Activity activity, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean deeplinkFirst) {
        // Passes no callback, so onStart and onFinished never run for this open.
        openAd(activity, ad, deeplinkFirst, false, null);
    }

    public static void openAdWithProgress(android.app.Activity activity, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean deeplinkFirst,
                                          boolean fromButton, VideoPlayerCallback callback) {
        openAd(activity, ad, deeplinkFirst, fromButton, callback);
    }

    /**
     * Tries the ad's deeplink: 0 opened, 1 not (the caller opens the landing page).
     */
    public static int openDeeplink(android.app.Activity activity, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean deeplinkFirst, boolean fromButton) {
        // Returns 0 only when a deeplink exists and its activity started; deeplinkFirst and
        // fromButton do not change it. For example, an ad with no deeplink returns 1.
        return ad != null && !TextUtils.isEmpty(ad.getDeeplinkUrl()) && startView(activity, ad.getDeeplinkUrl()) ? 0 : 1;
    }

    /**
     * openDeeplink on the main thread's next turn, the landing page when it fails; the listener
     * hears which. The fifth flag is not used by this open.
     */
    public static void openDeeplinkAsync(android.app.Activity activity, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean deeplinkFirst,
                                         boolean fromButton, boolean reserved, VideoPlayerCallback callback,
                                         com.bririvan.sdk.listener.TouchEventListener listener) {
        // Posting defers the work to the main thread's queue, so it runs after this call returns.
        com.bririvan.sdk.heartbeat.SdkHelper.MainHandlerHolder.mainHandler.post(() -> {
            int result = openDeeplink(activity, ad, deeplinkFirst, fromButton);
            // On 1, openAd is called with deeplinkFirst false, so the deeplink is not tried a
            // second time.
            if (result == 1) {
                openAd(activity, ad, false, fromButton, callback);
            }
            // The listener hears the result even when the landing page could not be opened either.
            if (listener != null) {
                listener.onResult(result);
            }
        });
    }

    public static Uri getFileUri(Context context, java.io.File file) {
        // Builds a file scheme URI; a null file gives null.
        return file == null ? null : Uri.fromFile(file);
    }
}
