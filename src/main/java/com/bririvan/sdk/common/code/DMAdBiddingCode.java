package com.bririvan.sdk.common.code;

/**
 * Why an ad lost the SDK's bidding round.
 */
public enum DMAdBiddingCode {
    // Another channel bid higher.
    LOW_PRICE
}
