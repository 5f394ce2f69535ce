/*
 * Relays AutoUpgrader events to the manager's external listener; it stops reading when an upgrade
 * starts and delays completion on the main handler.
 */
package com.vallerex.readcard

import com.vallerex.listener.UpgraderListener

class ReadCardUpgraderListener(private val manager: ReadCardManager) : UpgraderListener {

    override fun complete(success: Boolean, message: String) {
        // 5 秒后通知外部监听器
        manager.mainHandler.postDelayed(Runnable {
            manager.upgraderListener?.complete(success, message)
        }, 5000L)
    }

    override fun progress(
        allRows: Int,
        position: Int
    ) {
        manager.upgraderListener?.progress(allRows, position)
    }

    override fun startUpgrader() {
        // Reading stops before the external listener hears of the start.
        manager.readCardStop()
        manager.upgraderListener?.startUpgrader()
    }
}
