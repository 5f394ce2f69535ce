package com.vallerex.utils;

import java.util.Arrays;

/**
 * Hex text is upper case with no separators, e.g. {0x90, 0x00} is "9000".
 */
public class BytesUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    /**
     * Whitespace is skipped and either case is read; null gives an empty array. A character that
     * is not a hex digit, or an odd count of digits, throws IllegalArgumentException.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + digits.length());
        }
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(digits.charAt(i * 2), 16);
            int low = Character.digit(digits.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException(
                        "not hex: " + digits.substring(i * 2, i * 2 + 2));
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * Reads hex text as a number, e.g. "0A" is 10.
     */
    public static int hexToDec(String hex) {
        return Integer.parseInt(hex.trim(), 16);
    }

    /**
     * null and empty count as all zero: either way there is no data.
     */
    public static boolean isByteArrayAllZero(byte[] bytes) {
        if (bytes == null) {
            return true;
        }
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bytes from begin up to, not including, end.
     */
    public static byte[] subBytesFromBeginToEnd(byte[] bytes, int begin, int end) {
        return Arrays.copyOfRange(bytes, begin, end);
    }

    /**
     * count bytes from begin. Running past the end throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] subBytesByCount(byte[] bytes, int begin, int count) {
        if (count < 0 || begin < 0 || begin + count > bytes.length) {
            throw new ArrayIndexOutOfBoundsException(
                    "begin " + begin + ", count " + count + ", size " + bytes.length);
        }
        return Arrays.copyOfRange(bytes, begin, begin + count);
    }

    public static byte[] concatByteArray(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /**
     * The first four bytes as a big-endian int.
     */
    public static int byte4ToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
                | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
