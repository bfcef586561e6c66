package com.bririvan.sdk.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririvan.sdk.util.LogUtil;

/**
 * The SDK's reports and its stored values: one SharedPreferences store for counters, stats and
 * config versions.
 */
public class AdReporter {
    public static final String PREFERENCES = "dm_sdk_ads";

    public static void debug(String msg) {
        LogUtil.debug(msg);
    }

    public static void info(String msg) {
        LogUtil.info(msg);
    }

    public static void warn(String msg) {
        LogUtil.warn(msg);
    }

    public static void error(String msg) {
        LogUtil.error(msg);
    }

    public static void logError(String msg) {
        LogUtil.error(msg);
    }

    /**
     * Reads a stored value; the default's type says how it was stored.
     */
    public static Object getValue(Context context, String key, Object defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        }
        return preferences.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }

    public static void putValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.commit();
    }

    public static Object getStat(Context context, String key, Object defaultValue) {
        return getValue(context, key, defaultValue);
    }

    public static void putStat(Context context, String key, Object value) {
        putValue(context, key, value);
    }

    public static Object getConfig(Context context, String key, Object defaultValue) {
        return getValue(context, key, defaultValue);
    }
}
