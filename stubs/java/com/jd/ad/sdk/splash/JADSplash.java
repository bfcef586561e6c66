/*
 * Stand-in for JD's ad SDK class JADSplash: a splash ad of a slot, loaded and rendered as
 * com.jd.ad.sdk.dl.model.JADLoad describes; its close button is the slot's skip button.
 */
package com.jd.ad.sdk.splash;

import android.content.Context;

import com.jd.ad.sdk.dl.model.JADExtra;
import com.jd.ad.sdk.dl.model.JADLoad;
import com.jd.ad.sdk.dl.model.JADSlot;

public class JADSplash {
    private final JADSlot slot;
    private final JADLoad load;

    public JADSplash(Context context, JADSlot slot) {
        this.slot = slot;
        this.load = new JADLoad(context, slot);
    }

    public void loadAd(JADSplashListener listener) {
        load.load(slot.skipButtonHidden, listener);
    }

    public JADExtra getJADExtra() {
        return load.getExtra();
    }

    public void destroy() {
        load.destroyed = true;
    }
}
