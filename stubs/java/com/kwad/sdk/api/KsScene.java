/*
 * Stand-in for Kuaishou's ad SDK class KsScene and its Builder: the position a load asks for.
 */
package com.kwad.sdk.api;

import java.util.Map;

public class KsScene {
    public final long posId;
    public int width;
    public Map<String, String> rewardCallbackExtraData;

    private KsScene(long posId) {
        this.posId = posId;
    }

    public static class Builder {
        private final KsScene scene;

        public Builder(long posId) {
            scene = new KsScene(posId);
        }

        public Builder width(int width) {
            scene.width = width;
            return this;
        }

        public Builder setRewardCallbackExtraData(Map<String, String> extraData) {
            scene.rewardCallbackExtraData = extraData;
            return this;
        }

        public KsScene build() {
            return scene;
        }
    }
}
