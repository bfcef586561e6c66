package com.bririvan.sdk.platform.base;

import android.content.Context;

import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.bririvan.sdk.util.LogUtil;

import java.util.Collections;

/**
 * Base of the channel adapters: pricing, and the event reports to the union tracking server.
 */
public class ChannelBaseAd {
    public static final String EVENT_URL = "https://ad-track.example/union/event";

    /**
     * The SDK's bid from a channel's price: ratio percent of it, or the price itself for a ratio
     * of 0 or below. For example 1000 at 80 bids 800.
     */
    public static long getPrice(long originalPrice, int ratio) {
        if (ratio <= 0) {
            return originalPrice;
        }
        return originalPrice * ratio / 100;
    }

    /**
     * The bid for a channel's price with the tracker's ratio, recorded on the tracker with its time.
     */
    public static long recordBid(ChannelAdTracker tracker, long price, String tag) {
        long bidPrice = getPrice(price, tracker != null ? tracker.priceRatio : 0);
        if (tracker != null) {
            tracker.setPrice(price);
            tracker.setBidPrice(bidPrice);
            tracker.setBidTs(getTime());
        }
        AdReporter.info(tag + "原价 = " + price + " 分,现价 = " + bidPrice + " 分");
        return bidPrice;
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }

    public static void platformAdShowReport(Context context, ChannelAdTracker tracker, String tag) {
        countStat(context, "DM_SDK_ADS_AD_SHOW_COUNT");
        report(context, tracker, tag, "show");
    }

    public static void platformAdClickReport(Context context, ChannelAdTracker tracker, String tag) {
        countStat(context, "DM_SDK_ADS_AD_CLICK_COUNT");
        report(context, tracker, tag, "click");
    }

    public static void platformAdBiddingSuccessReport(Context context, ChannelAdTracker tracker, String tag) {
        report(context, tracker, tag, "bidding_success");
    }

    public static void platformAdBiddingFailedReport(Context context, ChannelAdTracker tracker, String tag) {
        report(context, tracker, tag, "bidding_failed");
    }

    /**
     * Shows and clicks are counted for the heartbeat's stats.
     */
    private static void countStat(Context context, String key) {
        if (context == null) {
            return;
        }
        synchronized (AdReporter.class) {
            Integer count = (Integer) AdReporter.getStat(context, key, 0);
            AdReporter.putStat(context, key, count + 1);
        }
    }

    private static void report(Context context, ChannelAdTracker tracker, String tag, String event) {
        try {
            if (tracker == null) {
                LogUtil.warn(tag + "tracker为空,不上报");
                return;
            }
            UnionTracker.UnionDspTracker dspTracker = OpenUtils.createChannelTracker(tracker, tag).toBuilder()
                    .setEvent(event).build();
            LogUtil.reportTrackers(context, tracker.templateId, EVENT_URL, tracker.dmCodeId,
                    Collections.singletonList(dspTracker), tag);
        } catch (Throwable e) {
            LogUtil.error(tag + "上报异常 : " + e);
        }
    }
}
