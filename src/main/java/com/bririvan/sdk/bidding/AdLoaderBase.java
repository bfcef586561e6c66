package com.bririvan.sdk.bidding;

import android.content.Context;

import com.bririvan.sdk.common.code.DMAdBiddingCode;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.UnionConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.bririvan.sdk.result.CachedAd;
import com.bririvan.sdk.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The bidding rules the feed and interstitial loaders share.
 */
public class AdLoaderBase {
    public static final String LOSS_URL = "https://ad-track.example/union/loss";

    /**
     * The highest bid wins (the first of equal bids). The winner hears biddingSuccess, the others
     * biddingFailed with the winning price, and their failure trackers are reported.
     */
    public CachedAd pickWinner(Context ctx, int templateId, List<CachedAd> results, String codeId, String logTag) {
        // A copy, since late channel answers may still be added to the round's list.
        results = new ArrayList<>(results);
        CachedAd winner = null;
        for (CachedAd result : results) {
            if (result != null && result.ad != null && (winner == null || result.price > winner.price)) {
                winner = result;
            }
        }
        if (winner == null) {
            return null;
        }
        LogUtil.info(logTag + "->竞价成功: " + winner);
        winner.ad.biddingSuccess(winner.price);
        List<UnionTracker.UnionDspTracker> lossTrackers = new ArrayList<>();
        for (CachedAd result : results) {
            if (result != null && result.ad != null && result != winner) {
                result.ad.biddingFailed(winner.price, DMAdBiddingCode.LOW_PRICE);
                result.ad.biddingFailedPrivate(lossTrackers, result.tracker, winner.price, DMAdBiddingCode.LOW_PRICE);
            }
        }
        if (!lossTrackers.isEmpty()) {
            LogUtil.reportTrackers(ctx, templateId, LOSS_URL, codeId, lossTrackers, logTag + "->竞价失败渠道列表->");
        }
        return winner;
    }

    /**
     * Bids the round out and keeps its winner as the one entry for its code id, unless a valid
     * entry with at least that price is already there.
     */
    public void cacheBestAds(Context ctx, int templateId, List<CachedAd> results, List<CachedAd> cachePool, DMAdConfig config, String logTag) {
        try {
            CachedAd best = pickWinner(ctx, templateId, results, config.getCodeId(), logTag);
            if (best == null) {
                LogUtil.warn(logTag + "->没有可缓存的广告");
                return;
            }
            synchronized (cachePool) {
                for (Iterator<CachedAd> it = cachePool.iterator(); it.hasNext(); ) {
                    CachedAd cached = it.next();
                    if (cached != null && best.codeId.equals(cached.codeId)) {
                        if (cached.isValid() && cached.price >= best.price) {
                            LogUtil.info(logTag + "->缓存池已有更高报价: " + cached);
                            return;
                        }
                        it.remove();
                    }
                }
                cachePool.add(best);
            }
            LogUtil.info(logTag + "->已缓存: " + best);
        } catch (Throwable e) {
            LogUtil.error(logTag + "->缓存广告异常 : " + e);
        }
    }

    public void addBidTracker(List<UnionTracker.UnionDspTracker> bidTrackers, ChannelAdTracker tracker, String logTag) {
        if (bidTrackers != null && tracker != null) {
            bidTrackers.add(OpenUtils.createChannelTracker(tracker, logTag + "出价->"));
        }
    }

    /**
     * The floor applies to the third-party channels, whose bids come from their own eCPM through
     * the price ratio; the SDK's own exchange (UNION_DOMOB) prices its ads itself and has none.
     */
    public boolean needsPriceFloor(String channelName) {
        return !UnionConfig.UnionDspId.UNION_DOMOB.name().equals(channelName);
    }

    /**
     * A channel's request tracker; with no tracker (a failed request) it carries the dsp id only.
     */
    public UnionTracker.UnionDspTracker buildDspTracker(int dspId, ChannelAdTracker tracker) {
        return OpenUtils.createChannelTracker(tracker, "渠道请求->").toBuilder().setDspId(dspId).build();
    }
}
