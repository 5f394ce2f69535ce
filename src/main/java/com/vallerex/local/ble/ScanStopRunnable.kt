/*
 * Runnable that ends a BLE scan and hands the devices gathered so far to the caller's callback.
 */
package com.vallerex.local.ble

import android.bluetooth.BluetoothAdapter

class ScanStopRunnable(
    private val bluetoothAdapter: BluetoothAdapter,
    private val manager: Ble2Manager,
    private val scanCallback: (MutableSet<DeviceItem>?) -> Unit
) :
    Runnable {
    override fun run() {
        //停止搜索
        manager.scanning = false
        // The manager's own LE scan callback is what gets unregistered, so no further results are
        // added after this point.
        manager.findBleDevice = true
        bluetoothAdapter.stopLeScan(manager)
        scanCallback(manager.scannedDevices)
    }
}
