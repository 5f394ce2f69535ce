/*
 * Sends bytes over a serial port and waits for the replies. Open picks the port and baud rate and
 * opens the helper. Each sendData call installs a handler before it writes. Incoming chunks go to
 * that handler and, if one is set, to a second receiver. The framed path wraps an APDU, gathers
 * chunks until the header's length is reached, then checks and strips the frame. The raw SAM path
 * returns the first chunk that arrives.
 */
package app.nfc.reader;

import android_serialport_api.CSHTComBean;
import android_serialport_api.CSHTSerialHelper;
import android_serialport_api.CSHTSerialPortFinder;

import card.reader.sam.usb.CardProtocol;

import com.vallerex.serial.MessageDef;
import com.vallerex.utils.BytesUtils;
import com.vallerex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SerialApduClient {
    public CSHTSerialHelper serialHelper;
    public String tag;
    /**
     * Each sendData call replaces this handler, so only the latest exchange sees incoming data.
     */
    public DataReceiveCallback receiveCallback;
    public DataReceiveCallback secondaryReceiver;
    /**
     * A null port or baud returns false without touching the helper, and any exception from open2
     * is caught and reported as false.
     */
    public boolean open(String port, String baud) {
        if(port==null||baud==null)
            return false;
        this.serialHelper.setBaudRate(baud);
        this.serialHelper.setPort(port);
        try {
            this.serialHelper.open2();
            String msg = "打开串口\"" + port + "\"成功！";
            return true;
        } catch (Exception e) {}
        String msg = "打开串口\"" + port + "\"失败！";

        return false;
    }


    public void close() {
        if (this.serialHelper.isOpen()) {
            this.serialHelper.close();
        }
    }
    public SerialApduClient(){
        new MessageDef();
        new CSHTSerialPortFinder();
        // Each received chunk goes, tagged with this client's tag, first to the current handler
        // and then to the secondary receiver.
        serialHelper=new CSHTSerialHelper() {
            @Override
            public void onDataReceived(CSHTComBean comRecData) {
                if (receiveCallback!=null)
                    receiveCallback.OnReceiverData(tag,comRecData.bRec);
                if (secondaryReceiver!=null)
                    secondaryReceiver.OnReceiverData(tag,comRecData.bRec);
            }
        };
    }
    /**
     * The handler is set before the write so that a fast reply still reaches it; a null sendby
     * only swaps the handler.
     */
    public void sendData(byte[] sendby,DataReceiveCallback receiveCallback){
        this.receiveCallback=receiveCallback;
        if (sendby != null) {
            String msg = "串口\"" + serialHelper.getPort() + "\"发送数据：" + BytesUtils
                    .bytesToHexString(sendby);

            serialHelper.send(sendby);
        }
    }


    /**
     * The whole frame must equal the header's length plus 7. For example, length bytes 00 0A give
     * 10, so a 17-byte frame is needed, and bytes 10 to 15 are returned. Any mismatch or exception
     * yields null.
     */
    public synchronized byte[] transceiveFrame(byte[] apdu, int timeOutMs) {
        if(!serialHelper.isOpen())
            return null;
        try {
            byte[] packet = CardProtocol.INSTANCE.wrapApduWithPrefix(apdu);
            byte[] revData = receiveFrame(packet, timeOutMs);
            // Response frame: AA AA AA 96 69, two-byte length, then payload
            if (revData != null && revData.length > 7 && revData[0] == -86 && revData[1] == -86 && revData[2] == -86 && revData[3] == -106 && revData[4] == 105) {
                // The two length bytes are read big-endian by parsing their hex string in base 16.
                int len = Integer.parseInt(BytesUtils.bytesToHexString(new byte[]{revData[5], revData[6]}), 16);
                if (revData.length == len + 7) {
                    // This drops the first ten bytes and the final byte.
                    return Arrays.copyOfRange(revData, 10, revData.length - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Chunks are appended to one buffer, and the header is parsed again from the buffer's start
     * until it matches. The wait ends early only once the buffer reaches the header's length plus
     * 7, or when an error occurs.
     */
    public  synchronized byte[] receiveFrame(byte[] apdu, int timeOutMs) {
        if(!serialHelper.isOpen())
            return null;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Semaphore semaphore = new Semaphore(0);
        // Expected total frame length, known once the header has arrived
        final int[] dataLen = {0};

        sendData(apdu, new DataReceiveCallback() {
            public void OnReceiverData(String mark, byte[] datas) {
                if (datas != null) {
                    try {
                        buffer.write(datas);
                        if (buffer.size() >= 7 && dataLen[0] == 0) {
                            byte[] revData = buffer.toByteArray();
                            if (revData[0] == -86 && revData[1] == -86 && revData[2] == -86 && revData[3] == -106 && revData[4] == 105) {
                                dataLen[0] = Integer.parseInt(BytesUtils.bytesToHexString(new byte[]{revData[5], revData[6]}), 16) + 7;
                            }
                            LogUtils.INSTANCE.i("待接收数据总长度：" + dataLen[0]);
                        }
                        LogUtils.INSTANCE.i("已接收长度：" + buffer.size());
                        if (dataLen[0] > 0 && buffer.size() >= dataLen[0]) {
                            semaphore.release();
                        }

                    } catch (Exception e) {
                        // Any write or parse error releases the wait at once rather than letting
                        // it run to the timeout.
                        semaphore.release();
                    }
                }
            }
        });

        try {
            // The acquire result is ignored; after a release or a timeout, the size check below
            // decides what is returned.
            semaphore.tryAcquire((long) timeOutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        if (buffer.size() >= dataLen[0]) {
            String msg = "SAM返回数据：" + BytesUtils.bytesToHexString(buffer.toByteArray());

            LogUtils.INSTANCE.i(msg);
            return buffer.toByteArray();
        }
        return null;
    }
    /**
     * Sends raw bytes without wrapping them. The first chunk received, even null, releases the
     * wait, so a reply split across chunks returns only its first piece, and a timeout with no
     * data returns null.
     */
    public synchronized byte[] transceiveSam(byte[] sendby, final int timeOut) {
        if(!serialHelper.isOpen())
            return null;
        String msg = "";
        // A one-element array lets the handler hand the reply back to this method.
        byte[][] response = new byte[1][];
        final Semaphore semaphore = new Semaphore(0);
        response[0] = null;
        sendData(sendby, new DataReceiveCallback() {
            public void OnReceiverData(String mark, byte[] datas) {
                if (datas != null) {
                    response[0] = datas;
                } else {
                    response[0] = null;
                }
                semaphore.release();
            }
        });
        try {
            semaphore.tryAcquire((long) timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        msg = "SAM返回数据：" + BytesUtils.bytesToHexString(response[0]);

        LogUtils.INSTANCE.i(msg);
        return response[0];
    }
    public interface DataReceiveCallback {
        void OnReceiverData(String tag,byte[] revBytes);
    }
}
