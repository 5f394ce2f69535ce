/*
 * Holds fixed command byte sequences as shared constants, plus a list that groups seven of them
 * and a table of seven integers; nothing is computed at run time.
 */
package apdu.command;

public final class ApduCommands {

    public static final ApduCommands INSTANCE = new ApduCommands();

    /**
     * Most commands share the leading byte 16 and differ in the second byte; the RESET and CMD_10
     * variants add a third byte.
     */
    public static final byte[] CMD_5 = new byte[]{(byte) 16, (byte) 5};

    public static final byte[] CMD_6 = new byte[]{(byte) 16, (byte) 6};

    public static final byte[] CMD_12 = new byte[]{(byte) 16, (byte) 12};

    public static final byte[] CMD_2 = new byte[]{(byte) 16, (byte) 2};

    public static final byte[] RESET_0 = new byte[]{(byte) 16, (byte) 3, (byte) 0};

    public static final byte[] RESET_1 = new byte[]{(byte) 16, (byte) 3, (byte) 1};

    public static final byte[] RESET_2 = new byte[]{(byte) 16, (byte) 3, (byte) 2};

    public static final byte[] GET_CHALLENGE = new byte[]{(byte) 0, (byte) 132, (byte) 0, (byte) 0, (byte) 8};

    public static final byte[] CMD_7 = new byte[]{(byte) 16, (byte) 7};

    public static final byte[] CMD_8 = new byte[]{(byte) 16, (byte) 8};

    public static final byte[] CMD_9 = new byte[]{(byte) 16, (byte) 9};

    public static final byte[] CMD_10_17 = new byte[]{(byte) 16, (byte) 10, (byte) 17};

    public static final byte[] CMD_10_18 = new byte[]{(byte) 16, (byte) 10, (byte) 18};

    public static final byte[] CMD_10_19 = new byte[]{(byte) 16, (byte) 10, (byte) 19};

    public static final byte[] CMD_10_33 = new byte[]{(byte) 16, (byte) 10, (byte) 33};

    /**
     * The list holds the same array objects as the fields above, so writing into an element
     * through either path changes both.
     */
    public static final byte[][] COMMAND_LIST = new byte[][]{CMD_7, CMD_8, CMD_9, CMD_10_17, CMD_10_18, CMD_10_19, CMD_10_33};

    /**
     * This has seven values, the same count as COMMAND_LIST, so code that reads both by one index
     * needs their order to stay aligned.
     */
    public static final Integer[] LENGTH_TABLE = new Integer[]{34, 18, 2, 222, 264, 1032, 1032};
}
