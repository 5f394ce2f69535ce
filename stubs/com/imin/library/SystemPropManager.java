// Stand-in for the iMin device SDK's com.imin.library.SystemPropManager, which OAIDManager asks for the serial
// number. This machine is no iMin device: it knows no serial.
package com.imin.library;

public final class SystemPropManager {

    private SystemPropManager() {
    }

    public static String getSn() {
        return "";
    }
}
