/*
 * Shared part of the stand-ins for JD's ad SDK classes JADFeed and JADSplash (not a class of the
 * SDK): loads a slot from the stand-in inventory (com.bririvan.stubs.ChannelStandIn), answers on
 * the main looper with load then render, and builds a plain View of the slot's size; its display
 * fires exposure, a click a click, its close button (unless hidden) a close.
 */
package com.jd.ad.sdk.dl.model;

import android.content.Context;
import android.view.View;

import com.bririvan.stubs.ChannelStandIn;

public class JADLoad {
    public interface Callbacks {
        void onLoadSuccess();

        void onLoadFailure(int code, String msg);

        void onRenderSuccess(View view);

        void onRenderFailure(int code, String msg);

        void onExposure();

        void onClick();

        void onClose();
    }

    private final Context context;
    private final JADSlot slot;
    private JADExtra extra;
    public boolean destroyed;

    public JADLoad(Context context, JADSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public JADExtra getExtra() {
        return extra;
    }

    public void load(boolean closeButtonHidden, Callbacks callbacks) {
        ChannelStandIn.post(() -> {
            String error = ChannelStandIn.loadErrors.get(slot.slotID);
            String price = ChannelStandIn.prices.get(slot.slotID);
            if (error != null || price == null) {
                callbacks.onLoadFailure(error != null ? ChannelStandIn.ERROR_CODE : ChannelStandIn.NO_AD_CODE,
                        error != null ? error : ChannelStandIn.NO_AD);
                return;
            }
            extra = new JADExtra(Integer.parseInt(price));
            callbacks.onLoadSuccess();
            if (destroyed) {
                return;
            }
            String renderError = ChannelStandIn.renderErrors.get(slot.slotID);
            if (renderError != null) {
                callbacks.onRenderFailure(ChannelStandIn.ERROR_CODE, renderError);
                return;
            }
            callbacks.onRenderSuccess(ChannelStandIn.adView(context, ChannelStandIn.px(context, slot.width),
                    ChannelStandIn.px(context, slot.height), callbacks::onExposure, callbacks::onClick,
                    closeButtonHidden ? null : callbacks::onClose));
        });
    }
}
