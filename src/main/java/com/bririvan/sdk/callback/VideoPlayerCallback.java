package com.bririvan.sdk.callback;

/**
 * Progress of what a click on an ad started (a download), for the view that shows it.
 */
public interface VideoPlayerCallback {
    void onStart();

    void onProgress(int percent);

    void onReset();

    void onFinished();
}
