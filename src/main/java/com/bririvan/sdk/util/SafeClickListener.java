package com.bririvan.sdk.util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets through one click in 500 ms, so a double tap acts once.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private long lastClickTime;

    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < 500) {
            return;
        }
        lastClickTime = now;
        onSafeClick(v);
    }
}
