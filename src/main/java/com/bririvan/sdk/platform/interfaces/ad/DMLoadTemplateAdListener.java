package com.bririvan.sdk.platform.interfaces.ad;

/**
 * The app's listener for a bidding round: the winner, or why there is none.
 */
public interface DMLoadTemplateAdListener {
    void onSuccess(DMTemplateAd ad);

    void onFailed(int code, String msg);
}
