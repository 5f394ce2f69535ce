/*
 * Runnable that ends a BLE scan on timeout and reports an init failure if no device connected.
 */
package com.vallerex.local.ble

import android.bluetooth.BluetoothAdapter
import com.vallerex.enums.StatusCode

/**
 * 停止搜索
 */
class ScanTimeoutRunnable(private val bluetoothAdapter: BluetoothAdapter, private val manager: Ble2Manager) :
    Runnable {
    override fun run() {
        manager.scanning = false
        bluetoothAdapter.stopLeScan(manager)
        // The failure code is sent only when no connection was made, and nothing is sent when
        // initListener is null.
        if (!manager.isConnect) {
            manager.initListener?.onResponse(StatusCode.ININ_FAILE.code, StatusCode.ININ_FAILE.msg)
        }
    }
}
