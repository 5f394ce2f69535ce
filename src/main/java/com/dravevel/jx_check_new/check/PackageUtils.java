package com.dravevel.jx_check_new.check;

import android.content.Context;

public class PackageUtils {

    /** The installed versionName, or "" if the package can't be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
