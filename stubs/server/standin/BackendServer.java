/*
 * Stand-in for the merchant backend behind ApiClient (it cannot be had here). It speaks the app's
 * wire protocol as HttpHelper and Commnication send it, on a loopback port:
 * - consult (HttpHelper.postData): body "data=" + Base64(3DES-ECB(json)) URL-encoded, under the fixed
 *   consult key; answered under the same key with a new session: token (the app's "sid"),
 *   appKey (the JSESSIONID cookie) and appSecret (the Base64 X.509 RSA public key of the key pair
 *   made at start), and the version record (its message empty when the app already runs that version).
 * - session calls (HttpHelper.postSessionJson): "data=" + 3DES(json, random key) + "&key=" +
 *   RSA(random key); the key is opened with the private key and the reply is sealed under it.
 *   An unknown sid gets "NO_COUSULT", which makes the app consult again and resend.
 * Reply envelope (the decrypted JSON):
 *   {"success":bool,"code":"<error code>","msg":"<message>","more":bool,"data":"<string>",
 *    "singleData":"<string>","singleDatas":[...],"obj":{...},"rows":[{...}]}
 * Seed data: stubs/server/seed.json (merchant, shops, accounts, members, version, app list);
 * every answer is computed from the request and the state kept here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
	public static final String CONSULT_KEY = "REPLACE_WITH_24CHAR_KEY!";
	public static final String PREFIX = "/cashier/";

	public interface Call {
		JSONObject answer(JSONObject request, Session session) throws Exception;
	}

	/** A plain GET answered with the envelope in clear text (the QR key calls); a key ending in "/" answers every
	 *  path under it, the rest of the (decoded) path given as query "path". */
	public interface Get {
		JSONObject answer(JSONObject query) throws Exception;
	}

	/** A plain request (no session): the query and the raw body in, the reply bytes out (the group-buy save and pictures). */
	public interface Plain {
		byte[] answer(JSONObject query, byte[] body) throws Exception;
	}

	/** One consulted session; the logged-in account once there is one. */
	public static class Session {
		public String token;
		public String appKey;
		public JSONObject account;
		public JSONObject shop;
	}

	public final JSONObject seed;
	public final Map<String, Session> sessions = new HashMap<>();
	public final Map<String, Call> calls = new HashMap<>();
	public final Map<String, Get> gets = new HashMap<>();
	public final Map<String, Plain> plains = new HashMap<>();
	public String baseUrl;
	public final StringBuilder log = new StringBuilder();
	private final KeyPair keyPair;
	private HttpServer server;

	public BackendServer() throws Exception {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		keyPair = g.generateKeyPair();
		Calls.register(this);
		AccountCalls.register(this);
		PosCalls.register(this);
		PaymentCalls.register(this);
		OrderCalls.register(this);
		QrCalls.register(this);
		StatsCalls.register(this);
		TuanCalls.register(this);
	}

	/** Starts on a free loopback port; returns the base URL ApiClient.baseUrl is set to. */
	public String start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	public String publicKey() {
		return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	}

	public synchronized void log(String line) {
		log.append(line).append('\n');
		System.out.println("[backend] " + line);
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] raw = readAll(ex.getRequestBody());
			String body = new String(raw, StandardCharsets.UTF_8);
			byte[] out;
			String call = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
			String get = call;
			for (String g : gets.keySet()) {
				if (g.endsWith("/") && call.startsWith(g)) {
					get = g;
				}
			}
			if (call.startsWith("file/")) {
				out = Files.readAllBytes(Paths.get("stubs/server", call));
			} else if (gets.containsKey(get)) {
				JSONObject query = new JSONObject();
				for (Map.Entry<String, String> e : form(ex.getRequestURI().getRawQuery()).entrySet()) {
					query.put(e.getKey(), e.getValue());
				}
				if (!get.equals(call)) {
					query.put("path", call.substring(get.length()));
				}
				JSONObject reply = gets.get(get).answer(query);
				log(call + " " + query + " -> " + reply);
				out = reply.toString().getBytes(StandardCharsets.UTF_8);
			} else if (plains.containsKey(call)) {
				JSONObject query = new JSONObject();
				for (Map.Entry<String, String> e : form(ex.getRequestURI().getRawQuery()).entrySet()) {
					query.put(e.getKey(), e.getValue());
				}
				synchronized (this) {
					out = plains.get(call).answer(query, raw);
				}
				log(call + " " + query + " (" + raw.length + " bytes) -> " + out.length + " bytes");
			} else {
				out = answer(call, body, ex.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private synchronized String answer(String call, String body, String cookie) throws Exception {
		Map<String, String> form = form(body);
		String key = form.get("key");
		if (key == null) {
			JSONObject request = new JSONObject(des(false, CONSULT_KEY, form.get("data")));
			return des(true, CONSULT_KEY, consult(request).toString());
		}
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		String sessionKey = new String(rsa.doFinal(Base64.getDecoder().decode(key)), StandardCharsets.UTF_8);
		JSONObject request = new JSONObject(des(false, sessionKey, form.get("data")));
		Session session = sessions.get(request.optString("sid"));
		if (session == null || cookie == null || !cookie.contains("JSESSIONID=" + session.appKey)) {
			return "NO_COUSULT";
		}
		Call c = calls.get(call);
		JSONObject reply = c == null ? fail("404", "unknown call " + call) : c.answer(request, session);
		log(call + " " + request + " -> " + reply);
		return des(true, sessionKey, reply.toString());
	}

	private JSONObject consult(JSONObject request) throws Exception {
		Session s = new Session();
		s.token = UUID.randomUUID().toString().replace("-", "");
		s.appKey = UUID.randomUUID().toString().replace("-", "");
		sessions.put(s.token, s);
		JSONObject obj = new JSONObject(seed.getJSONObject("version").toString());
		if (obj.getString("versionName").equals(request.optString("version"))) {
			obj.put("message", "");
		}
		obj.put("url", baseUrl + obj.getString("url"));
		obj.put("token", s.token).put("appKey", s.appKey).put("appSecret", publicKey());
		log("consult " + request + " -> session " + s.token);
		return ok().put("obj", obj);
	}

	public static JSONObject ok() throws Exception {
		return new JSONObject().put("success", true).put("code", "0").put("msg", "");
	}

	public static JSONObject fail(String code, String msg) throws Exception {
		return new JSONObject().put("success", false).put("code", code).put("msg", msg);
	}

	public static JSONObject rows(JSONArray rows, boolean more) throws Exception {
		return ok().put("rows", rows).put("more", more);
	}

	static String des(boolean encrypt, String key, String text) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede"));
		if (encrypt) {
			return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		return new String(c.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> m = new HashMap<>();
		if (body == null) {
			return m;
		}
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return m;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
