/*
 * Checks PlatformPermissions against Robolectric's permission shadows. request does not ask the
 * system itself: it starts PermissionActivity, which asks for the permissions. The helper below
 * plays the system's answer back into that activity and then checks which callback fired. A
 * request succeeds only when every permission is granted, and isHasPermission holds only when all
 * named permissions are held.
 */
package com.bririvan.sdk.common.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bririvan.sdk.common.interfaces.OnPermissionsResult;
import com.bririvan.sdk.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformPermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Answers from every request in one test pile up here, so later asserts list all of them in
     * order.
     */
    private final List<String> answers = new ArrayList<>();

    // Requests CAMERA and AUDIO from a host activity; the system grants `granted` and denies the rest.
    private PermissionActivity request(String... granted) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformPermissions.request(host, new OnPermissionsResult() {
            @Override
            public void onSuccess() {
                answers.add("success");
            }

            @Override
            public void onFailed() {
                answers.add("failed");
            }
        }, CAMERA, AUDIO);
        // The request's intent is read from the host and used to build the helper activity, so the
        // helper gets whatever the request put in it.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        PermissionActivity helper = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(helper).getLastRequestedPermission();
        // The helper must ask for both permissions, in the order passed to request.
        assertArrayEquals(new String[]{CAMERA, AUDIO}, asked.requestedPermissions);
        // Denying both first clears grants left by an earlier request in the same test, so only
        // the names passed as granted hold.
        shadowOf(app).denyPermissions(CAMERA, AUDIO);
        shadowOf(app).grantPermissions(granted);
        // Each result is the app's actual state for that permission, as the system would report
        // it.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(asked.requestedPermissions[i]);
        }
        helper.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // The helper finishes itself after handing on the result.
        assertTrue(helper.isFinishing());
        return helper;
    }

    @Test
    public void requestAsksTheSystemAndAllGrantedSucceeds() {
        request(CAMERA, AUDIO);
        assertEquals(List.of("success"), answers);
        assertTrue(PlatformPermissions.isHasPermission(app, CAMERA, AUDIO));
    }

    @Test
    public void isHasPermissionFalseWhenOneDenied() {
        shadowOf(app).grantPermissions(CAMERA, AUDIO);
        assertTrue(PlatformPermissions.isHasPermission(app, CAMERA, AUDIO));
        shadowOf(app).denyPermissions(AUDIO);
        assertFalse(PlatformPermissions.isHasPermission(app, CAMERA, AUDIO));
        assertTrue(PlatformPermissions.isHasPermission(app, CAMERA));
    }

    @Test
    public void requestSomeGrantedOrAllDeniedFails() {
        request(CAMERA);
        assertEquals(List.of("failed"), answers);
        // With no names granted both permissions are denied, which also fails.
        request();
        assertEquals(List.of("failed", "failed"), answers);
    }
}
