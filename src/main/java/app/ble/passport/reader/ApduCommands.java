/*
 * Constant byte arrays for card commands, grouped into nested tables. Single commands are declared
 * first, then byte[][] sequences that each open with a select command followed by read commands,
 * then ALL_SEQUENCES holding four of those sequences in order. The tables hold the same array
 * objects as the named fields, not copies, so writing into any element array changes it everywhere
 * it appears.
 */
package app.ble.passport.reader;

import com.vallerex.constants.NFcCmd;
import com.vallerex.utils.BytesUtils;

public final class ApduCommands {

    /**
     * All members are static, so the instance carries no state of its own.
     */
    public static final ApduCommands INSTANCE = new ApduCommands();

    // 预定义静态值数组和字节数组常量
    public static final byte[] PARAM_16_2_2 = new byte[]{16, 2, 2};
    public static final byte[] READ_SEQ_1 = new byte[]{32, 1};
    public static final byte[] READ_SEQ_2 = new byte[]{32, 2};
    public static final byte[] READ_SEQ_3 = new byte[]{32, 3};
    public static final byte[] READ_SEQ_4 = new byte[]{32, 4};
    public static final byte[] READ_SEQ_5 = new byte[]{32, 5};
    public static final byte[] READ_SEQ_6_17 = new byte[]{32, 6, 17};
    public static final byte[] READ_SEQ_6_18 = new byte[]{32, 6, 18};
    public static final byte[] READ_SEQ_6_19 = new byte[]{32, 6, 19};
    public static final byte[] READ_SEQ_6_33 = new byte[]{32, 6, 33};
    public static final byte[] READ_SEQ_48_1 = new byte[]{48, 1};
    /**
     * Holds seven of the ten READ_SEQ arrays in this order; READ_SEQ_1, READ_SEQ_4 and
     * READ_SEQ_48_1 are not in it.
     */
    public static final byte[][] READ_SEQ_TABLE = new byte[][]{READ_SEQ_2, READ_SEQ_3, READ_SEQ_5, READ_SEQ_6_17, READ_SEQ_6_18, READ_SEQ_6_19, READ_SEQ_6_33};

    // 转换结果未被使用
    static {
        BytesUtils.hexStringToBytes("00A404000E315041592E5359532E444446303100");
        BytesUtils.hexStringToBytes("00A404000E325041592E5359532E444446303100");
        BytesUtils.hexStringToBytes("00B2010C00");
        BytesUtils.hexStringToBytes("00A4040008A00000033301010100");
        BytesUtils.hexStringToBytes("00A4040008A00000033301010200");
        BytesUtils.hexStringToBytes("00B2011400");
    }

    public static final byte[] BYTES_00_A0 = new byte[]{0, (byte) 0xA0};

    // ---- 基础命令 ----
    public static final byte[] GET_DATA_70 = new byte[]{(byte) 0xAA, 0, 0x70};
    /**
     * Differs from GET_DATA_6300 only in its fourth byte, 0xFF against 0.
     */
    public static final byte[] GET_DATA_63_FF14 = new byte[]{(byte) 0xAA, 0, 0x63, (byte) 0xFF, 0x14, 2};
    public static final byte[] GET_DATA_6300 = new byte[]{(byte) 0xAA, 0, 0x63, 0, 0x14, 2};
    public static final byte[] READ_BINARY_DATA_GROUP = new byte[]{(byte) 0xAA, 0, 0x72, 0, 0x32, 0, 0x32, 1};
    public static final byte[] GET_DATA_6F = new byte[]{(byte) 0xAA, 0, 0x6F};
    public static final byte[] GET_DATA_78 = new byte[]{(byte) 0xAA, 0, 0x78};
    public static final byte[] GET_DATA_79 = new byte[]{(byte) 0xAA, 0, 0x79};
    public static final byte[] GET_DATA_84 = new byte[]{(byte) 0xAA, 0, (byte) 0x84};

    // ---- 预定义固定APDU命令 ----
    public static final byte[] SELECT_AID_A4 = new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x60, 0x11};
    public static final byte[] SELECT_AID_RESPONSE_12 = new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x60, 0x12};
    /**
     * In the ISO 7816 layout this reads from offset 0 (bytes three and four) and expects 0xA0
     * (160) bytes. The next command starts at offset 0xA0 and expects 0x60 (96), so together they
     * cover bytes 0 to 255.
     */
    public static final byte[] READ_BINARY_B0 = new byte[]{(byte) 0x80, (byte) 0xB0, 0, 0, (byte) 0xA0};
    public static final byte[] READ_BINARY_B0_OFFSET = new byte[]{(byte) 0x80, (byte) 0xB0, 0, (byte) 0xA0, (byte) 0x60};
    public static final byte[] SELECT_AID_13 = new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x60, 0x13};
    public static final byte[] SELECT_AID_21 = new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x60, 0x21};

    // 预计算APDU命令序列
    public static final byte[][] SEQ_SELECT_READ11 = new byte[][]{SELECT_AID_A4, NFcCmd.INSTANCE.getCMD_Read11()};
    /**
     * Each sequence is declared after every array it holds. Static fields initialize in textual
     * order, and a forward reference by simple name does not compile.
     */
    public static final byte[][] SEQ_READ_B0 = new byte[][]{SELECT_AID_RESPONSE_12, READ_BINARY_B0, READ_BINARY_B0_OFFSET};
    public static final byte[][] SEQ_READ_ONE_TO_FIVE = new byte[][]{SELECT_AID_13, NFcCmd.INSTANCE.getCMD_OneRead(), NFcCmd.INSTANCE.getCMD_TwoRead(), NFcCmd.INSTANCE.getCMD_ThreeRead(), NFcCmd.INSTANCE.getCMD_FourRead(), NFcCmd.INSTANCE.getCMD_FiveRead()};
    public static final byte[][] SEQ_READ_ALT = new byte[][]{SELECT_AID_21, NFcCmd.INSTANCE.getCMD_OneRead(), NFcCmd.INSTANCE.getCMD_TwoRead(), NFcCmd.INSTANCE.getCMD_ThreeRead(), NFcCmd.INSTANCE.getCMD_FourRead(), NFcCmd.INSTANCE.getCMD_FiveRead()};

    /**
     * The order here sets each sequence's index: 0 is SEQ_SELECT_READ11 and 3 is SEQ_READ_ALT.
     * SEQ_READ_ONE_TO_FIVE and SEQ_READ_ALT differ only in their first, select, command.
     */
    public static final byte[][][] ALL_SEQUENCES = new byte[][][]{SEQ_SELECT_READ11, SEQ_READ_B0, SEQ_READ_ONE_TO_FIVE, SEQ_READ_ALT};
}
