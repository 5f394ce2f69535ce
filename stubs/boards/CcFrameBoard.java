// Device stand-in: a BLE board that takes its commands in CC CC CC 96 69 frames (length[2], body, xor of length and
// body) and answers in the same frames, the body being the status 00 00 90 and the board's reply. The commands and
// replies inside are those of the board it wraps (IdCardBoard for BLE_FX_YL, PassportBoard for BLE_ZG_BJ). It answers
// nothing to a frame it can't read or a command the board leaves unanswered.
package boards;

import java.util.Arrays;
import java.util.function.Function;

public class CcFrameBoard {

    private static final byte[] HEADER = {(byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0x96, 0x69};
    private static final byte[] STATUS_OK = {0x00, 0x00, (byte) 0x90};

    private final Function<byte[], byte[]> board;

    public CcFrameBoard(Function<byte[], byte[]> board) {
        this.board = board;
    }

    public byte[] answer(byte[] frame) {
        if (frame.length < 8 || !Arrays.equals(Arrays.copyOf(frame, 5), HEADER)) return null;
        int length = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
        if (frame.length != 7 + length || xor(frame, 5, frame.length - 1) != frame[frame.length - 1]) return null;
        byte[] reply = board.apply(Arrays.copyOfRange(frame, 7, frame.length - 1));
        if (reply == null) return null;
        byte[] body = IdCardBoard.concat(STATUS_OK, reply);
        int n = body.length + 1;
        byte[] out = IdCardBoard.concat(IdCardBoard.concat(HEADER, new byte[]{(byte) (n >> 8), (byte) n}), body);
        out = Arrays.copyOf(out, out.length + 1);
        out[out.length - 1] = xor(out, 5, out.length - 1);
        return out;
    }

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) x ^= b[i];
        return x;
    }
}
