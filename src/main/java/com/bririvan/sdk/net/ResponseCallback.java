/*
 * NetworkClient's answer, on a worker thread: the 200 body, or the status (-1: exception) and a
 * message.
 */
package com.bririvan.sdk.net;

public interface ResponseCallback {
    void onResponse(byte[] data);

    void onFailed(int code, String msg);
}
