/*
 * Encrypts a string to an uppercase hex string and back, using AES with the key string's UTF-8
 * bytes as the raw key. encrypt runs encryptBytes and then toHex, while decrypt runs fromHex and
 * then decryptBytes. The output of one can be fed to the other only with the same key string. The
 * hex helpers are public and also work on their own.
 */
package com.brirotra.apps.speakeasyproto.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A utility handling AES encryption and decryption.
 */
public class AesCrypto {
    public static String encrypt(String key, String value) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // The key's UTF-8 byte count must be a valid AES key length of 16, 24 or 32, or init
        // throws InvalidKeyException.
        return toHex(encryptBytes(value, new SecretKeySpec(key.getBytes("UTF-8"), "AES")));
    }

    public static String decrypt(String key, String encrypted) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        return decryptBytes(fromHex(encrypted), new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
    }


// ------------------------------------------------------------------------------------------------
// Utilities

    // Encrypt to bytes
    private static byte[] encryptBytes(String clearText, SecretKey encryptKey) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // ECB mode takes no IV, so the key alone is enough to decrypt. PKCS5 padding rounds the
        // output up to the next 16-byte block: 20 input bytes give 32, and exactly 16 also give
        // 32.
        Cipher encrypter = Cipher.getInstance("AES/ECB/PKCS5Padding");
        encrypter.init(Cipher.ENCRYPT_MODE, encryptKey);
        return encrypter.doFinal(clearText.getBytes("UTF-8"));
    }

    // Decrypt from bytes
    private static String decryptBytes(byte[] encryped, SecretKey decryptKey) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Cipher decrypter = Cipher.getInstance("AES/ECB/PKCS5Padding");
        decrypter.init(Cipher.DECRYPT_MODE, decryptKey);
        // A wrong key or altered data usually fails here with BadPaddingException instead of
        // returning text.
        return new String(decrypter.doFinal(encryped), "UTF-8");
    }


// ------------------------------------------------------------------------------------------------
// Hex to Bytes conversion

    // Convert to hex
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";

        } else {
            StringBuffer buff = new StringBuffer(bytes.length * 2);

            for (int i = 0; i < bytes.length; i++) {
                appendHexByte(buff, bytes[i]);
            }

            return buff.toString();
        }
    }

    // Convert from hex
    public static byte[] fromHex(String hex) {
        // Odd-length input drops its last character. Lower-case digits also parse, since
        // Integer.valueOf is used with radix 16.
        byte[] binary = new byte[hex.length() / 2];

        for (int i = 0; i < binary.length; i++) {
            // For example, "FF" parses to 255, which the cast turns into byte -1.
            binary[i] = (byte) Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).intValue();
        }

        return binary;
    }


// ------------------------------------------------------------------------------------------------
// Helper methods

    // Append a byte as two hex characters onto a string buffer
    private static void appendHexByte(StringBuffer buff, byte b) {
        // The 0x0f masks undo sign extension. Byte -1 shifted right is still -1, and masking gives
        // 15 for both halves, so -1 becomes "FF".
        buff.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f))
            .append("0123456789ABCDEF".charAt(b & 0x0f));
    }
}
