package com.bririvan.sdk.common.interfaces;

/**
 * Tells the app whether every permission it asked for was granted.
 */
public interface OnPermissionsResult {
    void onSuccess();

    void onFailed();
}
