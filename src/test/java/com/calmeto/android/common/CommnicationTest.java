/*
 * Checks the Commnication encryption helpers by doing the server's half with JDK ciphers alone.
 * Each request comes back as a URL-encoded form parsed by form; its data is Base64 of 3DES in ECB
 * mode with PKCS5 padding, and a session request also carries key, the 3DES key
 * RSA/PKCS1-encrypted under the public key given as appSecret. Each test decrypts the request,
 * encrypts a reply under the same key and checks that the decrypt helper returns it unchanged.
 */
package com.calmeto.android.common;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Plays the server side of the wire protocol with the JDK alone: the consult under the fixed 3DES key, and a
 * session call whose random 3DES key travels RSA-encrypted under the public key handed out as appSecret.
 */
public class CommnicationTest {

	private static final String REQUEST = "{\"phone\":\"13800000001\",\"sid\":\"t1\"}";
	/**
	 * The reply holds Chinese text, so the decrypt helpers must read the plaintext as UTF-8.
	 */
	private static final String REPLY = "{\"success\":true,\"msg\":\"成功\"}";

	@Test
	public void sessionRoundTrip() throws Exception {
		KeyPair pair = rsaKeyPair();
		String appSecret = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

		Map<String, String> form = form(Commnication.commnication_encrypt(REQUEST, appSecret));
		String key = new String(rsaDecrypt(pair.getPrivate(), Base64.getDecoder().decode(form.get("key"))), "UTF-8");
		// 24 single-byte characters become the 24 key bytes that 3DES takes in des.
		assertEquals(24, key.length());
		assertEquals(REQUEST, new String(des(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(form.get("data"))), "UTF-8"));

		String reply = Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key, REPLY.getBytes("UTF-8")));
		// commnication_decrypt gets no key, so it must use the one made by the preceding encrypt
		// call.
		assertEquals(REPLY, Commnication.commnication_decrypt(reply));
	}

	@Test
	public void sessionCallsOnTwoThreadsEachReadTheirOwnReply() throws Exception {
		KeyPair pair = rsaKeyPair();
		String appSecret = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
		ExecutorService first = Executors.newSingleThreadExecutor();
		ExecutorService second = Executors.newSingleThreadExecutor();
		try {
			Map<String, String> form = form(first.submit(() -> Commnication.commnication_encrypt(REQUEST, appSecret)).get());
			String key = new String(rsaDecrypt(pair.getPrivate(), Base64.getDecoder().decode(form.get("key"))), "UTF-8");
			// The second thread's encrypt makes a key of its own; the reply under the first key
			// must still decrypt on the first thread, so the remembered key has to be kept per
			// thread.
			second.submit(() -> Commnication.commnication_encrypt(REQUEST, appSecret)).get();

			String reply = Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key, REPLY.getBytes("UTF-8")));
			assertEquals(REPLY, first.submit(() -> Commnication.commnication_decrypt(reply)).get());
		} finally {
			first.shutdown();
			second.shutdown();
		}
	}

	@Test
	public void consultRoundTrip() throws Exception {
		// DEFAULT_KEY is private, so reflection reads the fixed key the consult helpers share.
		Field field = Commnication.class.getDeclaredField("DEFAULT_KEY");
		field.setAccessible(true);
		String key = (String) field.get(null);

		Map<String, String> form = form(Commnication.consult_encrypt(REQUEST));
		assertEquals(REQUEST, new String(des(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(form.get("data"))), "UTF-8"));

		String reply = Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key, REPLY.getBytes("UTF-8")));
		assertEquals(REPLY, Commnication.consult_decrypt(reply));
	}

	private static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key gives 128-byte PKCS1 blocks, far more than the 24-byte session key needs.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			// Splits at the first '=' only, so any '=' padding left unencoded in a value stays in
			// it; a pair with no '=' throws here.
			int i = pair.indexOf('=');
			form.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return form;
	}

	private static byte[] des(int mode, String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		// The key bytes are the UTF-8 bytes of the key string, as on the app's side in these
		// tests.
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "DESede"));
		return cipher.doFinal(data);
	}

	private static byte[] rsaDecrypt(PrivateKey key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
