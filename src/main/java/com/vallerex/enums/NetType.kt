/*
 * Numbers four network transports from 0, each labelled by its constant name.
 */
package com.vallerex.enums

enum class NetType(val codeType: Int, val codeTypeName: String) {
    TCP_SOCKET(0, "TCP_SOCKET"),
    HTTP_S(1,"HTTP_S"),
    WEB_SOCKET(2, "WEB_SOCKET"),
    MQTT(3, "MQTT"),
}
