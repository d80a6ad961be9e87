/*
 * Computes an HMAC over MD5 with a 64-byte block, encoding both strings as UTF-8, or in the
 * platform default if that fails. It returns the 16-byte result as 32 lowercase hex characters.
 */
package com.tellavio.mobile.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class HmacUtils {
	
	public static String hmac(String msg, String key) {
		MessageDigest md;
		byte[] keyb, msgb;
		try {
			keyb = key.getBytes("UTF-8");
			msgb = msg.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			keyb = key.getBytes();
			msgb = msg.getBytes();
		}

		byte[] key_ipad = new byte[64];
		byte[] key_opad = new byte[64];
		byte[] isha; // inner sha
		byte[] osha; // out sha

		// Bytes past the key keep the bare pad values, as if the key were zero-padded to 64. A key
		// over 64 bytes makes Arrays.fill throw IllegalArgumentException.
		Arrays.fill(key_ipad, keyb.length, 64, (byte)0x36);
		Arrays.fill(key_opad, keyb.length, 64, (byte)0x5c);
		for (int i = 0; i < keyb.length; i++) {
			key_ipad[i] = (byte) (keyb[i] ^ 0x36);
			key_opad[i] = (byte) (keyb[i] ^ 0x5c);
		}

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			return null;
		}
		md.update(key_ipad);
		md.update(msgb);		
		isha = md.digest();
		md.reset();
		md.update(key_opad);
		md.update(isha, 0, 16);
		osha = md.digest();
		String r = toHex(osha);
		return  r;
	}
	
	public static String toHex(byte[] b) {
		if (b != null) {
			StringBuffer buf = new StringBuffer(b.length*2);
			for (int i = 0; i < b.length; i++) {
				int temp = b[i]&0xff;
				// Pads values below 0x10, so 0x0a becomes "0a" rather than "a".
				if (temp < 0x10) buf.append("0");
				buf.append(Integer.toString(temp,16));
			}
			return buf.toString();
		} else {
			return null;
		}
	}
	
}
