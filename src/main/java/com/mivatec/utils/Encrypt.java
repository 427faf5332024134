/*
 * Encrypts strings to Base64 text and back using AES in ECB mode with PKCS5 padding and a fixed
 * 16-byte key held in the class. encryptString and decryptString convert between String and bytes
 * as UTF-8 and call the private cipher helpers with the key from generateKey. Both turn any
 * failure into a null result.
 */
package com.mivatec.utils;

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
	private static final String TAG = Encrypt.class.getName();
	private static final boolean DEBUG = false;

	private static final byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


	/**
	 * Wraps the static 16-byte array as an AES-128 key. Each call returns a key over the same
	 * bytes, so text from encryptString decrypts in any later call.
	 */
	public static SecretKey generateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {		
		SecretKey desKey = new SecretKeySpec(key, "AES");
	    return desKey;
	}


	/**
	 * Padding rounds the data up to whole 16-byte blocks. For example, a 5-byte message gives 16
	 * cipher bytes, Base64 turns those into 24 characters, and DEFAULT wrapping appends a line
	 * break.
	 */
	public static String encryptString(String toEncrypt) {
		try {
			String str = Base64.encodeToString(encryptMsg(toEncrypt, generateKey()), Base64.DEFAULT);
			return str;
		} catch (Exception e) {
			// failures are reported as null
		}
		return null;
	}

	public static String decryptString(String toDecrypt) {
		try {
			return decryptMsg(Base64.decode(toDecrypt, Base64.DEFAULT), generateKey());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] encryptMsg(String message , SecretKey secret)
	throws NoSuchAlgorithmException, NoSuchPaddingException, 
	InvalidKeyException, InvalidParameterSpecException, 
	IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		/* Encrypt the message. */
		Cipher cipher = null; 
		// ECB takes no IV, so init needs only the key, and the ciphertext alone is enough to
		// decrypt.
		cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secret);
		byte[] cipherText = cipher.doFinal(message.getBytes("UTF-8"));
		return cipherText;
	}

	private static String decryptMsg(byte[] cipherText, SecretKey secret) 
	throws NoSuchPaddingException, NoSuchAlgorithmException, 
	InvalidParameterSpecException, IllegalBlockSizeException, 
	BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
		/* Decrypt the message. */
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE,secret);
		String decryptString = new String(cipher.doFinal(cipherText), "UTF-8");
		return decryptString;
	}

}
