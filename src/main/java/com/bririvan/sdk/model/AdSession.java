package com.bririvan.sdk.model;

/**
 * One shown ad's interaction: where and when it was touched, and what triggered the click
 * (1: touch, 2: shake).
 */
public class AdSession {
    public int triggerType = 1;
    public int screenWidthDp;
    public int screenHeightDp;
    public float downX;
    public float downY;
    public long downTime;
    public float upX;
    public float upY;
    public long upTime;

    /**
     * Forgets the last touch before a click that no touch made.
     */
    public void reset() {
        triggerType = 1;
        downX = downY = upX = upY = 0;
        downTime = upTime = 0;
    }
}
