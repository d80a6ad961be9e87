/*
 * The stand-in backend's QR calls (see BackendServer for the protocol, the envelope and the seed).
 * - qrcode/config (session): obj payHost (host:port/path of the pay page: the merchant's code is
 *   "http://<payHost>/pay/n/<code>"), batch (a new 6-digit batch each call) and desKey (the shop's HMAC key,
 *   the one qrcode/desKey gives).
 * - qrcode/pay (GET; the customer's pay code scanned by the cashier): shopNo, amount, authCode, orderId and
 *   sign = hex HMAC-MD5("shopNo|amount|orderId|authCode", desKey). A QR order (DLBPAY) with the app's order
 *   number is made; it is paid at once from the wallet of that pay code (seed "qrWallets") when the balance
 *   covers the amount, otherwise it waits unpaid. An unknown pay code is refused.
 * - pay/n/<code> (GET; the customer's phone opening the merchant's code, "payer" = the customer's pay code):
 *   code = Base64(check + "|" + "shopNo|amount|orderId|remark"), check = the first and last 5 hex digits of
 *   HMAC-MD5(payload, desKey); pays the QR order with that order number (a new one, or the unpaid one an order
 *   detail shows) from the payer's wallet.
 * - order/payStatus (session): obj = the order (its "success" says paid).
 * - push/received (session): the app's acknowledgement of a push (orderId).
 * A paid QR order is pushed to the shop's tag (the shop number, as the home screen sets it) through the
 * Baidu push channel: seed "pushes" keeps each message; a device connects to the channel (pushAddress,
 * one TCP connection per device), sends one JSON line {"tags":[...]} whenever its tags change and gets one
 * JSON line {"title","description","custom_content"} per message of those tags not yet delivered.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QrCalls {
	/** host:port of the push channel (the Baidu push stand-in connects to it). */
	public static String pushAddress;

	private static final Map<Socket, JSONArray> channels = new HashMap<>();

	static void register(BackendServer b) throws Exception {
		JSONObject seed = b.seed;
		b.calls.put("qrcode/config", (req, s) -> {
			if (s.shop == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			s.shop.put("qrBatch", s.shop.optInt("qrBatch") + 1);
			String host = b.baseUrl.substring("http://".length(), b.baseUrl.length() - 1);
			return BackendServer.ok().put("obj", new JSONObject().put("payHost", host)
					.put("batch", String.format("%06d", s.shop.getInt("qrBatch"))).put("desKey", desKey(s.shop)));
		});
		b.gets.put("qrcode/pay", q -> {
			synchronized (b) {
				JSONObject shop = Calls.find(seed.getJSONArray("shops"), "shopNo", q.optString("shopNo"));
				if (shop == null) {
					return BackendServer.fail("1003", "门店不存在");
				}
				String payload = shop.getString("shopNo") + "|" + q.optString("amount") + "|" + q.optString("orderId")
						+ "|" + q.optString("authCode");
				if (!hmac(payload, desKey(shop)).equals(q.optString("sign"))) {
					return BackendServer.fail("7101", "签名错误");
				}
				return pay(b, shop, q.optString("amount"), q.optString("orderId"), "", q.optString("authCode"), false);
			}
		});
		b.gets.put("pay/n/", q -> {
			synchronized (b) {
				String text = new String(Base64.getMimeDecoder().decode(q.optString("path")), StandardCharsets.UTF_8);
				String[] parts = text.split("\\|", -1);
				if (parts.length != 5) {
					return BackendServer.fail("7107", "二维码无效");
				}
				JSONObject shop = Calls.find(seed.getJSONArray("shops"), "shopNo", parts[1]);
				if (shop == null) {
					return BackendServer.fail("1003", "门店不存在");
				}
				String h = hmac(text.substring(parts[0].length() + 1), desKey(shop));
				if (!parts[0].equals(h.substring(0, 5) + h.substring(h.length() - 5))) {
					return BackendServer.fail("7101", "签名错误");
				}
				return pay(b, shop, parts[2], parts[3], parts[4], q.optString("payer"), true);
			}
		});
		b.calls.put("order/payStatus", (req, s) -> {
			JSONObject order = Orders.find(seed, req.optString("orderId"));
			if (order == null || s.shop == null || !order.getString("shopNo").equals(s.shop.getString("shopNo"))) {
				return BackendServer.fail("7105", "订单不存在");
			}
			return BackendServer.ok().put("obj", order);
		});
		b.calls.put("push/received", (req, s) -> {
			for (JSONObject p : Calls.list(pushes(seed))) {
				if (p.getJSONObject("custom_content").optString("orderId").equals(req.optString("orderId"))) {
					p.put("received", true);
				}
			}
			return BackendServer.ok();
		});
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		pushAddress = "127.0.0.1:" + server.getLocalPort();
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread t = new Thread(() -> channel(b, socket));
					t.setDaemon(true);
					t.start();
				} catch (Exception e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** Makes the QR order and pays it from the wallet of this pay code, or leaves it unpaid (scan only). */
	private static JSONObject pay(BackendServer b, JSONObject shop, String amount, String orderId, String remark,
			String payCode, boolean atOnce) throws Exception {
		BigDecimal total;
		try {
			total = new BigDecimal(amount).setScale(2);
		} catch (Exception e) {
			total = BigDecimal.ZERO;
		}
		if (total.signum() <= 0) {
			return BackendServer.fail("7102", "金额错误");
		}
		JSONObject order = Orders.find(b.seed, orderId);
		if (orderId.isEmpty() || order != null && !(order.getString("shopNo").equals(shop.getString("shopNo"))
				&& order.getString("payMethod").equals("DLBPAY") && order.getString("status").equals("INIT")
				&& new BigDecimal(order.getString("totalFee")).compareTo(total) == 0)) {
			return BackendServer.fail("7103", "订单号重复");
		}
		JSONObject wallet = Calls.find(b.seed.getJSONArray("qrWallets"), "code", payCode);
		if (wallet == null) {
			return BackendServer.fail("7104", "付款码无效");
		}
		BigDecimal balance = new BigDecimal(wallet.getString("balance"));
		if (atOnce && balance.compareTo(total) < 0) {
			return BackendServer.fail("7106", "余额不足");
		}
		if (order == null) {
			order = Orders.create(b.seed, shop.getString("shopNo"), "SALES", "DLBPAY", total.toString(), "");
			order.put("id", orderId).put("transNo", remark);
		}
		if (balance.compareTo(total) < 0) {
			return BackendServer.ok().put("data", orderId).put("msg", "等待用户付款");
		}
		wallet.put("balance", balance.subtract(total).toString());
		Orders.pay(b.seed, order, "DLBPAY");
		push(b, shop.getString("shopNo"), "收款通知",
				"您成功收款" + order.getString("totalFee") + "元，订单号：" + orderId,
				new JSONObject().put("orderId", orderId));
		return BackendServer.ok().put("data", orderId).put("msg", "支付成功");
	}

	/** Keeps a push for the tag and sends it to the devices holding that tag. */
	static void push(BackendServer b, String tag, String title, String description, JSONObject custom)
			throws Exception {
		synchronized (b) {
			pushes(b.seed).put(new JSONObject().put("tag", tag).put("title", title).put("description", description)
					.put("custom_content", custom).put("delivered", false));
			b.log("push " + tag + " " + description);
			for (Socket socket : new ArrayList<>(channels.keySet())) {
				try {
					deliver(b, socket);
				} catch (Exception e) {
					channels.remove(socket);
				}
			}
		}
	}

	private static void channel(BackendServer b, Socket socket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				synchronized (b) {
					channels.put(socket, new JSONObject(line).getJSONArray("tags"));
					b.log("push channel tags " + channels.get(socket));
					deliver(b, socket);
				}
			}
		} catch (Exception e) {
		}
		synchronized (b) {
			channels.remove(socket);
		}
	}

	private static void deliver(BackendServer b, Socket socket) throws Exception {
		OutputStream out = socket.getOutputStream();
		for (JSONObject p : Calls.list(pushes(b.seed))) {
			if (!p.getBoolean("delivered") && Calls.contains(channels.get(socket), p.getString("tag"))) {
				out.write((new JSONObject().put("title", p.getString("title")).put("description",
						p.getString("description")).put("custom_content", p.getJSONObject("custom_content").toString())
						+ "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				p.put("delivered", true);
			}
		}
	}

	private static JSONArray pushes(JSONObject seed) throws Exception {
		if (!seed.has("pushes")) {
			seed.put("pushes", new JSONArray());
		}
		return seed.getJSONArray("pushes");
	}

	static String desKey(JSONObject shop) throws Exception {
		if (!shop.has("desKey")) {
			shop.put("desKey", Long.toHexString(Double.doubleToLongBits(Math.random())).toUpperCase());
		}
		return shop.getString("desKey");
	}

	static String hmac(String text, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
		StringBuilder sb = new StringBuilder();
		for (byte x : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
