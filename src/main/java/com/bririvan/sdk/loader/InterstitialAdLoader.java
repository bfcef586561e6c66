/*
 * Loads interstitial template ads for one ad slot by racing every channel in parallel against a
 * timeout. Channel callbacks are tallied in onLoadFinish, and a single completion task fires
 * either on the last callback or on the timer. That task reports trackers, then either passes the
 * round's ads to cacheBestAds for the static cachePool or delivers pickWinner's result to the
 * listener. loadFromCache tries the pool first and otherwise starts a live round; either way a
 * cache round is queued afterwards to restock the pool.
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
 * Each loadAds call runs one bidding round across all channels. Its state lives in instance
 * fields, so a new call replaces the previous round's executor, timer and lists; loadFromCache
 * and the refill therefore run each round on a loader of its own.
 */
public class InterstitialAdLoader extends AdLoaderBase {

    /**
     * Channels that have called back in this round. The field becomes null when the round
     * completes, and onLoadFinish then ignores further callbacks.
     */
    public List<AbstractChannel> finishedChannels;
    /**
     * Bids that cleared the price floor in this round. The completion task hands them to
     * pickWinner or cacheBestAds.
     */
    public List<CachedAd> adResults;
    /**
     * The round's timeout timer, which onLoadFinish cancels and clears when every channel answered
     * in time.
     */
    public Timer timer;
    /**
     * Thread pool for this round's channel requests, shut down with shutdownNow by the completion
     * task.
     */
    public ExecutorService executor;

    /**
     * Interstitial pool shared by all instances of this class and separate from the feed pool.
     * Entries are matched by code id.
     */
    public static List<CachedAd> cachePool = Collections.synchronizedList(new ArrayList<CachedAd>());

    /**
     * One request tracker per channel that succeeded or failed; cancellations add nothing.
     */
    public List<UnionTracker.UnionDspTracker> dspTrackers;
    /**
     * Bid trackers filled by addBidTracker on each success, including bids the floor later drops.
     */
    public List<UnionTracker.UnionDspTracker> bidTrackers;

    /**
     * Serves a pooled ad for config's code id immediately when one qualifies; otherwise it runs a
     * live round on a new loader. Without a listener it only logs.
     */
    public void loadFromCache(final Context ctx, final DMAdConfig config,
                              final List<AbstractChannel> channels, final DMLoadTemplateAdListener finalCallback) {
        if (finalCallback == null) {
            LogUtil.error("listener为空,插屏广告无法回调");
            return;
        }
        // The static field is public and not final, so a null value is replaced with a fresh
        // synchronized list.
        if (cachePool == null) {
            cachePool = Collections.synchronizedList(new ArrayList<CachedAd>());
        }
        // Remains -1 unless a usable entry is taken, and then selects the live-round path.
        int position = -1;
        if (cachePool.size() > 0) {
            LogUtil.info("插屏缓存池目前存在 " + cachePool.size() + " 条广告 : " + cachePool);
            // Index-based walking of a synchronized list requires holding its lock, which keeps
            // get and remove consistent against other threads.
            synchronized (cachePool) {
                for (int i = 0; i < cachePool.size(); i++) {
                    final CachedAd tempAdResult = cachePool.get(i);
                    // An entry qualifies only with a matching code id, isValid() true and a
                    // non-null ad. Other entries stay in the pool.
                    if (tempAdResult != null && tempAdResult.codeId.equals(config.getCodeId()) && tempAdResult.isValid() && tempAdResult.ad != null) {
                        LogUtil.info("插屏缓存池存在该广告位,渠道: " + tempAdResult.channelName + " ,报价: " + tempAdResult.price);
                        position = i;
                        // The loop breaks right after removal, so the shifted indices are never
                        // read. onSuccess is called while the lock is held.
                        cachePool.remove(i);
                        finalCallback.onSuccess(tempAdResult.ad);
                        break;
                    }
                }
            }
        }
        // The entry is removed under the lock where it was found, so no other caller serves it.
        if (position == -1) {
            LogUtil.info("插屏缓存池没有该广告位,重新请求广告");
            // On a miss, a live round runs on a new instance and queues its own refill, so this
            // method returns without one.
            new InterstitialAdLoader().loadAds(ctx, config, channels, finalCallback, false);
            return;
        }
        // After serving from the pool, a cache round restocks it.
        submitCacheLoad(ctx, config, channels, finalCallback);
    }

    /**
     * Hands a cache round to the SDK worker executor so the caller is not held up by request
     * setup.
     */
    public final void submitCacheLoad(final Context ctx, final DMAdConfig config,
                                 final List<AbstractChannel> channels, final DMLoadTemplateAdListener finalCallback) {
        SdkHelper.getWorkerExecutor().submit(new Runnable() {
            @Override
            public void run() {
                loadCacheAsync(ctx, config, channels, finalCallback);
            }
        });
    }

    private void loadCacheAsync(final Context ctx, final DMAdConfig config,
                                final List<AbstractChannel> channels, final DMLoadTemplateAdListener finalCallback) {
        LogUtil.error("===========插屏->开始异步请求缓存广告===========");
        // Each cache round gets its own loader so its fields cannot overwrite those of a round
        // still in progress.
        new InterstitialAdLoader().loadAds(ctx, config, channels, finalCallback, true);
    }

    /**
     * Starts one round: fresh lists, a scheduled timeout task, then one request per channel. An
     * empty channel list makes newFixedThreadPool(0) throw IllegalArgumentException. The catch
     * turns that into onFailed for a live round and a log line for a cache round.
     */
    public final void loadAds(final Context ctx, final DMAdConfig config, final List<AbstractChannel> channels, final DMLoadTemplateAdListener listener, final boolean isCache) {
        try {
            // The pool has as many threads as channels, so all requests start together. The local
            // variable still works after the task nulls the executor field.
            final ExecutorService pool = executor = Executors.newFixedThreadPool(channels.size());
            // Each round starts with new synchronized lists, since callbacks write to them from
            // several threads.
            finishedChannels = Collections.synchronizedList(new ArrayList<AbstractChannel>());
            adResults = Collections.synchronizedList(new ArrayList<CachedAd>());
            dspTrackers = Collections.synchronizedList(new ArrayList<UnionTracker.UnionDspTracker>());
            bidTrackers = Collections.synchronizedList(new ArrayList<UnionTracker.UnionDspTracker>());

            timer = new Timer();

            // Completion task, run by the timer on timeout or by onLoadFinish from the last
            // callback's thread. Its body executes only once per round.
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Ends the timer's thread on a timeout too.
                        if (timer != null) {
                            timer.cancel();
                        }
                        // After this point a late callback finds the list null and returns early,
                        // so it cannot complete the round again.
                        if (finishedChannels != null) {
                            finishedChannels.clear();
                            finishedChannels = null;
                        }
                        // shutdownNow interrupts requests still running after a timeout. A pool
                        // that already finished is skipped.
                        if (executor != null && !executor.isTerminated()) {
                            executor.shutdownNow();
                            executor = null;
                        }

                        // Each tracker list is reported only if it has entries, in cache and live
                        // rounds alike.
                        if (dspTrackers != null && dspTrackers.size() > 0) {
                            LogUtil.reportTrackers(ctx, 50001, "https://ad-track.example/union/req", config.getCodeId(),
                                    dspTrackers, "插屏->广告请求渠道列表->");
                        }
                        if (bidTrackers != null && bidTrackers.size() > 0) {
                            LogUtil.reportTrackers(ctx, 50001, "https://ad-track.example/union/bid", config.getCodeId(),
                                    bidTrackers, "插屏->广告出价渠道列表->");
                        }
                        // A cache round stores its ads through cacheBestAds and returns before the
                        // listener and before queuing a refill, so refills do not repeat
                        // endlessly.
                        if (isCache) {
                            cacheBestAds(ctx, 50001,
                                    adResults, cachePool, config, "插屏缓存广告");
                            return;
                        }
                        // A live round always queues one refill after answering, even on failure.
                        if (listener != null) {
                            // pickWinner may yield null even when ads were collected; that case
                            // becomes a failure.
                            if (adResults != null && adResults.size() > 0) {
                                CachedAd result = pickWinner(ctx, 50001,
                                        adResults, config.getCodeId(),
                                        "插屏广告");
                                if (result != null) {
                                    listener.onSuccess(result.ad);
                                } else {
                                    listener.onFailed(ErrorResult.failed(), "未请求到有效广告");
                                }
                            } else {
                                // Reached when nothing passed the floor in time, for example a
                                // timeout before any channel answered.
                                listener.onFailed(ErrorResult.failed(), "所有渠道都未请求到有效广告");
                            }
                            // 回调之后,异步请求缓存广告
                            submitCacheLoad(ctx, config, channels, listener);
                        } else {
                            LogUtil.error("callback为空,插屏广告无法回调");
                        }
                    } catch (Throwable e) {
                        // A cache round only logs such errors, while a live round reports them
                        // through onFailed.
                        if (isCache) {
                            LogUtil.error("插屏->请求完成后,聚合处理出现异常: " + e);
                        } else {
                            if (listener != null) {
                                listener.onFailed(ErrorResult.failed(), "插屏->请求完成后,处理出现异常: " + e);
                            }
                        }
                    }
                }
            };
            // The delay is in milliseconds. The task is scheduled before any request goes out,
            // because task.cancel() returns true only for a scheduled task, and only then does
            // onLoadFinish run it.
            timer.schedule(task, LoadTimeouts.interactionLoadTimeout);
            for (final AbstractChannel channel : channels) {
                pool.submit(new Runnable() {
                    @Override
                    public void run() {
                        requestChannelAd(channel, ctx, config, channels, task, isCache);
                    }
                });
            }
            // No new tasks are accepted after this, but the submitted requests still run, and the
            // threads exit once they return.
            pool.shutdown();
        } catch (Throwable error) {
            if (isCache) {
                LogUtil.error("插屏请求缓存广告出现异常 : " + error);
            } else {
                if (listener != null) {
                    listener.onFailed(ErrorResult.failed(), "插屏广告load异常 : " + error);
                }
            }
        }
    }

    /**
     * Requests an interstitial ad from one channel. Success, failure and cancel all reach
     * onLoadFinish, so every channel counts toward completion.
     */
    private void requestChannelAd(final AbstractChannel channel, final Context ctx, final DMAdConfig config, final List channels, final TimerTask task, final boolean isCache) {
        channel.loadChannelInteractionAd(ctx, config, new ChannelAdRequestListener() {
            @Override
            public void onSuccess(DMTemplateAd ad, ChannelAdTracker reportBean) {
                addBidTracker(bidTrackers, reportBean,
                        channel.name() + "->插屏->");
                // 低价广告过滤
                if (!needsPriceFloor(channel.name()) || ad.getBidPrice() >= 2) {
                    if (adResults != null) {
                        adResults.add(new CachedAd(channel, ad, reportBean));
                    }
                } else {
                    LogUtil.error(channel.name() + "->插屏广告原价低于2分钱,不参与竞价,广告请求失败, price = " + ad.getBidPrice());
                }

                // A request tracker is added on success too, matching the failure path.
                if (dspTrackers != null) {
                    dspTrackers.add(buildDspTracker(channel.getDspId(), reportBean));
                }
                onLoadFinish(InterstitialAdLoader.this, channel, channels, task, "onSuccess()");
            }

            @Override
            public void onFailed(ChannelAdTracker reportBean, String msg) {
                LogUtil.error("插屏广告请求失败的渠道: " + channel.name() + " , 是否是请求缓存广告 : " + isCache);
                if (dspTrackers != null) {
                    dspTrackers.add(buildDspTracker(channel.getDspId(), reportBean));
                }
                onLoadFinish(InterstitialAdLoader.this, channel, channels, task, "onFailed()");
            }

            @Override
            public void onCancel(String msg) {
                LogUtil.error("插屏广告请求取消的渠道: " + channel.name() + ", msg : " + msg);
                // A cancelled channel finishes without adding any tracker.
                onLoadFinish(InterstitialAdLoader.this, channel, channels, task, "onCancel()");
            }
        });
    }

    /**
     * Records one finished channel. When the count equals channels.size(), it stops the timer and
     * runs the completion task on this thread; exceptions are only logged.
     */
    public static void onLoadFinish(InterstitialAdLoader loader, AbstractChannel channel, List channels, TimerTask task, final String methodTag) {
        try {
            // A null list means the round is already over, either from timeout or from an earlier
            // final callback.
            if (loader.finishedChannels == null) {
                return;
            }
            loader.finishedChannels.add(channel);
            // Example: with two channels, the first callback leaves the size at 1, and the second
            // reaches 2 and starts completion.
            if (loader.finishedChannels.size() == channels.size()) {
                LogUtil.info("插屏->" + methodTag + "->所有渠道已请求完成,开始处理竞价");
                if (loader.finishedChannels != null) {
                    loader.finishedChannels.clear();
                    loader.finishedChannels = null;
                }
                // The timer is cancelled and the task is run directly below rather than by the
                // timer.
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
            LogUtil.error(methodTag + "->插屏->onLoadFinish->异常 : " + e);
        }
    }
}
