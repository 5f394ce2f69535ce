/*
 * Builds and checks the byte frames of a card reader link, and turns their payloads into card,
 * fingerprint and SAM id results. A frame is a five-byte header (HEADER or ALT_HEADER), a two-byte
 * big-endian length that counts the body plus one, the body, and an XOR byte over the length and
 * body. The wrap functions build such frames, and isValidFrame and splitResponse check and split
 * them. parseCardResponse cuts a read response into identity, photo and fingerprint slices for
 * parseCardData, which reads fixed character fields chosen by a type character. The object holds
 * no mutable state, and splitResponse, parseCardResponse, parseCardData, parseFingerPrints and
 * parseSamId catch exceptions and return null, a list or "" instead of throwing.
 */
package card.reader.sam.usb

import android.os.SystemClock
import com.vallerex.bean.FingerPrintData
import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.NationDeal

internal object CardProtocol {
    /**
     * Prepended by wrapApdu and wrapApduWithPrefix and compared by hasHeader. isValidFrame and
     * parseCardResponse use HEADER.size as the offset of the length field, while other indexes are
     * hard-coded, so the marker must stay five bytes long.
     */
    val HEADER: ByteArray = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69.toByte())
    /**
     * Accepted by isValidFrame alongside HEADER and prepended by wrapAltApdu; it has the same
     * size, so offsets derived from HEADER.size hold for both.
     */
    val ALT_HEADER: ByteArray = byteArrayOf(0xCC.toByte(), 0xCC.toByte(), 0xCC.toByte(), 0x96.toByte(), 0x69.toByte())

    /**
     * wrapApduWithPrefix places these three bytes between the length field and the caller's bytes.
     */
    val INFO_COMMAND: ByteArray = byteArrayOf(0xF0.toByte(), 0x43.toByte(), 0x00.toByte())

    /**
     * This frame and the three below use the layout wrapApdu builds: header, two length bytes,
     * body and a final XOR over the length and body. Changing a body byte means recomputing both
     * the length and the last byte.
     */
    val READ_ID_CARD_COMMAND: ByteArray = byteArrayOf(
        0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69.toByte(),
        0x00.toByte(), 0x03.toByte(), 0x20.toByte(), 0x01.toByte(), 0x22.toByte(),
    )

    val READ_PHOTO_COMMAND: ByteArray = byteArrayOf(
        0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69.toByte(),
        0x00.toByte(), 0x03.toByte(), 0x20.toByte(), 0x02.toByte(), 0x21.toByte(),
    )

    val READ_FINGER_COMMAND: ByteArray = byteArrayOf(
        0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69.toByte(),
        0x00.toByte(), 0x03.toByte(), 0x30.toByte(), 0x01.toByte(), 0x32.toByte(),
    )

    val SELECT_CARD_COMMAND: ByteArray = byteArrayOf(
        0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69.toByte(),
        0x00.toByte(), 0x05.toByte(), 0xF0.toByte(), 0x41.toByte(), 0xFF.toByte(),
        0x0F.toByte(), 0x44.toByte(),
    )

    /**
     * Same layout, built as wrapAltApdu would, under ALT_HEADER.
     */
    val SELECT_APP_COMMAND: ByteArray = byteArrayOf(
        0xCC.toByte(), 0xCC.toByte(), 0xCC.toByte(), 0x96.toByte(), 0x69.toByte(),
        0x00.toByte(), 0x05.toByte(), 0xF0.toByte(), 0x41.toByte(), 0xFF.toByte(),
        0x04.toByte(), 0x4F.toByte(),
    )

    /**
     * Carries no header, length or checksum of its own, so isValidFrame rejects it as it stands.
     */
    val SELECT_APPLET_COMMAND: ByteArray = byteArrayOf(
        0x00.toByte(), 0xA4.toByte(), 0x04.toByte(), 0x0C.toByte(),
        0x07.toByte(), 0xA0.toByte(), 0x00.toByte(), 0x00.toByte(),
        0x02.toByte(), 0x47.toByte(), 0x10.toByte(), 0x01.toByte(),
    )

    /**
     * Object properties initialise in textual order, and wrapApdu reads HEADER. This line must
     * stay below HEADER, or HEADER would still be null here and initialising the object would
     * fail.
     */
    val WRAPPED_SELECT_COMMAND: ByteArray = wrapApdu(byteArrayOf(0x12.toByte(), 0xFF.toByte()))

    /**
     * Returns false for arrays shorter than five bytes instead of throwing. Only the first five
     * bytes are compared, so a longer buffer that starts with the marker matches.
     */
    fun hasHeader(data: ByteArray): Boolean =
        data.size >= 5 &&
            HEADER[0] == data[0] &&
            HEADER[1] == data[1] &&
            HEADER[2] == data[2] &&
            HEADER[3] == data[3] &&
            HEADER[4] == data[4]

    /**
     * Same test against ALT_HEADER; isValidFrame accepts a buffer that passes either one.
     */
    fun hasAltHeader(data: ByteArray): Boolean =
        data.size >= 5 &&
            ALT_HEADER[0] == data[0] &&
            ALT_HEADER[1] == data[1] &&
            ALT_HEADER[2] == data[2] &&
            ALT_HEADER[3] == data[3] &&
            ALT_HEADER[4] == data[4]

    // Frame layout: header, 2-byte length, body, XOR checksum over length and body
    fun wrapApdu(apdu: ByteArray): ByteArray {
        // The length counts the trailing checksum byte as well, hence the +1: a 2-byte APDU gives
        // 3, which toHexBytes encodes as 00 03.
        val lenAndBody = toHexBytes(apdu.size + 1) + apdu
        val xor = xorChecksum(lenAndBody)
        return HEADER + lenAndBody + xor
    }

    fun wrapAltApdu(apdu: ByteArray): ByteArray {
        val lenAndBody = toHexBytes(apdu.size + 1) + apdu
        val xor = xorChecksum(lenAndBody)
        return ALT_HEADER + lenAndBody + xor
    }

    fun wrapApduWithPrefix(apdu: ByteArray): ByteArray {
        // The length adds 3 for INFO_COMMAND and 1 for the checksum. A 5-byte APDU gives length 9
        // and a 16-byte frame (5 header, 2 length, 3 prefix, 5 APDU, 1 checksum).
        val lenAndBody = toHexBytes(apdu.size + 4) + INFO_COMMAND + apdu
        val xor = xorChecksum(lenAndBody)
        return HEADER + lenAndBody + xor
    }

    /**
     * Folds every byte with XOR, starting from the first; an empty array yields 0. For example, 00
     * 02 12 gives 0x10.
     */
    fun xorChecksum(bytes: ByteArray): Byte {
        if (bytes.isEmpty()) return 0
        var result = bytes[0]
        for (i in 1 until bytes.size) {
            result = (result.toInt() xor bytes[i].toInt()).toByte()
        }
        return result
    }

    /**
     * Zero-pads the hex text to four digits, so values below 65536 become two big-endian bytes: 3
     * becomes "0003", and 300 becomes "12c", then "012c", then 01 2C. From 65536 up the text keeps
     * five or more digits and is not trimmed.
     */
    fun toHexBytes(value: Int): ByteArray {
        var hex = Integer.toHexString(value)
        if (value < 16) {
            hex = "000$hex"
        } else if (value < 256) {
            hex = "00$hex"
        } else if (hex.length < 4) {
            hex = "0$hex"
        }
        return BytesUtils.hexStringToBytes(hex)
    }

    /**
     * Pads the hex text to byteCount*2 digits, converts it, then reverses it for little-endian
     * order. 300 with byteCount 4 becomes "0000012c", then 00 00 01 2C, then 2C 01 00 00. Longer
     * text is not cut, so the result can exceed byteCount bytes.
     */
    fun toPaddedReversedBytes(value: Int, byteCount: Int): ByteArray {
        var hex = Integer.toHexString(value)
        val targetLength = byteCount * 2
        if (hex.length < targetLength) {
            hex = hex.padStart(targetLength, '0')
        }
        return BytesUtils.hexStringToBytes(hex).reversedArray()
    }

    fun isValidFrame(data: ByteArray): Boolean {
        // Ten bytes is the smallest frame that reaches the first body byte: 5 header, 2 length and
        // at least the indexes 7 to 9.
        if (data.size < HEADER.size + 5 || (!hasHeader(data) && !hasAltHeader(data))) return false
        // Here declaredLength is the whole frame size: 7 plus the length field. A field of 00 03
        // means 10 bytes, with the checksum at index 9. Bytes past this size are ignored.
        val declaredLength = (data[5].toInt() and 0xFF shl 8 and 0xFFFF) + (data[6].toInt() and 0xFF) + 7

        if (data.size < declaredLength) return false

        val actualChecksumIndex = declaredLength - 1
        val actualChecksum = data[actualChecksumIndex]
        // XOR runs from the length field up to, but not including, the checksum, matching what the
        // wrap functions computed.
        val calculatedChecksum = xorChecksum(data.copyOfRange(HEADER.size, actualChecksumIndex))
        return actualChecksum == calculatedChecksum
    }

    /**
     * Returns the three bytes after the length field as the status part and the bytes from index
     * 10 up to the checksum as the body. It returns null for an invalid frame, a length under 4 or
     * any exception.
     */
    fun splitResponse(data: ByteArray): Pair<ByteArray, ByteArray>? =
        try {
            if (!isValidFrame(data)) {
                null
            } else {
                val declaredLength = (data[5].toInt() and 0xFF shl 8 and 0xFFFF) + (data[6].toInt() and 0xFF)
                // A length under 4 cannot hold the three status bytes plus the checksum.
                if (declaredLength < 4) {
                    null
                } else {
                    // This is the checksum's index, used as an exclusive end so the checksum stays
                    // out of the body. Length 4 gives 10 and an empty body; length 10 gives a body
                    // at indexes 10 to 15.
                    val totalDataLength = declaredLength + 7 - 1
                    val status = data.copyOfRange(7, 10)
                    val body = if (totalDataLength <= 10) {
                        ByteArray(0)
                    } else {
                        data.copyOfRange(10, totalDataLength)
                    }
                    status to body
                }
            }
        } catch (_: Exception) {
            null
        }

    /**
     * Reads the length field at 5–6, the identity length at 10–11 and the photo length at 12–13,
     * then cuts the slices that follow in identity, photo, fingerprint order. startTime is passed
     * through to parseCardData.
     */
    fun parseCardResponse(data: ByteArray, startTime: Long): IdCardData? =
        try {
            val totalReadLength = (data[5].toInt() and 0xFF shl 8 and 0xFFFF) + (data[6].toInt() and 0xFF)
            // Rejects only a buffer holding more bytes than 7 plus the length field. A shorter
            // buffer is not turned away here.
            if (totalReadLength < data.size - HEADER.size - 2) {
                null
            } else {
                val identityLength = (data[10].toInt() and 0xFF shl 8 and 0xFFFF) + (data[11].toInt() and 0xFF)
                val photoLength = (data[12].toInt() and 0xFF shl 8 and 0xFFFF) + (data[13].toInt() and 0xFF)
                // What the length covers beyond status (3), the two length words (4), identity and
                // photo is left for fingerprint data and the checksum. Without fingerprints this
                // is 1, so the test below picks the layout. With identity 100 and photo 200, a
                // length of 308 gives 1, so identity starts at 14. A length of 410 (adding a
                // 2-byte length and 100 fingerprint bytes) gives 103, so identity starts at 16.
                val fingerprintLength = totalReadLength - 3 - 4 - identityLength - photoLength
                // Stays 0 unless the fingerprint layout is chosen, and 0 makes the fingerprint
                // slice below empty.
                var fingerPrintInfoLength = 0

                // With fingerprint data present, a 2-byte fingerprint length precedes the identity data
                val identityData = try {
                    if (fingerprintLength >= 3) {
                        fingerPrintInfoLength = (data[14].toInt() and 0xFF shl 8 and 0xFFFF) + (data[15].toInt() and 0xFF)
                        BytesUtils.subBytesByCount(data, 16, identityLength)
                    } else {
                        BytesUtils.subBytesByCount(data, 14, identityLength)
                    }
                } catch (_: Exception) {
                    ByteArray(0)
                }

                // Photo bytes follow identity with the same 14 or 16 start; a failed slice gives
                // an empty photo instead of aborting the parse.
                val photoData = if (fingerprintLength >= 3) {
                    try {
                        BytesUtils.subBytesByCount(data, identityLength + 16, photoLength)
                    } catch (_: Exception) {
                        ByteArray(0)
                    }
                } else {
                    try {
                        BytesUtils.subBytesByCount(data, identityLength + 14, photoLength)
                    } catch (_: Exception) {
                        ByteArray(0)
                    }
                }

                val fingerprintData = try {
                    if (fingerPrintInfoLength > 0) {
                        // Fingerprint bytes start after the 16-byte prefix, identity and photo.
                        BytesUtils.subBytesByCount(data, identityLength + 16 + photoLength, fingerPrintInfoLength)
                    } else {
                        ByteArray(0)
                    }
                } catch (_: Exception) {
                    ByteArray(0)
                }

                // Returns null when parseCardData matches no card type.
                parseCardData(identityData, photoData, fingerprintData, startTime)
            }
        } catch (exception: Exception) {
            LogUtils.e("readcard", "------------读取卡片失败：" + exception.message)
            null
        }

    /**
     * The identity bytes are decoded as UTF-16LE, so every index below counts 2-byte characters.
     * Text too short for a branch's ranges makes substring throw, and the catch returns null.
     * distime is measured with SystemClock.elapsedRealtime, so startTime must come from that
     * clock.
     */
    fun parseCardData(
        pucCHMsg: ByteArray,
        pucPHMsg: ByteArray,
        pucFPMsg: ByteArray,
        startTime: Long,
    ): IdCardData? =
        try {
            // A photo that cannot be decoded only leaves the bitmap null.
            val bitmap = try {
                ImageUtil.getBitmap(pucPHMsg)
            } catch (_: Exception) {
                null
            }
            val decodedText = String(pucCHMsg, Charsets.UTF_16LE)
            // Character 124 picks the layout. Whitespace there trims to "", which is handled like
            // "0".
            val cardType = decodedText.substring(124, 125).trim()
            val parsedCard = when (cardType) {
                "J" -> {
                    val name = decodedText.substring(0, 15).trim()
                    val gender = decodedText.substring(15, 16).trim()
                    // Any value other than "1", including a blank one, gives the second label.
                    val gender01 = if (gender == "1") "男" else "女"
                    var nation = ""
                    try {
                        // A non-numeric code or a failed lookup leaves nation empty without
                        // aborting the card.
                        nation = NationDeal.decodeNation(decodedText.substring(16, 18).trim().toInt())
                    } catch (_: Exception) {
                    }
                    val birthday = decodedText.substring(18, 26).trim()
                    val address = decodedText.substring(26, 61).trim()
                    val idNumber = decodedText.substring(61, 79).trim()
                    val issuer = decodedText.substring(79, 94).trim()
                    val startDate = decodedText.substring(94, 102).trim()
                    val endDate = decodedText.substring(102, 110).trim()
                    // Beyond the layout shared with "0", this branch reads characters 110–121;
                    // characters 121–124 are not read.
                    val passCheckId = decodedText.substring(110, 119).trim()
                    val issuesNumber = decodedText.substring(119, 121).trim()
                    IdCardData(
                        address,
                        birthday,
                        "",
                        endDate,
                        idNumber,
                        pucPHMsg,
                        issuer,
                        "",
                        name,
                        nation,
                        gender01,
                        startDate,
                        StatusCode.CARD_IDCARD_GAT.code,
                        "",
                        cardType,
                        "", "", "", "", "", "", "",
                        passCheckId,
                        issuesNumber,
                    ).also {
                        it.bitmap = bitmap
                        it.distime = SystemClock.elapsedRealtime() - startTime
                    }
                }

                "I" -> {
                    // This layout gives the English name the first 60 characters, and the fields
                    // run on without gaps up to character 124.
                    val nameEnglish = decodedText.substring(0, 60).trim()
                    val gender = decodedText.substring(60, 61).trim()
                    val gender01 = if (gender == "1") "男" else "女"
                    val idNumber = decodedText.substring(61, 76).trim()
                    val nationality = decodedText.substring(76, 79).trim()
                    val nameChinese = decodedText.substring(79, 94).trim()
                    val termStart = decodedText.substring(94, 102).trim()
                    val termEnd = decodedText.substring(102, 110).trim()
                    val birthday = decodedText.substring(110, 118).trim()
                    val cardVersion = decodedText.substring(118, 120).trim()
                    val issuer = decodedText.substring(120, 124).trim()
                    IdCardData(
                        "",
                        birthday,
                        "",
                        termEnd,
                        idNumber,
                        pucPHMsg,
                        issuer,
                        "",
                        "",
                        "",
                        gender01,
                        termStart,
                        StatusCode.CARD_IDCARD_FOREIGN_OLD.code,
                        "",
                        cardType,
                        "",
                        nameChinese,
                        nameEnglish,
                        "",
                        nationality,
                        "",
                        cardVersion,
                        "",
                        "",
                    ).also {
                        it.bitmap = bitmap
                        it.distime = SystemClock.elapsedRealtime() - startTime
                    }
                }

                "Y" -> {
                    val nameChinese = decodedText.substring(0, 15).trim()
                    val gender = decodedText.substring(15, 16).trim()
                    val gender01 = if (gender == "1") "男" else "女"
                    var renewalNumber = 0
                    try {
                        // An unparsable value leaves 0, which is passed on as "0".
                        renewalNumber = decodedText.substring(16, 18).trim().toInt()
                    } catch (_: Exception) {
                    }
                    val birthday = decodedText.substring(18, 26).trim()
                    val nameEnglish = decodedText.substring(26, 61).trim()
                    val idNumber = decodedText.substring(61, 79).trim()
                    val startDate = decodedText.substring(94, 102).trim()
                    val endDate = decodedText.substring(102, 110).trim()
                    val nameEnglishAdd = decodedText.substring(110, 121).trim()
                    val nationality = decodedText.substring(121, 124).trim()
                    // Reads past the type character, so this branch needs at least 128 characters
                    // of text. Characters 79–94 are not read in this layout.
                    val historicalNumber = decodedText.substring(125, 128).trim()
                    IdCardData(
                        "",
                        birthday,
                        "",
                        endDate,
                        idNumber,
                        pucPHMsg,
                        "",
                        "",
                        "",
                        "",
                        gender01,
                        startDate,
                        StatusCode.CARD_IDCARD_FOREIGN.code,
                        "",
                        cardType,
                        historicalNumber,
                        nameChinese,
                        nameEnglish,
                        nameEnglishAdd,
                        nationality,
                        renewalNumber.toString(),
                        "",
                        "",
                        "",
                    ).also {
                        it.bitmap = bitmap
                        it.distime = SystemClock.elapsedRealtime() - startTime
                    }
                }

                "0" -> {
                    // Same fields, ranges and status code as the "" branch below.
                    val name = decodedText.substring(0, 15).trim()
                    val gender = decodedText.substring(15, 16).trim()
                    val gender01 = if (gender == "1") "男" else "女"
                    var nation = ""
                    try {
                        nation = NationDeal.decodeNation(decodedText.substring(16, 18).trim().toInt())
                    } catch (_: Exception) {
                    }
                    val birthday = decodedText.substring(18, 26).trim()
                    val address = decodedText.substring(26, 61).trim()
                    val idNumber = decodedText.substring(61, 79).trim()
                    val issuer = decodedText.substring(79, 94).trim()
                    val startDate = decodedText.substring(94, 102).trim()
                    val endDate = decodedText.substring(102, 110).trim()
                    IdCardData(
                        address,
                        birthday,
                        "",
                        endDate,
                        idNumber,
                        pucPHMsg,
                        issuer,
                        "",
                        name,
                        nation,
                        gender01,
                        startDate,
                        StatusCode.CARD_IDCARD.code,
                        "",
                        cardType,
                        "", "", "", "", "", "", "", "", "",
                    ).also {
                        it.bitmap = bitmap
                        it.distime = SystemClock.elapsedRealtime() - startTime
                    }
                }

                "" -> {
                    val name = decodedText.substring(0, 15).trim()
                    val gender = decodedText.substring(15, 16).trim()
                    val gender01 = if (gender == "1") "男" else "女"
                    var nation = ""
                    try {
                        nation = NationDeal.decodeNation(decodedText.substring(16, 18).trim().toInt())
                    } catch (_: Exception) {
                    }
                    val birthday = decodedText.substring(18, 26).trim()
                    val address = decodedText.substring(26, 61).trim()
                    val idNumber = decodedText.substring(61, 79).trim()
                    val issuer = decodedText.substring(79, 94).trim()
                    val startDate = decodedText.substring(94, 102).trim()
                    val endDate = decodedText.substring(102, 110).trim()
                    IdCardData(
                        address,
                        birthday,
                        "",
                        endDate,
                        idNumber,
                        pucPHMsg,
                        issuer,
                        "",
                        name,
                        nation,
                        gender01,
                        startDate,
                        StatusCode.CARD_IDCARD.code,
                        "",
                        cardType,
                        "", "", "", "", "", "", "", "", "",
                    ).also {
                        it.bitmap = bitmap
                        it.distime = SystemClock.elapsedRealtime() - startTime
                    }
                }

                else -> null
            }

            // The fingerprint bytes are attached only when non-empty, and the ?. skips them when
            // no branch matched.
            if (pucFPMsg.isNotEmpty()) {
                parsedCard?.fingerPrint = pucFPMsg
            }
            parsedCard
        } catch (exception: Exception) {
            LogUtils.e("readcard", "------------读取卡片失败：" + exception.message)
            null
        }

    /**
     * Splits the data into fixed-size records. 7 is tested before 512, so a size divisible by
     * both, such as 3584, uses 7-byte records. Any other size returns an empty list. A record is
     * kept when byte 0 is 0x43, byte 4 is 0x01 and byte 5 has a label in fingerName. On an
     * exception the stack trace is printed and the records gathered so far are returned.
     */
    fun parseFingerPrints(data: ByteArray): List<FingerPrintData> {
        val result = mutableListOf<FingerPrintData>()
        try {
            if (data.isNotEmpty()) {
                val fingerPrintLength = when {
                    data.size % 7 == 0 -> 7
                    data.size % 512 == 0 -> 512
                    else -> 0
                }
                if (fingerPrintLength == 0) {
                    return result
                }
                val count = data.size / fingerPrintLength
                for (index in 0 until count) {
                    val fingerData = data.copyOfRange(index * fingerPrintLength, (index + 1) * fingerPrintLength)
                    if (fingerData[0] == 0x43.toByte() && fingerData[4] == 0x01.toByte()) {
                        val finger = fingerData[5]
                        val finger00 = fingerName(finger)
                        if (finger00.isNotEmpty()) {
                            result.add(FingerPrintData(finger, finger00, fingerData))
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return result
    }

    /**
     * Maps 13 codes to labels: ten single-finger codes from 0x0b to 0x14 and three codes from 0x61
     * to 0x63 for an uncertain position. Any other code gives "", which parseFingerPrints drops.
     */
    fun fingerName(b: Byte): String =
        when (b.toInt()) {
            0x0b -> "右手拇指"
            0x0c -> "右手食指"
            0x0d -> "右手中指"
            0x0e -> "右手环指"
            0x0f -> "右手小指"
            0x10 -> "左手拇指"
            0x11 -> "左手食指"
            0x12 -> "左手中指"
            0x13 -> "左手环指"
            0x14 -> "左手小指"
            0x61 -> "右手不确定指位"
            0x62 -> "左手不确定指位"
            0x63 -> "其他不确定指位"
            else -> ""
        }

    fun parseSamId(samSNResult: ByteArray): String =
        try {
            // Needs more than 26 bytes, 0x90 at index 9 and a valid frame; otherwise, as on any
            // exception, the result is "".
            if (samSNResult.size <= 26 || samSNResult[9] != 0x90.toByte() || !isValidFrame(samSNResult)) {
                ""
            } else {
                var result = ""
                // Byte.toString gives a signed decimal, left-padded to two digits: 0x05 becomes
                // "05". Bytes 11 and 13 are not read.
                val b10 = samSNResult[10].toString()
                result += if (b10.length < 2) "0".repeat(2 - b10.length) else ""
                result += b10

                val b12 = samSNResult[12].toString()
                result += if (b12.length < 2) "0".repeat(2 - b12.length) else ""
                result += b12

                // Little-endian 4-byte groups, printed as zero-padded decimals
                val b14To17 = BytesUtils.bytesToHexString(samSNResult.copyOfRange(14, 18).reversedArray())
                // Reads the group as unsigned hex, so 01 00 00 00 reversed is "00000001", which is
                // 1, padded to "00000001". The 8-digit padding only adds zeros, so values above
                // 99999999 print more than eight digits.
                val string14To17 = b14To17.toLong(16).toString()
                result += if (string14To17.length < 8) "0".repeat(8 - string14To17.length) else ""
                result += string14To17

                val b18To21 = BytesUtils.bytesToHexString(samSNResult.copyOfRange(18, 22).reversedArray())
                val string18To21 = b18To21.toLong(16).toString()
                // Ten digits fit any 4-byte unsigned value, up to 4294967295, so these two groups
                // always come out exactly ten digits long.
                result += if (string18To21.length < 10) "0".repeat(10 - string18To21.length) else ""
                result += string18To21

                val b22To25 = BytesUtils.bytesToHexString(samSNResult.copyOfRange(22, 26).reversedArray())
                val string22To25 = b22To25.toLong(16).toString()
                result += if (string22To25.length < 10) "0".repeat(10 - string22To25.length) else ""
                result += string22To25

                result
            }
        } catch (_: Exception) {
            ""
        }
}
