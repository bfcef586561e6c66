package com.bririvan.sdk.platform.base;

import android.content.Context;

import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.config.DMConfig;
import com.bririvan.sdk.common.proto.UnionConfig;
import com.bririvan.sdk.platform.PlatformConfig;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdLoadListener;
import com.bririvan.sdk.platform.interfaces.channel.ChannelAdRequestListener;
import com.bririvan.sdk.util.LogUtil;

import java.util.Map;

/**
 * Base of the channels: their settings from PlatformConfig, and the calls the SDK makes on a
 * channel. A format a channel does not serve is cancelled.
 */
public abstract class AbstractChannel {
    public String appId;
    public Map<String, PlatformConfig.Zone> zoneOptions;

    public boolean sdkExists() {
        return false;
    }

    public void initChannelSdk(Context context, DMConfig config) {
    }

    public void initChannel(Context context) {
    }

    public int getDspId() {
        return UnionConfig.UnionDspId.UNION_UNKNOWN.getNumber();
    }

    public boolean checkInit() {
        return false;
    }

    public void loadChannelInteractionAd(Context context, DMAdConfig adConfig, ChannelAdRequestListener adRequestListener) {
        if (adRequestListener != null) {
            adRequestListener.onCancel(name() + "不支持插屏广告");
        }
    }

    public void loadChannelRewardVideoAd(Context context, DMAdConfig adConfig, ChannelAdLoadListener adLoadListener) {
        if (adLoadListener != null) {
            adLoadListener.onLoadCancel(name() + "不支持激励视频广告");
        }
    }

    public void loadChannelFeedAd(Context context, DMAdConfig adConfig, ChannelAdRequestListener adRequestListener) {
        if (adRequestListener != null) {
            adRequestListener.onCancel(name() + "不支持信息流广告");
        }
    }

    public void requestSplash(Context context, DMAdConfig adConfig, ChannelAdLoadListener adLoadListener) {
        if (adLoadListener != null) {
            adLoadListener.onLoadCancel(name() + "不支持开屏广告");
        }
    }

    /**
     * The channel's name: its dsp id's name, e.g. UNION_KUAISHOU.
     */
    public String name() {
        UnionConfig.UnionDspId dspId = UnionConfig.UnionDspId.forNumber(getDspId());
        return dspId != null ? dspId.name() : String.valueOf(getDspId());
    }

    /**
     * Reads this channel's app id and zones from PlatformConfig; both are null with no settings.
     */
    public void initPlatformAdConfig() {
        PlatformConfig.Channel channel = PlatformConfig.channels.get(getDspId());
        appId = channel != null ? channel.appId : null;
        zoneOptions = channel != null ? channel.zones : null;
    }

    /**
     * Fills the tracker for a DM code id; the channel code id stays empty for an unknown code id.
     */
    public void addConfig(ChannelAdTracker tracker, String dmCodeId, String tag) {
        tracker.setDspId(getDspId());
        tracker.setDmCodeId(dmCodeId);
        PlatformConfig.Zone zone = zoneOptions != null && dmCodeId != null ? zoneOptions.get(dmCodeId) : null;
        if (zone == null) {
            tracker.setChannelCodeId("");
            LogUtil.warn(tag + name() + "未配置该广告位: " + dmCodeId);
            return;
        }
        tracker.setChannelCodeId(zone.channelCodeId);
        tracker.priceRatio = zone.priceRatio;
        LogUtil.info(tag + tracker);
    }
}
