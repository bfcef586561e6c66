package com.bririvan.sdk.common.code;

/**
 * Error codes the SDK itself hands to its listeners, beside the channels' own codes.
 */
public class ErrorResult {
    public static final int FAILED = -1;

    public static int failed() {
        return FAILED;
    }
}
