/*
 * Reads a social security card over ISO-DEP APDUs. readCard selects the card application, builds
 * an ATR string from the historical bytes, then calls readCardDetails, which puts EF05 record
 * fields into a JSONObject that is passed to the listener. readCardDetails and fillCardInfo run
 * the same sequence: select the application, select EF05, then read each record. The first sends
 * through NfcApduTransceiver on the shared isoDep field, the second through a caller-supplied
 * Transceiver. Each record's first byte picks its JSON key, and isResponseOk gates every step.
 */
package app.nfc.socialcard

import android.nfc.tech.IsoDep
import app.nfc.m1.NfcApduTransceiver
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import org.json.JSONObject

object SocialCardReader {
    /**
     * readCard assigns this handle and readCardDetails dereferences it with !!, so readCardDetails
     * throws NullPointerException if called before readCard.
     */
    var isoDep: IsoDep? = null

    /** EF06 命令 (00B2...) */
    val ef06Commands = arrayOf(
        "00B20A0003",
        "00B20B0003",
        "00B20D0006",
        "00B2080014",
        "00B2090020"
    )

    /** EF05 公共命令 (00B2...) */
    val ef05Commands = arrayOf(
        "00B2010012",
        "00B2020003",
        "00B2030006",
        "00B2050006",
        "00B2060006",
        "00B207000B"
    )

    /**
     * 社保卡详细信息读取
     */
    fun readCardDetails(json: JSONObject, readEf06: Boolean) {
        // 1. 选择社保卡应用 (00A404000F...)
        val selectCmd = BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
        val resp = NfcApduTransceiver.transceive(isoDep!!, selectCmd)

        // If the application select fails, the method returns with json untouched.
        if (!isResponseOk(resp)) return

        // 2. 读取 EF05 公共信息
        val ef05Select = BytesUtils.hexStringToBytes("00A4020002EF05")
        if (!isResponseOk(NfcApduTransceiver.transceive(isoDep!!, ef05Select))) return

        for (cmd in ef05Commands) {
            val apdu = BytesUtils.hexStringToBytes(cmd)
            val r = NfcApduTransceiver.transceive(isoDep!!, apdu)
            // The field value runs from index 2 up to size - 2, dropping two leading bytes and the
            // trailing status word, so a 10-byte response yields bytes 2 to 7; under 4 bytes the
            // record is skipped.
            if (r == null || r.size < 4 || !isResponseOk(r)) continue

            // Records whose tag has no branch below are ignored.
            val tag = r[0].toInt()
            // 按记录首字节的标签解析字段
            when (tag) {
                // identifier, startTime and endTime are stored as hex text of the raw bytes, while
                // cardType, canonicalVersion and cardNum are decoded as UTF-8 by Kotlin's
                // String(ByteArray).
                0x01 -> json.put("identifier", BytesUtils.bytesToHexString(r.copyOfRange(2, r.size - 2)))
                0x02 -> json.put("cardType", String(r.copyOfRange(2, r.size - 2)))
                0x03 -> json.put("canonicalVersion", String(r.copyOfRange(2, r.size - 2)))
                0x05 -> json.put("startTime", BytesUtils.bytesToHexString(r.copyOfRange(2, r.size - 2)))
                0x06 -> json.put("endTime", BytesUtils.bytesToHexString(r.copyOfRange(2, r.size - 2)))
                0x07 -> json.put("cardNum", String(r.copyOfRange(2, r.size - 2)))
            }
        }

        // 3. 读取 EF06 私有信息（readEf06 为 true 时才读取）
        if (readEf06) {
            val ef06Select = BytesUtils.hexStringToBytes("00A4020002EF06")
            val selectEf06Resp = NfcApduTransceiver.transceive(isoDep!!, ef06Select)

            // If EF06 cannot be selected, json keeps only the EF05 fields.
            if (isResponseOk(selectEf06Resp)) {
                for (cmd in ef06Commands) {
                    val apdu = BytesUtils.hexStringToBytes(cmd)
                    val r = NfcApduTransceiver.transceive(isoDep!!, apdu)

                    if (r == null || r.size < 4 || !isResponseOk(r)) continue

                    // 解析结果未被使用
                    when (r[0].toInt()) {
                        0x08 -> "社会保障号码：".plus(String(r.copyOfRange(2, r.size - 2)))
                        0x09 -> "姓名：".plus(String(r.copyOfRange(2, r.size - 2)))
                        0x0A -> "性别：".plus(String(r.copyOfRange(2, r.size - 2)))
                        0x0B -> StringBuilder("民族：").append(BytesUtils.bytesToHexString(r.copyOfRange(2, r.size - 2))).toString()
                        0x0D -> StringBuilder("出生日期：").append(BytesUtils.bytesToHexString(r.copyOfRange(2, r.size - 2))).toString()
                    }
                }
            }
        }
    }

    fun isResponseOk(resp: ByteArray?): Boolean {
        if (resp == null) return false
        // A trailing 90 00 is the ISO 7816 success status word; otherwise the whole response is
        // accepted if its hex contains the same sequence as the data field of the application
        // select command.
        if (resp.size >= 2 && resp[resp.size - 2] == 0x90.toByte() && resp[resp.size - 1] == 0x00.toByte()) {
            return true
        }
        // 检查社保卡特征字
        return BytesUtils.bytesToHexString(resp).contains("0F7378312E73682EC9E7BBE1B1A3D5CF")
    }

    /**
     * Lets fillCardInfo run over any channel that returns the raw response or null.
     */
    interface Transceiver {
        fun transceive(data: ByteArray): ByteArray?
    }

    /**
     * 从社保卡 EF05 读取基础字段并写入 json。
     * 内部异常都被吞掉，此时仍返回 true。
     */
    fun fillCardInfo(json: JSONObject, transceiver: Transceiver): Boolean {
        // Returns false only when the application or EF05 select fails; fields put before an
        // exception stay in json.
        return try {
            val selectCmd = BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
            if (!isResponseOk(transceiver.transceive(selectCmd))) return false
            val ef05Select = BytesUtils.hexStringToBytes("00A4020002EF05")
            if (!isResponseOk(transceiver.transceive(ef05Select))) return false
            for (cmd in ef05Commands) {
                val apdu = BytesUtils.hexStringToBytes(cmd)
                // A null response skips just this record, not the rest of the loop.
                val r = transceiver.transceive(apdu) ?: continue
                if (r.size < 4 || !isResponseOk(r)) continue
                when (r[0].toInt()) {
                    0x01 -> json.put("identifier", BytesUtils.bytesToHexString(r.copyOfRange(2, r.size - 2)))
                    0x02 -> json.put("cardType", String(r.copyOfRange(2, r.size - 2)))
                    0x03 -> json.put("canonicalVersion", String(r.copyOfRange(2, r.size - 2)))
                    0x05 -> json.put("startTime", BytesUtils.bytesToHexString(r.copyOfRange(2, r.size - 2)))
                    0x06 -> json.put("endTime", BytesUtils.bytesToHexString(r.copyOfRange(2, r.size - 2)))
                    0x07 -> json.put("cardNum", String(r.copyOfRange(2, r.size - 2)))
                }
            }
            true
        } catch (e: Exception) {
            true
        }
    }

    fun readCard(isoDep: IsoDep, readCardListener: ReadCardListener): Boolean {
        this.isoDep = isoDep

        val selectCommand = BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
        val selectResponse = NfcApduTransceiver.transceive(isoDep, selectCommand)

        // An NFC-B card has no historical bytes (null): its ATR is empty
        val histBytes = isoDep.historicalBytes ?: ByteArray(0)
        // With 13 or more historical bytes only the last 13 are kept, so 15 bytes keep indices 2
        // to 14; 12 or fewer are used whole.
        val atr = if (histBytes.size > 12) {
            BytesUtils.bytesToHexString(histBytes.copyOfRange(histBytes.size - 13, histBytes.size))
        } else {
            BytesUtils.bytesToHexString(histBytes)
        }

        // A failed select returns false without calling the listener.
        return if (isResponseOk(selectResponse)) {
            // An empty ATR still returns true after reporting a read failure.
            if (!atr.isNullOrEmpty()) {
                // 先读 ATR
                val json = JSONObject()
                json.put("atrNum", atr)
                
                // 这里只读 EF05 信息，并拼入 json
                readCardDetails(json, false)
                
                readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                // The listener receives the JSON text as card data, tagged with the CARD_SB code.
                readCardListener.onReadICCardSuccess(json.toString(), StatusCode.CARD_SB.code)
            } else {
                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            }
            true
        } else {
            false
        }
    }
}
