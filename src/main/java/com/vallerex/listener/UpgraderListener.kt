/*
 * Reports an upgrade's start, its progress as a position within allRows, and its outcome.
 */
package com.vallerex.listener

/*
* @Description: 固件升级监听
*/
interface UpgraderListener {
    fun startUpgrader()

    fun progress(allRows: Int, position: Int)

    fun complete(success: Boolean, message: String)
}
