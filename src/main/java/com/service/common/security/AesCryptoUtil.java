/*
 * Encrypts and decrypts strings with AES under a key stretched by PBKDF2 from a caller's key
 * string, carrying ciphertext as uppercase hex. encrypt chains deriveKey, UTF-8 encoding,
 * aesEncryptBytes and bytesToHex; decrypt undoes it through hexToBytes and aesDecryptBytes, so
 * both need the same key string. A random token generator rides along.
 */
package com.service.common.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import util.StringUtils;

public abstract class AesCryptoUtil {
    /**
     * Goes into the PBEKeySpec password slot, while the caller's key bytes fill the salt slot.
     */
    private static final char[] SALT_CHARS = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

    public static String decrypt(String key, String value)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Empty values return null before any key is derived.
        if (StringUtils.isEmpty(value)) return null;

        // derive key - dont use the key directly
        byte[] derivedKey= deriveKey(key);

        byte[] encrypted = hexToBytes(value);
        byte[] clearText = aesDecryptBytes(derivedKey, encrypted);
        return new String(clearText, StandardCharsets.UTF_8);
    }


    private static byte[] aesDecryptBytes(byte[] derivedKey, byte[] encrypted)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // create key
        SecretKeySpec skeySpec = new SecretKeySpec(derivedKey, "AES");

        // do the decryption with that key
        Cipher cipher = Cipher.getInstance("AES");
        // Both sides request plain "AES", leaving mode and padding to the provider default; they
        // must keep requesting the same transformation or stored ciphertext stops decrypting.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    public static String encrypt(String key, String value)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // derive key - dont use the key directly
        byte[] derivedKey = deriveKey(key);

        // A null value throws here, unlike decrypt's early null return.
        byte[] clearText = value.getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = aesEncryptBytes(derivedKey, clearText);

        return bytesToHex(encrypted);
    }

    private static byte[] aesEncryptBytes(byte[] derivedKey, byte[] clearText)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // create key
        SecretKeySpec skeySpec = new SecretKeySpec(derivedKey, "AES");

        // do the encryption with that key
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clearText);
    }

    public static String generateRandomToken() {
        SecureRandom random = new SecureRandom();
        // 130 random bits in base 32 (0-9, a-v) give at most 26 characters, fewer when the top
        // bits are zero.
        return new BigInteger(130, random).toString(32);
    }

    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int PBKDF2_ITERATIONS = 1000;
    private static final int PBKDF2_KEY_LENGTH = 256; // bits

    private static byte[] deriveKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
        // getBytes() uses the platform default charset, so a non-ASCII key can derive differently
        // on devices with another default.
        KeySpec spec = new PBEKeySpec(SALT_CHARS, key.getBytes(), PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH);
        SecretKey pbdkCipherKey = skf.generateSecret(spec);
        return pbdkCipherKey.getEncoded();
    }

    public static byte[] hexToBytes(String hexString) {
        // An odd trailing character is dropped; a non-hex pair throws NumberFormatException.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            // "FF" parses to 255 and byteValue narrows it to -1, the byte bytesToHex writes back
            // as "FF".
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return result;
    }

    public static String bytesToHex(byte[] buf) {
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // The mask removes sign extension: for b = -1, b >> 4 is still -1, and & 0x0f makes it 15,
        // giving "F".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

}
