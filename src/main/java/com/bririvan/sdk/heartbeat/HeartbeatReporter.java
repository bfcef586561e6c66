/*
 * Builds and posts the periodic heartbeat request, and turns the ad counters stored through
 * AdReporter into per-ten-thousand rates that the request carries. start() first folds the stored
 * counters into eventStats and resets them, then schedules runScheduledHeartbeat at a fixed rate.
 * Each run goes through sendHeartbeat, which also handles one-off sends with error logs via
 * submitHeartbeat. sendHeartbeat drains the shared adapters list under the instance lock, and it
 * clears eventStats and deletes the callback's log file only after the server answers OK.
 * restartHeartbeat replaces the scheduler, and only does so once a scheduled heartbeat has run.
 */
package com.bririvan.sdk.heartbeat;

import android.content.Context;

import com.bririvan.sdk.common.proto.DMLog;
import com.bririvan.sdk.common.proto.Heartbeat;
import com.bririvan.sdk.common.proto.Stats;
import com.bririvan.sdk.common.proto.Status;
import com.bririvan.sdk.common.utils.DeviceUtils;
import com.bririvan.sdk.config.TimingConfig;
import com.bririvan.sdk.core.SdkManager;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.net.NetworkClient;
import com.bririvan.sdk.net.ResponseCallback;
import com.bririvan.sdk.net.UploadCallback;
import com.bririvan.sdk.util.ErrorLogReporter;
import com.bririvan.sdk.util.LogUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class HeartbeatReporter {
    /**
     * Shared by all instances; sendHeartbeat fills it from SdkManager when it is null and keeps it
     * for later calls.
     */
    public static Context appContext;
    /**
     * Stays false until the first scheduled heartbeat runs; restartHeartbeat does nothing while it
     * is false.
     */
    public static boolean heartbeatScheduled;
    /**
     * Adapter ids that go out once with the next heartbeat; they are read and cleared under this
     * instance's lock.
     */
    public List<Integer> adapters;
    /**
     * Last collected snapshot; null means the heartbeat is sent without stats.
     */
    public Stats.EventStats eventStats = null;

    /**
     * Holder idiom: the JVM creates the single instance when this class is first used, and class
     * initialization makes that creation thread-safe.
     */
    public static class ReporterHolder{
        public static final HeartbeatReporter instance = new HeartbeatReporter();
    }

    /**
     * 统计上周期广告指标并重置计数
     */
    public final void collectEventStats(Context context){
        // Counters are read as boxed values and widened to double, so the ratios below use
        // floating-point division; the stored types must match the casts (Integer, and Long for
        // the delay).
        double requestCount = (Integer) AdReporter.getStat(context, "DM_SDK_ADS_REQUEST_AD_COUNT", 0);
        if (requestCount > 0) {
            double successCount = (Integer) AdReporter.getStat(context, "DM_SDK_ADS_REQUEST_AD_SUCCESS_COUNT", 0);
            double clickCount = (Integer) AdReporter.getStat(context, "DM_SDK_ADS_AD_CLICK_COUNT", 0);
            double showCount = (Integer) AdReporter.getStat(context, "DM_SDK_ADS_AD_SHOW_COUNT", 0);
            long delayTime = (Long) AdReporter.getStat(context, "DM_SDK_ADS_FILL_DELAY_TIME", 0L);
            int impLagAvg = 0;
            int impRate = 0;
            int biddingRate = 0;
            int clickRate = 0;
            // Every rate needs at least one show, so with requests but no shows all four stay 0,
            // the success rate included. Example: 200 requests, 150 successes, 120 shows, 6 clicks
            // and 360000 ms of delay give biddingRate 7500, impRate 8000, clickRate 500 and
            // impLagAvg 360000/120/1000 = 3.
            if (showCount > 0) {
                if (successCount > 0) {
                    //万次曝光率
                    impRate = (int) (showCount / successCount * 10000);
                    //万次请求成功率
                    biddingRate = (int) (successCount / requestCount * 10000);
                }
                if (clickCount > 0) {
                    //万次点击率
                    clickRate = (int) (clickCount / showCount * 10000);
                }
                if (delayTime > 0) {
                    //曝光平均延迟时间
                    impLagAvg = (int) (delayTime / showCount / 1000);
                }
            }

            Stats.EventStats.Builder builder = Stats.EventStats.newBuilder();
            //广告请求次数
            builder.setRequestTimes((int) requestCount);
            //万次请求成功率
            builder.setBiddingRate(biddingRate);
            //万次曝光率
            builder.setImpRate(impRate);
            //万次点击率
            builder.setClickRate(clickRate);
            //曝光平均延迟时间
            builder.setImpLagAvg(impLagAvg);
            // Kept in the field until a heartbeat gets an OK response, so the stats survive failed
            // sends; a later call here replaces it.
            eventStats = builder.build();

            LogUtil.info("上周期广告指标情况: " + "\n广告请求总次数: " + requestCount
                    + "\n请求成功次数: " + successCount + "\n点击次数: " + clickCount + "\n曝光次数: " + showCount
                    + "\n曝光总延迟时间: " + delayTime + " ms" + "\n\n万次请求成功率: " + biddingRate + "\n万次曝光率: " + impRate
                    + "\n万次点击率: " + clickRate + "\n曝光平均延迟时间: " + impLagAvg + " m");
            // Counters reset right after the snapshot, so the next period starts from zero whether
            // or not the heartbeat carrying these stats succeeds.
            LogUtil.warn("开始重置统计数据");
            //广告曝光总延迟时间
            AdReporter.putStat(context, "DM_SDK_ADS_FILL_DELAY_TIME", 0L);
            //广告曝光总次数
            AdReporter.putStat(context, "DM_SDK_ADS_AD_SHOW_COUNT", 0);
            //广告点击总次数
            AdReporter.putStat(context, "DM_SDK_ADS_AD_CLICK_COUNT", 0);
            //广告请求成功总次数
            AdReporter.putStat(context, "DM_SDK_ADS_REQUEST_AD_SUCCESS_COUNT", 0);
            //广告请求总次数
            AdReporter.putStat(context, "DM_SDK_ADS_REQUEST_AD_COUNT", 0);
        } else {
            // With no requests no snapshot is made, eventStats keeps whatever it held, and the
            // counters are left as they are.
            LogUtil.warn("广告请求总数为0,不进行数据统计");
        }
    }

    /**
     * 发送心跳
     * @param logInfoList 错误日志数据
     * @param callback 错误日志上传回调
     */
    public final void sendHeartbeat(List<DMLog.LogInfo> logInfoList, UploadCallback callback) {
        //检查Context是否存在
        if (appContext == null) {
            // Falls back to the SDK manager's context; the log line reports whether that lookup
            // also came back null.
            appContext = SdkManager.getInstance().context;
            LogUtil.warn("发送心跳失败,Context为空: " + (appContext == null));
        }
        if (appContext == null) {
            LogUtil.warn("发送心跳失败,Context为空");
            return;
        }
        try {
            // One timestamp feeds both the formatted and the raw request time, so the two always
            // agree.
            long timestamp = System.currentTimeMillis();
            String requestTime = LogUtil.formatTime(timestamp);
            String uuid = UUID.randomUUID().toString();
            Heartbeat.HeartbeatRequest.Builder builder = Heartbeat.HeartbeatRequest.newBuilder();
            //SDK 版本号
            builder.setSdkVersion("3.5.9");
            builder.setIsDebug(SdkManager.getInstance().debug);
            //开机标识
            builder.setBootUid(LogUtil.getBootUid(appContext));
            //心跳UUID
            builder.setRequestId(uuid);
            builder.setDevice(DeviceUtils.getInstance().getDeviceInfo());
            builder.setApp(SdkHelper.buildAppInfo(appContext));
            //SDK配置版本信息
            builder.setConfigEffectiveInfo(SdkHelper.buildConfigInfo(appContext));
            if (logInfoList != null) {
                builder.addAllLogInfo(logInfoList);
            }
            // Attached to every heartbeat until an OK response clears it.
            if (eventStats != null) {
                builder.setEventStats(eventStats);
            }
            //请求时间
            builder.setRequestTime(requestTime);
            //请求时间戳
            builder.setRequestTimeTs(timestamp);
            // Adapters are cleared once added, so each list goes out in one heartbeat only, even
            // if that request fails. The lock is the one channels append under.
            synchronized (this) {
                if (adapters != null && adapters.size() > 0) {
                    builder.addAllAdapters(adapters);
                    adapters.clear();
                }
            }
            LogUtil.debug("心跳请求数据 : " + builder);
            Heartbeat.HeartbeatRequest request = builder.build();
            //发送请求
            NetworkClient.ClientHolder.instance.post("https://api.example/heartbeat", request.toByteArray(), new ResponseCallback() {
                @Override
                public void onResponse(byte[] bytes) {
                    try {
                        Heartbeat.HeartbeatResponse response = Heartbeat.HeartbeatResponse.parseFrom(bytes);
                        LogUtil.debug("心跳请求成功 : " + response);
                        // A non-OK code keeps eventStats set and leaves the log file on disk.
                        if (response.getCode() != Status.StatusCode.OK) {
                            LogUtil.warn("心跳请求失败,msg : " + response.getMsg());
                            return;
                        }
                        if (callback != null) {
                            //只需要在响应数据成功的情况下删除错误日志文件
                            ErrorLogReporter reporter = (ErrorLogReporter) callback;
                            LogUtil.warn("错误日志上传成功,开始删除");
                            File logFile = reporter.logFile;
                            if (logFile != null && logFile.exists()) {
                                reporter.logFile.delete();
                            }
                        }
//                        重置数据
                        if (eventStats != null) {
                            // Once the stats are cleared, later heartbeats go out without them
                            // until collectEventStats runs again.
                            eventStats = null;
                        }
                    } catch (Throwable e) {
                        LogUtil.warn("心跳数据解析异常 : " + e);
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    // Nothing is cleared on failure, so eventStats goes out again with the next
                    // heartbeat, but adapters already drained are not put back.
                    LogUtil.warn("心跳请求失败:" + code + ", msg : " + message);
                }
            });
        } catch (Throwable e) {
            // Any failure while building the request ends the call with nothing sent.
            LogUtil.warn("心跳上报异常 : " + e);
        }
    }

    private void runHeartbeat(){
        sendHeartbeat(null, null);
    }

    private void runHeartbeatWithLogs(List<DMLog.LogInfo> logInfoList, UploadCallback callback){
        sendHeartbeat(logInfoList, callback);
    }

    /**
     * The flag is set after the first scheduled send, so restartHeartbeat acts only after start's
     * schedule has actually fired.
     */
    private void runScheduledHeartbeat(){
        sendHeartbeat(null, null);
        //标记心跳定时任务已启动
        heartbeatScheduled = true;
    }

    /**
     * 重启心跳计时器
     */
    public void restartHeartbeat() {
        try {
            //心跳定时任务已启动过
            if (heartbeatScheduled) {
                //先关闭原心跳定时器
                SdkHelper.stopScheduler();
                LogUtil.info("===应用切到前台,重启Acme心跳定时任务===");
                // stopScheduler shut down and nulled the old pool, so getScheduler makes a fresh
                // one. This task waits a full interval before its first send, unlike start's zero
                // delay. shutdownNow also cancels any other task on that shared scheduler.
                SdkHelper.getScheduler().scheduleAtFixedRate(
                        () -> runHeartbeat(),
                        TimingConfig.heartbeatInterval,
                        TimingConfig.heartbeatInterval,
                        TimeUnit.MILLISECONDS
                );
            }
        } catch (Throwable e) {
            LogUtil.warn("心跳定时任务重启异常 : " + e);
        }
    }

    /**
     * 提交心跳
     * @param logInfoList 错误日志数据
     * @param callback 错误日志上传回调
     */
    public void submitHeartbeat(List<DMLog.LogInfo> logInfoList, UploadCallback callback) {
        // Returns at once; the send runs on the worker pool, off the caller's thread.
        SdkHelper.getWorkerExecutor().submit(() ->
                runHeartbeatWithLogs(logInfoList, callback)
        );
    }

    /**
     * 统计广告数据并启动周期心跳
     */
    public void start(){
        // Stats are collected before scheduling, so the first heartbeat, fired with zero delay,
        // carries them. Each call to start adds another fixed-rate task to the same scheduler.
        try {
            //统计上周期广告指标
            collectEventStats(appContext);
            //周期心跳
            SdkHelper.getScheduler().scheduleAtFixedRate(
                    () -> runScheduledHeartbeat(),
                    0,
                    TimingConfig.heartbeatInterval,
                    TimeUnit.MILLISECONDS
            );
        }catch (Throwable e) {
            LogUtil.warn("心跳服务器启动异常 : " + e);
        }
    }
}
