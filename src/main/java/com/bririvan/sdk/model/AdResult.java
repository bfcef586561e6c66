package com.bririvan.sdk.model;

/**
 * A slot's interaction config: the shake sensitivity (0 or below: no shake) and whether a click
 * tries the ad's deeplink before its landing page.
 */
public class AdResult {
    public int sensitivity;
    public boolean enabled;

    public AdResult() {
    }

    public AdResult(int sensitivity, boolean enabled) {
        this.sensitivity = sensitivity;
        this.enabled = enabled;
    }
}
