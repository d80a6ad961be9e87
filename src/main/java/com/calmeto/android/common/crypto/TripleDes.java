/*
 * Encrypts and decrypts with DESede in ECB mode with PKCS5 padding. Both directions go through
 * doFinal, which creates a fresh Cipher on every call, so the singleton holds no cipher state
 * between calls.
 */
package com.calmeto.android.common.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding) with a 24-byte key.
 */
public final class TripleDes {

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	private static final String UTF8 = "UTF-8";

	private static TripleDes instance = new TripleDes();

	private TripleDes() {
	}

	public static TripleDes getInstance() {
		return instance;
	}

	/**
	 * The key and the data are taken as UTF-8 bytes. A 24-character ASCII key yields the 24 bytes
	 * the class comment calls for, while multi-byte characters add extra bytes.
	 */
	public byte[] encryptEBC(String key, String data, int flag) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, key.getBytes(UTF8), data.getBytes(UTF8));
	}

	public byte[] decryptEBC(byte[] key, byte[] data, int flag) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, key, data);
	}

	private byte[] doFinal(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, ALGORITHM));
		// Encrypted output is always a multiple of 8 bytes, because padding adds 1 to 8 bytes: 10
		// input bytes become 16, and 16 become 24.
		return cipher.doFinal(data);
	}
}
