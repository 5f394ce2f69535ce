/*
 * Builds devices whose GATT connections are answered by a board function. device registers a
 * connection interceptor, and connect runs when the app connects to that device. connect either
 * reports a failed connection or sets up the service and puts a wrapper in front of the app's
 * callback. The wrapper passes each event on unchanged and adds one step after a write: the
 * written bytes go to the board, and a non-null answer is delivered as a change on the notifying
 * characteristic.
 */
package com.vallerex.local.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Robolectric's Bluetooth shadows as the host of emulated boards: a device whose GATT server has one service with a
 * writable and a notifying characteristic. What the app writes goes to the board; the board's answer comes back as a
 * notification. A device with no board never answers, and its connection fails with a GATT error (133).
 */
object BleBoards {

    /**
     * The standard client characteristic configuration descriptor, which a client writes to turn
     * notifications on; the notify characteristic carries it so that write has a target.
     */
    private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    fun device(address: String, name: String, board: ((ByteArray) -> ByteArray?)?): BluetoothDevice {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // The interceptor runs when the app calls connectGatt on this device, so each connection
        // gets its own characteristics and callback wrapper.
        shadowOf(device).setGattConnectionInterceptor { gatt -> connect(device, gatt, board) }
        return device
    }

    private fun connect(device: BluetoothDevice, gatt: BluetoothGatt, board: ((ByteArray) -> ByteArray?)?) {
        val shadow = shadowOf(gatt)
        // The app's callback is read before setGattCallback replaces it, so the wrapper can still
        // forward events to it.
        val app = shadow.gattCallback
        if (board == null) {
            // Returns before any service is added, so this device has nothing to discover or write
            // to.
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        val out = BluetoothGattCharacteristic(UUID(0, 2), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(UUID(0, 3), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        notify.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(UUID(0, 1), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(out)
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                // A board returning null leaves the write without an answer; otherwise
                // notify.value is set before the callback, so an app reading the characteristic
                // sees the same bytes it was passed.
                board(c.value)?.let {
                    notify.value = it
                    app.onCharacteristicChanged(g, notify, it)
                }
            }
        })
        // Reported last, once the service and wrapper are in place, so the app's state change goes
        // through the wrapper.
        shadow.notifyConnection(device.address)
    }
}
