/*
 * Stand-in for Kuaishou's ad SDK class KsAdSDK: init succeeds for a non-empty app id, then start
 * runs; callbacks come on the main looper. Loads go through KsLoadManager and are answered from
 * the inventory its caller fills (position id -> eCPM in fen; a position not listed has no ad).
 */
package com.kwad.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KsAdSDK {
    public static final Map<Long, Integer> inventory = new ConcurrentHashMap<>();
    public static SdkConfig config;
    public static boolean personalRecommend = true;
    public static boolean programmaticRecommend = true;

    public static void init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
        post(() -> {
            if (TextUtils.isEmpty(sdkConfig.appId)) {
                sdkConfig.initCallback.onFail(40001, "appId为空");
            } else {
                sdkConfig.initCallback.onSuccess();
            }
        });
    }

    public static void start() {
        SdkConfig started = config;
        post(() -> {
            if (started != null && started.startCallback != null) {
                started.startCallback.onSuccess();
            }
        });
    }

    public static void setPersonalRecommend(boolean enabled) {
        personalRecommend = enabled;
    }

    public static void setProgrammaticRecommend(boolean enabled) {
        programmaticRecommend = enabled;
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static KsLoadManager getLoadManager() {
        return new KsLoadManager();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * A plain view over the activity's content: clicking it runs onClick, its close view (tag
     * "ks_close") removes it and runs onClose.
     */
    static void showOverlay(Activity activity, Runnable onClick, Runnable onClose) {
        FrameLayout view = new FrameLayout(activity);
        View close = new View(activity);
        close.setTag("ks_close");
        view.addView(close, new FrameLayout.LayoutParams(48, 48));
        view.setOnClickListener(v -> onClick.run());
        close.setOnClickListener(v -> {
            ((ViewGroup) view.getParent()).removeView(view);
            onClose.run();
        });
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
