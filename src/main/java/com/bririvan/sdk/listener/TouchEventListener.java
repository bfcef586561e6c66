package com.bririvan.sdk.listener;

/**
 * Told how an asynchronous open of a touched ad ended: 0 its deeplink opened, 1 its landing page.
 */
public interface TouchEventListener {
    default void onResult(int result) {
    }
}
