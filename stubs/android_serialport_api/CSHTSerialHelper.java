// Stand-in for the vendor's serial helper android_serialport_api.CSHTSerialHelper (a native serial library): opens
// the device file given (a real tty, or a pty in tests) and hands what arrives to onDataReceived from a reader
// thread, one chunk at a time. Line settings (baud rate) are left to the device; a pty ignores them.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class CSHTSerialHelper {

    private String port = "";
    private String baudRate = "115200";
    private RandomAccessFile file;
    private FileOutputStream out;
    private volatile boolean open;

    public void setPort(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }

    public void setBaudRate(String baudRate) {
        this.baudRate = baudRate;
    }

    public boolean isOpen() {
        return open;
    }

    public synchronized void open2() throws IOException {
        if (!new File(port).exists()) throw new FileNotFoundException(port);
        file = new RandomAccessFile(port, "rw");
        out = new FileOutputStream(file.getFD());
        FileInputStream in = new FileInputStream(file.getFD());
        open = true;
        Thread reader = new Thread(() -> read(in), "serial-" + port);
        reader.setDaemon(true);
        reader.start();
    }

    private void read(FileInputStream in) {
        byte[] buf = new byte[4096];
        try {
            while (open) {
                int n = in.available();
                if (n <= 0) {
                    Thread.sleep(5);
                    continue;
                }
                n = in.read(buf, 0, Math.min(n, buf.length));
                if (n > 0) onDataReceived(new CSHTComBean(buf, n));
            }
        } catch (IOException | InterruptedException e) {
            open = false;
        }
    }

    public synchronized void send(byte[] data) {
        try {
            if (open && data != null && data.length > 0) {
                out.write(data);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    public synchronized void close() {
        open = false;
        try {
            if (file != null) file.close();
        } catch (IOException ignored) {
        }
        file = null;
    }

    protected abstract void onDataReceived(CSHTComBean comBean);
}
