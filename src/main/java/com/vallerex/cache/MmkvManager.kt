/*
 * Opens one private SharedPreferences file, lazily, from a weakly held application context that
 * init sets.
 */
package com.vallerex.cache

import android.content.Context
import android.content.SharedPreferences
import java.lang.ref.WeakReference

object MmkvManager {
    var context: WeakReference<Context> = WeakReference(null)

    /**
     * Evaluated only once: if read before init has set the context, get() returns null, and that
     * null stays cached for good, so later reads return defaults and writes are dropped.
     */
    internal val mmkv: SharedPreferences? by lazy {
        context.get()?.getSharedPreferences("read_card_mmkv", Context.MODE_PRIVATE)
    }

    fun init(context: Context, isDebug: Boolean = false) {
        this.context = WeakReference(context.applicationContext)
    }
}
