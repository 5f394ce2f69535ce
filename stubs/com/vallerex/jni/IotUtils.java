// Stand-in for the SDK's native serial-port library com.vallerex.jni.IotUtils: opens the device file given
// (a real tty, or a pty in tests), writes bytes to it and reads what the board answers within a timeout.
// Line settings (baud rate, flags) are left to the device; a pty ignores them.
package com.vallerex.jni;

import android.content.Context;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class IotUtils {

    private static RandomAccessFile port;
    private static FileInputStream in;
    private static FileOutputStream out;

    private IotUtils() {
    }

    public static synchronized FileDescriptor openSerialport(Context context, String path, int baudrate, int flags) {
        try {
            closeSerialport(null);
            if (!new File(path).exists()) return null;
            port = new RandomAccessFile(path, "rw");
            in = new FileInputStream(port.getFD());
            out = new FileOutputStream(port.getFD());
            return port.getFD();
        } catch (IOException e) {
            port = null;
            return null;
        }
    }

    public static synchronized void closeSerialport(FileDescriptor fd) {
        try {
            if (port != null) {
                port.close();
            }
        } catch (IOException ignored) {
        }
        port = null;
        in = null;
        out = null;
    }

    /** The number of bytes written, or null when the port isn't open or the write fails. */
    public static Object writeData(byte[] data) {
        FileOutputStream o = out;
        if (o == null || data == null) {
            return null;
        }
        try {
            o.write(data);
            o.flush();
            return data.length;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fills buf with what arrives within timeoutSec seconds (a quiet gap of 50 ms ends a reply early).
     * 0: bytes were read; -1: the port is not open (reopen it); -2: nothing arrived or the read failed.
     */
    public static int readData(long timeoutSec, byte[] buf) {
        FileInputStream i = in;
        if (i == null) {
            return -1;
        }
        if (buf == null) {
            return -2;
        }
        long deadline = System.currentTimeMillis() + timeoutSec * 1000;
        int n = 0;
        long lastByte = 0;
        try {
            while (n < buf.length) {
                int available = i.available();
                if (available > 0) {
                    n += i.read(buf, n, Math.min(available, buf.length - n));
                    lastByte = System.currentTimeMillis();
                    continue;
                }
                long now = System.currentTimeMillis();
                if ((n > 0 && now - lastByte > 50) || now >= deadline) {
                    break;
                }
                Thread.sleep(5);
            }
        } catch (IOException e) {
            return -2;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -2;
        }
        return n > 0 ? 0 : -2;
    }
}
