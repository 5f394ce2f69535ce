/*
 * Performs MIFARE Classic block reads, block writes and sector key changes on a tag taken from an
 * NFC intent, and reports progress through the inherited notifyState and the stored listener. Each
 * of the three card entry points stores the listener and intent, then calls runOperation with op 0
 * (read), 1 (write) or 2 (key change). runOperation checks that the tag supports MifareClassic. It
 * then launches IO work that authenticates the sector with the request's key before doing the
 * chosen operation, while the last two lambdas passed to launch connect and close the tag.
 * initReaderNet saves the server address and identity values into Constant and SpManager.
 */
package app.nfc.m1

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.text.TextUtils
import app.holder.ReadCardBase
import app.readcard.request.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NfcM1Reader : ReadCardBase(), SocketDataListener {

    init {
        // Creating this reader sets the global read type, so the most recently constructed reader
        // decides Constant.READCARD_TYPE.
        Constant.READCARD_TYPE = ReadCardType.NFC_M1
    }

    override fun readPassiveWithIntent(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        listener = readCardListener
        if (intent == null) {
            notifyState(StatusCode.READCARD_FAILE.code, "M1卡操作失败")
            return
        }
        this.intent = intent
        runOperation(byteArray, 0)
    }

    /**
     * op: 0 = read block, 1 = write block, 2 = change sector key
     */
    fun runOperation(byteArray: ByteArray, op: Int) {
        try {
            LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
            // If the intent carries no tag, techList stays null and the check below reports an
            // unsupported card.
            val tag: Tag? = intent?.getParcelableExtra(NfcAdapter.EXTRA_TAG)
            val techList = tag?.techList
            // The JSON is only used for logging, so a serialization failure becomes an empty
            // string and the operation goes on.
            val techJson = try {
                JsonUtils.gson.toJson(techList)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                ""
            }
            LogUtils.i(logTag, "NFC标签： " + techJson)
            if (techList == null || !techList.contains("android.nfc.tech.MifareClassic")) {
                notifyState(StatusCode.READCARD_FAILE.code, "M1卡操作不支持的类型卡")
                return
            }
            val mfc = MifareClassic.get(tag)
            RxLifeScope().launch({
                withContext(Dispatchers.IO) {
                    // Request layout: byte 0 sector, byte 1 key type (0 means key A, any other
                    // value key B), bytes 2 to 7 the six-byte key, byte 8 block offset within the
                    // sector, and bytes from 9 the write data for op 1; op 2 takes the new key
                    // from bytes 8 to 13.
                    val sectorIndex = byteArray[0]
                    val keyType = byteArray[1]
                    val psw = byteArray.copyOfRange(2, 8)
                    val block = byteArray[8]
                    LogUtils.i(
                        logTag,
                        "扇区索引：" + sectorIndex + "，块索引：" + block + "，秘钥类型：" + keyType
                    )

                    //身份认证
                    val authFlag: Boolean = if (keyType == 0.toByte()) {
                        mfc.authenticateSectorWithKeyA(sectorIndex.toInt(), psw)
                    } else {
                        mfc.authenticateSectorWithKeyB(sectorIndex.toInt(), psw)
                    }
                    // The early return from withContext skips every block access after a failed
                    // authentication.
                    if (!authFlag) {
                        notifyState(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                        notifyState(StatusCode.READCARD_FAILE.code, "M1卡认证失败")
                        return@withContext
                    }
                    if (op == 0) {
                        notifyState(StatusCode.M1_READ_START.code, StatusCode.M1_READ_START.msg)
                        val blockIndex = mfc.sectorToBlock(sectorIndex.toInt())
                        // The absolute block is the sector's first block plus the offset; on a 1K
                        // card sector 2 starts at block 8, so offset 1 reads block 9.
                        val result = mfc.readBlock(blockIndex + block.toInt())
                        // Only the read result is posted through the handler; the write and
                        // key-change statuses are sent directly from the IO context.
                        handler.post {
                            notifyState(StatusCode.M1_READ_SUCCESS.code, StatusCode.M1_READ_SUCCESS.msg)
                            notifyState(StatusCode.READCARD_SUCCESS.code, "M1卡读取成功")
                            listener?.onResultM1Data(result)
                        }
                    } else if (op == 1) {
                        notifyState(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)
                        val blockIndex = mfc.sectorToBlock(sectorIndex.toInt())
                        val writeData: ByteArray
                        // If 4 data bytes are given, the 16-byte block is filled with them
                        // followed by 12 zeros; data of 16 bytes or more is passed unchanged to
                        // writeBlock.
                        writeData = byteArray.copyOfRange(9, byteArray.size)
                        var writeData16: ByteArray
                        // a block is 16 bytes; shorter data is zero-padded
                        if (writeData.size < 16) {
                            writeData16 = ByteArray(16)
                            System.arraycopy(writeData, 0, writeData16, 0, writeData.size)
                        } else {
                            writeData16 = writeData
                        }
                        mfc.writeBlock(blockIndex + block.toInt(), writeData16)
                        notifyState(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                        notifyState(StatusCode.READCARD_SUCCESS.code, "M1卡写卡成功")
                    } else if (op == 2) {
                        notifyState(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)
                        val newPsw_6Byte = byteArray.copyOfRange(8, 14)
                        // sector trailer: key A (0..5), access bits (6..9), key B (10..15)
                        val lastIndex = (mfc.sectorToBlock(sectorIndex.toInt())
                                + mfc.getBlockCountInSector(sectorIndex.toInt()) - 1)
                        // The trailer is the sector's last block; for sector 1 on a 1K card that
                        // is 4 + 4 - 1 = 7.
                        val lastBlockData = mfc.readBlock(lastIndex)
                        val newBlockData_16 = ByteArray(16)
                        // Key type 0 puts the new key in the key A slot and keeps key B from the
                        // trailer that was read; any other type keeps key A and replaces key B.
                        when (keyType) {
                            0.toByte() -> {
                                System.arraycopy(newPsw_6Byte, 0, newBlockData_16, 0, 6)
                                System.arraycopy(lastBlockData, 10, newBlockData_16, 10, 6)
                            }

                            else -> {
                                System.arraycopy(lastBlockData, 0, newBlockData_16, 0, 6)
                                System.arraycopy(newPsw_6Byte, 0, newBlockData_16, 10, 6)
                            }
                        }
                        // The access bits are copied as read, so the sector's access conditions
                        // are written back unchanged.
                        System.arraycopy(lastBlockData, 6, newBlockData_16, 6, 4)
                        mfc.writeBlock(lastIndex, newBlockData_16)
                        notifyState(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)
                        notifyState(StatusCode.READCARD_SUCCESS.code, "M1卡改密成功")
                    } else {
                        // An op outside 0 to 2 still authenticates first and only then reports
                        // that it is unsupported.
                        notifyState(StatusCode.READCARD_FAILE.code, "暂不支持该操作")
                    }
                }
            }, { e ->
                notifyState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
                // Exceptions from the IO block, such as tag I/O errors, are reported as both
                // M1_ERROR and a general failure, with the exception message attached.
                notifyState(StatusCode.READCARD_FAILE.code, "读卡异常：" + e.message)
            }, {
                // Connects only when the tag is not already connected.
                if (!mfc.isConnected) mfc.connect()
            }, {
                // Closes only when the tag is connected.
                if (mfc.isConnected) mfc.close()
            })
        } catch (e: Exception) {
            // This catch covers synchronous failures before or during the launch call, not errors
            // raised inside the coroutine.
            notifyState(StatusCode.READCARD_FAILE.code, "M1卡操作失败," + e.message)
        }
    }

    override fun sendApduRaw(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        listener = readCardListener
        if (intent == null) {
            notifyState(StatusCode.READCARD_FAILE.code, "M1卡操作失败")
            return
        }
        this.intent = intent
        // The raw APDU entry point maps to op 2, the sector key change.
        runOperation(byteArray, 2)
    }

    override fun readCardStop() {
        LogUtils.i(logTag, "读卡关闭")
        ready = true
        SocketManager.close()
        // cancel(true) may interrupt a pending task that is still running; a task that has already
        // finished is left alone.
        if (pendingTask != null && !(pendingTask!!.isDone)) {
            pendingTask!!.cancel(true)
        }
        // With the listener cleared, a read result posted later reaches no callback, because it is
        // delivered through listener?.
        listener = null
    }

    override fun sendApduReadCard(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        listener = readCardListener
        if (intent == null) {
            notifyState(StatusCode.READCARD_FAILE.code, "M1卡操作失败")
            return
        }
        this.intent = intent
        // This entry point maps to op 1, a block write.
        runOperation(byteArray, 1)
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        var statusCode: StatusCode? = null
        val deviceId = DevicesUtils.getDeviceId(context)
        // Without a device ID, initialization fails and nothing is stored.
        if (TextUtils.isEmpty(deviceId)) {
            statusCode = StatusCode.ININ_FAILE
        } else {
            // The address is saved only when both ip and port are given; otherwise the previously
            // stored values stay.
            if (ip.isNotEmpty() && port != 0) {
                Constant.SOCKETIP = ip
                Constant.PORT = port
                SpManager.serviceIp = ip
                SpManager.servicePort = port
            }
            SpManager.token = ""
            // The identity string joins appid, a fixed "nfc" and the device ID; appid "a1" with
            // device "d9" gives "a1&nfc&d9".
            Constant.SNH = "$appid&nfc&$deviceId"
            SpManager.SNH = Constant.SNH
            SpManager.appid = appid
            SpManager.deviceId = deviceId
            statusCode = StatusCode.ININ_OK
        }
        // Both branches assign statusCode, so it is never null when it is reported here.
        initListener.onResponse(statusCode.code)
    }
}
