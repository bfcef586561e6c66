/*
 * Static helpers over a permission library. isHasPermission makes sure the shared
 * PermissionRequester instance exists, then asks PermissionChecker which permissions are denied
 * and returns true when none are. request builds a requester for the given Activity, appends the
 * requested permissions and maps the library callback to OnPermissionsResult. A full grant calls
 * onSuccess; a partial grant or a denial calls onFailed.
 */
package com.bririvan.sdk.common.core;

import android.app.Activity;
import android.content.Context;

import com.bririvan.sdk.common.interfaces.OnPermissionsResult;
import com.bririvan.sdk.permission.PermissionRequester;
import com.bririvan.sdk.callback.PermissionCallback;
import com.bririvan.sdk.checker.PermissionChecker;
import com.bririvan.sdk.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PlatformPermissions {


    public static boolean isHasPermission(Context context, String... permissions) {
        // Lazily create the shared requester instance
        if (PermissionRequester.instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (PermissionRequester.class) {
                if (PermissionRequester.instance == null) {
                    PermissionRequester.instance = new PermissionRequester();
                }
            }
        }
        Objects.requireNonNull(PermissionRequester.instance);
        ArrayList<String> denied = PermissionChecker.getDeniedPermissions(context, Arrays.asList(permissions));
        // A null denied list and an empty one both count as having every permission.
        return denied == null || denied.isEmpty();
    }

    public static void request(Activity activity, OnPermissionsResult result, String... permissions) {

        PermissionRequester requester = new PermissionRequester(activity);
        // The constructor may already have created the list; addAll appends, so any existing
        // entries stay.
        if (requester.permissions == null) {
            requester.permissions = new ArrayList<>(permissions.length);
        }
        requester.permissions.addAll(Arrays.asList(permissions));

        requester.requestPermissions(new PermissionCallback() {
            @Override
            public void onGranted(List<String> grant, boolean isAllGrant) {
                // A partial grant is reported as failure, so the caller only ever sees success or
                // failure.
                if (isAllGrant) {
                    LogUtil.log("权限授权成功！！");
                    result.onSuccess();
                } else {
                    LogUtil.log("权限一个或者未全部授权成功！！");
                    result.onFailed();
                }
            }

            @Override
            public void onDenied(List<String> denied, boolean hasForever) {
                LogUtil.log("权限授权失败,是否被永久拒绝了: " + hasForever);
                // hasForever is only logged; the caller cannot tell a permanent denial from an
                // ordinary one.
                result.onFailed();
            }
        });
    }
}
