package boards;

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

    /** A control transfer on endpoint 0 (HID SET_REPORT, GET_REPORT, ...); its length, or -1 if the board takes none. */
    default int control(int requestType, int request, int value, int index, byte[] buffer, int timeoutMs) {
        return -1;
    }
}
