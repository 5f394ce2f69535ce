package com.vallerex.net

/**
 * Does nothing; it fills a () -> Unit slot without adding behaviour.
 */
internal object HttpManagerSendMsgToQyWxGroupAction4:()->Unit{

    override fun invoke() {
    }

}
