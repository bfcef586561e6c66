/*
 * Holds the consent flags and device values the app supplies. Each public field has a matching
 * getter that returns it unchanged, and nothing here checks one field against another.
 */
package com.bririvan.sdk.common.config;

import android.location.Location;

/**
 * What the app lets the channels read about the user and the device.
 */
public class PermissionConfig {
    /**
     * This is the only flag that starts true. Every other boolean here starts false until the app
     * sets it, and every object field starts null.
     */
    public boolean usePersonalRecommend = true;
    public boolean canGetLocation;
    public Location location;
    public boolean canGetOAID;
    public boolean canUseStorage;
    public boolean canGetAppList;
    /**
     * Set by the app itself and stored independently of canGetOAID.
     */
    public String oaid;
    public boolean canGetPhoneState;
    public String imei;
    public String androidId;

    public boolean isUsePersonalRecommend() {
        return usePersonalRecommend;
    }

    public boolean isCanGetLocation() {
        return canGetLocation;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isCanGetOAID() {
        return canGetOAID;
    }

    public boolean isCanUseStorage() {
        return canUseStorage;
    }

    public boolean isCanGetAppList() {
        return canGetAppList;
    }

    public String getOAID() {
        return oaid;
    }

    public boolean isCanGetPhoneState() {
        return canGetPhoneState;
    }

    public String getImei() {
        return imei;
    }

    public String getAndroidId() {
        return androidId;
    }
}
