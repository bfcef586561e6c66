package com.bririvan.sdk.common.config;

/**
 * The SDK's settings, handed to each channel when it starts.
 */
public class DMConfig {
    public PermissionConfig permissionConfig = new PermissionConfig();

    public PermissionConfig getPermissionConfig() {
        return permissionConfig;
    }
}
