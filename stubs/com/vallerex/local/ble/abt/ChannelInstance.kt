// Stand-in for the Bluetooth channel library com.vallerex.local.ble.abt, which no registry serves: a byte channel to
// a BLE board. initDevice opens a GATT connection; the board's first writable characteristic takes what is written,
// and what the board notifies on its first notifying characteristic waits in `channel` to be read. The listener
// hears of the connection on the main thread.
package com.vallerex.local.ble.abt

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import com.vallerex.local.ble.abt.listener.DeviceConStatusListen
import java.io.ByteArrayOutputStream
import java.util.UUID

object ChannelInstance {

    private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var gatt: BluetoothGatt? = null

    @Volatile
    private var writable: BluetoothGattCharacteristic? = null

    val channel = Channel()

    class Channel {
        private val received = ByteArrayOutputStream()

        fun available(): Int = synchronized(received) { received.size() }

        fun read(buffer: ByteArray, offset: Int, length: Int): Int = synchronized(received) {
            val all = received.toByteArray()
            val n = minOf(length, all.size)
            System.arraycopy(all, 0, buffer, offset, n)
            received.reset()
            received.write(all, n, all.size - n)
            n
        }

        /** The count written, or -1 when no board is connected or the write is refused. */
        fun write(data: ByteArray, size: Int): Int {
            val g = gatt ?: return -1
            val c = writable ?: return -1
            c.value = data.copyOf(size)
            return if (g.writeCharacteristic(c)) size else -1
        }

        internal fun add(data: ByteArray) = synchronized(received) { received.write(data) }
    }

    fun initDevice(device: BluetoothDevice?, activity: Activity?, listen: DeviceConStatusListen) {
        device ?: return
        disConnectBtDevice()
        mainHandler.post { listen.connecting() }
        device.connectGatt(activity, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices()
                } else {
                    g.close()
                    if (gatt == g) {
                        gatt = null
                        writable = null
                    }
                    mainHandler.post { listen.onDisconnect() }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val all = g.services.flatMap { it.characteristics }
                val out = all.firstOrNull {
                    it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                }
                val notifying = all.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
                if (out == null || notifying == null || !g.setCharacteristicNotification(notifying, true)) {
                    g.disconnect()
                    return
                }
                notifying.getDescriptor(CLIENT_CONFIG)?.let {
                    it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(it)
                }
                gatt = g
                writable = out
                mainHandler.post { listen.connected() }
            }

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                characteristic.value?.let { channel.add(it) }
            }
        }, BluetoothDevice.TRANSPORT_LE)
    }

    fun isConnected(): Boolean = writable != null

    fun disConnectBtDevice() {
        val g = gatt
        gatt = null
        writable = null
        g?.disconnect()
        g?.close()
    }
}
