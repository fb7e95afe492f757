/*
 * Builds a fresh DESede CBC cipher on each call. The key comes from the caller's key or the static
 * fallback, and the IV from the static IV string. It encrypts UTF-8 text to Base64 without line
 * breaks, or reverses that. The two static strings are shared process state, empty by default, and
 * must be set before any call that relies on them.
 */
package com.wellebex.gmubase.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES（DESede/CBC/PKCS5Padding）加解密，密文为 Base64。
 * 密钥取调用方给的 key（为空时用 sEncryptKey2），补零或截断到 24 字节；
 * 向量取 sEncryptKey1（为空时用密钥），补零或截断到 8 字节。
 */
public class Encrypt3Des {
    public static String sEncryptKey1 = "";
    public static String sEncryptKey2 = "";

    public static String encrypt(String plainText, String key) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
        // Base64.DEFAULT decoding also accepts text that contains line breaks. A wrong key or
        // corrupted input surfaces as an exception from doFinal.
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(int mode, String key) throws Exception {
        String secret = TextUtils.isEmpty(key) ? sEncryptKey2 : key;
        if (TextUtils.isEmpty(secret)) {
            // With neither a caller key nor sEncryptKey2 there is nothing to derive a key from, so
            // the call fails before any cipher is created.
            throw new IllegalArgumentException("3DES key is empty");
        }
        // When sEncryptKey1 is empty, the secret's first 8 bytes double as the IV.
        String iv = TextUtils.isEmpty(sEncryptKey1) ? secret : sEncryptKey1;
        DESedeKeySpec spec = new DESedeKeySpec(fit(secret, 24));
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(spec), new IvParameterSpec(fit(iv, 8)));
        return cipher;
    }

    private static byte[] fit(String text, int length) {
        byte[] out = new byte[length];
        byte[] src = text.getBytes(StandardCharsets.UTF_8);
        // Copies at most length bytes and leaves the rest zero, counting UTF-8 bytes rather than
        // characters. A 5-byte key "abcde" becomes those 5 bytes plus 19 zeros, and a 30-byte key
        // loses its last 6.
        System.arraycopy(src, 0, out, 0, Math.min(src.length, length));
        return out;
    }
}
