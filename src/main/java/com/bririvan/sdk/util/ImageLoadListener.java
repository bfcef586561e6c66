package com.bririvan.sdk.util;

/**
 * Told when LogUtil has set an image, or why it could not.
 */
public interface ImageLoadListener {
    boolean onSuccess();

    boolean onFailed(String msg);
}
