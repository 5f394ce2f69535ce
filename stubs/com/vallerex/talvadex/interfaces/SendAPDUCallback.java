// Stand-in for the passport library's APDU channel (vendor code): the reader sends an APDU to the chip and
// gives back the chip's answer, or null.
package com.vallerex.talvadex.interfaces;

public interface SendAPDUCallback {
    byte[] sendAPDUWithReturn(byte[] apdu, long timeoutMs);
}
