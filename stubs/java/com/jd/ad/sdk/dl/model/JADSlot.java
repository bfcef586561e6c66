/*
 * Stand-in for JD's ad SDK class JADSlot: a request's slot id, size in dp and display options.
 */
package com.jd.ad.sdk.dl.model;

public class JADSlot {
    public String slotID;
    public float width;
    public float height;
    public float tolerateTime;
    public int skipTime;
    public boolean skipButtonHidden;
    public boolean closeButtonHidden;

    public static class Builder {
        private final JADSlot slot = new JADSlot();

        public Builder setSlotID(String slotID) {
            slot.slotID = slotID;
            return this;
        }

        public Builder setSize(float width, float height) {
            slot.width = width;
            slot.height = height;
            return this;
        }

        public Builder setTolerateTime(float tolerateTime) {
            slot.tolerateTime = tolerateTime;
            return this;
        }

        public Builder setSkipTime(int skipTime) {
            slot.skipTime = skipTime;
            return this;
        }

        public Builder setSkipButtonHidden(boolean skipButtonHidden) {
            slot.skipButtonHidden = skipButtonHidden;
            return this;
        }

        public Builder setCloseButtonHidden(boolean closeButtonHidden) {
            slot.closeButtonHidden = closeButtonHidden;
            return this;
        }

        public JADSlot build() {
            return slot;
        }
    }
}
