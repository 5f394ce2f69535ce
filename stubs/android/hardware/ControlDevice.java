// Stand-in for the vendor ROM class android.hardware.ControlDevice (V9100 terminals), which OAIDManager asks for
// the serial number. This machine is no such terminal: it knows no serial.
package android.hardware;

import android.content.Context;

public class ControlDevice {

    public ControlDevice(Context context) {
    }

    public String getUserkey(String key) {
        return "";
    }

    public String getSystemNuber(int index) {
        return "";
    }
}
