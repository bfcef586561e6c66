/*
 * Stand-in for the extra object of JD's ad SDK that a loaded ad returns: its price in fen.
 */
package com.jd.ad.sdk.dl.model;

public class JADExtra {
    private final int price;

    public JADExtra(int price) {
        this.price = price;
    }

    public int getPrice() {
        return price;
    }
}
