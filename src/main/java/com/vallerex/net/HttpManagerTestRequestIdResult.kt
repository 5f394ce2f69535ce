package com.vallerex.net

internal class HttpManagerTestRequestIdResult constructor(private val manager: HttpManager, private val jsonBody: String, private val url: String):OPHandler<String> {

    override suspend fun fetch(): String {
        // A null reply is turned into an empty string, so fetch never returns null.
        return manager.sendPostRequest(jsonBody,url) ?: ""
    }

}
