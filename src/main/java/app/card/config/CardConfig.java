package app.card.config;

public final class CardConfig {

    public static final byte[] CMD_PREFIX;
    public static final byte[] CMD_SUFFIX;
    /**
     * Built before the static block runs, so the constructor must not read the arrays below.
     */
    public static final CardConfig INSTANCE = new CardConfig();
    public static final byte[] KEY_BYTES;
    public static final byte[] KEY_BYTES_ALT;
    public static final byte[] SELECT_CMD_A;
    public static final byte[] SELECT_CMD_B;
    public static final Integer[][] LEVEL_TABLE;

    static {
        SELECT_CMD_A = new byte[]{5, 0, 99, (byte) -1, 20, 118};
        SELECT_CMD_B = new byte[]{5, 0, 99, 0, 20, 0};
        CMD_PREFIX = new byte[]{0, 111};
        CMD_SUFFIX = new byte[]{2, 0, 110};
        // Rows differ in length (2, 3, 6, 6).
        LEVEL_TABLE = new Integer[][]{
                new Integer[]{64, 214},
                new Integer[]{64, Integer.valueOf(160), 96},
                new Integer[]{64, 210, 210, 210, 210, 184},
                new Integer[]{64, 210, 210, 210, 210, 184}
        };
        // Differs from KEY_BYTES_ALT only at index 3.
        KEY_BYTES = new byte[]{(byte) -86, 4, (byte) -107, 1, 20, (byte) -44};
        KEY_BYTES_ALT = new byte[]{(byte) -86, 4, (byte) -107, 0, 20, (byte) -44};
    }
}
