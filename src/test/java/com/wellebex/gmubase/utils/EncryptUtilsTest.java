/*
 * Checks the encryption helpers through round trips and known answers. Text encrypted with AES
 * under a caller's key and IV comes back unchanged, and a wrong key fails. The key and IV derived
 * from a millisecond timestamp are compared with MD5 and SHA-256 digests computed here. The
 * digest, HMAC and hex helpers must give fixed results. The tests share only the two constant
 * strings and the local hex helper.
 */
package com.wellebex.gmubase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;

/**
 * EncryptUtils: AES-CBC with the caller's key and IV, the key and IV derived from a timestamp (encrypted
 * package manifests), and the digests.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptUtilsTest {

    /**
     * Both constants are 16 ASCII characters, the byte length an AES-128 key and a CBC IV take.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    @Test
    public void aesWithCallerKeyAndIv() throws Exception {
        String cipher = EncryptUtils.encryptAES("离线包 manifest", KEY, IV);
        assertEquals("离线包 manifest", EncryptUtils.decryptAES(cipher, KEY, IV));
        // Same plaintext and key, with KEY reused as a second valid IV, must give different cipher
        // text, so the IV argument really reaches the cipher.
        assertNotEquals("the IV changes the cipher text", cipher, EncryptUtils.encryptAES("离线包 manifest", KEY, KEY));
        // 32-character keys (the MD5 hex the packages use) give AES-256
        String key32 = MD5Utils.getInstance().getStringMD5("crc-key");
        // An MD5 hex string is always 32 characters, whatever the input.
        assertEquals(32, key32.length());
        assertEquals("12345", EncryptUtils.decryptAES(EncryptUtils.encryptAES("12345", key32, IV), key32, IV));
        // The wrong key is KEY reversed and of the same length, so the cipher is built without
        // error and the failure only shows at the end of decryption as BadPaddingException; any
        // other outcome hits fail.
        try {
            EncryptUtils.decryptAES(cipher, "fedcba9876543210", IV);
            fail("a wrong key must not decrypt");
        } catch (BadPaddingException expected) {
        }
    }

    @Test
    public void keyAndIvFromTimestamp() throws Exception {
        // the rule is "<ms>/<yyyyMMdd>+<HHmmss>" in GMT+8
        String rule = "0/19700101+080000";
        // Timestamp 0 is the epoch, which in GMT+8 is 08:00:00 on 1 January 1970, giving the rule
        // string above. The key is its lowercase MD5 hex, 32 characters.
        assertEquals(hex(MessageDigest.getInstance("MD5").digest(rule.getBytes(StandardCharsets.UTF_8))),
                EncryptUtils.getEncryptionKey(0));
        // The IV is the first 16 hex characters of the SHA-256 of the same rule string.
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(rule.getBytes(StandardCharsets.UTF_8))).substring(0, 16),
                EncryptUtils.getEncryptionIV(0));
        // the same rule whatever digits the default locale writes
        java.util.Locale locale = java.util.Locale.getDefault();
        // Persian number formatting can use non-ASCII digits, so the key only matches if the rule
        // string is formatted independently of the default locale.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("fa"));
        try {
            assertEquals(hex(MessageDigest.getInstance("MD5").digest(rule.getBytes(StandardCharsets.UTF_8))),
                    EncryptUtils.getEncryptionKey(0));
        } finally {
            // Restored in finally so a failed assertion doesn't leave later tests running under
            // the Persian default.
            java.util.Locale.setDefault(locale);
        }
        // A timestamp with a millisecond part (123) checks that key and IV derived twice from one
        // value agree and round-trip a manifest.
        long ts = 1700000000123L;
        String manifest = "{\"index.html\":\"abcdef0\"}";
        String cipher = EncryptUtils.encryptAES(manifest, EncryptUtils.getEncryptionKey(ts), EncryptUtils.getEncryptionIV(ts));
        assertEquals(manifest, EncryptUtils.decryptAES(cipher, EncryptUtils.getEncryptionKey(ts), EncryptUtils.getEncryptionIV(ts)));
    }

    @Test
    public void digestsAndEncodings() throws Exception {
        // Same digest of "abc" twice: uppercase hex from sha256Conver2HexStr, lowercase from
        // byte2Hex.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                EncryptUtils.sha256Conver2HexStr("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                EncryptUtils.byte2Hex(EncryptUtils.sha256("abc")));
        // RFC 2202 test case 2
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", EncryptUtils.hmacSHA1("what do ya want for nothing?", "Jefe"));
        byte[] sha = EncryptUtils.sha256("abc");
        // Hex positions 16 to 48 are digest bytes 8 to 23, two characters per byte, so getIvOfASE
        // must return that 16-byte middle slice.
        assertEquals(EncryptUtils.toHexString(sha).substring(16, 48), EncryptUtils.toHexString(EncryptUtils.getIvOfASE(sha)));
        // byteArrayToInt must invert DataConver.intToByteArray, so both agree on byte order.
        assertEquals(0x01020304, EncryptUtils.byteArrayToInt(DataConver.intToByteArray(0x01020304)));
        // The two-argument decrypt takes no IV, so the test encrypts with the IV it expects to
        // apply; a wrong key gives null here rather than an exception.
        assertNull("a wrong key gives null", EncryptUtils.decrypt(EncryptUtils.encryptAES("x", KEY, "light-2018-light"), "fedcba9876543210"));
        assertEquals("x", EncryptUtils.decrypt(EncryptUtils.encryptAES("x", KEY, "light-2018-light"), KEY));
    }

    /**
     * Reading a licence through the application context throws IOException when no such file
     * exists.
     */
    @Test(expected = java.io.IOException.class)
    public void licenceFileAbsent() throws Exception {
        // no licence is shipped: the licence read fails and the caller refuses it
        EncryptUtils.decryptAES("LIGHT_LICENSE", RuntimeEnvironment.getApplication());
    }

    /**
     * b & 0xff turns the signed byte into 0 to 255, so for example -1 prints as ff; each byte
     * gives two lowercase hex characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
