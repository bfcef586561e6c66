/*
 * Receives the asynchronous result of the load started in BaiduExpressAd.loadAd and settles the
 * request. On success it keeps the first response and prices it from its ECPM level. It records
 * the prices on the tracker and TemplateAd, attaches the interaction and dislike handlers, then
 * calls requestListener.onSuccess. The other outcomes handled here end in notifyLoadFail. The
 * handlers it creates hold this instance to reach the shared ad and context.
 */
package com.bririvan.sdk.ad;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.ExpressResponse;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.base.ChannelBaseAd;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;

import java.util.List;

public class ExpressLoadListener implements BaiduNativeManager.ExpressAdListener {
    public final Context context;
    public final BaiduExpressAd ad;

    public ExpressLoadListener(
            BaiduExpressAd ad,
            Context context) {
        this.ad = ad;
        this.context = context;
    }

    @Override
    public void onLpClosed() {
        AdReporter.debug("信息流广告->落地页被关闭");
    }

    @Override
    public void onNativeFail(int errorCode, String errorMsg, ExpressResponse nativeResponse) {
        // A null or empty message yields an empty suffix instead of the text "null".
        BaiduExpressAd.notifyLoadFail(ad, "请求失败: " + (TextUtils.isEmpty(errorMsg) ? "" : errorMsg));
    }

    @Override
    public void onVideoDownloadFailed() {
        AdReporter.debug("信息流广告->视频广告下载失败");
    }

    @Override
    public void onVideoDownloadSuccess() {
        AdReporter.debug("信息流广告->视频广告下载成功");
    }

    @Override
    public void onNoAd(int errorCode, String errorMsg, ExpressResponse nativeResponse) {
        BaiduExpressAd.notifyLoadFail(ad, "无广告返回");
    }

    /**
     * Nothing at all is reported when requestListener is null.
     */
    @Override
    public void onNativeLoad(List<ExpressResponse> nativeResponses) {
        try {
            if (ad.requestListener != null) {
                if (nativeResponses != null && nativeResponses.size() > 0) {
                    // Only the first response is used, and any further responses are ignored.
                    ExpressResponse data = nativeResponses.get(0);
                    if (data != null) {
                        String ecpmLevel = data.getECPMLevel();
                        if (!TextUtils.isEmpty(ecpmLevel)) {
                            // Stored before the price check, so a response priced below 1 stays on
                            // the ad even though the load is reported as failed.
                            ad.expressResponse = data;
                            // A non-numeric level throws NumberFormatException, which the catch
                            // below turns into a load failure. For example, a level of "350" gives
                            // origPrice 350 and passes the check that follows.
                            long origPrice = Long.valueOf(ecpmLevel);
                            if (origPrice < 1) {
                                BaiduExpressAd.notifyLoadFail(ad, "原价低于1分钱,不参与竞价,广告请求失败, ecpm = " + origPrice);
                                return;
                            }
                            ChannelAdTracker tracker = ad.tracker;
                            // The bid is derived by ChannelBaseAd.getPrice from the tracker's
                            // priceRatio. With no tracker, a ratio of 0 is passed.
                            long bidPrice = ChannelBaseAd.getPrice(origPrice, tracker != null ? tracker.priceRatio : 0);
                            if (tracker != null) {
                                tracker.setPrice(origPrice);
                                tracker.setBidPrice(bidPrice);
                                tracker.setBidTs(ChannelBaseAd.getTime());
                            }
                            AdReporter.info("信息流广告->广告原价 = " + origPrice + " 分,现价 = " + bidPrice + " 分");
                            ad.templateAd.setBidPrice(bidPrice);
                            // Handlers are attached before onSuccess, so render and exposure
                            // events that follow success are already routed.
                            data.setInteractionListener(new ExpressInteractionHandler(this));
                            data.setAdDislikeListener(new ExpressDislikeHandler(this));
                            ad.requestListener.onSuccess(ad.templateAd, ad.tracker);
                            return;
                        }
                        BaiduExpressAd.notifyLoadFail(ad, "广告报价获取失败");
                        return;
                    }
                    BaiduExpressAd.notifyLoadFail(ad, "渠道返回的广告为空,无法展示");
                } else {
                    BaiduExpressAd.notifyLoadFail(ad, "渠道无广告信息返回");
                }
            }
        } catch (Throwable th) {
            // Also catches exceptions thrown by onSuccess itself, so a throwing listener is
            // followed by an onFailed call.
            BaiduExpressAd.notifyLoadFail(ad, "请求处理异常: " + th);
        }
    }
}
