/*
 * Turns accelerometer readings into shake callbacks: start registers for events, onSensorChanged
 * filters and measures each one, and pause, stop, release or destroy unregister. sensitivity can
 * change at any time through applyShakeType, because each event reads it afresh. The listener is
 * registered without a handler, so events arrive on the main thread and onShake runs there too.
 */
package com.bririvan.sdk.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import com.bririvan.sdk.util.LogUtil;

/**
 * "Shake to open": listens to the accelerometer while started and calls back once the
 * acceleration beyond gravity reaches the sensitivity (in tenths of m/s², so 80 is 8 m/s²).
 */
public class ShakeHelper implements SensorEventListener {
    public interface ShakeCallBack {
        void onShake();
    }

    private final Context context;
    private final View view;
    private final String logTag;
    private final ShakeCallBack callBack;
    private SensorManager sensorManager;
    public int sensitivity;
    public boolean listening;
    private long lastShakeTime;

    public ShakeHelper(Context context, View view, int sensitivity, String logTag, ShakeCallBack callBack) {
        // Only the application context is kept, and only for the sensor service.
        this.context = context.getApplicationContext();
        this.view = view;
        this.sensitivity = sensitivity;
        this.logTag = logTag;
        this.callBack = callBack;
    }

    public ShakeHelper(Context context, int sensitivity, String logTag, ShakeCallBack callBack) {
        this(context, null, sensitivity, logTag, callBack);
    }

    public void start() {
        // Repeat calls while listening do nothing. Without an accelerometer, listening stays false
        // and no callback ever comes.
        if (listening) {
            return;
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            LogUtil.warn(logTag + "没有加速度传感器,摇一摇不可用");
            return;
        }
        // listening follows the registration result, so a refused registration also leaves the
        // helper idle.
        listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void resume() {
        start();
    }

    public void pause() {
        if (sensorManager != null && listening) {
            // Unregisters this listener from every sensor.
            sensorManager.unregisterListener(this);
        }
        listening = false;
    }

    public void stop() {
        pause();
    }

    public void release() {
        pause();
        // start fetches the sensor manager again, so a released helper can be started anew.
        sensorManager = null;
    }

    public void destroy() {
        release();
    }

    /**
     * The splash's shake type is its sensitivity.
     */
    public void applyShakeType(int shakeType, String tag) {
        LogUtil.info(tag + "摇一摇灵敏度: " + shakeType);
        sensitivity = shakeType;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!listening || event.values == null || event.values.length < 3) {
            return;
        }
        // Events are ignored while the ad view is not shown.
        if (view != null && !view.isShown()) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The magnitude minus gravity is about 0 at rest. A reading of (0, 0, 17.81) gives 8.0,
        // which times 10 is 80 and fires at sensitivity 80. A magnitude below gravity gives a
        // negative value.
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // One shake a second at most.
        if (acceleration * 10 >= sensitivity && now - lastShakeTime > 1000) {
            // lastShakeTime starts at 0, so the first reading that is strong enough always passes
            // the one-second gap.
            lastShakeTime = now;
            LogUtil.info(logTag + "触发摇一摇: " + acceleration);
            if (callBack != null) {
                callBack.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
