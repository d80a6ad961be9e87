/*
 * Prepares request strings for a host exchange and reads its replies. The payload is Triple DES
 * encrypted, then Base64 and URL encoded into a "data=" form field. The consult pair uses the
 * fixed DEFAULT_KEY. The commnication pair makes a random 24-character key per call, sends it
 * RSA-encrypted as "&key=", and keeps it in a ThreadLocal so the reply can be decrypted with it.
 * So commnication_encrypt must run on a thread before commnication_decrypt on that same thread.
 */
package com.calmeto.android.common;

import com.calmeto.android.common.crypto.Rsa;
import com.calmeto.android.common.crypto.TripleDes;
import com.calmeto.android.common.utils.Base64;

import java.net.URLEncoder;
import java.security.SecureRandom;

/**
 * API与Host交易通信，加解密逻辑
 */

public final class Commnication {

	private static final String UTF8 = "UTF-8";
	private static final String DEFAULT_KEY = "REPLACE_WITH_24CHAR_KEY!";

	/**
	 * Holds one session key per thread. If a thread never called commnication_encrypt, decrypt
	 * gets a null key, k.getBytes() throws, and the result is null.
	 */
	private static ThreadLocal<String> mKey = new ThreadLocal<String>();

	public static String consult_encrypt(String s) {
		return new StringBuffer("data=").append(encrypt(s, DEFAULT_KEY)).toString();
	}

	public static String consult_decrypt(String s) {
		return decrypt(s, DEFAULT_KEY);
	}

	public static String commnication_encrypt(String s, String pubKey) {
		StringBuffer sBuf = new StringBuffer("data=");
		String tmp = null;
		// Each call replaces this thread's key, so a reply must be decrypted before the thread
		// sends its next request.
		mKey.set(getRandomKey());
		
		try {
			sBuf.append(encrypt(s, mKey.get()));
			
			if (null != sBuf) {
				sBuf.append("&key=" + URLEncoder.encode(Rsa.getInstance().encrypt(mKey.get(), pubKey), UTF8));
			}
			
			tmp = sBuf.toString();
		} catch (Exception e) {
		}
		
		// Null if the symmetric step, the RSA step or URL encoding throws.
		return tmp;
	}

	public static String commnication_decrypt(String s) {
		return decrypt(s, mKey.get());
	}

	private static String encrypt(String s, String k) {
		byte[] tmp = null;
		String retStr = null;
		
		try {
			tmp = TripleDes.getInstance().encryptEBC(k, s,0);
			
			if (null != tmp) {
				retStr = new String(Base64.encode(tmp, Base64.NO_WRAP));
			}
			
			// If TripleDes returned null, retStr is still null here; URLEncoder.encode then
			// throws, which is caught, and the method returns null.
			retStr = URLEncoder.encode(retStr, UTF8);
		} catch (Exception e) {
			// To do nothing here.
		}
		return retStr;
	}

	private static String decrypt(String s, String k) {
		byte[] decryptBytes = null;
		byte[] encryptBytes = null;
		
		try {
			// The reply is Base64-decoded as it stands, without URL decoding, using the platform
			// default charset.
			encryptBytes = Base64.decode(s.getBytes(), Base64.NO_WRAP);
			decryptBytes = TripleDes.getInstance().decryptEBC(k.getBytes(),
					encryptBytes,0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return decryptBytes != null ? new String(decryptBytes) : null;
	}

	/**
	 * Builds 24 ASCII characters, which gives 24 key bytes. For each one, a draw of 0, 1 or 2
	 * picks digit, lowercase or uppercase, and a second draw picks the offset; for example, class
	 * 1 with offset 3 gives 'a'+3 = 'd'.
	 */
	private static String getRandomKey() {
		StringBuilder sb = new StringBuilder();
		SecureRandom r = new SecureRandom();
		int base = 0;
		char baseChar;
		for (int i = 0; i < 24; i++) {
			switch (Math.abs(r.nextInt()) % 3) {
				case 0:
					base = '0';
					baseChar = (char) (Math.abs(r.nextInt()) % 10 + base);
					sb.append(baseChar);
					break;
				case 1:
					base = 'a';
					baseChar = (char) (Math.abs(r.nextInt()) % 26 + base);
					sb.append(baseChar);
					break;
				case 2:
					base = 'A';
					baseChar = (char) (Math.abs(r.nextInt()) % 26 + base);
					sb.append(baseChar);
					break;
				default:
					break;
			}
		}
		return sb.toString();
	}
}
