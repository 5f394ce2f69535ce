package com.vallerex.bean

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.vallerex.enums.BleDeviceType
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * device has no default, so every instance needs a BluetoothDevice; type defaults to DK309.
 */
data class BleDeviceBean(
    var name: String = "",
    var address: String = "",
    var rssi: Int = 0,
    var type: BleDeviceType = BleDeviceType.DK309,
    @Transient var device: BluetoothDevice
) : Serializable {
    /** A BluetoothDevice is not Serializable: its address is written in its place and the device got again by it. */
    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        out.writeUTF(device.address)
    }

    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(input.readUTF())
    }
}
