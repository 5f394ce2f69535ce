// Stand-in for the SDK's native library (JNI) behind com.vallerex.jni.NativeUtils: the key store (appid, app key,
// protocol key, user key/type), the TEA cipher of the decoding-server payloads and the login/request signature.
// The decoding-server stand-in (stubs/decodeserver) uses the same cipher and signature, so both ends agree.
package com.vallerex.jni;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public final class NativeUtils {

    private static String appid = "";
    private static String appKey = "";
    private static String userKey = "";
    private static String userType = "";
    /** 128-bit TEA key; all zero until setKey/buildEncodeKey sets one. */
    private static byte[] teaKey = new byte[16];

    private NativeUtils() {
    }

    public static synchronized String getAppid() {
        return appid;
    }

    public static synchronized void setAppid(String value) {
        appid = value == null ? "" : value;
    }

    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized void setAppKey(String value) {
        appKey = value == null ? "" : value;
    }

    /** True once an app key is stored: requests are then signed. */
    public static synchronized boolean isKey() {
        return !appKey.isEmpty();
    }

    /** Protocol key as space-separated hex pairs ("0A 1B ..."); null (or a bad key) restores the all-zero key. */
    public static synchronized void setKey(String hexPairs, String unused) {
        byte[] key = new byte[16];
        if (hexPairs != null) {
            String[] pairs = hexPairs.trim().split("\\s+");
            if (pairs.length == 16) {
                for (int i = 0; i < 16; i++) {
                    key[i] = (byte) Integer.parseInt(pairs[i], 16);
                }
            }
        }
        teaKey = key;
    }

    /** Derives the protocol key from a text secret (first 16 bytes of its MD5); returns 0. */
    public static synchronized int buildEncodeKey(String secret) {
        teaKey = md5(secret == null ? "" : secret);
        return 0;
    }

    public static synchronized void buildUserKeyType(String key, String type) {
        userKey = key == null ? "" : key;
        userType = type == null ? "" : type;
    }

    /** Request signature: upper-case hex MD5 of appKey followed by the timestamp. */
    public static String sign(String appKey, String timestamp) {
        byte[] d = md5((appKey == null ? "" : appKey) + (timestamp == null ? "" : timestamp));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** TEA (32 rounds, big-endian words) over 8-byte blocks, with PKCS#7 padding. */
    public static byte[] EncodeTea(byte[] data) {
        byte[] in = data == null ? new byte[0] : data;
        int pad = 8 - in.length % 8;
        byte[] buf = Arrays.copyOf(in, in.length + pad);
        Arrays.fill(buf, in.length, buf.length, (byte) pad);
        int[] k = keyWords();
        for (int i = 0; i < buf.length; i += 8) {
            block(buf, i, k, true);
        }
        return buf;
    }

    /** Inverse of EncodeTea; input that isn't a whole number of blocks, or has bad padding, gives an empty array. */
    public static byte[] DecodeTea(byte[] data) {
        if (data == null || data.length == 0 || data.length % 8 != 0) {
            return new byte[0];
        }
        byte[] buf = data.clone();
        int[] k = keyWords();
        for (int i = 0; i < buf.length; i += 8) {
            block(buf, i, k, false);
        }
        int pad = buf[buf.length - 1] & 0xFF;
        if (pad < 1 || pad > 8) {
            return new byte[0];
        }
        return Arrays.copyOf(buf, buf.length - pad);
    }

    private static synchronized int[] keyWords() {
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            k[i] = word(teaKey, i * 4);
        }
        return k;
    }

    private static void block(byte[] b, int off, int[] k, boolean encrypt) {
        int v0 = word(b, off);
        int v1 = word(b, off + 4);
        final int delta = 0x9E3779B9;
        int sum = encrypt ? 0 : delta * 32;
        for (int i = 0; i < 32; i++) {
            if (encrypt) {
                sum += delta;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            } else {
                v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
                v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                sum -= delta;
            }
        }
        put(b, off, v0);
        put(b, off + 4, v1);
    }

    private static int word(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void put(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
