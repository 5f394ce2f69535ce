package com.vallerex.net

/**
 * A request of HttpManager that hands its result back to the caller.
 */
internal interface OPHandler<T> {
    suspend fun fetch(): T
}
