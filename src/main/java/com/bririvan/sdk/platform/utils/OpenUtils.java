/*
 * Stateless static helpers: an activity check before showing, conversion of a ChannelAdTracker
 * into the union tracker proto, and screen metrics read from the context's resources.
 */
package com.bririvan.sdk.platform.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.util.LogUtil;

/**
 * Small helpers shared by the channels and the SDK's own views.
 */
public class OpenUtils {

    /**
     * An ad can be shown on an activity that is neither finishing nor destroyed.
     */
    public static boolean checkActivity(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The union tracker of a channel's request, bid or event.
     */
    public static UnionTracker.UnionDspTracker createChannelTracker(ChannelAdTracker tracker, String tag) {
        LogUtil.info(tag + tracker);
        UnionTracker.UnionDspTracker.Builder builder = UnionTracker.UnionDspTracker.newBuilder();
        if (tracker != null) {
            // Protobuf setters reject null, so null ids are sent as empty strings; a null tracker
            // yields a tracker with every field at its default.
            builder.setDspId(tracker.dspId)
                    .setDmCodeId(tracker.dmCodeId == null ? "" : tracker.dmCodeId)
                    .setChannelCodeId(tracker.channelCodeId == null ? "" : tracker.channelCodeId)
                    .setTemplateId(tracker.templateId)
                    .setPrice(tracker.price)
                    .setBidPrice(tracker.bidPrice)
                    .setBidTs(tracker.bidTs);
        }
        return builder.build();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10.3 dp at density 3 is 30.9,
        // which gives 31.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        // The same rounding in the other direction: 100 px at density 2.75 is 36.36, which gives
        // 36.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isVertical(Context context) {
        // Any orientation other than landscape, including an undefined one, counts as vertical.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
