/*
 * Loads feed template ads for one ad slot through a timed bidding round. Each channel is queried
 * on its own pool thread, and every channel callback is counted in onLoadFinish. One completion
 * task runs, either when the last channel answers or when the timeout fires. That task reports
 * request and bid trackers, then either stores the round's ads into the static cachePool through
 * cacheBestAds or hands pickWinner's result to the listener. loadFromCache serves a pooled ad for
 * the slot when one matches and otherwise starts a live round; both paths then queue a cache round
 * that refills the pool.
 */
package com.bririvan.sdk.loader;

import android.content.Context;

import com.bririvan.sdk.bidding.AdLoaderBase;
import com.bririvan.sdk.common.code.ErrorResult;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.constants.LoadTimeouts;
import com.bririvan.sdk.heartbeat.SdkHelper;
import com.bririvan.sdk.platform.base.AbstractChannel;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMLoadTemplateAdListener;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;
import com.bririvan.sdk.result.CachedAd;
import com.bririvan.sdk.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each loadAds call runs one bidding round across all channels. The round's state lives in
 * instance fields, so a new loadAds call replaces the previous round's executor, timer and lists;
 * loadFromCache and the refill therefore run each round on a loader of its own.
 */
public class FeedAdLoader extends AdLoaderBase {

    /**
     * Channels whose callback has arrived in the current round. It is set to null once the round
     * completes, so later callbacks in onLoadFinish return without being counted.
     */
    public List<AbstractChannel> finishedChannels;
    /**
     * Ads that passed the price floor in this round, each wrapped with its channel and tracker.
     * The completion task reads them after the round ends.
     */
    public List<CachedAd> adResults;
    /**
     * Timeout timer of the current round. When every channel answers before the timeout,
     * onLoadFinish cancels it and sets it to null.
     */
    public Timer timer;
    /**
     * Pool running this round's channel requests. The completion task calls shutdownNow on it and
     * then clears the field.
     */
    public ExecutorService executor;

    // 广告位缓存池
    public static List<CachedAd> cachePool = Collections.synchronizedList(new ArrayList<CachedAd>());
    /**
     * Request trackers. Each channel that reports success or failure adds one; a cancelled channel
     * adds none.
     */
    public List<UnionTracker.UnionDspTracker> dspTrackers; // 上报埋点需要使用
    /**
     * Bid trackers, added through addBidTracker for each successful channel, including channels
     * whose ad the price floor later drops.
     */
    public List<UnionTracker.UnionDspTracker> bidTrackers; // 上报埋点需要使用

    /**
     * Gives the listener a pooled ad for config's code id right away if a matching one exists;
     * otherwise it falls back to a live round. A null listener ends the call with only a log line.
     */
    public void loadFromCache(final Context ctx, final DMAdConfig config, final List<AbstractChannel> channels, final DMLoadTemplateAdListener finalCallback) {
        if (finalCallback == null) {
            LogUtil.error("listener为空,信息流广告无法回调");
            return;
        }
        // cachePool is a public, non-final static, so it is rebuilt here if something has set it
        // to null.
        if (cachePool == null) {
            cachePool = Collections.synchronizedList(new ArrayList<CachedAd>());
        }
        // Stays -1 unless a matching entry is found, which selects the live-round branch below.
        int position = -1;
        if (cachePool.size() > 0) {
            LogUtil.info("信息流缓存池目前存在 " + cachePool.size() + " 条广告 : " + cachePool);
            // A synchronized list still needs its lock held while it is walked by index, so no
            // other thread adds or removes entries between get and remove.
            synchronized (cachePool) {
                for (int i = 0; i < cachePool.size(); i++) {
                    final CachedAd tempAdResult = cachePool.get(i);
                    // An entry matches only when its code id equals config.getCodeId(), isValid()
                    // is true and it holds an ad. Entries that don't match stay in the pool.
                    if (tempAdResult != null && tempAdResult.codeId.equals(config.getCodeId()) && tempAdResult.isValid()
                            && tempAdResult.ad != null) {
                        LogUtil.info("信息流缓存池存在该广告位,渠道: " + tempAdResult.channelName + " ,报价: " + tempAdResult.price);
                        position = i;
                        // Removing at i shifts later entries down, which is harmless because the
                        // loop breaks right after. The listener's onSuccess runs while the pool's
                        // lock is still held.
                        cachePool.remove(i);
                        finalCallback.onSuccess(tempAdResult.ad);
                        break;
                    }
                }
            }
        }
        // The entry is removed under the lock where it was found, so no other caller serves it.
        if (position == -1) {
            LogUtil.info("信息流缓存池没有该广告位,重新请求广告");
            // A miss runs a live round on a new loader, so this instance's fields are left
            // untouched. That round queues its own refill after answering, hence the return.
            new FeedAdLoader().loadAds(ctx, config, channels, finalCallback, false);
            return;
        }
        // After a hit, a cache round refills the pool for the next request.
        submitCacheLoad(ctx, config, channels, finalCallback);
    }

    /**
     * Queues a cache round on the SDK worker executor, so the caller does not wait while channel
     * requests are set up.
     */
    public final void submitCacheLoad(final Context ctx, final DMAdConfig config,
                                 final List<AbstractChannel> channels,
                                 final DMLoadTemplateAdListener finalCallback) {
        SdkHelper.getWorkerExecutor().submit(new Runnable() {
            @Override
            public void run() {
                loadCacheAsync(ctx, config, channels, finalCallback);
            }
        });
    }

    private void loadCacheAsync(final Context ctx, final DMAdConfig config, final List<AbstractChannel> channels,
                                final DMLoadTemplateAdListener finalCallback) {
        LogUtil.error("===========信息流->开始异步请求缓存广告===========");
        // A new loader per cache round keeps its timer, executor and lists apart from any round
        // still running on another instance.
        new FeedAdLoader().loadAds(ctx, config, channels, finalCallback, true);
    }

    /**
     * 开启定时器
     * 请求所有渠道广告
     */
    public final void loadAds(final Context ctx, final DMAdConfig config, final List<AbstractChannel> channels, final DMLoadTemplateAdListener listener, final boolean isCache) {
        // Runs one round: sets up fresh state, schedules the timeout task, then submits one
        // request per channel. With an empty channel list, newFixedThreadPool(0) throws
        // IllegalArgumentException. That exception is caught below, so a live round reports
        // onFailed and a cache round only logs.
        try {
            // One thread per channel, so every request starts at once. The local pool keeps the
            // reference even after the completion task sets the executor field to null.
            final ExecutorService pool = executor = Executors.newFixedThreadPool(channels.size());
            // Fresh synchronized lists for each round, because channel callbacks add to them from
            // different threads.
            finishedChannels = Collections.synchronizedList(new ArrayList<AbstractChannel>());
            adResults = Collections.synchronizedList(new ArrayList<CachedAd>());
            dspTrackers = Collections.synchronizedList(new ArrayList<UnionTracker.UnionDspTracker>());
            bidTrackers = Collections.synchronizedList(new ArrayList<UnionTracker.UnionDspTracker>());

            timer = new Timer();

            // The completion task. Either the timer runs it when the timeout elapses, or
            // onLoadFinish runs it on the thread of the last channel callback. Its body runs once
            // per round.
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Ends the timer's thread on a timeout too.
                        if (timer != null) {
                            timer.cancel();
                        }
                        // Nulling the list makes any callback arriving after this point return
                        // early in onLoadFinish, so late channels cannot start a second
                        // completion.
                        if (finishedChannels != null) {
                            finishedChannels.clear();
                            finishedChannels = null;
                        }
                        // On timeout, shutdownNow interrupts channel threads that are still
                        // running. The isTerminated check skips a pool that has already finished.
                        if (executor != null && !executor.isTerminated()) {
                            executor.shutdownNow();
                            executor = null;
                        }
                        // Trackers are sent only when non-empty, and cache rounds send them just
                        // as live rounds do.
                        if (dspTrackers != null && dspTrackers.size() > 0) {
                            LogUtil.reportTrackers(ctx, 20005, "https://ad-track.example/union/req", config.getCodeId(),
                                    dspTrackers, "信息流->广告请求渠道列表->");
                        }
                        if (bidTrackers != null && bidTrackers.size() > 0) {
                            LogUtil.reportTrackers(ctx, 20005, "https://ad-track.example/union/bid", config.getCodeId(),
                                    bidTrackers, "信息流->广告出价渠道列表->");
                        }
                        // A cache round gives its ads and the shared pool to cacheBestAds and
                        // returns without touching the listener or queuing another refill, so
                        // refills do not chain.
                        if (isCache) {
                            cacheBestAds(ctx, 20005,
                                    adResults, cachePool, config, "信息流缓存广告");
                            return;
                        }
                        // After answering, a live round always queues one refill, even when it
                        // failed.
                        if (listener != null) {
                            // pickWinner chooses from the collected ads and may return null, which
                            // is reported as a failure below.
                            if (adResults != null && adResults.size() > 0) {
                                CachedAd result = pickWinner(ctx, 20005,
                                        adResults, config.getCodeId(),
                                        "信息流广告");
                                if (result != null) {
                                    listener.onSuccess(result.ad);
                                } else {
                                    listener.onFailed(ErrorResult.failed(), "未请求到有效广告");
                                }
                            } else {
                                // Reached when no ad passed the floor before the round ended,
                                // including a timeout with no answers at all.
                                listener.onFailed(ErrorResult.failed(), "所有渠道都未请求到有效广告");
                            }

                            // 回调之后,异步请求缓存广告
                            submitCacheLoad(ctx, config, channels, listener);
                        } else {
                            LogUtil.error("callback为空,信息流广告无法回调");
                        }
                    } catch (Throwable e) {
                        // After the round, an error in a cache round is only logged, while a live
                        // round passes it to the listener through onFailed.
                        if (isCache) {
                            LogUtil.error("信息流->请求完成后,聚合处理出现异常: " + e);
                        } else {
                            if (listener != null) {
                                listener.onFailed(ErrorResult.failed(), "信息流->请求完成后,处理出现异常: " + e);
                            }
                        }
                    }
                }
            };
            // Timer.schedule takes the delay in milliseconds. task.cancel() in onLoadFinish
            // returns true only for a scheduled task, so scheduling before the requests are
            // submitted lets even an instant round run the task.
            timer.schedule(task, LoadTimeouts.feedLoadTimeout);
            // 向渠道请求信息流广告
            for (final AbstractChannel channel : channels) {
                pool.submit(new Runnable() {
                    @Override
                    public void run() {
                        requestChannelAd(channel, ctx, config, channels, task, isCache);
                    }
                });
            }
            // shutdown lets the submitted requests run but accepts no new ones, so the threads end
            // once each channel call returns.
            pool.shutdown();
        } catch (Throwable error) {
            if (isCache) {
                LogUtil.error("信息流请求缓存广告出现异常 : " + error);
            } else {
                if (listener != null) {
                    listener.onFailed(ErrorResult.failed(), "信息流广告load异常 : " + error);
                }
            }
        }
    }

    /**
     * 请求渠道广告
     */
    private void requestChannelAd(final AbstractChannel channel, final Context ctx, final DMAdConfig config, final List channels, final TimerTask task, final boolean isCache) {
        // Asks one channel for a feed ad. Each of the three callbacks ends in onLoadFinish, so the
        // channel counts toward completion whether it bid, failed or was cancelled.
        channel.loadChannelFeedAd(ctx, config, new ChannelAdRequestListener() {
            @Override
            public void onSuccess(DMTemplateAd ad, ChannelAdTracker reportBean) {
                addBidTracker(bidTrackers, reportBean,
                        channel.name() + "->信息流->");
                // 低价广告过滤
                if (!needsPriceFloor(channel.name()) || ad.getBidPrice() >= 2) {
                    if (adResults != null) {
                        adResults.add(new CachedAd(channel, ad, reportBean));
                    }
                } else {
                    LogUtil.error(channel.name() + "->信息流广告原价低于2分钱,不参与竞价,广告请求失败, price = " + ad.getBidPrice());
                }

                // Success adds a request tracker just as failure does, so the request report
                // covers every channel that answered.
                if (dspTrackers != null) {
                    dspTrackers.add(buildDspTracker(channel.getDspId(), reportBean));
                }
                onLoadFinish(FeedAdLoader.this, channel, channels, task, "onSuccess()");
            }

            @Override
            public void onFailed(ChannelAdTracker reportBean, String msg) {
                LogUtil.error("信息流广告请求失败的渠道: " + channel.name() + " , 是否是请求缓存广告 : " + isCache);
                if (dspTrackers != null) {
                    dspTrackers.add(buildDspTracker(channel.getDspId(), reportBean));
                }
                onLoadFinish(FeedAdLoader.this, channel, channels, task, "onFailed()");
            }

            @Override
            public void onCancel(String msg) {
                LogUtil.error("信息流广告请求取消的渠道: " + channel.name() + ", msg : " + msg);
                // A cancelled channel counts toward completion but leaves no tracker.
                onLoadFinish(FeedAdLoader.this, channel, channels, task, "onCancel()");
            }
        });
    }

    /**
     * 发起广告请求的各渠道,当有一个回调成功或失败,都会调用这里
     */
    public static void onLoadFinish(FeedAdLoader loader, AbstractChannel channel, List channels, TimerTask task, final String methodTag) {
        // Counts one finished channel. When the count reaches channels.size(), it stops the timer
        // and runs the completion task on the calling thread; errors are only logged.
        try {
            // Null means the round has already ended, either by timeout or by an earlier last
            // callback.
            if (loader.finishedChannels == null) {
                return;
            }
            loader.finishedChannels.add(channel);
            // Example: with three channels, the first two callbacks only add entries; the third
            // makes the size 3 and starts completion.
            if (loader.finishedChannels.size() == channels.size()) {
                LogUtil.info("信息流->" + methodTag + "->所有渠道已请求完成,开始处理竞价");
                if (loader.finishedChannels != null) {
                    loader.finishedChannels.clear();
                    loader.finishedChannels = null;
                }
                // Cancelling the timer ends its thread, so the task below is run directly here and
                // not by the timer.
                if (loader.timer != null) {
                    loader.timer.cancel();
                    loader.timer = null;
                }
                // cancel() is true only while the timer has not taken the task, so it runs once.
                if (task != null && task.cancel()) {
                    task.run();
                }
            }
        } catch (Throwable e) {
            LogUtil.error(methodTag + "->信息流->onLoadFinish->异常 : " + e);
        }
    }
}
