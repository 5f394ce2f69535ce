/*
 * Factory object whose every invocation builds a fresh Ble2Manager.
 */
package com.vallerex.local.ble

object Ble2ManagerInitializer: () -> Ble2Manager {
    override fun invoke(): Ble2Manager {
        return Ble2Manager()
    }
}
