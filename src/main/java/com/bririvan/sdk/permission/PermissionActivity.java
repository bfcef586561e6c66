package com.bririvan.sdk.permission;

import android.app.Activity;
import android.os.Bundle;

/**
 * Transparent activity that asks the system for the pending request's permissions and hands the answer back.
 */
public class PermissionActivity extends Activity {
    static PermissionRequester pending;
    private PermissionRequester requester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requester = pending;
        pending = null;
        if (requester == null) {
            finish();
            return;
        }
        requestPermissions(requester.permissions.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        requester.onResult(this);
        finish();
    }
}
