package com.vallerex.utils

import android.content.Context
import android.util.Log
import com.vallerex.listener.LogcatListener
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every line goes to logcat, to the listeners set with setOnLogListener and, while isLogToFile is
 * on, to the day's file "yyyy-MM-dd.log" under logPath.
 */
object LogUtils {

    private const val TAG = "ReadCard"

    /**
     * Directory of the log files. Left blank, it is the app's "log" folder, known once
     * isLogToFile has been given a context.
     */
    var logPath: String = ""
        get() = field.ifBlank { defaultPath }

    private var defaultPath = ""

    @Volatile
    private var toFile = false
    private var writer: BufferedWriter? = null
    private var writerPath = ""
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)

    private val listeners = CopyOnWriteArrayList<LogcatListener>()

    // A listener that logs while handling a line would otherwise be handed its own line again.
    private val inListener = ThreadLocal<Boolean>()

    fun isLogToFile(open: Boolean, context: Context?) {
        context?.let {
            defaultPath = File(it.getExternalFilesDir(null) ?: it.filesDir, "log").absolutePath
        }
        toFile = open
        if (!open) {
            close()
        }
    }

    fun setOnLogListener(listener: LogcatListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeOnLogListener(listener: LogcatListener) {
        listeners.remove(listener)
    }

    fun d(msg: String?) = log('D', TAG, msg)

    fun d(tag: String?, msg: String?) = log('D', tag, msg)

    fun i(msg: String?) = log('I', TAG, msg)

    fun i(tag: String?, msg: String?) = log('I', tag, msg)

    fun w(msg: String?) = log('W', TAG, msg)

    fun w(tag: String?, msg: String?) = log('W', tag, msg)

    fun e(msg: String?) = log('E', TAG, msg)

    fun e(tag: String?, msg: String?) = log('E', tag, msg)

    /**
     * Writes out what the file log still buffers.
     */
    @Synchronized
    fun logFlushSync() {
        try {
            writer?.flush()
        } catch (e: IOException) {
            Log.e(TAG, "日志文件刷新失败：${e.message}")
        }
    }

    /**
     * Closes the log file. A later line while isLogToFile is on opens it again.
     */
    @Synchronized
    fun close() {
        try {
            writer?.close()
        } catch (e: IOException) {
            Log.e(TAG, "日志文件关闭失败：${e.message}")
        }
        writer = null
        writerPath = ""
    }

    private fun log(level: Char, tag: String?, msg: String?) {
        val logTag = if (tag.isNullOrEmpty()) TAG else tag
        val text = msg ?: ""
        when (level) {
            'D' -> Log.d(logTag, text)
            'I' -> Log.i(logTag, text)
            'W' -> Log.w(logTag, text)
            else -> Log.e(logTag, text)
        }
        if (!toFile && listeners.isEmpty()) {
            return
        }
        val line = "${now()} $level/$logTag: $text"
        if (toFile) {
            write(line, level == 'E')
        }
        if (listeners.isNotEmpty() && inListener.get() != true) {
            inListener.set(true)
            try {
                listeners.forEach { it.onLog(logTag, line) }
            } catch (e: Exception) {
                Log.e(TAG, "日志监听异常：${e.message}")
            } finally {
                inListener.set(false)
            }
        }
    }

    @Synchronized
    private fun now(): String = timeFormat.format(Date())

    @Synchronized
    private fun write(line: String, flush: Boolean) {
        val dir = logPath
        if (dir.isBlank()) {
            return
        }
        try {
            val file = File(dir, dayFormat.format(Date()) + ".log")
            if (writer == null || file.path != writerPath) {
                close()
                file.parentFile?.mkdirs()
                writer = BufferedWriter(
                    OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8)
                )
                writerPath = file.path
            }
            writer?.write(line)
            writer?.newLine()
            // Error lines are written out at once, so they survive a crash that follows them.
            if (flush) {
                writer?.flush()
            }
        } catch (e: IOException) {
            Log.e(TAG, "日志写入失败：${e.message}")
            close()
        }
    }
}
