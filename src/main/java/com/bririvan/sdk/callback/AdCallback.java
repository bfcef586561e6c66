package com.bririvan.sdk.callback;

import com.bririvan.sdk.common.proto.DMAdsApi;

import java.util.List;

/**
 * The ad exchange's answer to one of the SDK's own views: its ads, or why there are none.
 */
public interface AdCallback {
    void onAdsLoaded(List<DMAdsApi.RTBAdsResponseInfo.Seat.Ad> ads, int dspId);

    void onFailed(int code, String msg);
}
