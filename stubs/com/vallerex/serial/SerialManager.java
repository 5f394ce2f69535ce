// Stand-in for the SDK's serial-port helper com.vallerex.serial.SerialManager, as far as the built code calls it
// (CardSerialReader, which TalvaDexReadCard uses for MRZ check digits): no port is open here, so a frame sent with
// sendWithReturn fails, as on a closed port. The serial readers' issue gives it its port.
package com.vallerex.serial;

import java.io.IOException;

public class SerialManager {

    /** Sends data and returns the board's answer within timeout ms. */
    public byte[] sendWithReturn(byte[] data, int timeout) throws IOException {
        throw new IOException("串口未打开");
    }
}
