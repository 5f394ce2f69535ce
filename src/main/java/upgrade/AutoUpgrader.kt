/*
 * Downloads an upgrade image named in a JSON push message and sends it to a USB SAM device through
 * a fixed command sequence. onUpgradeMessage takes fileName and downloadUrl from the message and
 * passes them to downloadFile. downloadFile saves the image on a new thread and then calls
 * doUpgrade on that same thread. doUpgrade sends an enter command, then the image in numbered
 * chunks, then its length and XOR checksum, then an end command, and writes a quit command in its
 * finally block. The singleton's filePath, listener and upgrading flag are shared by these steps,
 * so downloadFile must set filePath before doUpgrade reads it.
 */
package upgrade

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import card.reader.sam.usb.CardProtocol
import com.vallerex.listener.UpgraderListener
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import org.json.JSONObject

class AutoUpgrader {

    companion object {
        /**
         * One instance is created on first access, with creation synchronized so concurrent
         * callers share it.
         */
        private val lazy: Lazy<AutoUpgrader> = lazy(LazyThreadSafetyMode.SYNCHRONIZED,::AutoUpgrader)
        @JvmStatic
        fun getInstance(): AutoUpgrader {
            return lazy.value
        }
    }

    val tag = "autoUpgrade"
    /**
     * This holds one path for the whole singleton: it is set by downloadFile and read by doUpgrade
     * and by both cleanup blocks.
     */
    var filePath = ""
    var listener: UpgraderListener? = null
    /**
     * Elapsed-realtime milliseconds taken when doUpgrade starts, used to report how long the
     * upgrade took.
     */
    var startTime = 0L

    /**
     * Volatile so that isUpgrading, called from another thread, sees the latest value written by
     * doUpgrade.
     */
    @Volatile
    private var upgrading  = false

    //下载文件，参数：文件名字和下载路径
    fun downloadFile(context: Context, fileName: String, downUrl: String) {
        val saveDir = File(context.getExternalFilesDir("download"),"/autoUpgrade")
        if (!saveDir.exists()) {
            saveDir.mkdirs()
        }
        val target = File(saveDir, fileName)
        // Rejects names that resolve outside saveDir, for example "../x.bin". The trailing
        // separator also stops a sibling directory such as "autoUpgradeX" from passing the prefix
        // check.
        if (!target.canonicalPath.startsWith(saveDir.canonicalPath + File.separator)) {
            LogUtils.e(tag,"自动升级文件名无效："+fileName)
            return
        }
        filePath = saveDir.absolutePath+File.separator +fileName
        val file = File(filePath)
        // Removes any earlier file with this name so that its contents cannot be mistaken for the
        // new download.
        if (file.exists() && file.isFile) {
            file.delete()
        }
        val thread = Thread(
            Runnable() {
                run() {
                    var inputStream: InputStream? = null
                    try {
                        LogUtils.e(tag,"自动升级文件下载--start-->："+downUrl)
                        val url = URL(downUrl)
                        val urlConnection = url.openConnection()
                        urlConnection.connect()
                        inputStream = urlConnection.getInputStream()
                        // Returning here still runs the finally block, which deletes whatever is
                        // at filePath.
                        if (inputStream == null) {
                            return@run
                        }
                        val fileOutputStream = FileOutputStream(filePath)
                        val buf = ByteArray(1024)
                        var len = -1
                        while ((inputStream!!.read(buf).also { len = it }) != -1) {
                            fileOutputStream.write(buf, 0, len)

                        }
                        fileOutputStream.close()
                        inputStream!!.close()
                        LogUtils.e(tag,"自动升级文件下载成功："+filePath)
                        // The upgrade runs on this download thread and deletes the file itself, so
                        // the finally block below usually finds nothing left to delete.
                        doUpgrade()
                    } catch (e: Exception) {
                        LogUtils.e(tag,"自动升级文件下载失败："+e.message)
                    } finally {
                        // Deletes a partial file after a failed download, or any file left over
                        // after the upgrade.
                        val file = File(filePath)
                        if (file.exists() && file.isFile) {
                            file.delete()
                        }
                    }

                }

            }

        )
        thread.start()
    }

    /**
     * Synchronized so that two upgrades cannot send commands to the device at the same time.
     */
    @Synchronized
    fun doUpgrade() {
        //退出升级指令，异常时发送空指令
        var quitCmd = byteArrayOf()
        // Becomes true only when the end command is answered with status byte 0x90 at index 9.
        var success = false
        try {
            startTime = SystemClock.elapsedRealtime()
            upgrading = true
            listener?.startUpgrader()
            //打开文件
            val fileInputStream: FileInputStream = FileInputStream(filePath)
            val byteArrayOutputStream = ByteArrayOutputStream()
            var data = ByteArray(2 * 1024)
            var len = -1
            while ((fileInputStream.read(data).also { len = it }) != -1) {
                byteArrayOutputStream.write(data, 0, len)
            }

            val buffer = byteArrayOutputStream.toByteArray()
            LogUtils.i(tag,buffer.size.toString()+"")
            fileInputStream.close()
            byteArrayOutputStream.close()

            //进入升级指令
            val enterCmd = byteArrayOf(0xA0.toByte(), 0x01, 0x01)
            val startCommand = CardProtocol.wrapAltApdu(enterCmd)
            var resultByte = SamUsbDevice.init.sendAndReadSAM(startCommand, 64, 300)
            // Bytes 10 and 11 hold the maximum packet length the device allows, high byte first.
            // For example, 0x01 and 0x00 give 256.
            if (resultByte.size >=10 && resultByte[9] == 0x90.toByte()) {
                val max = ((resultByte[10].toInt() shl 8) and 0xFFFF) + (resultByte[11].toInt() and 0xFF )
                LogUtils.i(tag,"升级允许的单包最大长度：${max}")
                // Chunks are 240 bytes unless the device limit is below 240, in which case they
                // drop to 48. For example, a limit of 200 gives 48-byte chunks.
                var size = 240
                if (max < size) {
                    size = 48
                }

                //计算需要分包发送的总数量
                val count: Int =
                    buffer.size / size + if ((buffer.size % size) == 0) 0 else 1
                // The chunk count is a ceiling division. For example, a 1000-byte image in
                // 240-byte chunks gives 4 full chunks plus one 40-byte chunk, so 5 in all.
                LogUtils.i(tag,"${count} 每包有效数据长度：${size}")

                var packCount = 0
                for (i in 0 until count) {
                    listener?.progress(count, i+1)
                    // The sequence byte wraps at 256, so the 257th packet carries 0 again.
                    packCount %= 256

                    //分包之后的内容数组
                    val item = buffer.copyOfRange(i * size, buffer.size.coerceAtMost((i + 1) * size))
                    LogUtils.i(tag,"${count} 当前发送包序号：${i+1} 包有效数据长度：${item.size}${packCount}")

                    // Each data packet is laid out as A0 01 02, then the sequence byte, then the
                    // chunk bytes.
                    val arrayList: ArrayList<Byte> = java.util.ArrayList()
                    arrayList.add(0xA0.toByte())
                    arrayList.add(0x01)
                    arrayList.add(0x02)
                    arrayList.add(packCount.toByte())
                    for (b in item) {
                        arrayList.add(b)
                    }
                    val command = CardProtocol.wrapAltApdu(arrayList.toByteArray())

                    var resultByte = SamUsbDevice.init.sendAndReadSAM(command, 64, 300)
                    // Any reply other than 0x90 at index 9 stops the loop. Before the early
                    // return, quitCmd is set so that finally sends the exit command.
                    if (resultByte.size >= 10 && resultByte[9] == 0x90.toByte()) {

                    } else {
                        LogUtils.e(tag,""+ BytesUtils.bytesToHexString(resultByte))
                        //退出升级
                        quitCmd = byteArrayOf(0xA0.toByte(), 0x01, 0x05)
                        return
                    }
                    packCount++
                }

                //校验值
                val checksum = CardProtocol.xorChecksum(buffer)

                //发送校验
                val arrayList = ArrayList<Byte>()
                // The verify packet is A0 01 03, then the four bytes from toPaddedReversedBytes
                // for the image length taken in reversed order, then the XOR checksum of the whole
                // image.
                arrayList.add(0xA0.toByte())
                arrayList.add(0x01)
                arrayList.add(0x03)
                for (b in CardProtocol.toPaddedReversedBytes(buffer.size, 4).reversed()) {
                    arrayList.add(b)
                }
                arrayList.add(checksum)
                val endVerifyCmd = CardProtocol.wrapAltApdu(arrayList.toByteArray())
                LogUtils.i(tag,""+ BytesUtils.bytesToHexString(endVerifyCmd))
                resultByte = SamUsbDevice.init.sendAndReadSAM(endVerifyCmd, 64, 300)
                if (resultByte.size >= 10 && resultByte[9] == 0x90.toByte()) {
                    //结束升级
                    val endCmd = byteArrayOf(0xA0.toByte(), 0x01, 0x04)
                    val endCmdc = CardProtocol.wrapAltApdu(endCmd)
                    // The end command waits 100 ms for a reply, whereas the other commands wait
                    // 300 ms.
                    resultByte = SamUsbDevice.init.sendAndReadSAM(endCmdc,64, 100)
                    if (resultByte.size < 10 || resultByte[9] != 0x90.toByte()) {
                        LogUtils.e(tag,""+ BytesUtils.bytesToHexString(resultByte))
                    } else {
                        success = true
                    }
                } else {
                    LogUtils.e(tag,""+ BytesUtils.bytesToHexString(resultByte))
                }

            } else {
                // The device refused to enter upgrade mode or gave a reply too short to hold a
                // status byte.
                LogUtils.e(tag,""+ BytesUtils.bytesToHexString(resultByte))
            }

            //退出升级
            quitCmd = byteArrayOf(0xA0.toByte(), 0x01, 0x05)
        } catch (e: Exception) {
            LogUtils.e(tag,"自动升级失败：${e.message}")
        }finally {
            //退出升级
            val quitCmdc = CardProtocol.wrapAltApdu(quitCmd)
            SamUsbDevice.init.write(quitCmdc)
            // The flag is cleared before the listener is told the upgrade is complete.
            upgrading = false
            // The duration is reported in whole seconds because of integer division. For example,
            // 65400 ms gives "65".
            val time = ((SystemClock.elapsedRealtime()-startTime)/1000).toString()+""
            LogUtils.i(tag,""+time)
            listener?.complete(success,time)
            // Deletes the image so that a later call cannot reuse it.
            val file = File(filePath)
            if (file.exists() && file.isFile) {
                file.delete()
            }
        }
    }

    /**
     * Missing keys default to empty strings, which skips the download. Parse errors are caught and
     * ignored.
     */
    fun onUpgradeMessage(context: Context,jsonStr: String) {
        try {
            LogUtils.e(tag,"自动升级推送消息："+jsonStr.toString())
            val jsonObject = JSONObject(jsonStr)
            val fileName = jsonObject.optString("fileName","")
            val downloadUrl = jsonObject.optString("downloadUrl","")
            if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(downloadUrl)) {
                downloadFile(context,fileName,downloadUrl)
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Reads the volatile flag, which is true only while doUpgrade is running.
     */
    fun isUpgrading(): Boolean{
        return upgrading
    }

}
