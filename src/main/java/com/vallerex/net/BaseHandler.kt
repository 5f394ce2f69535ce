package com.vallerex.net

/**
 * A request of HttpManager that runs as one suspend step and answers through its own callback.
 */
internal abstract class BaseHandler<T> {
    abstract suspend fun send()
}
