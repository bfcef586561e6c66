/*
 * Passes Baidu's dislike-window callbacks on to the DislikeAdListener the caller registered on the
 * TemplateAd. The listener is read through ExpressLoadListener.ad at each callback rather than
 * captured, so a listener set after the load still receives events. Each callback does nothing
 * while none is registered.
 */
package com.bririvan.sdk.ad;

import com.baidu.mobads.sdk.api.ExpressResponse;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;

public class ExpressDislikeHandler implements ExpressResponse.ExpressDislikeListener {
    public final ExpressLoadListener listener;

    public ExpressDislikeHandler(ExpressLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDislikeWindowShow() {
        DMTemplateAd.DislikeAdListener dislikeAdListener;
        if ((dislikeAdListener = listener.ad.dislikeListener) != null) {
            dislikeAdListener.onShow();
        }
    }

    @Override
    public void onDislikeItemClick(String reason) {
        DMTemplateAd.DislikeAdListener dislikeAdListener;
        if ((dislikeAdListener = listener.ad.dislikeListener) != null) {
            // Baidu supplies only the reason text, so the item position is passed as a fixed 0.
            dislikeAdListener.onItemClick(0, reason);
        }
    }

    @Override
    public void onDislikeWindowClose() {
        DMTemplateAd.DislikeAdListener dislikeAdListener;
        if ((dislikeAdListener = listener.ad.dislikeListener) != null) {
            dislikeAdListener.onClose();
        }
    }
}
