package app.nfc.socialcard;

import android.nfc.tech.IsoDep;

import com.vallerex.utils.BytesUtils;

import java.util.Arrays;

/**
 * NFC 卡读取工具类
 * <p>
 * 提供读取 SEID 与卡内数据的方法
 */
public final class CardReader {

    /** APDU 执行成功 */
    public static final byte[] SW_SUCCESS = new byte[]{(byte) 0x90, 0x00};

    /** 卡仍有数据待读取 */
    public static final byte[] SW_MORE_DATA = new byte[]{0x63, 0x10};

    /**
     * 获取 SEID：先选择应用，再用 GET DATA 读取
     */
    private static final byte[] SEID_SELECT_CMD = BytesUtils.hexStringToBytes("00A4040010D1560001010001600000000100000000");
    private static final byte[] SEID_GET_CMD = BytesUtils.hexStringToBytes("80CA004400");

    /**
     * 读取卡内数据：首次读取与后续续读指令
     */
    private static final byte[] COUNT_READ_CMD_INIT = BytesUtils.hexStringToBytes("00863F0000");
    private static final byte[] COUNT_READ_CMD_NEXT = BytesUtils.hexStringToBytes("00863F0100");
    // "63 10"代表需要继续读取,用续读指令获取后续数据

    /**
     * 判断应答码是否为成功 (0x9000)
     *
     * @param response APDU 响应数据
     * @return true-成功，false-失败
     */
    public static boolean isSuccess(byte[] response) {
        // A null response or one shorter than two bytes never counts as success.
        if (response == null || response.length < 2) {
            return false;
        }
        // The status word is always the last two bytes, whatever the data length.
        byte[] statusWord = new byte[]{response[response.length - 2], response[response.length - 1]};
        return Arrays.equals(SW_SUCCESS, statusWord);
    }

    /**
     * 读取 NFC 卡 SEID (Secure Element ID)
     * <p>
     * 流程：SELECT → GET DATA(80CA0044)，响应长度为 17 时截取其中的 SEID
     *
     * @param isoDep 已连接的 IsoDep 对象
     * @return SEID 字节数组，失败返回空数组
     */
    public static byte[] readSeid(IsoDep isoDep) {
        byte[] seidData = new byte[0];
        try {
            // GET DATA is sent only after SELECT returns 0x9000.
            byte[] selectRes = isoDep.transceive(SEID_SELECT_CMD);
            if (isSuccess(selectRes)) {
                byte[] getRes = isoDep.transceive(SEID_GET_CMD);
                String log = "SEID 读取: " + BytesUtils.bytesToHex(getRes);
                // Only a 17-byte GET DATA response is used; any other length leaves the result
                // empty.
                if (getRes != null && getRes.length == 17) {
                    // Only the slice from offset 5 to 15 is kept as the SEID.
                    seidData = BytesUtils.subBytesFromBeginToEnd(getRes, 5, 15);
                }
            }
        } catch (Exception e) {
            // Any exception, including a lost tag, yields an empty array rather than null, so
            // callers check the length.
            String log = "SEID Error: " + e.getMessage();
            seidData = new byte[0];
        }
        return seidData;
    }

    /**
     * 判断应答码是否为数据待读取 (0x6310)
     *
     * @param response APDU 响应数据
     * @return true-有更多数据，false-无更多数据
     */
    public static boolean isMoreData(byte[] response) {
        if (response == null || response.length < 2) {
            return false;
        }
        byte[] statusWord = new byte[]{response[response.length - 2], response[response.length - 1]};
        return Arrays.equals(SW_MORE_DATA, statusWord);
    }

    /**
     * 读取 NFC 卡数据
     * <p>
     * 流程：READ(00863F0000)，应答码为 0x6310 时继续发送 READ(00863F0100)，
     * 直到应答码不再为 0x6310；各次响应去掉最后两字节应答码后拼接
     *
     * @param isoDep 已连接的 IsoDep 对象
     * @return 卡数据字节数组，失败返回空数组
     */
    public static byte[] readCardData(IsoDep isoDep) {
        byte[] cardData = new byte[0];
        try {
            byte[] readRes = isoDep.transceive(COUNT_READ_CMD_INIT);
            // A single 0x9000 response means all data came at once; the two status bytes are
            // stripped.
            if (isSuccess(readRes)) {
                // 一次读取完成
                String log = "第1次读取全部数据直接成功: " + BytesUtils.bytesToHex(readRes);
                cardData = BytesUtils.subBytesFromBeginToEnd(readRes, 0, readRes.length - 2);
            } else if (isMoreData(readRes)) {
                // 还有数据，循环读取
                String log = "第1次读取: " + BytesUtils.bytesToHex(readRes);
                cardData = BytesUtils.subBytesFromBeginToEnd(readRes, 0, readRes.length - 2);
                // After 0x6310 the continuation command repeats with no count limit, until the
                // card answers with another status or transceive throws.
                byte[] nextRes = isoDep.transceive(COUNT_READ_CMD_NEXT);
                int count = 1;
                while (isMoreData(nextRes)) {
                    count++;
                    String chunkLog = "第" + count + "次读取: " + BytesUtils.bytesToHex(nextRes);
                    byte[] dataChunk = BytesUtils.subBytesFromBeginToEnd(nextRes, 0, nextRes.length - 2);
                    cardData = BytesUtils.concatByteArray(cardData, dataChunk);
                    nextRes = isoDep.transceive(COUNT_READ_CMD_NEXT);
                }
                // 最后一次读取
                if (isSuccess(nextRes)) {
                    count++;
                    String chunkLog = "第" + count + "次读取: " + BytesUtils.bytesToHex(nextRes);
                    byte[] dataChunk = BytesUtils.subBytesFromBeginToEnd(nextRes, 0, nextRes.length - 2);
                    cardData = BytesUtils.concatByteArray(cardData, dataChunk);
                } else {
                    // An error status ends the read: the chunks so far are not the whole data
                    cardData = new byte[0];
                }
            }
        } catch (Exception e) {
            String log = "Read CardInfo Error: " + e.getMessage();
            // Partial data is discarded when any transceive fails.
            cardData = new byte[0];
        }
        return cardData;
    }
}
