// Stand-in for the L550 ID-card library's result bean (vendor JNI code): how many bytes the SAM answered (negative on
// failure) and the answer as hex.
package com.reader.idCardUartDevice;

public class JniReturnData {
    public int result;
    public String iDCardData = "";
}
