package com.bririvan.sdk.net;

/**
 * Hands an upload's result back to what was uploaded.
 */
public interface UploadCallback {
}
