/*
 * Sends raw command bytes to an Android NFC tag and returns the tag's reply, or null when no reply
 * is obtained. transceive picks a path by the tag object's runtime type and hands NfcB tags to
 * transceiveNfcB, while transceiveStripFooter uses the shared nfcB field, which callers must set
 * first. Each path connects only if not already connected. On failure it logs the message and
 * passes it to errorListener instead of throwing.
 */
package app.nfc.m1

import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB

import com.vallerex.constants.LocalCmd
import com.vallerex.listener.NFCErrorListener
import com.vallerex.utils.LogUtils

import java.io.IOException

object NfcApduTransceiver {
    /**
     * Shared tag used only by transceiveStripFooter; while it is null that method returns null
     * without sending anything.
     */
    var nfcB: NfcB? = null
    /**
     * Optional callback that receives the exception message, or "nfc error" when the message is
     * null.
     */
    var errorListener: NFCErrorListener? = null

    /**
     * 传输指令
     */
    fun transceive(nfc: Any, bytes: ByteArray): ByteArray? {
        // Stays null for any tag type other than the four handled, or when connecting or
        // exchanging fails.
        var response: ByteArray? = null
        if (nfc is NfcA) {
            try {
                if (!nfc.isConnected) {
                    nfc.connect()
                }
                if (nfc.isConnected) {
                    response = nfc.transceive(bytes)
                }
            } catch (e: Exception) {
                LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
                errorListener?.onError(e.message ?: "nfc error")
            } finally {
                // Closing after each exchange means the next call must reconnect; an exception
                // thrown by close is not caught here.
                nfc.close()
            }
        } else if (nfc is NfcB) {
            response = transceiveNfcB(nfc, bytes)
        } else if (nfc is IsoDep) {
            // Unlike the NfcA path, this branch and the MifareClassic one never close, so the
            // connection stays open across calls.
            try {
                if (!nfc.isConnected) {
                    nfc.connect()
                }
                if (nfc.isConnected) {
                    response = nfc.transceive(bytes)
                }
            } catch (e: Exception) {
                LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
                errorListener?.onError(e.message ?: "nfc error")
            }
        } else if (nfc is MifareClassic) {
            try {
                if (!nfc.isConnected) {
                    nfc.connect()
                }
                if (nfc.isConnected) {
                    response = nfc.transceive(bytes)
                }
            } catch (e: Exception) {
                LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
                errorListener?.onError(e.message ?: "nfc error")
            }
        }
        return response
    }

    /**
     * 通过 nfcB 传输指令，校验并去掉末尾的帧尾
     */
    fun transceiveStripFooter(bytes: ByteArray): ByteArray? {
        try {
            val nfc = nfcB
            if (nfc == null) {
                return null
            }else {
                var response: ByteArray? = null
                try {
                    if (!nfc.isConnected) {
                        nfc.connect()
                    }
                    if (nfc.isConnected) {
                        response = nfc.transceive(bytes)
                    }
                } catch (e: Exception) {
                    LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
                    errorListener?.onError(e.message ?: "nfc error")
                } finally {
                    // An exception from close reaches the outer catch, which returns null without
                    // notifying errorListener.
                    nfc.close()
                }
                if (response == null) {
                    return null
                }
                val length = response.size
                // At least three bytes are needed so index length - 3 is valid; a matching 3-byte
                // reply yields an empty array.
                if (length > 2) {
                    // The footer is the two bytes just before the last byte. For example, the
                    // reply [d0,d1,d2,F0,F1,x] matches at indices 3 and 4 and returns [d0,d1,d2],
                    // which also drops the final byte.
                    if (response[length - 3] == LocalCmd.CMD_Footer[0] && response[length - 2] == LocalCmd.CMD_Footer[1]) {
                        return response.copyOfRange(0, length - 3)
                    }
                    return null
                }
                return null
            }
        } catch (e: Exception) {
            LogUtils.i("NfcManager", "nfc 异常：" + e.message)
            return null
        }
    }

    /**
     * NfcB 传输指令
     */
    @Throws(IOException::class)
    fun transceiveNfcB(nfc: NfcB, bytes: ByteArray): ByteArray? {
        var response: ByteArray? = null
        // connect and transceive failures are caught and reported, so only close can send an
        // IOException to the caller.
        try {
            if (!nfc.isConnected) {
                nfc.connect()
            }
            if (nfc.isConnected) {
                response = nfc.transceive(bytes)
            }
        } catch (e: Exception) {
            LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
            errorListener?.onError(e.message ?: "nfc error")
        } finally {
            nfc.close()
        }
        return response
    }


}
