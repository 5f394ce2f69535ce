// Stand-in for the vendor serial helper's received-data bean: the bytes of one chunk read from the port.
package android_serialport_api;

import java.util.Arrays;

public class CSHTComBean {
    public final byte[] bRec;

    public CSHTComBean(byte[] buffer, int size) {
        bRec = Arrays.copyOf(buffer, size);
    }
}
