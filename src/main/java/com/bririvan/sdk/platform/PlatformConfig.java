package com.bririvan.sdk.platform;

/**
 * The channels' (aggregation) config in force.
 */
public class PlatformConfig {
    public static String configVersion;
}
