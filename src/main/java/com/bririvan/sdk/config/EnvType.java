package com.bririvan.sdk.config;

/**
 * The ad exchange environment, as SdkManager.environment holds it; other values are production.
 */
public enum EnvType {
    RELEASE(0),
    DEBUG(1),
    PRE_RELEASE(2);

    public final int value;

    EnvType(int value) {
        this.value = value;
    }
}
