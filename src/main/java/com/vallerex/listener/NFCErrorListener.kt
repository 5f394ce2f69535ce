/*
 * Callback interface through which an NFC failure is reported as one string.
 */
package com.vallerex.listener

/*
* @Description: NFC发生异常错误监听
*/
interface NFCErrorListener {
    fun onError(error: String)
}
