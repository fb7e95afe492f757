/*
 * Parses an X.509 public key given as PEM or bare Base64 and decrypts data block by block with RSA
 * and PKCS#1 padding. The decrypted pieces are joined and read as UTF-8 text. Errors in the key or
 * the data propagate as exceptions.
 */
package com.wellebex.gmubase.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥解密（离线包摘要校验）
 */
public class RSAUtils {

    /**
     * 用 PEM 文本（或其 Base64 正文）表示的公钥解密，结果按 UTF-8 转为文本
     */
    public static String decryptByPublicKey(byte[] data, String publicKey) throws Exception {
        // Strips the dashed BEGIN/END marker lines and all whitespace, leaving only the Base64
        // body.
        String body = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT));
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The block size is the modulus length in bytes, rounded up: a 2048-bit key gives 256-byte
        // blocks.
        int block = (key.getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each ciphertext block decrypts on its own, so data must be a whole number of blocks; a
        // shorter final piece fails in doFinal.
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
