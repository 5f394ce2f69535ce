package com.vallerex.local.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * BLE channel to the card board: commands go out through the write characteristic of the open
 * GATT connection, and the board's notifications queue up for readDataSync.
 */
class Ble2Manager {

    companion object {
        val init: Ble2Manager by lazy(LazyThreadSafetyMode.SYNCHRONIZED, Ble2ManagerInitializer)
    }

    var bluetoothGatt: BluetoothGatt? = null

    var writeCharacteristic: BluetoothGattCharacteristic? = null

    private val received = LinkedBlockingQueue<ByteArray>()

    /**
     * Called with each notification of the board.
     */
    fun onDataReceived(data: ByteArray) {
        received.offer(data)
    }

    /**
     * Drops replies that arrived before the next command.
     */
    fun resetData() {
        received.clear()
    }

    /**
     * False when no connection is open or the write is refused.
     */
    fun sendData(data: ByteArray): Boolean {
        val gatt = bluetoothGatt ?: return false
        val characteristic = writeCharacteristic ?: return false
        characteristic.value = data
        return gatt.writeCharacteristic(characteristic)
    }

    /**
     * The next reply, or null when none arrives within timeout ms.
     */
    fun readDataSync(timeout: Long): ByteArray? = received.poll(timeout, TimeUnit.MILLISECONDS)
}
