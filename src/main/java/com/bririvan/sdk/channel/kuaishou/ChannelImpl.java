/*
 * Adapts the Kuaishou ad SDK (KsAdSDK) to the platform's AbstractChannel. initChannelSdk stores
 * the config in the static dmConfig, loads the platform ad config, then calls initChannel, which
 * starts KsAdSDK.init with callbacks that set the static channelReady flag, call KsAdSDK.start
 * and, once started, record this channel's DSP id with the heartbeat reporter. The interaction,
 * reward video and feed loaders check appId, zoneOptions and channelReady, build a
 * ChannelAdTracker with a template id and a channel code id from addConfig, and pass it to a
 * loader class. Problems reach the caller through the listener's cancel callbacks rather than as
 * exceptions.
 */
package com.bririvan.sdk.channel.kuaishou;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.config.DMConfig;
import com.bririvan.sdk.common.config.PermissionConfig;
import com.bririvan.sdk.common.proto.UnionConfig;
import com.bririvan.sdk.heartbeat.HeartbeatReporter;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.base.AbstractChannel;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdLoadListener;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;
import com.bririvan.sdk.platform.utils.OpenUtils;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsCustomController;
import com.kwad.sdk.api.KsInitCallback;
import com.kwad.sdk.api.SdkConfig;

import java.util.ArrayList;

public class ChannelImpl extends AbstractChannel {

    /**
     * Static, so every instance shares it; initChannel returns early while it is null, so
     * initChannelSdk must run before initChannel can do anything.
     */
    public static DMConfig dmConfig;
    /**
     * Changed only from the init callbacks; it starts false, so every load request is cancelled
     * until KsAdSDK reports init success.
     */
    public static boolean channelReady = false;

    /**
     * Returns its argument unchanged so a caller can set the flag and use the value in one
     * expression.
     */
    public static boolean setChannelReady(boolean ready) {
        channelReady = ready;
        return ready;
    }

    @Override
    public boolean sdkExists() {
        // Class.forName probes for the SDK on the classpath; catching Throwable turns both
        // ClassNotFoundException and linkage errors such as NoClassDefFoundError into false.
        try {
            Class.forName("com.kwad.sdk.api.KsAdSDK");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void initChannelSdk(Context context, DMConfig config) {
        try {
            dmConfig = config;
            // Runs before initChannel, which does nothing while appId is still empty.
            initPlatformAdConfig();
            initChannel(context);
            PermissionConfig permissionConfig = config.getPermissionConfig();
            // With no permission config, neither recommend setter is called.
            if(permissionConfig != null){
                KsAdSDK.setPersonalRecommend(permissionConfig.isUsePersonalRecommend());
                KsAdSDK.setProgrammaticRecommend(permissionConfig.isUsePersonalRecommend());
            }
            AdReporter.info("SDK版本号: "+KsAdSDK.getSDKVersion());
        } catch (Throwable e) {
            // A null config reaches this catch: initChannel returns early on the null dmConfig,
            // then getPermissionConfig throws. The failure is only logged and channelReady is left
            // as it was.
            AdReporter.error("初始化异常 : " + e);
        }
    }

    @Override
    public void initChannel(Context context) {
        try {
            // Loaders that call this while not ready simply get cancelled again on their next
            // request while this guard holds.
            if (TextUtils.isEmpty(appId) || null == dmConfig) {
                return;
            }
            // The controller below reads this object captured at init time. Replacing dmConfig's
            // permission config later is not seen, while changes made to this same object are.
            // Without one it answers from a default PermissionConfig, which grants nothing.
            PermissionConfig permissionConfig = dmConfig.getPermissionConfig() != null
                    ? dmConfig.getPermissionConfig() : new PermissionConfig();
            // channelReady changes only inside these callbacks, so readiness depends on when the
            // SDK calls onSuccess, not on this call returning.
            KsAdSDK.init(context, new SdkConfig.Builder().appId(appId).setInitCallback(new KsInitCallback() {
                @Override
                public void onFail(int code, String msg) {
                    AdReporter.error("初始化失败 : " + msg);
                    // Clearing readiness means every later load cancels and calls initChannel
                    // again.
                    setChannelReady(false);
                }

                @Override
                public void onSuccess() {
                    AdReporter.debug("初始化成功,开始启动SDK");
                    setChannelReady(true);
                    // start is called only after init succeeds; its outcome arrives in the start
                    // callback below.
                    KsAdSDK.start();
                }
            }).setStartCallback(new KsInitCallback() {
                @Override
                public void onFail(int code, String msg) {
                    AdReporter.error("SDK启动失败 : " + msg);
                }

                @Override
                public void onSuccess() {
                    AdReporter.debug("SDK启动成功");
                    // Record this channel as started
                    HeartbeatReporter reporter = HeartbeatReporter.ReporterHolder.instance;
                    int dspId = UnionConfig.UnionDspId.UNION_KUAISHOU.getNumber();
                    // Locking the reporter makes the null check, list creation and add one step,
                    // so two threads cannot each create a list and lose an entry. Each successful
                    // start appends again, so the id can appear more than once.
                    synchronized (reporter) {
                        if (reporter.adapters == null) {
                            reporter.adapters = new ArrayList<>();
                        }
                        reporter.adapters.add(dspId);
                    }
                }
            }).customController(new KsCustomController() {
                @Override
                public boolean canReadLocation() {
                    // Each controller method reads the captured permissionConfig at the moment the
                    // SDK asks, so answers follow later changes made to that object.
                    return permissionConfig.isCanGetLocation();
                }

                @Override
                public Location getLocation() {
                    return permissionConfig.getLocation();
                }

                @Override
                public boolean canUseOaid() {
                    return permissionConfig.isCanGetOAID();
                }

                @Override
                public boolean canUseStoragePermission() {
                    return permissionConfig.isCanUseStorage();
                }

                @Override
                public boolean canReadInstalledPackages() {
                    return permissionConfig.isCanGetAppList();
                }

                @Override
                public String getOaid() {
                    return permissionConfig.getOAID();
                }

                @Override
                public boolean canUsePhoneState() {
                    return permissionConfig.isCanGetPhoneState();
                }

                @Override
                public String getImei() {
                    return permissionConfig.getImei();
                }

                @Override
                public String getAndroidId() {
                    return permissionConfig.getAndroidId();
                }
            }).build());
        } catch (Throwable e) {
            AdReporter.error("初始化异常 : " + e);
        }
    }

    @Override
    public int getDspId() {
        // The same number the start callback adds to the heartbeat adapters list.
        return UnionConfig.UnionDspId.UNION_KUAISHOU.getNumber();
    }

    @Override
    public boolean checkInit() {
        // Reflects only the latest init callback; it stays false until one has run.
        return channelReady;
    }

    @Override
    public void loadChannelInteractionAd(Context context, DMAdConfig adConfig, ChannelAdRequestListener adRequestListener) {
        try {
            // Reloaded on every request, so appId and zoneOptions are checked against current
            // values.
            initPlatformAdConfig();
            // A null or empty zoneOptions cancels the request; with a null listener the method
            // returns silently.
            if (TextUtils.isEmpty(appId) || null == zoneOptions || zoneOptions.size() <= 0) {
                if (null != adRequestListener) {
                    adRequestListener.onCancel("渠道参数配置获取为空");
                    return;
                }
                return;
            }
            // Only the application context is passed on, so neither the loader nor initChannel
            // keeps the caller's Activity.
            Context appContext = context.getApplicationContext();
            // The request is cancelled first and then init is started; this request is never
            // retried, so only a later request can succeed once the channel is ready.
            if (!channelReady) {
                if (null != adRequestListener) {
                    adRequestListener.onCancel("渠道未初始化成功");
                }
                initChannel(appContext);
                return;
            }
            ChannelAdTracker adTracker = new ChannelAdTracker();
            adTracker.setTemplateId(50001);
            // addConfig fills the tracker's channel code id from the requested code id; if it
            // stays empty, the request is cancelled below.
            addConfig(adTracker, adConfig.getCodeId(), "请求插屏广告->");
            if (TextUtils.isEmpty(adTracker.getChannelCodeId())) {
                if (null != adRequestListener) {
                    adRequestListener.onCancel("广告位错误或获取失败,无法请求广告");
                }
                return;
            }
            new InteractionAdLoader().loadAd(appContext, adTracker, adRequestListener);

        } catch (Throwable e) {
            // Any Throwable becomes onCancel with the exception text; the listener never sees the
            // exception itself.
            if (null != adRequestListener) {
                adRequestListener.onCancel("请求插屏广告出现异常 :" + e);
            }
        }
    }

    @Override
    public void loadChannelRewardVideoAd(Context context, DMAdConfig adConfig, ChannelAdLoadListener adLoadListener) {
        try {
            initPlatformAdConfig();
            if (TextUtils.isEmpty(appId) || null == zoneOptions || zoneOptions.size() <= 0) {
                if (null != adLoadListener) {
                    adLoadListener.onLoadCancel("渠道参数配置获取为空");
                    return;
                }
                return;
            }
            Context appContext = context.getApplicationContext();
            if (!channelReady) {
                if (null != adLoadListener) {
                    adLoadListener.onLoadCancel("渠道未初始化成功");
                }
                initChannel(appContext);
                return;
            }
            ChannelAdTracker adTracker = new ChannelAdTracker();
            // The template is chosen from the orientation OpenUtils reports at request time.
            if(OpenUtils.isVertical(appContext)){
                adTracker.setTemplateId(10002);
            }else {
                adTracker.setTemplateId(70001);
            }
            addConfig(adTracker, adConfig.getCodeId(), "请求激励视频广告->");
            if (TextUtils.isEmpty(adTracker.getChannelCodeId())) {
                if (null != adLoadListener) {
                    adLoadListener.onLoadCancel("广告位错误或获取失败,无法请求广告");
                }
                return;
            }
            // Unlike the interaction loader, this loader also receives adConfig.
            new RewardVideoAdLoader().loadAd(appContext, adTracker, adConfig, adLoadListener);

        } catch (Throwable e) {
            if (null != adLoadListener) {
                adLoadListener.onLoadCancel("请求激励视频广告出现异常 :" + e);
            }
        }
    }

    @Override
    public void loadChannelFeedAd(Context context, DMAdConfig adConfig, ChannelAdRequestListener adRequestListener) {
        try {
            initPlatformAdConfig();
            if (TextUtils.isEmpty(appId) || null == zoneOptions || zoneOptions.size() <= 0) {
                if (null != adRequestListener) {
                    adRequestListener.onCancel("渠道参数配置获取为空");
                    return;
                }
                return;
            }
            Context appContext = context.getApplicationContext();
            if (!channelReady) {
                if (null != adRequestListener) {
                    adRequestListener.onCancel("渠道未初始化成功");
                }
                initChannel(appContext);
                return;
            }
            ChannelAdTracker adTracker = new ChannelAdTracker();
            adTracker.setTemplateId(20005);
            addConfig(adTracker, adConfig.getCodeId(), "请求信息流广告->");
            if (TextUtils.isEmpty(adTracker.getChannelCodeId())) {
                if (null != adRequestListener) {
                    adRequestListener.onCancel("广告位错误或获取失败,无法请求广告");
                }
                return;
            }
            new FeedAdLoader().loadAd(appContext, adTracker, adConfig, adRequestListener);
        } catch (Throwable e) {
            if (null != adRequestListener) {
                adRequestListener.onCancel("请求信息流广告出现异常 :" + e);
            }

        }
    }

    @Override
    public void requestSplash(Context context, DMAdConfig adConfig, ChannelAdLoadListener adLoadListener) {
        try {
            // Unlike the other loaders, this skips initPlatformAdConfig and the appId, zoneOptions
            // and channelReady checks, and passes the caller's context unchanged.
            AdReporter.info("开始处理开屏请求");
            ChannelAdTracker adTracker = new ChannelAdTracker();
            adTracker.setTemplateId(60002);
            addConfig(adTracker, adConfig.getCodeId(), "请求开屏广告()->");
            if (!TextUtils.isEmpty(adTracker.getChannelCodeId())) {
                new SplashAdLoader().loadAd(context, adTracker, adConfig, adLoadListener);
            } else {
                if (null != adLoadListener) {
                    adLoadListener.onLoadCancel("广告位错误或获取失败,无法请求广告");
                }
            }
        } catch (Throwable e) {
            if (null != adLoadListener) {
                adLoadListener.onLoadCancel("请求开屏广告出现异常 :" + e);
            }
        }
    }
}
