/*
 * Sends one real-time-bidding ad request per loadAd call and turns the protobuf reply into a list
 * of ads for an AdCallback. loadAd stores the callback and hands sendRequest to the SDK worker
 * executor. sendRequest counts the request, builds the RTBAdsRequest from the impression, device,
 * app and locale data, picks an endpoint from SdkManager.environment and posts it. The reply is
 * parsed on the worker executor again in handleResponse, which keeps the first ad of each seat and
 * posts the list to the main handler. Most failure paths end in notifyFailure, which reads the
 * same callback field, so a later loadAd changes where pending results go.
 */
package com.bririvan.sdk.feed;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.os.ConfigurationCompat;

import com.bririvan.sdk.callback.AdCallback;
import com.bririvan.sdk.common.code.ErrorResult;
import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.common.utils.DeviceUtils;
import com.bririvan.sdk.config.EnvType;
import com.bririvan.sdk.heartbeat.SdkHelper;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.core.SdkManager;
import com.bririvan.sdk.net.NetworkClient;
import com.bririvan.sdk.net.ResponseCallback;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.util.LogUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class BaseAdLoader {

    /**
     * Set by each loadAd and read later from worker and main threads; a second loadAd before the
     * first reply arrives replaces the callback the first reply is delivered to.
     */
    public AdCallback callback;

    /**
     * Only seeds the shared SdkManager and network client with this context when the manager has
     * none yet; otherwise the passed context is not used.
     */
    public BaseAdLoader(Context context) {
        //SdkManager内部实例为null时重新构造
        if (SdkHelper.getSdkManager().getContext() == null) {
            LogUtil.warn("=========全局上下文为空,重新设定上下文========");
            SdkHelper.getSdkManager().setContext(context);
            SdkHelper.getNetworkClient().setContext(context);
        }
    }

    /**
     * The prefix is inserted into the log text, and the tracker is handed through to LogUtil
     * unchanged.
     */
    public static void logClickEvent(Context context, ChannelAdTracker tracker, String prefix) {
        LogUtil.warn(context, tracker, "星联->" + prefix + "点击事件->");
    }

    public void logBidFailed(Context context, ChannelAdTracker tracker, String prefix) {
        LogUtil.error(context, tracker, "星联->" + prefix + "应用层竞价失败->");
    }

    public void logBidSuccess(Context context, ChannelAdTracker tracker, String prefix) {
        LogUtil.debug(context, tracker, "星联->" + prefix + "应用层竞价成功->");
    }

    public static void logExposureEvent(Context context, ChannelAdTracker tracker, String prefix) {
        LogUtil.info(context, tracker, "星联->" + prefix + "曝光事件->");
    }

    public abstract String getLogTag();

    /**
     * Returns at once while the request runs on the worker executor; only a failure to submit the
     * task reaches this catch, and by then the callback is already stored.
     */
    public void loadAd(final Context context, final DMAdsApi.RTBAdsRequest.Impression impression, final String reqId, AdCallback callback) {
        try {
            this.callback = callback;
            SdkHelper.getWorkerExecutor().submit(() -> sendRequest(context, impression, reqId));
        } catch (Throwable e) {
            notifyFailure("请求广告异常 : " + e);
        }
    }

    private void sendRequest(@NonNull Context context, @NonNull DMAdsApi.RTBAdsRequest.Impression impression, @NonNull String reqId) {
        try {
            //统计广告请求次数
            synchronized (AdReporter.class) {
                // Read and increment happen under the AdReporter class lock so concurrent requests
                // on worker threads do not lose counts; the default is 0, so the first request
                // stores 1.
                Integer reqCount = (Integer) AdReporter.getValue(context, "DM_SDK_ADS_REQUEST_AD_COUNT", 0);
                AdReporter.putValue(context, "DM_SDK_ADS_REQUEST_AD_COUNT", reqCount + 1);
            }
            DMAdsApi.RTBAdsRequest.Builder builder = DMAdsApi.RTBAdsRequest.newBuilder();
            builder.setRid(reqId);
            // The caller's reqId string goes in rid, while this numeric id is random and may be
            // negative.
            builder.setReqId(new SecureRandom().nextInt());
            builder.setReqTms(System.currentTimeMillis());
            // Search limit sent to the server, in milliseconds.
            builder.setSearchLimitTms(3000);
            builder.addImp(impression);
            builder.setDevice(DeviceUtils.getInstance().getDeviceInfo());
            builder.setApp(SdkHelper.buildAppInfo(context));
            //获取系统语言失败时默认使用中文
            String language = "zh";
            try {
                // Takes the first configured locale, for example "en"; any exception keeps the
                // "zh" default.
                language = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getLanguage();
            } catch (Throwable ignored) {
            }

            builder.setDetectedLanguage(language);
            builder.setIsDeeplink(true);//是否支持获取深度链接 默认都支持
            // Throws NullPointerException when no SdkManager instance exists, which ends the
            // request through the outer catch.
            Objects.requireNonNull(SdkManager.getInstance());
            builder.setSdkVersion("3.5.9");
            //判断是否集成了微信OpenSDK
            try {
                // The flag is only set when this class can be loaded; otherwise it stays unset in
                // the request.
                Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
                builder.setWxLinkSupport(true);
            } catch (Throwable throwable) {
                try {
                    LogUtil.warn("检查微信资源是否存在,出现异常: " + throwable);
                } catch (Throwable ignored) {
                }
            }
            DMAdsApi.RTBAdsRequest request = builder.build();
            LogUtil.debug(getLogTag() + "请求数据 : " + request.toString());
            String url = "https://ssp-api.adexchange.example/adSDK";
            // DEBUG selects the sandbox endpoint, PRE_RELEASE the dev endpoint, and any other
            // value keeps the production one.
            int environment = SdkManager.environment;
            if (environment == EnvType.DEBUG.value) {
                url = "https://ssp-sandbox-sdk-api.adexchange.example/adSDK";
            } else if (environment == EnvType.PRE_RELEASE.value) {
                url = "https://ssp-dev-api.adexchange.example/adSDK";
            }
            NetworkClient.ClientHolder.instance.post(url, request.toByteArray(), new ResponseCallback() {
                @Override
                public void onResponse(final byte[] data) {
                    // Parsing is moved off the network callback onto the worker executor.
                    SdkHelper.getWorkerExecutor().submit(() -> handleResponse(context, data));
                }

                @Override
                public void onFailed(int code, String msgError) {
                    // Network failures go straight to the callback with the client's code,
                    // bypassing notifyFailure and its error log.
                    callback.onFailed(code, msgError);
                }
            });
        } catch (Throwable e) {
            notifyFailure("广告请求异常 : " + e);
        }
    }

    public final void handleResponse(@NonNull Context context, final byte[] data) {
        if (data == null) {
            notifyFailure("请求失败，未请求到广告数据");
            return;
        }
        try {
            ArrayList<DMAdsApi.RTBAdsResponseInfo.Seat.Ad> adList = new ArrayList<>();
            DMAdsApi.RTBAdsResponse response = DMAdsApi.RTBAdsResponse.parseFrom(data);
            LogUtil.info(getLogTag() + "请求完成：" + response.toString());
            // Any non-zero status is treated as no bid.
            if (response.getStatus() != 0) {
                notifyFailure("当前不出价，不展示数据");
                return;
            }
            List<DMAdsApi.RTBAdsResponseInfo> infoList = response.getInfoList();
            if (infoList == null || infoList.size() <= 0) {
                notifyFailure("未请求到有效的广告，请稍后再试");
                return;
            }

            // Counted once the reply has status 0 and at least one info entry, even if no usable
            // ad is found below.
            synchronized (AdReporter.class) {
                Integer successCount = (Integer) AdReporter.getValue(context, "DM_SDK_ADS_REQUEST_AD_SUCCESS_COUNT", 0);
                AdReporter.putValue(context, "DM_SDK_ADS_REQUEST_AD_SUCCESS_COUNT", successCount + 1);
            }
            // Only the first info entry is read; its dspId is reported with every ad collected.
            DMAdsApi.RTBAdsResponseInfo info = infoList.get(0);
            if (info == null) {
                notifyFailure("请求到的广告数据为空");
                return;
            }
            List<DMAdsApi.RTBAdsResponseInfo.Seat> seatList = info.getSeatList();
            if (seatList == null || seatList.size() <= 0) {
                notifyFailure("未请求到有效的广告资源位，请稍后再试");
                return;
            }
            // Keeps at most one ad per seat: seats holding 2, 0 and 1 ads yield two ads, the first
            // of seats one and three.
            for (int i = 0; i < seatList.size(); i++) {
                DMAdsApi.RTBAdsResponseInfo.Seat seat = seatList.get(i);
                List<DMAdsApi.RTBAdsResponseInfo.Seat.Ad> ads = seat.getAdList();
                if (ads == null || ads.size() <= 0) {
                    LogUtil.warn("Seat集合中," + "第 " + (i + 1) + " 条Ad广告集合为空");
                    continue;
                }
                DMAdsApi.RTBAdsResponseInfo.Seat.Ad ad = ads.get(0);
                if (ad == null) {
                    LogUtil.warn("Ad广告列表中,第 1 条广告为空");
                    continue;
                }
                adList.add(ad);
                if (SdkManager.environment == EnvType.PRE_RELEASE.value) {
                    LogUtil.warn(context, "素材ID = " + ad.getMaterialId());
                }
            }
            // With no callback nothing is reported; the result is only logged.
            if (callback != null) {
                if (adList.size() > 0) {
                    Handler mainHandler = SdkHelper.MainHandlerHolder.mainHandler;
                    if (mainHandler != null) {
                        // Delivery runs on the main thread; adList is not touched again here after
                        // posting.
                        mainHandler.post(() -> dispatchAds(adList, info));
                    } else {
                        notifyFailure("Handler获取失败,广告回调失败");
                    }
                } else {
                    notifyFailure("未请求到有效的广告信息，请稍后再试");
                }
            } else {
                LogUtil.warn("广告请求回调Callback为null,无法回调请求结果");
            }
        } catch (Throwable e) {
            notifyFailure("数据解析异常：" + e);
        }
    }


    /**
     * Runs on the main thread via the handler post.
     */
    private void dispatchAds(ArrayList<DMAdsApi.RTBAdsResponseInfo.Seat.Ad> adPools, DMAdsApi.RTBAdsResponseInfo dspInfo) {
        callback.onAdsLoaded(adPools, dspInfo.getDspId());
    }

    //失败回调
    public final void notifyFailure(String msg) {
        // Logs even when no callback is set; the error code comes from ErrorResult.failed().
        AdReporter.logError(getLogTag() + msg);
        if (callback != null) {
            callback.onFailed(ErrorResult.failed(), msg);
        }
    }
}
