/*
 * Implements ISp over the file that MmkvManager opens; each getter falls back to the caller's
 * default, and each setter does nothing while no file is available.
 */
package com.vallerex.cache

import android.content.SharedPreferences

object SpUtlils : ISp {



    /**
     * Reads MmkvManager.mmkv once, on first use, so a null seen at that moment stays null here.
     */
    val sp: SharedPreferences? by lazy {
        MmkvManager.mmkv
    }


    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sp?.getBoolean(key, defaultValue) ?: defaultValue
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return sp?.getInt(key, defaultValue) ?: defaultValue
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return sp?.getLong(key, defaultValue) ?: defaultValue
    }

    override fun getString(key: String, defaultValue: String): String {
        return sp?.getString(key, defaultValue) ?: defaultValue
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * straight after sees the new value.
     */
    override fun putBoolean(key: String, value: Boolean) {
        sp?.edit()?.putBoolean(key, value)?.apply()
    }

    override fun putInt(key: String, value: Int) {
        sp?.edit()?.putInt(key, value)?.apply()
    }

    override fun putLong(key: String, value: Long) {
        sp?.edit()?.putLong(key, value)?.apply()
    }

    override fun putString(key: String, value: String) {
        sp?.edit()?.putString(key, value)?.apply()
    }
}
