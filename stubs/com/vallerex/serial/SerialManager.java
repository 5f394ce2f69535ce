// Stand-in for the serial library's port manager com.vallerex.serial.SerialManager (vendor code): the port is opened
// through the serial helper; what the board sends goes to the receive listener, and sendWithReturn waits for the
// board's answer frame (AA, length, then that many bytes; a length 00 is followed by the length in two bytes) or the
// timeout.
package com.vallerex.serial;

import android_serialport_api.CSHTComBean;
import android_serialport_api.CSHTSerialHelper;

import java.io.ByteArrayOutputStream;

public class SerialManager {

    public interface onReceiveDataListener {
        void OnReceiverData(String port, byte[] data);
    }

    private volatile onReceiveDataListener listener;
    private ByteArrayOutputStream answer;

    private final CSHTSerialHelper helper = new CSHTSerialHelper() {
        @Override
        protected void onDataReceived(CSHTComBean comBean) {
            synchronized (SerialManager.this) {
                if (answer != null) {
                    answer.write(comBean.bRec, 0, comBean.bRec.length);
                    SerialManager.this.notifyAll();
                }
            }
            onReceiveDataListener l = listener;
            if (l != null) l.OnReceiverData(getPort(), comBean.bRec);
        }
    };

    public boolean open(String path, String baudRate) {
        helper.setPort(path);
        helper.setBaudRate(baudRate);
        try {
            helper.open2();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isOpen() {
        return helper.isOpen();
    }

    public void close() {
        helper.close();
    }

    public void send(byte[] data) {
        helper.send(data);
    }

    public void setOnReceiveDataListener(onReceiveDataListener listener) {
        this.listener = listener;
    }

    public synchronized byte[] sendWithReturn(byte[] data, int timeoutMs) throws InterruptedException {
        answer = new ByteArrayOutputStream();
        try {
            helper.send(data);
            long end = System.currentTimeMillis() + timeoutMs;
            while (!whole(answer.toByteArray()) && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return answer.toByteArray();
        } finally {
            answer = null;
        }
    }

    private static boolean whole(byte[] b) {
        if (b.length >= 2 && b[1] == 0) return b.length >= 4 && b.length >= ((b[2] & 0xFF) << 8 | (b[3] & 0xFF)) + 4;
        return b.length >= 2 && b.length >= (b[1] & 0xFF) + 2;
    }
}
