// Stand-in for Android_CN_OAID's com.github.gzuliyujiang.oaid.DeviceIdentifier (not served by any registry here).
// This machine has no OAID provider and no IMEI.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    public static String getOAID(Context context) {
        return "";
    }

    public static String getIMEI(Context context) {
        return "";
    }
}
