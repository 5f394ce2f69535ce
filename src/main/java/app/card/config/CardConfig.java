/*
 * Holds fixed command byte sequences and a table of integer size groups as public static
 * constants, each assigned once when the class is initialized, plus a shared instance.
 */
package app.card.config;

public final class CardConfig {

    public static final byte[] CMD_PREFIX;
    public static final byte[] MOVE_CARD_OFF;
    /**
     * Static initializers run in textual order, so INSTANCE is built before the arrays below are
     * assigned; the implicit constructor reads none of them.
     */
    public static final CardConfig INSTANCE = new CardConfig();
    public static final byte[] SERIAL_AUTO_FIND_ON;
    public static final byte[] SERIAL_AUTO_FIND_OFF;
    public static final byte[] AUTO_FIND_ON;
    public static final byte[] AUTO_FIND_OFF;
    /**
     * Four rows, each starting with 64; the last two are identical, and the row totals are 278,
     * 320, 1088 and 1088.
     */
    public static final Integer[][] READ_SIZES;

    static {
        // ON and OFF differ at index 3 and index 5.
        AUTO_FIND_ON = new byte[]{5, 0, 99, (byte) -1, 20, 118};
        AUTO_FIND_OFF = new byte[]{5, 0, 99, 0, 20, 0};
        CMD_PREFIX = new byte[]{0, 111};
        MOVE_CARD_OFF = new byte[]{2, 0, 110};
        READ_SIZES = new Integer[][]{
                new Integer[]{64, 214},
                new Integer[]{64, 160, 96},
                new Integer[]{64, 210, 210, 210, 210, 184},
                new Integer[]{64, 210, 210, 210, 210, 184}
        };
        // Differs from SERIAL_AUTO_FIND_OFF only at index 3.
        SERIAL_AUTO_FIND_ON = new byte[]{(byte) -86, 4, (byte) -107, 1, 20, (byte) -44};
        SERIAL_AUTO_FIND_OFF = new byte[]{(byte) -86, 4, (byte) -107, 0, 20, (byte) -44};
    }
}
