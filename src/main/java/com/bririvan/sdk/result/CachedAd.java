package com.bririvan.sdk.result;

import com.bririvan.sdk.constants.LoadTimeouts;
import com.bririvan.sdk.platform.base.AbstractChannel;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;

/**
 * A channel's answer in a bidding round, kept in the cache pool by its DM code id.
 */
public class CachedAd {
    public AbstractChannel channel;
    public DMTemplateAd ad;
    public ChannelAdTracker tracker;
    public String codeId;
    public String channelName;
    public long price;
    public long bidTime;

    public CachedAd(AbstractChannel channel, DMTemplateAd ad, ChannelAdTracker tracker) {
        this.channel = channel;
        this.ad = ad;
        this.tracker = tracker;
        this.codeId = tracker != null ? tracker.dmCodeId : "";
        this.channelName = channel.name();
        this.price = ad.getBidPrice();
        this.bidTime = tracker != null && tracker.bidTs > 0 ? tracker.bidTs : System.currentTimeMillis();
    }

    /**
     * Valid while its ad is there and less than LoadTimeouts.cacheValidTime has passed since its bid.
     */
    public boolean isValid() {
        return ad != null && System.currentTimeMillis() - bidTime < LoadTimeouts.cacheValidTime;
    }

    @Override
    public String toString() {
        return "CachedAd{channel=" + channelName + ", codeId=" + codeId + ", price=" + price + ", valid=" + isValid() + "}";
    }
}
