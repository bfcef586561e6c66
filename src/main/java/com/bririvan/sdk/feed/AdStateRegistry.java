package com.bririvan.sdk.feed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether a shown ad (by its key) was already exposed and clicked: the caller registers the key
 * with false, the first show or click sets it to true.
 */
public class AdStateRegistry {
    public static Map<String, Boolean> showStates = new ConcurrentHashMap<>();
    public static Map<String, Boolean> clickStates = new ConcurrentHashMap<>();
}
