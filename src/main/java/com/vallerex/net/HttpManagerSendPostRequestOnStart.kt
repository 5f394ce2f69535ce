/*
 * A no-op hook: invoke does nothing when called.
 */
package com.vallerex.net

internal object HttpManagerSendPostRequestOnStart:()->Unit{

    override fun invoke() {
    }

}
