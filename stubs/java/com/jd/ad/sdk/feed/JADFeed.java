/*
 * Stand-in for JD's ad SDK class JADFeed: a feed ad of a slot, loaded and rendered as
 * com.jd.ad.sdk.dl.model.JADLoad describes; its close button is the slot's close button.
 */
package com.jd.ad.sdk.feed;

import android.content.Context;

import com.jd.ad.sdk.dl.model.JADExtra;
import com.jd.ad.sdk.dl.model.JADLoad;
import com.jd.ad.sdk.dl.model.JADSlot;

public class JADFeed {
    private final JADSlot slot;
    private final JADLoad load;

    public JADFeed(Context context, JADSlot slot) {
        this.slot = slot;
        this.load = new JADLoad(context, slot);
    }

    public void loadAd(JADFeedListener listener) {
        load.load(slot.closeButtonHidden, listener);
    }

    public JADExtra getExtra() {
        return load.getExtra();
    }

    public void destroy() {
        load.destroyed = true;
    }
}
