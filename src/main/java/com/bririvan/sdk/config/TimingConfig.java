package com.bririvan.sdk.config;

public class TimingConfig {
    // Heartbeat period in ms.
    public static long heartbeatInterval = 5 * 60 * 1000L;
}
