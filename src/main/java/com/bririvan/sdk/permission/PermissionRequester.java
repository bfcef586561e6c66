/*
 * Runs one runtime permission request. Below Android M it answers at once from the current state;
 * otherwise it parks itself in PermissionActivity.pending and starts that activity, whose result
 * calls onResult. mActivity and permissions must be set before requestPermissions, and any throw
 * on the way ends in callback.onDenied.
 */
package com.bririvan.sdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.bririvan.sdk.callback.PermissionCallback;
import com.bririvan.sdk.checker.PermissionChecker;
import com.bririvan.sdk.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the system for runtime permissions through {@link PermissionActivity} and hands the answer back.
 */
public class PermissionRequester {
    public static PermissionRequester instance;

    public Activity mActivity;
    public List<String> permissions;
    public PermissionCallback callback;

    public PermissionRequester() {
    }

    public PermissionRequester(Activity activity) {
        this.mActivity = activity;
    }

    public void requestPermissions(PermissionCallback callback) {
        this.callback = callback;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                onResult(mActivity);
                return;
            }
            // pending holds a single request, so a second request started before the activity's
            // onCreate replaces the first.
            PermissionActivity.pending = this;
            mActivity.startActivity(new Intent(mActivity, PermissionActivity.class));
        } catch (Throwable e) {
            LogUtil.error("权限申请异常: " + e.getMessage());
            callback.onDenied(permissions, false);
        }
    }

    // Checks again after the system's dialog: one answer, onGranted when anything was granted.
    void onResult(Activity activity) {
        ArrayList<String> denied = PermissionChecker.getDeniedPermissions(activity, permissions);
        // For example, asking for CAMERA and LOCATION with only LOCATION denied gives
        // onGranted([CAMERA], false).
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
            return;
        }
        boolean hasForever = false;
        for (String permission : denied) {
            // A denied permission whose rationale the system would not show counts as denied for
            // good.
            hasForever |= Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !activity.shouldShowRequestPermissionRationale(permission);
        }
        callback.onDenied(denied, hasForever);
    }
}
