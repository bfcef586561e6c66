package com.bririvan.sdk.core;

import android.content.Context;

/**
 * The SDK's one manager: the application context, the debug flag and the ad exchange environment.
 */
public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();
    // An EnvType value; any other value is production.
    public static int environment = 0;
    public Context context;
    public boolean debug;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Sets the context again when it was lost.
     */
    public void setContext(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }
}
