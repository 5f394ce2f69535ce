// Device stand-in: the BLE_ZG_BJ board with a passport on it (a chip from stubs/cards). Each command is one of the
// chip's APDUs, handed to the chip as it is; the board answers [total length][chunk length][the chip's answer], in
// one chunk. An empty command asks for the board's number. The board sits behind CC CC CC 96 69 frames (CcFrameBoard).
package boards;

import cards.NfcCard;

public class PassportBoard {

    private final NfcCard chip;
    private final byte[] number;

    public PassportBoard(NfcCard chip, byte[] number) {
        this.chip = chip;
        this.number = number;
    }

    public byte[] answer(byte[] command) {
        if (command.length == 0) return number;
        try {
            byte[] reply = chip.transceive(command, true);
            return reply.length > 0xFF ? null : IdCardBoard.concat(new byte[]{(byte) reply.length, (byte) reply.length}, reply);
        } catch (Exception e) {
            return null;
        }
    }
}
