/*
 * A process-wide singleton that reports facts about the device: the installed version of a
 * package, and a protobuf Device message built from Build fields and the system display metrics.
 */
package com.bririvan.sdk.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.util.LogUtil;

/**
 * The device as the ad exchange and the heartbeat see it.
 */
public class DeviceUtils {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final DeviceUtils INSTANCE = new DeviceUtils();
    // Lower-cased Build.BRAND, read once.
    public static String brand;
    public String oppoStorePackage = "com.heytap.market";
    public String vivoStorePackage = "com.bbk.appstore";
    public String huaweiStorePackage = "com.huawei.appmarket";
    public String xiaomiStorePackage = "com.xiaomi.market";

    public static DeviceUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The versionName of an installed package, or "" when it is not installed.
     */
    public String getAppVersion(Context context, String packageName) {
        // A null or empty name returns "" before the PackageManager is touched.
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        // Any failure, including a package that is not installed, is logged and becomes "", so
        // callers never see an exception.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // A package may declare no versionName; that case also maps to "".
            return info.versionName == null ? "" : info.versionName;
        } catch (Throwable e) {
            LogUtil.info("获取应用版本号失败: " + packageName);
            return "";
        }
    }

    public DMAdsApi.Device getDeviceInfo() {
        // Uses the system resources rather than an activity's, so no Context is needed.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // String.valueOf turns a null Build field into the text "null", so the builder never
        // receives a null.
        return DMAdsApi.Device.newBuilder()
                .setOs("android")
                .setOsVersion(String.valueOf(Build.VERSION.RELEASE))
                .setBrand(String.valueOf(Build.BRAND))
                .setModel(String.valueOf(Build.MODEL))
                .setScreenWidth(metrics.widthPixels)
                .setScreenHeight(metrics.heightPixels)
                .build();
    }
}
