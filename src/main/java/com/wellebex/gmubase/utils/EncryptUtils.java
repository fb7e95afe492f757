/*
 * Provides AES-CBC encryption and decryption with PKCS5 padding over raw bytes and Base64 text,
 * plus SHA-256 and HMAC-SHA1 digests, hex encoding, and key and IV strings derived from a
 * timestamp. The String overloads turn text into bytes and delegate to the byte-array encryptAES
 * and decryptAES. The file-based decryptAES reads a 4-byte header, builds the IV from the SHA-256
 * of that integer and the key from the SHA-256 of the app id, then decrypts the remaining bytes.
 * getEncryptionKey and getEncryptionIV both start from the rule string built by
 * formatTimestampRule, so one timestamp yields a matching key and IV pair.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.util.Base64;

import com.wellebex.gmubase.manager.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    /**
     * Uppercase hex digits, indexed by nibble value (0 to 15) in toHexString.
     */
    static private final String HEXES = "0123456789ABCDEF";

    public static String encryptAES(String sSrc, String sKey, String sIv) throws NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException {
        // The source is UTF-8 encoded, but the key and IV use the platform default charset. AES
        // needs a key of 16, 24 or 32 bytes and CBC needs an IV of exactly 16 bytes, or init
        // throws.
        byte[] data = encryptAES(sSrc.getBytes("utf-8"), sKey.getBytes(), sIv.getBytes());
        // Base64.DEFAULT wraps long output with line breaks, so callers that compare or transmit
        // this string receive those newlines too.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] encryptAES(byte[] data, byte[] keyByte, byte[] ivByte) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivByte);
        // A new Cipher is created on each call, so no cipher state is shared between calls. PKCS5
        // padding rounds the output up to the next multiple of 16 bytes, so 20 input bytes give
        // 32, and exactly 16 also give 32.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(data);
    }


    public static String decryptAES(String sSrc, String sKey, String sIv) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        byte[] keyByte = sKey.getBytes();
        byte[] ivByte = sIv.getBytes();
        byte[] encrypted = Base64.decode(sSrc, Base64.DEFAULT);
        byte[] data = decryptAES(encrypted, keyByte, ivByte);
        // The plaintext bytes are turned into a String with the platform default charset.
        return new String(data);
    }

    /**
     * The path is first tried as a filesystem file and otherwise opened as an asset name, so a
     * name missing from both makes the asset open throw.
     */
    public static String decryptAES(String path, Context context) throws Exception {
        InputStream inputStream = null;
        File file = new File(path);
        if (file.exists()) {
            inputStream = new FileInputStream(path);
        } else {
            inputStream = context.getResources().getAssets().open(path);
        }
        // The buffer is sized by available(). The expected layout is a 4-byte header followed by
        // the ciphertext, and input shorter than 4 bytes makes the arraycopy throw.
        int length = inputStream.available();
        byte[] orginBytes = new byte[length];
        inputStream.read(orginBytes);

        byte[] byteIv = new byte[4];
        System.arraycopy(orginBytes, 0, byteIv, 0, 4);
        // The header is read big-endian, so bytes 00 00 01 02 give 258.
        int iv = byteArrayToInt(byteIv);

        LogUtils.d("Aes", "decrypt iv:" + iv);

        byte[] encrypted = new byte[length - 4];
        System.arraycopy(orginBytes, 4, encrypted, 0, length - 4);
        // The key is the 32-byte SHA-256 digest of the app id, which selects AES-256.
        byte[] keyByte = sha256(AppConfig.getAppId());
        // The header integer is serialized back to bytes and hashed, and bytes 8 to 23 of that
        // digest become the 16-byte IV.
        byte[] ivByte = getIvOfASE(sha256(DataConver.intToByteArray(iv)));
        byte[] data = decryptAES(encrypted, keyByte, ivByte);
        return new String(data);
    }

    /**
     * Reads only the first four bytes, big-endian, and throws if fewer exist. Masking with 0xFF
     * stops sign extension: {0x01,0x00,0x00,0xFF} gives 16777216 + 255 = 16777471, not 16777216 -
     * 1. A first byte of 0x80 or higher yields a negative int, because 0x80 shifted left by 24 is
     * Integer.MIN_VALUE.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value += (bytes[i] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Reverses the byte-array encryptAES. A wrong key or IV, or damaged ciphertext, normally fails
     * at doFinal with BadPaddingException.
     */
    public static byte[] decryptAES(byte[] encrypted, byte[] keyByte, byte[] ivByte) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivByte);
        Cipher cipher = null;
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(encrypted);
    }

    /**
     * Unlike the other decrypt paths, the key bytes are UTF-8, the IV is the UTF-8 bytes of a
     * constant 16-character string, and Base64 uses NO_WRAP. Every failure prints a stack trace
     * and returns null instead of throwing.
     */
    public static String decrypt(String sSrc, String sKey) {
        try {
            byte[] raw = sKey.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//"算法/模式/补码方式"
            String sIv = "light-2018-light";
            IvParameterSpec iv = new IvParameterSpec(sIv.getBytes("utf-8"));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] encrypted = Base64.decode(sSrc, Base64.NO_WRAP);//先用base64解密
            // The inner try catches only doFinal and the charset decode. Setup errors reach the
            // outer catch, and both catches return null.
            try {
                byte[] original = cipher.doFinal(encrypted);
                return new String(original, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static byte[] sha256(String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        return sha256(bytes);
    }

    public static byte[] sha256(byte[] bytes) throws NoSuchAlgorithmException {
        return sha(bytes, "SHA-256");
    }

    /**
     * A new MessageDigest is created on each call. SHA-256 always returns 32 bytes.
     */
    private static byte[] sha(byte[] bytes, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(bytes);
        byte[] resultBytes = md.digest();
        return resultBytes;
    }

    // HMAC-SHA1 of dataString keyed with keyString, result Base64 encoded without line wraps
    public static String hmacSHA1(String dataString, String keyString) {
        Mac mac;
        // This empty string is returned only when an exception is caught, so callers see "" rather
        // than null on failure.
        String result = "";
        try {
            mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secretKey = new SecretKeySpec(keyString.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secretKey);
            byte[] text = dataString.getBytes("UTF-8");
            byte[] bytes = mac.doFinal(text);
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies indices 8 inclusive to 24 exclusive, which is 16 bytes, the AES block size.
     * copyOfRange zero-fills past the end of a shorter input and throws if the input has fewer
     * than 8 bytes.
     */
    public static byte[] getIvOfASE(byte[] shaByes) {
        return Arrays.copyOfRange(shaByes, 8, 24);
    }


    /**
     * Produces lowercase hex, unlike the uppercase toHexString. Single-digit values are padded, so
     * 0x0A becomes "0a" rather than "a".
     */
    public static String byte2Hex(byte[] bytes) {
        StringBuffer sign = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                sign.append("0");
            }
            sign.append(hex);
        }
        return sign.toString();
    }

    /**
     * A SHA-256 digest is 32 bytes, so the result is always 64 uppercase hex characters.
     */
    public static String sha256Conver2HexStr(String text) throws Exception {
        byte[] src = EncryptUtils.sha256(text.getBytes("UTF-8"));
        return toHexString(src);
    }

    /**
     * Returns null for null input and "" for an empty array. Each byte maps to its high nibble
     * then its low nibble, so 0xAB gives "AB".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            s.append(HEXES.charAt((aByte & 0xF0) >> 4))
                    .append(HEXES.charAt((aByte & 0x0F)));
        }
        return s.toString();
    }

    /**
     * Returns "" if hashing throws, so callers must treat an empty key as failure.
     */
    public static String getEncryptionKey(long timeStamp) {
        try {
            String ruleStr = formatTimestampRule(timeStamp);
            String keyStr = MD5Utils.getInstance().getStringMD5(ruleStr);
            return keyStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the first 16 characters of the hash. A null result, one shorter than 16, or an
     * exception all give "".
     */
    public static String getEncryptionIV(long timeStamp) {
        try {
            String ruleStr = formatTimestampRule(timeStamp);
            String ivStr = AppConfig.sha(ruleStr);
            if (ivStr != null && ivStr.length() >= 16) {
                return ivStr.substring(0, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 规则字符串: 时间戳 + "/" + 东八区时间 yyyyMMdd + "+" + HHmmss
     *
     * @param timeStamp 毫秒时间戳
     * @return 规则字符串
     */
    private static String formatTimestampRule(long timeStamp) {
        // The zone is fixed at GMT+8 whatever the device zone is, so a timestamp yields the same
        // rule string on every device.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        calendar.setTimeInMillis(timeStamp);
        //东八时区时间格式

        StringBuilder ruleStrBuilder = new StringBuilder();
        // MONTH is zero-based, hence the +1. Locale.US keeps the digits ASCII, and %02d pads each
        // field, so 8:05:03 becomes "080503". The year is not padded.
        ruleStrBuilder.append(timeStamp)
                .append("/")
                .append(calendar.get(Calendar.YEAR))
                .append(String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1))
                .append(String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH)))
                .append("+")
                .append(String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY)))
                .append(String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)))
                .append(String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND)));
        return ruleStrBuilder.toString();
    }
}
