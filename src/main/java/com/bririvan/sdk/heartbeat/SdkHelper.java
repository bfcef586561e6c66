/*
 * Static helpers used by the heartbeat code: lazily built thread pools, a cached app description,
 * and config-version records. getWorkerExecutor and getScheduler create their pools on first call
 * and keep them in static fields. stopScheduler shuts the scheduler down and nulls it, so the next
 * getScheduler call builds a new one. buildAppInfo fills the static app once and returns it on
 * every later call, while the two config builders read storage on each call and fall back to
 * in-memory versions.
 */
package com.bririvan.sdk.heartbeat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bririvan.sdk.common.proto.Config;
import com.bririvan.sdk.common.proto.MyApp;
import com.bririvan.sdk.common.utils.DeviceUtils;
import com.bririvan.sdk.core.SdkManager;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.net.NetworkClient;
import com.bririvan.sdk.platform.PlatformConfig;
import com.bririvan.sdk.util.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SdkHelper {
    public static MyApp.App app;
    public static ExecutorService workerExecutor;
    public static ScheduledExecutorService scheduler;

    /**
     * 获取异步任务线程池
     */
    public static synchronized ExecutorService getWorkerExecutor() {
        // The method is synchronized on the class, so two threads cannot both create a pool;
        // buildAppInfo and the creation block in getScheduler take the same lock.
        try {
            if (workerExecutor == null) {
                //Android 11及以上线程池数量为10否则为6
                int maximumPoolSize = 6;
                // Build.VERSION_CODES.R is API 30: a device on API 29 gets 6 threads, one on API
                // 30 gets 10.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    maximumPoolSize = 10;
                }
                // With an unbounded queue the pool never grows past its core size, so the core is
                // the whole pool, and its idle threads still end after 60 s.
                LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>();
                ThreadPoolExecutor pool = new ThreadPoolExecutor(
                        maximumPoolSize,
                        maximumPoolSize,
                        60, TimeUnit.SECONDS,
                        blockingQueue
                );
                pool.allowCoreThreadTimeOut(true);
                workerExecutor = pool;
            }
        } catch (Throwable e){
            // If building the pool throws, a 6-thread scheduled pool is used instead; it is also
            // an ExecutorService, so it fits the same field.
            workerExecutor = Executors.newScheduledThreadPool(6);
        }
        return workerExecutor;
    }

    /**
     * 获取ScheduledExecutorService
     * @return ScheduledExecutorService
     */
    public static ScheduledExecutorService getScheduler() {
        // Double-checked locking: the unlocked check skips the lock once the pool exists, and the
        // second check inside stops two racing callers from each creating a pool.
        if (scheduler == null){
            synchronized (SdkHelper.class) {
                if (scheduler == null)
                    // 2个线程 (心跳,聚合配置)
                    scheduler = Executors.newScheduledThreadPool(2);
            }
        }
        return scheduler;
    }

    /**
     * 停止定时任务
     */
    public static void stopScheduler(){
        try {
            if (scheduler != null && !scheduler.isShutdown()) {
                // shutdownNow interrupts running tasks and drops queued ones, periodic tasks
                // included.
                scheduler.shutdownNow();
            }
        } catch (Throwable e) {
            LogUtil.warn("心跳和聚合配置请求的定时任务停止异常 : " + e);
        } finally {
            // Nulling in finally, even after a failed shutdown, makes the next getScheduler call
            // build a fresh pool.
            scheduler = null;
        }
    }

    /**
     * 获取NetworkClient
     * @return NetworkClient
     */
    public static NetworkClient getNetworkClient(){
        return NetworkClient.ClientHolder.instance;
    }

    public static SdkManager getSdkManager(){
        return SdkManager.getInstance();
    }

    /**
     * 构建当前包配置信息
     */
    public static MyApp.App buildAppInfo(Context context){
        synchronized (SdkHelper.class){
            // Built once; later calls return the cached value whatever context they pass.
            if (app == null) {
                String appName = "";
                MyApp.App.Builder builder = MyApp.App.newBuilder();
                //app包名
                builder.setPackageName(context.getPackageName());
                try {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                            context.getPackageName(),
                            0
                    );
                    // A missing package leaves the name empty instead of failing the build; the
                    // version lookup below does the same.
                    appName = packageManager.getApplicationLabel(applicationInfo).toString();
                } catch (PackageManager.NameNotFoundException e) {
                }
                // 应用名称
                builder.setAppName(appName);
                PackageInfo packageInfo =null;
                try {
                    packageInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                // 应用versionName
                builder.setAppVersion(packageInfo == null ? "" : packageInfo.versionName);
                // 获取手机应用商店版本号
                DeviceUtils deviceUtil = DeviceUtils.getInstance();
                // The lowercased brand is cached in DeviceUtils.brand, so Build.BRAND is read
                // once; an empty brand means no store lookup and an empty store version.
                if (TextUtils.isEmpty(DeviceUtils.brand)) {
                    String brand = Build.BRAND;
                    DeviceUtils.brand = TextUtils.isEmpty(brand) ? "" : brand.toLowerCase();
                }
                String storeVersion;
                if (TextUtils.isEmpty(DeviceUtils.brand)) {
                    LogUtil.info("手机厂商获取失败,获取手机应用商店版本号失败");
                    storeVersion = "";
                } else {
                    // 按手机厂商选择应用商店包名
                    String storePackage = "";
                    // Brands match case-insensitively in four groups, two of which accept either
                    // of two names; any other brand leaves storePackage empty, and that empty name
                    // is still passed to getAppVersion.
                    if (DeviceUtils.brand.equalsIgnoreCase("oppo")) {
                        storePackage = deviceUtil.oppoStorePackage;
                    } else if (DeviceUtils.brand.equalsIgnoreCase("vivo")) {
                        storePackage = deviceUtil.vivoStorePackage;
                    } else if (DeviceUtils.brand.equalsIgnoreCase("huawei") || DeviceUtils.brand.equalsIgnoreCase("nova")) {
                        storePackage = deviceUtil.huaweiStorePackage;
                    } else if (DeviceUtils.brand.equalsIgnoreCase("xiaomi") || DeviceUtils.brand.equalsIgnoreCase("redmi")) {
                        storePackage = deviceUtil.xiaomiStorePackage;
                    }
                    storeVersion = deviceUtil.getAppVersion(context, storePackage);
                    LogUtil.info("获取手机应用商店版本号= " + storeVersion);
                }
                builder.setAppStoreVersion(storeVersion);
                // Cached in the static field, so app name, versions and store version reflect the
                // first call only.
                app = builder.build();
            }
            return app;
        }
    }

    /**
     * 构建当前SDK配置文件信息
     */
    public static Config.ConfigEffectiveInfo buildConfigInfo(Context context){
        Config.ConfigEffectiveInfo.Builder builder = Config.ConfigEffectiveInfo.newBuilder();
        // A stored version wins; the copy in ConfigHolder is used only when storage is empty, and
        // if both are empty the version is an empty string.
        String configVersion = "";
        //从本地获取SharedPreferences中的SDK配置版本号
        String localVersion = (String) AdReporter.getConfig(context, "DM_SDK_COMMON_CONFIG_VERSION", "");
        //SharedPreferences为空读取全局变量
        if (TextUtils.isEmpty(localVersion)) {
            LogUtil.warn("=======从本地存储获取AcmeSDK配置版本号为空,读取全局变量=======");
            if (!TextUtils.isEmpty(ConfigHolder.configVersion)){
                configVersion = ConfigHolder.configVersion;
            }
        } else {
            configVersion = localVersion;
        }
        // The effective time defaults to 0 when nothing is stored.
        builder.setConfigVersion(configVersion);
        //配置生效时间
        builder.setEffectiveTime((Long) AdReporter.getConfig(context, "DM_SDK_COMMON_CONFIG_TIME", 0L));
        return builder.build();
    }

    /**
     * 构建当前聚合SDK配置文件信息
     */
    public static Config.ConfigEffectiveInfo buildPlatformConfigInfo(Context context){
        // Same fallback as buildConfigInfo, but reads through LogUtil.getPreference under the
        // platform keys and falls back to PlatformConfig.
        Config.ConfigEffectiveInfo.Builder builder = Config.ConfigEffectiveInfo.newBuilder();
        String configVersion = "";
        //从本地获取SharedPreferences中聚合SDK配置版本号
        String localVersion = (String) LogUtil.getPreference(context, "DM_SDK_PLATFORM_CONFIG_VERSION", "");
        //SharedPreferences为空读取全局变量
        if (TextUtils.isEmpty(localVersion)) {
            LogUtil.warn("=======从本地存储获取聚合SDK配置版本号为空,读取全局变量=======");
            if (!TextUtils.isEmpty(PlatformConfig.configVersion)){
                configVersion = PlatformConfig.configVersion;
            }
        } else {
            configVersion = localVersion;
        }
        //聚合SDK配置文件版本号
        builder.setConfigVersion(configVersion);
        //配置生效时间
        builder.setEffectiveTime((Long) LogUtil.getPreference(context, "DM_SDK_PLATFORM_CONFIG_TIME", 0L));
        return builder.build();
    }

    public static class MainHandlerHolder {
        /**
         * Handler bound to the main looper, created on first access to this holder; anything
         * posted to it runs on the UI thread.
         */
        public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    }
}
