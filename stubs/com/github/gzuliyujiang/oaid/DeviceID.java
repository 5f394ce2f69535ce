// Stand-in for Android_CN_OAID's com.github.gzuliyujiang.oaid.DeviceID (not served by any registry here).
// This machine has no OAID provider.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public final class DeviceID {

    private DeviceID() {
    }

    public static boolean supportedOAID(Context context) {
        return false;
    }
}
