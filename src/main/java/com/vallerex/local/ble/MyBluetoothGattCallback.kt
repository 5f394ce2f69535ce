/*
 * Drives one GATT connection through its lifecycle and writes the result into the shared
 * Ble2Manager. A successful connect triggers service discovery. Discovery picks the
 * characteristics and publishes them. Any other state change closes the gatt and clears the
 * manager if the manager still points at it. Every outcome flows through onResult, so the scan
 * listener and gattCallback hear the same result.
 */
package com.vallerex.local.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.vallerex.enums.StatusCode
import java.util.UUID

/**
 * Connects Ble2Manager to a board: once the services are found, the first writable
 * characteristic takes the commands and the board's notifications go to Ble2Manager. gattCallback
 * hears the connected device, or null when the connection fails or drops. A connection made from
 * a scan (isConnectScan) also answers Ble2Manager's initListener; an automatic one (isAuto)
 * connects again when the link drops.
 */
class MyBluetoothGattCallback(
    private val device: BluetoothDevice,
    private val context: Context,
    private val isConnectScan: Boolean,
    private val isAuto: Boolean,
    private val gattCallback: (DeviceItem?, ByteArray?) -> Unit
) : BluetoothGattCallback() {

    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing the enable
     * value to it makes the board send notifications, while setCharacteristicNotification only
     * enables local delivery.
     */
    private val clientConfig: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val manager = Ble2Manager.init

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Only a successful connect proceeds. A disconnect, or a connect with an error status,
        // falls through to cleanup.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices()
            return
        }
        // This is captured before the manager is reset, because the reset clears isConnect.
        // Reconnecting only a link that had fully connected keeps a failed first attempt from
        // looping.
        val wasConnected = manager.isConnect && manager.bluetoothGatt == gatt
        gatt.close()
        // The manager is cleared only if it holds this gatt, so a late callback from an older
        // connection cannot wipe a newer one.
        if (manager.bluetoothGatt == gatt) {
            manager.isConnect = false
            manager.bluetoothGatt = null
            manager.writeCharacteristic = null
        }
        // Failure is reported as null for every non-connected state, including an error on the
        // first attempt.
        onResult(null)
        if (isAuto && wasConnected) {
            // A direct attempt reuses this same callback, so isAuto and the listeners carry over,
            // and success again goes through onServicesDiscovered.
            device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Characteristics are flattened in discovery order, so with several writable ones the
        // first listed wins.
        val all = gatt.services.flatMap { it.characteristics }
        val out = all.firstOrNull {
            it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
        }
        val notifying = all.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
        // If either characteristic is missing or local notification fails, the code disconnects.
        // The state change that follows runs the cleanup and reports null.
        if (out == null || notifying == null || !gatt.setCharacteristicNotification(notifying, true)) {
            gatt.disconnect()
            return
        }
        // If the descriptor is absent, nothing is written and the connection still counts as
        // ready. The descriptor write is not awaited.
        notifying.getDescriptor(clientConfig)?.let {
            it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(it)
        }
        // Replies queued from an earlier connection are dropped before this one is published.
        manager.resetData()
        manager.bluetoothGatt = gatt
        manager.writeCharacteristic = out
        // isConnect is written last, so a thread that reads it as true also sees the gatt and
        // characteristic written before it.
        manager.isConnect = true
        onResult(DeviceItem(device))
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Each notification's value is queued for readDataSync, and a null value is skipped.
        characteristic.value?.let { manager.onDataReceived(it) }
    }

    private fun onResult(item: DeviceItem?) {
        if (isConnectScan) {
            // The outcome maps to a status whose code and msg go to the manager's initListener, if
            // one is set.
            val code = if (item != null) StatusCode.ININ_OK else StatusCode.ININ_FAILE
            manager.initListener?.onResponse(code.code, code.msg)
        }
        // The byte-array argument is always null here.
        gattCallback(item, null)
    }
}
