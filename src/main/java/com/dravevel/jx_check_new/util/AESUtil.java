package com.dravevel.jx_check_new.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC/PKCS5 of a text, then Base64; the v1 server reads the "json" field this way. */
public class AESUtil {
    /** The defaults a null key or IV stands for; the server side must hold the same pair. */
    public static final String DEFAULT_KEY = "jxcheck-aes-key!";
    public static final String DEFAULT_IV = "jxcheck-aes-iv!!";

    public static String encryptString2Base64(String plain, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec((key == null ? DEFAULT_KEY : key).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec((iv == null ? DEFAULT_IV : iv).getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
