/*
 * A Robolectric shadow of UsbDeviceConnection that looks up, on every call, the board behind the
 * connection's device through ShadowUsbBoardManager. Claiming an interface works only while the
 * board is attached; releasing, setting an interface and closing do nothing. Writes copy the
 * caller's slice out to the board, reads copy the board's bytes back into the slice, and the
 * board's count is returned as it stands.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import boards.UsbBoard;

/**
 * A connection to an attached board (ShadowUsbBoardManager.attach): bulk and interrupt transfers go to the board's
 * OUT or IN endpoint by the endpoint's direction, control transfers to its endpoint 0. Once the board is gone,
 * every transfer fails.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbBoardConnection {

    /**
     * The real connection; its private mDevice field names the board.
     */
    @RealObject
    private UsbDeviceConnection real;

    private UsbBoard board() {
        // The device is read from the private field by reflection.
        UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
        return ShadowUsbBoardManager.board(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Claiming fails once the board is no longer attached.
        return board() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected boolean setInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The same transfer with offset 0.
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbBoard board = board();
        // -1 is the failed-transfer count, returned for a detached board or a null endpoint.
        if (board == null || endpoint == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // Only the slice from offset to offset plus length is written: offset 2 and length 3
            // send bytes 2, 3 and 4.
            return board.write(Arrays.copyOfRange(buffer, offset, offset + length));
        }
        byte[] in = new byte[length];
        int n = board.read(in, timeout);
        // The board reads into a new buffer, and only n bytes are copied to the caller at offset;
        // nothing is copied when n is 0 or negative.
        if (n > 0) System.arraycopy(in, 0, buffer, offset, n);
        return n;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length,
                                  int timeout) {
        UsbBoard board = board();
        if (board == null) return -1;
        // A null buffer becomes an empty array, so the board still receives the request.
        byte[] data = buffer == null ? new byte[0] : Arrays.copyOfRange(buffer, offset, offset + length);
        int n = board.control(requestType, request, value, index, data, timeout);
        // At most length bytes go back even if the board reports more: with n 10 and length 8, 8
        // bytes are copied, but 10 is returned.
        if (n > 0 && buffer != null) System.arraycopy(data, 0, buffer, offset, Math.min(n, length));
        return n;
    }
}
