package com.vallerex.local.ble

import android.bluetooth.BluetoothDevice

/**
 * A board found by a scan or connected; two items are the same when their device is.
 */
data class DeviceItem(val device: BluetoothDevice)
