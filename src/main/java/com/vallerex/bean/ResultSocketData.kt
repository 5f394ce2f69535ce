/*
 * Holds a socket reply's code and message, with optional token, card records and raw bytes, and
 * derives success and token-expiry flags from them.
 */
package com.vallerex.bean

import java.io.Serializable

data class ResultSocketData(
    val code: String,
    val msg: String,
    var type: String? = null,
    var token: String? = null,
    var requestId: String? = null,
    var idCard: IdCardDataResult? = null,
    var data: ByteArray? = null,
    var gatCard: IdCardDataResult? = null,
    var yjzNewCard: YjzCard? = null,
    var yjzOldCard: YjzCard? = null,
) : Serializable {
    /**
     * Only the exact code "00" counts as success.
     */
    val isSuccess: Boolean get() = code == "00"

    /**
     * Reading this clears the cached token in SpManager whenever the message contains the expiry
     * text, so it is not a side-effect-free check.
     */
    val isTokenExpired: Boolean get() = com.vallerex.bean.isTokenExpired(msg)
}
