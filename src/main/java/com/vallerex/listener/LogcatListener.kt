/*
 * Callback for log lines: a nullable tag plus a message, empty by default.
 */
package com.vallerex.listener

/*
* @Description: 日志监听
*/
interface LogcatListener {
    fun onLog(tag: String?, msg: String = "")
}
