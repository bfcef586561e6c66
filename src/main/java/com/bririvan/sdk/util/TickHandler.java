package com.bririvan.sdk.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A countdown on the main looper: onTick with the time left, once now and then every interval,
 * down to 0, then onFinish once. It can be paused by removing its messages and resumed by sending one.
 */
public abstract class TickHandler extends Handler {
    public long interval = 1000;
    private long remaining;
    public boolean running;
    private final long totalMillis;

    public TickHandler(long totalMillis) {
        super(Looper.getMainLooper());
        this.totalMillis = totalMillis;
    }

    public abstract void onTick(long millisUntilFinished);

    public void onFinish() {
    }

    public void start() {
        removeCallbacksAndMessages(null);
        remaining = totalMillis;
        running = true;
        onTick(remaining);
        sendEmptyMessageDelayed(0, interval);
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        remaining = Math.max(0, remaining - interval);
        onTick(remaining);
        if (remaining > 0) {
            sendEmptyMessageDelayed(0, interval);
        } else {
            running = false;
            onFinish();
        }
    }
}
