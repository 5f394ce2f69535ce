package com.vallerex.local.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.vallerex.enums.BleDeviceType
import com.vallerex.listener.InitListener
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * BLE channel to the card board: commands go out through the write characteristic of the open
 * GATT connection, and the board's notifications queue up for readDataSync.
 */
class Ble2Manager : BluetoothAdapter.LeScanCallback {

    companion object {
        val init: Ble2Manager by lazy(LazyThreadSafetyMode.SYNCHRONIZED, Ble2ManagerInitializer)

        /**
         * The type of the board connected last, as the scan page recognised it.
         */
        @Volatile
        var mBleDeviceType: BleDeviceType = BleDeviceType.BLE_UNKNOWN
    }

    @Volatile
    var bluetoothGatt: BluetoothGatt? = null

    @Volatile
    var writeCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * True once a board is connected and its characteristics are found.
     */
    @Volatile
    var isConnect = false

    @Volatile
    var scanning = false

    @Volatile
    var findBleDevice = false

    /**
     * The devices an LE scan found, each once.
     */
    val scannedDevices: MutableSet<DeviceItem> = java.util.Collections.synchronizedSet(LinkedHashSet())

    /**
     * Hears the result of a connection made from a scan.
     */
    @Volatile
    var initListener: InitListener? = null

    private val received = LinkedBlockingQueue<ByteArray>()

    override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
        scannedDevices.add(DeviceItem(device))
    }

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

    /**
     * Sends the one-byte board command tvType, then waits waitMillis when sleep is set; the reply is
     * left for readDataSync.
     */
    fun readSend(tvType: Int, sleep: Boolean, waitMillis: Long) {
        resetData()
        sendData(byteArrayOf(tvType.toByte()))
        if (sleep) {
            Thread.sleep(waitMillis)
        }
    }

    /**
     * Sends the APDU as it is and gives the board's reply as it is, or an empty array when none
     * comes within a second.
     */
    fun sendAPDUWithReturn(data: ByteArray): ByteArray {
        resetData()
        if (!sendData(data)) return byteArrayOf()
        return readDataSync(1000) ?: byteArrayOf()
    }

    fun disconnect() {
        isConnect = false
        writeCharacteristic = null
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
    }
}
