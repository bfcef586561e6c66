/*
 * Stand-in for Baidu's ad SDK class RequestParameters: the options of a feed request. The
 * stand-in takes none.
 */
package com.baidu.mobads.sdk.api;

public class RequestParameters {

    public static class Builder {
        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
