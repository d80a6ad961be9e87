/*
 * The stand-in backend's order calls (see BackendServer for the protocol, the envelope and the seed; orders in Orders):
 * order/list (a page of PAGE_SIZE of the shop's orders, newest first, "more" = further pages, obj totalCount;
 * dayRange ""/1/7/30 = all/today/last 7/last 30 days, orderType ""/DLBPAY/REDPACKET/VIRTUALCARD (a way paid)
 * or CARD/TICKET (the order kind), orderStatus ""/INIT/REFUND/SUCCESS, keyword = an order number or a member
 * phone; any other filter value: 100000), order/detail, order/refresh (the order as it now stands),
 * order/query, order/ticket (the receipt; empty when another device prints it: a QR order, or one taken at
 * another terminal: its "terminal" is not the shop's), order/printTicket (a pocket-card order's receipt printed
 * by the server), order/confirmPrint (the app printed its receipt: "printed"), order/refund, manager/checkPassword.
 * Refund (order/refund): a refunded order answers 7006; a bank-card order whose payment the POS host has not
 * voided yet (Orders.voidedAtHost) answers 7012; else a manager's password checked in this session is needed (7075), then the order turns
 * REFUND, "REFUND" joins its ways paid, and the member gets back virtual-card and red-packet money.
 * Manager password: wrong ones are counted per shop (obj errorCount, code 7074); at PASSWORD_LIMIT the shop's
 * refunds are frozen (7074 even for the right one); the right one resets the count.
 */
package standin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrderCalls {

	static final int PAGE_SIZE = 10;
	static final int PASSWORD_LIMIT = 3;
	private static final Set<String> managerChecked = new HashSet<>();

	static void register(BackendServer b) {
		JSONObject seed = b.seed;
		b.calls.put("order/list", (req, s) -> {
			if (s.shop == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			String day = req.optString("dayRange");
			String type = req.optString("orderType");
			String status = req.optString("orderStatus");
			if (!day.matches("|1|7|30") || !type.matches("|DLBPAY|REDPACKET|VIRTUALCARD|CARD|TICKET")
					|| !status.matches("|INIT|REFUND|SUCCESS")) {
				return BackendServer.fail("100000", "查询条件有误");
			}
			String keyword = req.optString("keyword");
			long since = day.isEmpty() ? 0 : startOfToday() - (Integer.parseInt(day) - 1) * 86400000L;
			JSONArray found = new JSONArray();
			for (JSONObject o : Orders.ofShop(seed, s.shop.getString("shopNo"))) {
				if (o.getLong("created") >= since && (status.isEmpty() || o.getString("status").equals(status))
						&& (type.isEmpty() || (type.equals("CARD") || type.equals("TICKET")
								? o.getString("receiptNo").equals(type)
								: ("&" + o.getString("payMethod") + "&").contains("&" + type + "&")))
						&& (keyword.isEmpty() || o.getString("id").equals(keyword)
								|| o.getString("customerPhone").equals(keyword))) {
					found.put(view(o));
				}
			}
			int from = (Math.max(req.optInt("pageNo"), 1) - 1) * PAGE_SIZE;
			JSONArray page = new JSONArray();
			for (int i = from; i < found.length() && i < from + PAGE_SIZE; i++) {
				page.put(found.get(i));
			}
			return BackendServer.rows(page, from + PAGE_SIZE < found.length())
					.put("obj", new JSONObject().put("totalCount", String.valueOf(found.length())));
		});
		b.calls.put("order/detail", (req, s) -> detail(seed, req, s));
		b.calls.put("order/refresh", (req, s) -> detail(seed, req, s));
		b.calls.put("order/query", (req, s) -> {
			JSONObject o = order(seed, req, s);
			if (o == null || !o.getString("customerPhone").equals(req.optString("phone"))) {
				return BackendServer.fail("7010", "订单不存在");
			}
			return BackendServer.ok().put("obj", view(o));
		});
		b.calls.put("order/ticket", (req, s) -> {
			JSONObject o = order(seed, req, s);
			if (o == null) {
				return BackendServer.fail("7010", "订单不存在");
			}
			if (!o.getString("status").equals("SUCCESS") && !o.getString("status").equals("REFUND")) {
				return BackendServer.fail("7013", "订单未支付,没有小票");
			}
			String terminal = o.optString("terminal");
			if (!terminal.isEmpty() && !terminal.equals(s.shop.getString("posTerminalNo"))) {
				b.log("receipt of " + o.getString("id") + " printed at terminal " + terminal);
				return BackendServer.ok().put("obj", new JSONObject());
			}
			return BackendServer.ok().put("obj", o.getJSONObject("ticket"));
		});
		b.calls.put("order/printTicket", (req, s) -> {
			JSONObject o = order(seed, req, s);
			if (o == null || !o.getString("status").equals("SUCCESS")
					|| !o.getString("receiptNo").matches("CARD|TICKET")) {
				return BackendServer.fail("7013", "该订单不能打印小票");
			}
			b.log("receipt of " + o.getString("id") + " printed by the server");
			return BackendServer.ok();
		});
		b.calls.put("order/confirmPrint", (req, s) -> {
			JSONObject o = order(seed, req, s);
			if (o == null) {
				return BackendServer.fail("7010", "订单不存在");
			}
			o.put("printed", true);
			return BackendServer.ok();
		});
		b.calls.put("order/refund", (req, s) -> {
			JSONObject o = order(seed, req, s);
			if (o == null) {
				return BackendServer.fail("7010", "订单不存在");
			}
			if (o.getString("status").equals("REFUND")) {
				return BackendServer.fail("7006", "订单已退款");
			}
			if (!o.getString("status").equals("SUCCESS")) {
				return BackendServer.fail("7005", "订单未支付成功,不能退款");
			}
			if (o.getString("payMethod").contains("BANKCARD") && !Orders.voidedAtHost.test(o.getString("memo"))) {
				return BackendServer.fail("7012", "请先在终端撤销刷卡交易");
			}
			if (!managerChecked.remove(s.token)) {
				return BackendServer.fail("7075", "请先验证店长密码");
			}
			JSONObject m = PaymentCalls.member(seed, o.getString("customerPhone"));
			if (m != null) {
				m.put("redPacket", PaymentCalls.money(PaymentCalls.amount(m.optString("redPacket", "0"))
						.add(PaymentCalls.amount(o.getString("customerNo")))));
				if (PaymentCalls.hasCard(m)) {
					m.put("balance", PaymentCalls.money(PaymentCalls.amount(m.getString("balance"))
							.add(PaymentCalls.amount(o.getString("productName")))));
				}
			}
			o.put("payMethod", o.getString("payMethod") + "&REFUND");
			Orders.setStatus(o, "REFUND");
			return BackendServer.ok();
		});
		b.calls.put("manager/checkPassword", (req, s) -> {
			if (s.shop == null || !s.shop.getString("shopNo").equals(req.optString("shopNo"))) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			int errors = s.shop.optInt("managerPasswordErrors");
			boolean right = false;
			for (JSONObject a : Calls.list(seed.getJSONArray("accounts"))) {
				right |= a.getString("role").equals("manager") && Calls.contains(a.getJSONArray("shops"),
						s.shop.getString("shopNo")) && a.getString("password").equals(req.optString("password"));
			}
			if (errors < PASSWORD_LIMIT && right) {
				s.shop.put("managerPasswordErrors", 0);
				managerChecked.add(s.token);
				return BackendServer.ok().put("obj", new JSONObject().put("errorCount", 0));
			}
			if (errors < PASSWORD_LIMIT) {
				s.shop.put("managerPasswordErrors", ++errors);
			}
			return BackendServer.fail("7074", errors >= PASSWORD_LIMIT ? "账号退款功能冻结" : "店长密码错误")
					.put("obj", new JSONObject().put("errorCount", errors));
		});
	}

	private static JSONObject detail(JSONObject seed, JSONObject req, BackendServer.Session s) throws Exception {
		JSONObject o = order(seed, req, s);
		if (o == null) {
			return s.shop == null ? BackendServer.fail("913", "请登录后继续操作")
					: BackendServer.fail("7010", "订单不存在");
		}
		return BackendServer.ok().put("obj", view(o));
	}

	/** The session shop's order named by "orderId", or null. */
	private static JSONObject order(JSONObject seed, JSONObject req, BackendServer.Session s) throws Exception {
		JSONObject o = Orders.find(seed, req.optString("orderId"));
		return o == null || s.shop == null || !o.getString("shopNo").equals(s.shop.getString("shopNo")) ? null : o;
	}

	/** The order as the screens get it: the Order keys, with the member phone and red fee under both names. */
	static JSONObject view(JSONObject o) throws Exception {
		JSONObject v = new JSONObject(o.toString());
		v.remove("ticket");
		return v.put("cityName", o.getString("customerPhone")).put("merchantName", o.getString("redFee"));
	}

	private static long startOfToday() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
