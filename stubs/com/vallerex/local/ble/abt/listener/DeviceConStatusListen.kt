// Stand-in for the Bluetooth channel library's connection listener (com.vallerex.local.ble.abt), see ChannelInstance.
package com.vallerex.local.ble.abt.listener

interface DeviceConStatusListen {
    fun connected()

    fun connecting()

    fun onDisconnect()
}
