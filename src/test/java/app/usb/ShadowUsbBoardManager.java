package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import boards.UsbBoard;

/**
 * The USB host for board emulators (boards.UsbBoard): a board is attached as a UsbDevice with one interface of its
 * class, holding an IN and an OUT endpoint of its type. As on Android, openDevice gives no connection without the
 * user's permission; a permission request is answered, through its PendingIntent, with the next answer the test has
 * queued (none queued: the dialog stays open). A board another app holds (HELD) opens for no one.
 * ShadowUsbBoardConnection hands the transfers to the board.
 */
@Implements(UsbManager.class)
public class ShadowUsbBoardManager extends ShadowUsbManager {

    private static final Map<String, UsbBoard> BOARDS = new ConcurrentHashMap<>();
    private static final AtomicInteger ADDRESS = new AtomicInteger(2);
    /** The user's answers to the next permission dialogs: true grants. */
    public static final Queue<Boolean> ANSWERS = new ConcurrentLinkedQueue<>();
    /** The boards another app holds open. */
    public static final Set<UsbBoard> HELD = ConcurrentHashMap.newKeySet();

    public static UsbDevice attach(UsbBoard board, boolean permitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, board.interfaceClass(), 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, board.endpointType(), 64, 1),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, board.endpointType(), 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        String name = "/dev/bus/usb/001/" + ADDRESS.getAndIncrement();
        UsbDevice device = new UsbDevice.Builder(name, board.vendorId(), board.productId(), 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        BOARDS.put(name, board);
        ShadowUsbManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        manager.addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    public static void detachAll() {
        BOARDS.clear();
        ANSWERS.clear();
        HELD.clear();
    }

    static UsbBoard board(UsbDevice device) {
        return device == null ? null : BOARDS.get(device.getDeviceName());
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return board(device) != null && !HELD.contains(board(device)) && hasPermission(device) ? super.openDevice(device) : null;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        Boolean granted = ANSWERS.poll();
        if (granted == null) return;
        if (granted) grantPermission(device);
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted.booleanValue());
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException ignored) {
        }
    }
}
