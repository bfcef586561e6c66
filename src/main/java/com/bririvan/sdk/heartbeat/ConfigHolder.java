package com.bririvan.sdk.heartbeat;

/**
 * The SDK config in force: its version, and the config itself once one was received.
 */
public class ConfigHolder {
    public static String configVersion;
    public static Object config;
}
