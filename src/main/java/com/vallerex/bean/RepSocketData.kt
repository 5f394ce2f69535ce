/*
 * Serializable reply that carries an optional byte payload and an optional IdCardData with
 * message, success, type and code strings.
 */
package com.vallerex.bean

import java.io.Serializable

data class RepSocketData(
    var data:ByteArray?, val idCard: IdCardData?, val msg: String, val success: Boolean, val type: String,val code: String
):Serializable {
}
