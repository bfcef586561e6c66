package com.bririvan.sdk.platform.bean;

/**
 * One channel request's record: which slot it was for, and what the channel bid.
 */
public class ChannelAdTracker {
    public int dspId;
    public String dmCodeId = "";
    public String channelCodeId = "";
    public int templateId;
    // The channel's price in fen, and the bid made from it with priceRatio.
    public long price;
    public long bidPrice;
    public long bidTs;
    // Percent of the channel's price that the SDK bids; 0 or below bids the price as it is.
    public int priceRatio;

    public String getChannelCodeId() {
        return channelCodeId;
    }

    public void setChannelCodeId(String channelCodeId) {
        this.channelCodeId = channelCodeId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public void setDspId(int dspId) {
        this.dspId = dspId;
    }

    public void setDmCodeId(String dmCodeId) {
        this.dmCodeId = dmCodeId;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public void setBidPrice(long bidPrice) {
        this.bidPrice = bidPrice;
    }

    public void setBidTs(long bidTs) {
        this.bidTs = bidTs;
    }

    @Override
    public String toString() {
        return "ChannelAdTracker{dspId=" + dspId + ", dmCodeId=" + dmCodeId + ", channelCodeId=" + channelCodeId
                + ", price=" + price + ", bidPrice=" + bidPrice + ", priceRatio=" + priceRatio + "}";
    }
}
