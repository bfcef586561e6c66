/*
 * Shared part of the stand-ins for the Baidu, GDT (Tencent) and JD ad SDKs (stubs/java/com/baidu,
 * com/qq, com/jd); it stands in for no class of theirs. It holds the inventory that the caller
 * fills and their loads answer from, their main-looper callback, and the plain View they show.
 */
package com.bririvan.stubs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelStandIn {
    public static final int ERROR_CODE = 1;
    public static final int NO_AD_CODE = 2;
    public static final String NO_AD = "no ad";
    // Slot id -> the slot's price as the SDK reports it (eCPM in fen). A slot not here has no ad.
    public static final Map<String, String> prices = new ConcurrentHashMap<>();
    // Slot id -> the error its load fails with.
    public static final Map<String, String> loadErrors = new ConcurrentHashMap<>();
    // Slot id -> the error its render fails with.
    public static final Map<String, String> renderErrors = new ConcurrentHashMap<>();
    // Slot id -> what a rewarded ad of the slot hands out with its reward.
    public static final Map<String, Map<String, Object>> rewards = new ConcurrentHashMap<>();

    public static void clear() {
        prices.clear();
        loadErrors.clear();
        renderErrors.clear();
        rewards.clear();
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static int px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A plain ad view: its first attach to a window runs onShow, a click on it onClick, a click on
     * its close child (tag "close", left out when onClose is null) onClose.
     */
    public static FrameLayout adView(Context context, int width, int height, Runnable onShow, Runnable onClick, Runnable onClose) {
        FrameLayout view = new FrameLayout(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        view.setOnClickListener(v -> onClick.run());
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            boolean shown;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (!shown) {
                    shown = true;
                    onShow.run();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        if (onClose != null) {
            View close = new View(context);
            close.setTag("close");
            close.setOnClickListener(v -> onClose.run());
            view.addView(close, new FrameLayout.LayoutParams(px(context, 24), px(context, 24)));
        }
        return view;
    }

    /** Lays a full-screen ad over the activity's content. */
    public static void showOver(Activity activity, View view) {
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
