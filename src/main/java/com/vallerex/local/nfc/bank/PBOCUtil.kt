package com.vallerex.local.nfc.bank

import android.nfc.tech.IsoDep
import com.vallerex.utils.BytesUtils
import java.nio.charset.Charset

/**
 * PBOC (EMV) bank-card reading over any APDU channel: the payment application from the PPSE, its
 * card number and holder data from the records the AFL names, and the transaction log.
 */
class PBOCUtil(private val transceiver: TransceiveApdu) {

    interface TransceiveApdu {
        fun transceive(data: ByteArray): ByteArray?
    }

    constructor(isoDep: IsoDep) : this(object : TransceiveApdu {
        override fun transceive(data: ByteArray): ByteArray? = try {
            if (!isoDep.isConnected) isoDep.connect()
            isoDep.transceive(data)
        } catch (e: Exception) {
            null
        }
    })

    /** Tags of the selected application's FCI (PDOL, log entry). */
    private var fci: Map<Int, ByteArray> = emptyMap()

    /**
     * Selects the first application of the PPSE directory that answers the SELECT; its index in
     * the directory, or -1 when there is none.
     */
    fun pbocAppSelect(): Int {
        val ppse = send(select("2PAY.SYS.DDF01".toByteArray())) ?: return -1
        findAll(ppse, 0x4F).forEachIndexed { index, aid ->
            val reply = send(select(aid))
            if (reply != null) {
                fci = tags(reply)
                return index
            }
        }
        return -1
    }

    /**
     * Card number, expiry date, holder name and the holder's certificate (ID document) number and
     * type of the selected application, read from the records its AFL names. Missing ones are left
     * out.
     */
    fun pbocCertificateNum(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        val found = HashMap<Int, ByteArray>()
        for (record in readAflRecords()) {
            found.putAll(tags(record))
        }
        val track2 = found[0x57]?.let { BytesUtils.bytesToHexString(it) }
        val pan = found[0x5A]?.let { BytesUtils.bytesToHexString(it).trimEnd('F', 'f') }
            ?: track2?.substringBefore('D')
        pan?.let { map["cardNo"] = it }
        val expiry = found[0x5F24]?.let { BytesUtils.bytesToHexString(it).take(4) }
            ?: track2?.substringAfter('D', "")?.take(4)?.takeIf { it.length == 4 }
        expiry?.let { map["expiryDate"] = it }
        found[0x5F20]?.let { map["name"] = String(it, GBK).trim() }
        found[0x9F61]?.let { map["certificateNum"] = String(it, GBK).trim() }
        found[0x9F62]?.let { map["certificateType"] = BytesUtils.bytesToHexString(it) }
        return map
    }

    /**
     * The transaction log of the selected application, newest first, one map per entry (date,
     * time, amount, type, currency, country, merchant; other fields under their hex tag).
     */
    fun pbocGetTransDetail(): List<Map<String, String>> {
        val list = ArrayList<Map<String, String>>()
        val logEntry = fci[0x9F4D] ?: return list
        if (logEntry.size < 2) return list
        val format = send(byteArrayOf(0x80.toByte(), 0xCA.toByte(), 0x9F.toByte(), 0x4F, 0x00))
            ?.let { tags(it)[0x9F4F] } ?: return list
        val dol = parseDol(format)
        val sfi = logEntry[0].toInt() and 0xFF
        for (record in 1..(logEntry[1].toInt() and 0xFF)) {
            val data = readRecord(sfi, record) ?: break
            val entry = LinkedHashMap<String, String>()
            var offset = 0
            for ((tag, length) in dol) {
                if (offset + length > data.size) break
                val value = data.copyOfRange(offset, offset + length)
                offset += length
                when (tag) {
                    0x9A -> entry["date"] = BytesUtils.bytesToHexString(value)
                    0x9F21 -> entry["time"] = BytesUtils.bytesToHexString(value)
                    0x9F02 -> entry["amount"] = amount(value)
                    0x9C -> entry["type"] = BytesUtils.bytesToHexString(value)
                    0x5F2A -> entry["currency"] = BytesUtils.bytesToHexString(value)
                    0x9F1A -> entry["country"] = BytesUtils.bytesToHexString(value)
                    0x9F4E -> entry["merchant"] = String(value, GBK).trim { it <= ' ' }
                    else -> entry[Integer.toHexString(tag).uppercase()] = BytesUtils.bytesToHexString(value)
                }
            }
            list.add(entry)
        }
        return list
    }

    /** GET PROCESSING OPTIONS with a zero-filled PDOL, then every record of its AFL. */
    private fun readAflRecords(): List<ByteArray> {
        val pdolLength = fci[0x9F38]?.let { parseDol(it).sumOf { d -> d.second } } ?: 0
        val gpo = byteArrayOf(0x80.toByte(), 0xA8.toByte(), 0, 0, (pdolLength + 2).toByte(), 0x83.toByte(),
            pdolLength.toByte()) + ByteArray(pdolLength) + byteArrayOf(0)
        val reply = send(gpo) ?: return emptyList()
        // Format 1 (tag 80) holds the 2-byte AIP and then the AFL; format 2 (tag 77) holds tag 94.
        val afl = if (reply[0] == 0x80.toByte()) {
            tags(reply)[0x80]?.let { it.copyOfRange(2, it.size) }
        } else {
            tags(reply)[0x94]
        } ?: return emptyList()
        val records = ArrayList<ByteArray>()
        var i = 0
        while (i + 4 <= afl.size) {
            val sfi = (afl[i].toInt() and 0xFF) shr 3
            for (record in (afl[i + 1].toInt() and 0xFF)..(afl[i + 2].toInt() and 0xFF)) {
                readRecord(sfi, record)?.let { records.add(it) }
            }
            i += 4
        }
        return records
    }

    private fun readRecord(sfi: Int, record: Int): ByteArray? =
        send(byteArrayOf(0x00, 0xB2.toByte(), record.toByte(), ((sfi shl 3) or 4).toByte(), 0x00))
            ?.let { reply -> if (reply[0] == 0x70.toByte()) tags(reply)[0x70] ?: reply else reply }

    private fun select(name: ByteArray): ByteArray =
        byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, name.size.toByte()) + name + byteArrayOf(0x00)

    /** The reply without its status word, or null unless it ends in 90 00. */
    private fun send(apdu: ByteArray): ByteArray? {
        val reply = transceiver.transceive(apdu) ?: return null
        if (reply.size < 2 || reply[reply.size - 2] != 0x90.toByte() || reply[reply.size - 1] != 0x00.toByte()) {
            return null
        }
        return reply.copyOfRange(0, reply.size - 2)
    }

    private fun amount(bcd: ByteArray): String {
        val cents = BytesUtils.bytesToHexString(bcd).trimStart('0').ifEmpty { "0" }.toLong()
        return "%d.%02d".format(cents / 100, cents % 100)
    }

    /** Every TLV of data, constructed ones with their content also walked; the first of a tag wins. */
    private fun tags(data: ByteArray): Map<Int, ByteArray> {
        val map = LinkedHashMap<Int, ByteArray>()
        walk(data) { tag, value -> map.putIfAbsent(tag, value) }
        return map
    }

    private fun findAll(data: ByteArray, wanted: Int): List<ByteArray> {
        val list = ArrayList<ByteArray>()
        walk(data) { tag, value -> if (tag == wanted) list.add(value) }
        return list
    }

    private fun walk(data: ByteArray, visit: (Int, ByteArray) -> Unit) {
        var i = 0
        while (i < data.size) {
            val first = data[i].toInt() and 0xFF
            if (first == 0x00 || first == 0xFF) {
                i++
                continue
            }
            var tag = first
            i++
            if ((first and 0x1F) == 0x1F) {
                while (i < data.size) {
                    val b = data[i++].toInt() and 0xFF
                    tag = (tag shl 8) or b
                    if ((b and 0x80) == 0) break
                }
            }
            if (i >= data.size) return
            var length = data[i++].toInt() and 0xFF
            if ((length and 0x80) != 0) {
                val count = length and 0x7F
                length = 0
                repeat(count) { length = (length shl 8) or (data[i++].toInt() and 0xFF) }
            }
            if (i + length > data.size) return
            val value = data.copyOfRange(i, i + length)
            visit(tag, value)
            if ((first and 0x20) != 0) walk(value, visit)
            i += length
        }
    }

    /** A data object list: (tag, length) pairs. */
    private fun parseDol(dol: ByteArray): List<Pair<Int, Int>> {
        val list = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i < dol.size) {
            var tag = dol[i++].toInt() and 0xFF
            if ((tag and 0x1F) == 0x1F) {
                while (i < dol.size) {
                    val b = dol[i++].toInt() and 0xFF
                    tag = (tag shl 8) or b
                    if ((b and 0x80) == 0) break
                }
            }
            if (i >= dol.size) break
            list.add(tag to (dol[i++].toInt() and 0xFF))
        }
        return list
    }

    private companion object {
        val GBK: Charset = Charset.forName("GBK")
    }
}
