package com.bririvan.sdk.loader.core;

import android.app.Application;

import com.bririvan.sdk.core.SdkManager;

/**
 * Sets the SDK's context from the application where an SDK screen starts without it.
 */
public class SdkInitializer {
    public static final SdkInitializer instance = new SdkInitializer();

    public void init(Application application) {
        SdkManager.getInstance().setContext(application);
    }
}
