/*
 * Filters a list of permission names down to those the current process has not been granted,
 * checking each against this process's pid and uid and keeping the input order.
 */
package com.bririvan.sdk.checker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker {

    public static ArrayList<String> getDeniedPermissions(Context context, List<String> permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
