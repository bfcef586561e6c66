package com.bririvan.sdk.log;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.bririvan.sdk.callback.VideoPlayerCallback;
import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.model.AdResult;
import com.bririvan.sdk.model.AdSession;
import com.bririvan.sdk.util.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's reports and its stored values: one SharedPreferences store for counters, stats and
 * config versions.
 */
public class AdReporter {
    public static final String PREFERENCES = "dm_sdk_ads";
    // Interaction config per code id, from the SDK config; a slot without one has no shake.
    public static final Map<String, AdResult> shakeConfigs = new ConcurrentHashMap<>();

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
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.commit();
    }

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
        AdResult result = codeId == null ? null : shakeConfigs.get(codeId);
        return result != null ? result : new AdResult();
    }

    /**
     * The time from the request to the first show is added to the fill delay of the stats.
     */
    public static void reportExposure(Context context, long startTime, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, String tag) {
        if (context == null || startTime <= 0) {
            return;
        }
        long delay = Math.max(0, System.currentTimeMillis() - startTime);
        synchronized (AdReporter.class) {
            Long total = (Long) getStat(context, "DM_SDK_ADS_FILL_DELAY_TIME", 0L);
            putStat(context, "DM_SDK_ADS_FILL_DELAY_TIME", total + delay);
        }
        info(tag + "曝光, 素材ID = " + (ad == null ? "" : ad.getMaterialId()) + ", 延迟 = " + delay + " ms");
    }

    public static void recordTouchDown(Context context, AdSession session, MotionEvent event) {
        if (session == null || event == null) {
            return;
        }
        session.triggerType = 1;
        session.downX = event.getRawX();
        session.downY = event.getRawY();
        session.downTime = System.currentTimeMillis();
    }

    public static void recordTouchUp(Context context, AdSession session, MotionEvent event, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean valid, String tag) {
        if (session == null || event == null) {
            return;
        }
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
        if (deeplinkFirst && !TextUtils.isEmpty(ad.getDeeplinkUrl()) && startView(context, ad.getDeeplinkUrl())) {
            return;
        }
        String url = !TextUtils.isEmpty(ad.getClickThroughUrl()) ? ad.getClickThroughUrl() : ad.getLandingUrl();
        if (!TextUtils.isEmpty(url)) {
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
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            warn("打开广告失败: " + url + " : " + e);
            return false;
        }
    }

    // ---- Reward video ----

    public static void log(String msg) {
        LogUtil.log(msg);
    }

    public static void trace(String msg) {
        LogUtil.debug(msg);
    }

    public static void reportVideoStart(Context context, long videoStartTime, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, String tag) {
        reportExposure(context, videoStartTime, ad, tag);
    }

    /**
     * A video event: 1 started, 8 left or finished at value percent.
     */
    public static void reportEvent(DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, int eventType, int value, String tag) {
        info(tag + "视频事件 = " + eventType + ", 值 = " + value + ", 素材ID = " + (ad == null ? "" : ad.getMaterialId()));
    }

    /**
     * Whether a shake click is told to the app: only where the slot's config has shaking on.
     */
    public static boolean shouldReportClick(String codeId, int adType, int templateId, String tag) {
        return getShakeConfig(templateId, adType, codeId, tag).sensitivity > 0;
    }

    public static void reportAdClick(Context context, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, AdSession session, String tag, int notified) {
        reportShakeClick(context, ad, session, tag, notified);
    }

    public static void openLanding(android.app.Activity activity, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean deeplinkFirst) {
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
        return ad != null && !TextUtils.isEmpty(ad.getDeeplinkUrl()) && startView(activity, ad.getDeeplinkUrl()) ? 0 : 1;
    }

    /**
     * openDeeplink on the main thread's next turn, the landing page when it fails; the listener
     * hears which. The fifth flag is not used by this open.
     */
    public static void openDeeplinkAsync(android.app.Activity activity, DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad, boolean deeplinkFirst,
                                         boolean fromButton, boolean reserved, VideoPlayerCallback callback,
                                         com.bririvan.sdk.listener.TouchEventListener listener) {
        com.bririvan.sdk.heartbeat.SdkHelper.MainHandlerHolder.mainHandler.post(() -> {
            int result = openDeeplink(activity, ad, deeplinkFirst, fromButton);
            if (result == 1) {
                openAd(activity, ad, false, fromButton, callback);
            }
            if (listener != null) {
                listener.onResult(result);
            }
        });
    }

    public static Uri getFileUri(Context context, java.io.File file) {
        return file == null ? null : Uri.fromFile(file);
    }
}
