/*
 * Reports connection state: success, a typed error, or a read or write failure.
 */
package com.vallerex.listener

/*
* @Description: 解码服务连接状态监听
*/
interface SocketDataListener {
    fun onSocketOK()

    fun onSocketError(type: Int)

    fun onSocketReadError()

    fun onSocketWriteError()
}
