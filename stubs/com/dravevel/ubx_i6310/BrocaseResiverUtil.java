// Stand-in for the i6310 handheld's scanner-broadcast module (vendor code, not available). The app
// only obtains the instance and hands it on; nothing registers with it, so it holds nothing.
package com.dravevel.ubx_i6310;

import android.app.Activity;

public class BrocaseResiverUtil {
    private static BrocaseResiverUtil instance;

    public static synchronized BrocaseResiverUtil getInstance(Activity activity) {
        if (instance == null) {
            instance = new BrocaseResiverUtil();
        }
        return instance;
    }
}
