package com.bririvan.sdk.callback;

import java.util.List;

/**
 * The system's answer to a permission request.
 */
public interface PermissionCallback {
    void onGranted(List<String> grant, boolean isAllGrant);

    void onDenied(List<String> denied, boolean hasForever);
}
