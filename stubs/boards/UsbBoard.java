package boards;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Device stand-in: a board plugged into the USB host. It has one interface with an IN and an OUT endpoint; the host
 * (the tests' USB shadows) hands it every transfer the app makes on its connection.
 */
public interface UsbBoard {

    int vendorId();

    int productId();

    /** The interface's class: HID (3) unless the board says otherwise. */
    default int interfaceClass() {
        return 3;
    }

    /** The endpoints' transfer type: interrupt (3) unless the board says otherwise (bulk is 2). */
    default int endpointType() {
        return 3;
    }

    /** An OUT transfer: the board takes the bytes; returns their count, or -1. */
    int write(byte[] data);

    /** An IN transfer: fills buffer with the board's next packet, waiting up to timeoutMs; its length, or -1. */
    int read(byte[] buffer, int timeoutMs);

    /**
     * The next packet of queue within timeoutMs, or null. Like a real USB transfer, the wait is not cut short when the
     * thread is interrupted (a reading task cancelled while it runs goes on waiting); the interrupt stays set.
     */
    static byte[] poll(BlockingQueue<byte[]> queue, int timeoutMs) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        boolean interrupted = Thread.interrupted();
        try {
            while (true) {
                try {
                    return queue.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /** A control transfer on endpoint 0 (HID SET_REPORT, GET_REPORT, ...); its length, or -1 if the board takes none. */
    default int control(int requestType, int request, int value, int index, byte[] buffer, int timeoutMs) {
        return -1;
    }
}
