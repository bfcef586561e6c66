/*
 * Stand-in for Kuaishou's ad SDK class SdkConfig and its Builder: holds what KsAdSDK.init reads.
 */
package com.kwad.sdk.api;

public class SdkConfig {
    public String appId;
    public KsInitCallback initCallback;
    public KsInitCallback startCallback;
    public KsCustomController customController;

    public static class Builder {
        private final SdkConfig config = new SdkConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder setInitCallback(KsInitCallback callback) {
            config.initCallback = callback;
            return this;
        }

        public Builder setStartCallback(KsInitCallback callback) {
            config.startCallback = callback;
            return this;
        }

        public Builder customController(KsCustomController controller) {
            config.customController = controller;
            return this;
        }

        public SdkConfig build() {
            return config;
        }
    }
}
