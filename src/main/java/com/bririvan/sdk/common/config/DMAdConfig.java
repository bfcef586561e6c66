/*
 * Holds one ad request's settings. The app writes the public fields directly and each getter
 * returns its field unchanged, so a field and its getter always agree.
 */
package com.bririvan.sdk.common.config;

/**
 * One ad request's settings, filled by the app.
 */
public class DMAdConfig {
    /**
     * Defaults to an empty string rather than null, unlike the other string fields here, so
     * getCodeId returns null only if the app assigns null.
     */
    public String codeId = "";
    public String userId;
    public String extra;
    // Size in dp; 0 or below means unset.
    public float viewWidth;
    public float viewHeight;
    public boolean onViewRemoveNotDestroy;
    public boolean closeDislikeDialog;
    public boolean interactionAdClickCloseDialog;
    // Seconds of video before the reward.
    public int rewardTime;

    public String getCodeId() {
        return codeId;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtra() {
        return extra;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public boolean getOnViewRemoveNotDestroy() {
        return onViewRemoveNotDestroy;
    }

    public boolean isCloseDislikeDialog() {
        return closeDislikeDialog;
    }

    public boolean isInteractionAdClickCloseDialog() {
        return interactionAdClickCloseDialog;
    }

    public int getRewardTime() {
        return rewardTime;
    }
}
