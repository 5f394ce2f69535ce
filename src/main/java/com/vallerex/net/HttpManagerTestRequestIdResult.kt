package com.vallerex.net

internal class HttpManagerTestRequestIdResult constructor(private val manager: HttpManager, private val url: String, private val timestamp: String):OPHandler<String> {

    override suspend fun step1(): String {
        // A null reply is turned into an empty string, so step1 never returns null.
        return manager.sendPostRequest(url,timestamp) ?: ""
    }

}
