package com.bririvan.sdk.constants;

/**
 * How long a bidding round waits for its channels, and how long a cached ad stays valid, in ms.
 */
public class LoadTimeouts {
    public static long feedLoadTimeout = 3000;
    public static long interactionLoadTimeout = 3000;
    public static long cacheValidTime = 30 * 60 * 1000L;
}
