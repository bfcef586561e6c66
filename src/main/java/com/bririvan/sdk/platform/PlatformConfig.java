package com.bririvan.sdk.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The channels' (aggregation) config in force.
 */
public class PlatformConfig {
    public static String configVersion;
    // Each channel's settings by its dsp id (UnionConfig.UnionDspId), filled by the SDK's caller.
    public static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();

    public static class Channel {
        public String appId;
        // The SDK's (DM) code id -> the channel's code id and price ratio.
        public final Map<String, Zone> zones = new ConcurrentHashMap<>();

        public Channel(String appId) {
            this.appId = appId;
        }
    }

    public static class Zone {
        public String channelCodeId;
        public int priceRatio;

        public Zone(String channelCodeId, int priceRatio) {
            this.channelCodeId = channelCodeId;
            this.priceRatio = priceRatio;
        }
    }
}
