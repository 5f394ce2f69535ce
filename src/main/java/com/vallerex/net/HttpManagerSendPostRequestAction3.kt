package com.vallerex.net

/**
 * Does nothing; it fills a () -> Unit slot without adding behaviour.
 */
internal object HttpManagerSendPostRequestAction3:()->Unit{

    override fun invoke() {
    }

}
