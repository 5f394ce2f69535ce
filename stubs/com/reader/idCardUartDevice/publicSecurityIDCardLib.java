// Stand-in for the L550 ID-card library com.reader.idCardUartDevice.publicSecurityIDCardLib (vendor JNI code): one
// exchange with the SAM module on the device file given (a pty in tests): the command frame goes out, and the
// answer frame (AA AA AA 96 69, two length bytes, that many bytes) comes back within three seconds.
package com.reader.idCardUartDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class publicSecurityIDCardLib {

    public JniReturnData idSamDataExchange(JniReturnData ret, String devicePath, byte[] cmd) {
        ret.result = -1;
        if (!new File(devicePath).exists()) return ret;
        try (RandomAccessFile port = new RandomAccessFile(devicePath, "rw")) {
            FileInputStream in = new FileInputStream(port.getFD());
            new FileOutputStream(port.getFD()).write(cmd);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                int n = in.available();
                if (n > 0) {
                    byte[] buf = new byte[n];
                    answer.write(buf, 0, in.read(buf));
                    byte[] a = answer.toByteArray();
                    if (a.length >= 7 && a.length >= 7 + ((a[5] & 0xFF) << 8 | (a[6] & 0xFF))) break;
                } else {
                    Thread.sleep(5);
                }
            }
            byte[] a = answer.toByteArray();
            ret.result = a.length > 0 ? a.length : -2;
            StringBuilder hex = new StringBuilder();
            for (byte b : a) hex.append(String.format("%02X", b));
            ret.iDCardData = hex.toString();
        } catch (IOException | InterruptedException ignored) {
        }
        return ret;
    }
}
