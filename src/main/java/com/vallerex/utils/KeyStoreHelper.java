/*
 * Keeps one AES key under a fixed alias in the Android Keystore. generateKey creates the key,
 * getKey loads it back or yields null, and DeviceId produces a string from the outcome of that
 * lookup.
 */
package com.vallerex.utils;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * KeyStore帮助类
 */
public class KeyStoreHelper {
    public static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    public static final String KEY_ALIAS = "myDeviceIdKeyAlias";

    /**
     * When getKey returns normally, the result is the empty string whether or not a key was found;
     * only an exception reaching the catch makes it fall back to DevicesUtils.getDeviceId.
     */
    public static String DeviceId(Context mContext) {
        String keyStr = "";
        try {
            if (getKey() == null) {
                keyStr = "";
            } else {
                keyStr = "";
            }
        } catch (Exception e) {
            keyStr =  DevicesUtils.INSTANCE.getDeviceId(mContext);
        }
        return keyStr;
    }

    //生成密钥
    public static void generateKey() {
        // The key may only be used for AES/GCM/NoPadding encryption and decryption. Any failure is
        // printed and swallowed, so callers learn of it only through getKey returning null.
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);

            keyGenerator
                    .init(
                            new KeyGenParameterSpec.Builder(
                                    KEY_ALIAS,
                                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //获取密钥
    public static SecretKey getKey() {
        try {
            // load(null) must run before getKey on the Android Keystore. A missing alias gives
            // null, and any exception, including a failed cast to SecretKey, also ends in null.
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            // 加载密钥库
            keyStore.load(null);

            // 从密钥库中获取密钥
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
