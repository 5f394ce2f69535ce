/*
 * Opens a GATT link from a Ble2Manager to a BLE device off the main thread and stores the
 * resulting handle in the manager's bluetoothGatt.
 */
package com.vallerex.local.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.TRANSPORT_LE
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun Ble2Manager.connectGatt(
    device: BluetoothDevice,
    context: Context,
    isConnectScan: Boolean,
    isAuto: Boolean,
    gattCallback: (DeviceItem?, ByteArray?) -> Unit
) = withContext(Dispatchers.IO) {
    // Waits half a second before every connection attempt, which suspends without blocking the IO
    // thread.
    delay(500)
    // The false argument turns off autoConnect, and TRANSPORT_LE forces the low-energy transport
    // for this connection.
    bluetoothGatt = device.connectGatt(
        context,
        false,
        MyBluetoothGattCallback(
            device,
            context,
            isConnectScan,
            isAuto,
            gattCallback
        ),
        TRANSPORT_LE
    )
}
