/*
 * Groups four required, read-only strings: app id, device number, hardware number and type.
 */
package com.vallerex.bean

data class RegistBean(
    val appId: String,
    val deviceNumber: String,
    val hardwareNumber: String,
    val type: String
    )
