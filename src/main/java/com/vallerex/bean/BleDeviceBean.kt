package com.vallerex.bean

import android.bluetooth.BluetoothDevice
import com.vallerex.enums.BleDeviceType
import java.io.Serializable

/**
 * device has no default, so every instance needs a BluetoothDevice; type defaults to DK309.
 */
data class BleDeviceBean(
    var name: String = "",
    var address: String = "",
    var rssi: Int = 0,
    var type: BleDeviceType = BleDeviceType.DK309,
    var device: BluetoothDevice
) : Serializable
