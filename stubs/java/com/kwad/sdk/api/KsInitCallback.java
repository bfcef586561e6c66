/*
 * Stand-in for Kuaishou's ad SDK interface KsInitCallback: the result of init or start.
 */
package com.kwad.sdk.api;

public interface KsInitCallback {
    void onSuccess();

    void onFail(int code, String msg);
}
