/*
 * Turns a string into Base64 text of its AES ciphertext and back, using one key built from a
 * static byte array. encryptString encodes the message as UTF-8, encrypts it through encryptMsg
 * and Base64-encodes the result. decryptString reverses those steps through decryptMsg. Both
 * public methods catch every exception and return null instead of throwing, so callers must check
 * for null.
 */
package com.mivatec.global_utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {

    private final static String TAG = Encrypt.class.getName();
    private final static boolean DEBUG = false;

    // placeholder key material (16 bytes for AES-128)
    private static final byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Builds a new key spec from the same static bytes on each call, so anything encryptString
     * produced can be fed back to decryptString.
     */
    public static SecretKey generateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        return new SecretKeySpec(key, "AES");
    }


    /**
     * A null input fails inside getBytes and, like any cipher failure, ends in a null return.
     * Base64.DEFAULT wraps long output with newlines, which decryptString's DEFAULT decode
     * accepts.
     */
    public static String encryptString(String input) {
        String rValue = null;
        try {
            byte[] encrypedpwdbytes = encryptMsg(input, generateKey());
            rValue = Base64.encodeToString(encrypedpwdbytes, Base64.DEFAULT);
        } catch (Exception e) {
        }
        return rValue;
    }

    public static String decryptString(String encrypedpwd) {
        String rValue = null;
        try {
            byte[] encrypedPwdBytes = Base64.decode(encrypedpwd, Base64.DEFAULT);
            SecretKey secret = generateKey();
            // If decoding yields no bytes, decryption is skipped and null is returned.
            if (encrypedPwdBytes.length > 0) {
                // Decryption of String
                rValue = decryptMsg(encrypedPwdBytes, secret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rValue;
    }

    private static byte[] encryptMsg(String message, SecretKey secret
    )
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidParameterSpecException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        Cipher cipher = null;
        // ECB mode takes no IV, so init needs only the key. PKCS5 padding rounds the UTF-8 length
        // up to the next multiple of 16: 5 bytes give 16, and 16 bytes give 32.
        cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        byte[] cipherText = cipher.doFinal(message.getBytes("UTF-8"));
        return cipherText;
    }


    /**
     * Decrypts encrypted byte array using the key used for encryption.
     */
    private static String decryptMsg(byte[] cipherText, SecretKey secret)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidParameterSpecException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        // ---------- Decrypt ------------------
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Input whose length is not a multiple of 16 fails here with IllegalBlockSizeException.
        // Bytes from a different key usually fail with BadPaddingException. decryptString catches
        // both.
        cipher.init(Cipher.DECRYPT_MODE, secret);
        String decryptString = new String(cipher.doFinal(cipherText), "UTF-8");
        return decryptString;
    }


}
