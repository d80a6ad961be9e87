/*
 * Triple DES helpers in ECB mode with PKCS5 padding. Both use the UTF-8 bytes of secretKey as the
 * key: encryption returns Base64 text of the ciphertext and decryption reverses it. Both return ""
 * on any failure instead of throwing.
 */
package com.tellavio.mobile.pos.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDesCipher {

	public static String encrypt3Des(String secretKey, String plainText) {
		String encryptedStr = "";
		try {
			byte[] keyBytes = secretKey.getBytes("UTF-8");
			byte[] plainBytes = plainText.getBytes("UTF-8");
			// DESedeKeySpec uses the first 24 key bytes and throws for shorter keys; here that
			// exception ends in an empty result.
			DESedeKeySpec spec = new DESedeKeySpec(keyBytes);
			SecretKey key = SecretKeyFactory.getInstance("desede").generateSecret(spec);// 密钥

			Cipher cipher = Cipher.getInstance("desede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encoded = cipher.doFinal(plainBytes);
			// Base64.DEFAULT wraps long output with line breaks and ends it with a newline, and
			// decoding with DEFAULT accepts them.
			encryptedStr = new String(Base64.encode(encoded,
					Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			encryptedStr = "";
		}
		return encryptedStr;
	}

	/**
	 * Although declared to throw Exception, every exception is caught inside, so a wrong key,
	 * malformed Base64 or bad padding all return "".
	 */
	public static String decrypt3Des(String secretKey, String encryptedStr )
			throws Exception {
		String decryptedStr = "";
		try {
			byte[] keyBytes = secretKey.getBytes("UTF-8");
			
			byte[] encrypted = Base64.decode(encryptedStr,
					Base64.DEFAULT);
			
			DESedeKeySpec spec = new DESedeKeySpec(keyBytes);
			SecretKey key = SecretKeyFactory.getInstance("desede").generateSecret(spec);// 密钥
			
			Cipher cipher = Cipher.getInstance("desede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decoded = cipher.doFinal(encrypted);
			decryptedStr = new String(decoded, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			decryptedStr = "";
		}
		return decryptedStr;
	}

}
