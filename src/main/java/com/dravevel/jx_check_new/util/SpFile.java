package com.dravevel.jx_check_new.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and session, kept in one SharedPreferences file. The Application hands in its
 * context once, before any screen reads or writes.
 */
public class SpFile {
    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("jx_check", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public static boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }
}
