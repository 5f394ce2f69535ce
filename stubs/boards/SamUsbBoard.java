package boards;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Device stand-in: a SAM module (SamModule) on the USB host. The bulk one (0400:C35A, SamUsbDevice) takes a frame in
 * each OUT transfer; the HID one (0483:5751, UsbSamReader) takes a frame, padded to 64 bytes, in a SET_REPORT control
 * transfer and hands its answer out on GET_REPORT. An answer of several frames goes out a frame a transfer; an IN
 * transfer takes as much of the next one as its buffer holds; a new frame drops what was not read.
 */
public class SamUsbBoard implements UsbBoard {

    private final SamModule module;
    private final int vendorId;
    private final int productId;
    private final int endpointType;
    private final BlockingDeque<byte[]> answers = new LinkedBlockingDeque<>();

    private SamUsbBoard(SamModule module, int vendorId, int productId, int endpointType) {
        this.module = module;
        this.vendorId = vendorId;
        this.productId = productId;
        this.endpointType = endpointType;
    }

    public static SamUsbBoard bulk(SamModule module) {
        return new SamUsbBoard(module, 0x0400, 0xC35A, 2);
    }

    public static SamUsbBoard hid(SamModule module) {
        return new SamUsbBoard(module, 0x0483, 0x5751, 3);
    }

    @Override
    public int vendorId() {
        return vendorId;
    }

    @Override
    public int productId() {
        return productId;
    }

    @Override
    public int endpointType() {
        return endpointType;
    }

    @Override
    public synchronized int write(byte[] data) {
        int len = data.length == 0 ? -1 : module.frameLength(data, data.length);
        if (len > 0) {
            answers.clear();
            try {
                byte[] answer = module.answer(Arrays.copyOf(data, len));
                for (int at = 0, n; answer != null && at < answer.length; at += n) {
                    n = module.frameLength(Arrays.copyOfRange(answer, at, answer.length), answer.length - at);
                    answers.add(Arrays.copyOfRange(answer, at, at + n));
                }
            } catch (IOException e) {
                return -1;
            }
        }
        return data.length;
    }

    @Override
    public int read(byte[] buffer, int timeoutMs) {
        byte[] answer = UsbBoard.poll(answers, timeoutMs);
        if (answer == null) return -1;
        int n = Math.min(answer.length, buffer.length);
        System.arraycopy(answer, 0, buffer, 0, n);
        if (n < answer.length) answers.offerFirst(Arrays.copyOfRange(answer, n, answer.length));
        return n;
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buffer, int timeoutMs) {
        if (requestType == 0x21 && request == 9) return write(buffer);
        if (requestType == 0xA1 && request == 1) return read(buffer, timeoutMs);
        return -1;
    }
}
