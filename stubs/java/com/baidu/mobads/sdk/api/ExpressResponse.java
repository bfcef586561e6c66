/*
 * Stand-in for Baidu's ad SDK class ExpressResponse: one loaded express (feed) ad. render() builds
 * a plain View; its display fires exposure, its click a click, its close button the dislike window
 * (shown, first reason chosen, closed).
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bririvan.stubs.ChannelStandIn;

public class ExpressResponse {
    private final Context context;
    private final String adPlaceId;
    private final String ecpmLevel;
    private View view;
    private boolean destroyed;
    private ExpressInteractionListener interactionListener;
    private ExpressDislikeListener dislikeListener;

    ExpressResponse(Context context, String adPlaceId, String ecpmLevel) {
        this.context = context;
        this.adPlaceId = adPlaceId;
        this.ecpmLevel = ecpmLevel;
    }

    public String getECPMLevel() {
        return ecpmLevel;
    }

    public void setInteractionListener(ExpressInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void setAdDislikeListener(ExpressDislikeListener listener) {
        this.dislikeListener = listener;
    }

    public void render() {
        ChannelStandIn.post(() -> {
            if (destroyed || interactionListener == null) {
                return;
            }
            String error = ChannelStandIn.renderErrors.get(adPlaceId);
            if (error != null) {
                interactionListener.onAdRenderFail(null, error, ChannelStandIn.ERROR_CODE);
                return;
            }
            // The view is an empty FrameLayout rather than the ad creative that Baidu's SDK
            // renders.
            view = ChannelStandIn.adView(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    () -> interactionListener.onAdExposed(), () -> interactionListener.onAdClick(), () -> {
                        if (dislikeListener != null) {
                            // No dislike window reaches the user: all three callbacks fire at once
                            // with a fixed reason, where Baidu's SDK lets the user choose one.
                            dislikeListener.onDislikeWindowShow();
                            dislikeListener.onDislikeItemClick("不感兴趣");
                            dislikeListener.onDislikeWindowClose();
                        }
                    });
            interactionListener.onAdRenderSuccess(view, view.getWidth(), view.getHeight());
        });
    }

    public boolean isReady(Context context) {
        return !destroyed && view != null;
    }

    public View getExpressAdView() {
        return view;
    }

    public void destroy() {
        destroyed = true;
        ChannelStandIn.remove(view);
        view = null;
    }

    public interface ExpressInteractionListener {
        void onAdUnionClick();

        void onAdExposed();

        void onAdClick();

        void onAdRenderSuccess(View view, float width, float height);

        void onAdRenderFail(View view, String reason, int code);
    }

    public interface ExpressDislikeListener {
        void onDislikeWindowShow();

        void onDislikeItemClick(String reason);

        void onDislikeWindowClose();
    }
}
