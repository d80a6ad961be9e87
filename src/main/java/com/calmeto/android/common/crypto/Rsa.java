/*
 * Encrypts a string with an RSA public key. The public key arrives as Base64 text and is decoded
 * to X.509 bytes before becoming a PublicKey. Each call builds its own Cipher, so the one shared
 * instance keeps no cipher state.
 */
package com.calmeto.android.common.crypto;

import com.calmeto.android.common.utils.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding under an X.509 public key given in Base64; the result is Base64 (no wrap).
 */
public final class Rsa {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String UTF8 = "UTF-8";

	private static Rsa instance = new Rsa();

	private Rsa() {
	}

	public static Rsa getInstance() {
		return instance;
	}

	/**
	 * PKCS#1 v1.5 padding uses 11 bytes of each block. With a 2048-bit key, data can be at most
	 * 245 UTF-8 bytes, and longer input makes doFinal throw.
	 */
	public String encrypt(String data, String publicKey) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(publicKey.getBytes(UTF8), Base64.NO_WRAP)));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return new String(Base64.encode(cipher.doFinal(data.getBytes(UTF8)), Base64.NO_WRAP), UTF8);
	}
}
