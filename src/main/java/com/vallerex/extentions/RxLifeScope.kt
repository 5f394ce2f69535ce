/*
 * Ties a coroutine scope on the main thread to a lifecycle. The secondary constructors register an
 * observer that closes the scope once the chosen event arrives. Each launch runs its block with
 * optional start, error and finally hooks.
 */
package com.vallerex.extentions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RxLifeScope() : Closeable {

    /**
     * The observer removes itself after the first matching event, so the scope is cancelled
     * exactly once by the lifecycle.
     */
    constructor(lifecycle: Lifecycle, lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY) : this() {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (lifeEvent == event) {
                    close()
                    lifecycle.removeObserver(this)
                }
            }
        })
    }

    constructor(owner: LifecycleOwner, lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY) : this(
        owner.lifecycle,
        lifeEvent
    )

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings or the scope itself.
     */
    private val scope:CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * After close, any further launch returns a job that is already cancelled, and its block never
     * runs.
     */
    override fun close() {
        scope.cancel()
    }

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block, null)

    /**
     * The default context, Dispatchers.Main, replaces the scope's immediate dispatcher for this
     * coroutine, so the block is posted rather than run in place.
     */
    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        onError: ((Throwable) -> Unit)? = null,
        onStart: (() -> Unit)? = null,
        onFinally: (() -> Unit)? = null,
        context: CoroutineContext = Dispatchers.Main,
        start: CoroutineStart = CoroutineStart.DEFAULT,
    ): Job = scope.launch(context, start) {
        // onStart runs inside the try, so an exception it throws also reaches onError. onFinally
        // runs after success, failure or cancellation alike.
        try {
            onStart?.invoke()
            block.invoke(this)
        } catch (err: Throwable) {
            if (onError != null) {
                onError.invoke(err)
            } else {
                err.printStackTrace()
            }
        } finally {
            onFinally?.invoke()
        }
    }

}
