/*
 * The stand-in backend's tuan calls (see BackendServer for the protocol, the envelope and the seed).
 * State: seed "mallAccounts" (a shop's group-buy account: merchantId, merchantKey), "groupBuys",
 * "groupBuyOrders" (payStatus "0" unpaid, "1" paid, "2" refunded) and "groupBuyCodes" (one coupon
 * code per paid order: "unused", "used", "refunded"). A group buy is expired ("2") once its end date
 * has passed, whatever its kept status ("1" running, "0" ended). The group-buy calls carry
 * merchantId/merchantKey; "groupBuy/save" is a plain POST of the picture (keys in the query), its
 * pictures are kept in memory and served by "groupBuy/picture"; "Show/shop" is the mall page.
 * Replies use the OrderDetail / Cashier field names, as the map table of the group-buy screens says.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TuanCalls {
	private static final int GROUP_BUY_PAGE = 3;
	private static final int ORDER_PAGE = 5;
	/** Kept name -> OrderDetail field of the form (AddBuy) and the details. */
	private static final String[][] FORM = { { "title", "customerId" }, { "detail", "operatorNo" },
			{ "people", "status" }, { "listPrice", "bankName" }, { "price", "shopId" }, { "startDate", "cardNo" },
			{ "endDate", "amount" }, { "effectiveHours", "payMethod" }, { "refund", "trxTime" },
			{ "universal", "trxNo" }, { "booking", "website" }, { "otherOffers", "shareUrl" },
			{ "privateRooms", "description" }, { "drinks", "rpDesc" }, { "otherRestrictions", "posBatchId" },
			{ "restrictions", "posRequest" } };
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("y-M-d");

	static void register(BackendServer b) {
		JSONObject seed = b.seed;
		Map<String, byte[]> pictures = new HashMap<>();
		b.calls.put("mall/account", (req, s) -> {
			if (s.shop == null || !s.shop.getString("shopNo").equals(req.optString("shopNo"))) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			JSONObject a = Calls.find(seed.getJSONArray("mallAccounts"), "shopNo", req.optString("shopNo"));
			if (a == null) {
				return BackendServer.fail("2001", "该门店未开通团购");
			}
			return BackendServer.ok().put("obj", new JSONObject().put("merchantId", a.getString("merchantId"))
					.put("merchantKey", a.getString("merchantKey")));
		});
		b.calls.put("groupBuy/list", (req, s) -> {
			JSONObject a = account(seed, req);
			if (a == null) {
				return denied();
			}
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject g : Calls.list(seed.getJSONArray("groupBuys"))) {
				if (g.getString("merchantId").equals(a.getString("merchantId"))) {
					mine.add(g);
				}
			}
			int page = req.optInt("pageNo", 1);
			JSONArray rows = new JSONArray();
			for (int i = (page - 1) * GROUP_BUY_PAGE; i < Math.min(mine.size(), page * GROUP_BUY_PAGE); i++) {
				JSONObject g = mine.get(i);
				rows.put(new JSONObject().put("customerName", g.getString("id")).put("customerNo", g.getString("title"))
						.put("shopNo", g.getString("price")).put("shopName", status(g)).put("posNo", b.baseUrl + g.getString("image")));
			}
			if (rows.length() == 0 && page > 1) {
				return BackendServer.fail("503", "没有更多数据");
			}
			return BackendServer.rows(rows, page * GROUP_BUY_PAGE < mine.size());
		});
		b.calls.put("groupBuy/detail", (req, s) -> {
			JSONObject a = account(seed, req);
			if (a == null) {
				return denied();
			}
			String id = req.optString("groupBuyId");
			JSONObject order = Calls.find(seed.getJSONArray("groupBuyOrders"), "orderCode", id);
			JSONObject g = groupBuy(seed, a, order != null ? order.getString("groupBuyId") : id);
			if (g == null) {
				return BackendServer.fail("503", "团购不存在");
			}
			JSONObject obj = new JSONObject().put("customerName", g.getString("id")).put("customerNo", g.getString("title"))
					.put("shopNo", g.getString("price")).put("shopName", status(g)).put("posNo", b.baseUrl + g.getString("image"));
			for (String[] f : FORM) {
				obj.put(f[1], g.getString(f[0]));
			}
			long left = LocalDate.parse(g.getString("endDate"), DAY).plusDays(1).atStartOfDay(ZoneId.systemDefault())
					.toEpochSecond() - System.currentTimeMillis() / 1000;
			obj.put("remark", String.valueOf(Math.max(0, left)));
			return BackendServer.ok().put("obj", obj);
		});
		b.calls.put("groupBuy/status", (req, s) -> {
			JSONObject a = account(seed, req);
			JSONObject g = a == null ? null : groupBuy(seed, a, req.optString("groupBuyId"));
			if (g == null) {
				return denied();
			}
			int action = req.optInt("action");
			if (!status(g).equals(action == 1 ? "1" : "0")) {
				return BackendServer.fail("3020", "团购当前状态不能" + (action == 1 ? "结束" : "继续"));
			}
			g.put("status", action == 1 ? "0" : "1");
			return BackendServer.ok();
		});
		b.calls.put("groupBuy/delete", (req, s) -> {
			JSONObject a = account(seed, req);
			JSONObject g = a == null ? null : groupBuy(seed, a, req.optString("groupBuyId"));
			if (g == null) {
				return denied();
			}
			if (status(g).equals("1")) {
				return BackendServer.fail("3021", "进行中的团购不能删除");
			}
			JSONArray all = seed.getJSONArray("groupBuys");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i) == g) {
					all.remove(i);
				}
			}
			return BackendServer.ok();
		});
		b.calls.put("groupBuy/orders", (req, s) -> {
			JSONObject a = account(seed, req);
			if (a == null) {
				return denied();
			}
			String keyword = req.optString("keyword");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject o : Calls.list(seed.getJSONArray("groupBuyOrders"))) {
				if ((o.getString("orderCode").equals(keyword) || o.getString("phone").equals(keyword))
						&& groupBuy(seed, a, o.getString("groupBuyId")) != null) {
					found.add(o);
				}
			}
			if (found.isEmpty()) {
				return BackendServer.fail("503", "没有对应的订单");
			}
			int page = req.optInt("pageNo", 1);
			boolean records = req.optString("listType").equals("1");
			JSONArray rows = new JSONArray();
			for (int i = (page - 1) * ORDER_PAGE; i < Math.min(found.size(), page * ORDER_PAGE); i++) {
				JSONObject o = found.get(i);
				JSONObject g = groupBuy(seed, a, o.getString("groupBuyId"));
				JSONObject c = Calls.find(seed.getJSONArray("groupBuyCodes"), "orderCode", o.getString("orderCode"));
				String pay = o.getString("payStatus");
				rows.put(new JSONObject().put("id", g.getString("id")).put("orderCode", o.getString("orderCode"))
						.put("title", g.getString("title")).put("imageUrl", b.baseUrl + g.getString("image"))
						.put("currentPrice", g.getString("price")).put("oldPrice", g.getString("listPrice"))
						.put("payStatus", records && pay.equals("2") ? "1" : pay)
						.put("useStatus", c == null ? "" : c.getString("status").equals("used") ? "1"
								: c.getString("status").equals("refunded") ? "3" : "0")
						.put("expiredFlag", status(g).equals("2") ? "1" : "0")
						.put("terminatedFlag", status(g).equals("0") ? "0" : "1")
						.put("validFrom", g.getString("startDate")).put("validTo", g.getString("endDate")));
			}
			return BackendServer.rows(rows, page * ORDER_PAGE < found.size())
					.put("obj", new JSONObject().put("totalCount", String.valueOf(found.size())));
		});
		b.calls.put("groupBuy/confirmPay", (req, s) -> {
			JSONObject a = account(seed, req);
			JSONObject o = a == null ? null : order(seed, a, req.optString("orderCode"));
			if (o == null) {
				return denied();
			}
			if (o.getString("payStatus").equals("2")) {
				return BackendServer.fail("3013", "该订单已经退过款");
			}
			if (o.getString("payStatus").equals("1")) {
				return BackendServer.fail("3012", "该订单已经支付");
			}
			if (status(groupBuy(seed, a, o.getString("groupBuyId"))).equals("2")) {
				return BackendServer.fail("3011", "团购已过期");
			}
			JSONArray codes = seed.getJSONArray("groupBuyCodes");
			String code = String.valueOf(80000001 + codes.length());
			codes.put(new JSONObject().put("code", code).put("orderCode", o.getString("orderCode")).put("status", "unused"));
			o.put("payStatus", "1");
			b.log("sms to " + o.getString("phone") + ": 团购验证码 " + code);
			return BackendServer.ok();
		});
		b.calls.put("groupBuy/refund", (req, s) -> {
			JSONObject a = account(seed, req);
			JSONObject o = a == null ? null : order(seed, a, req.optString("orderCode"));
			if (o == null) {
				return denied();
			}
			JSONObject c = Calls.find(seed.getJSONArray("groupBuyCodes"), "orderCode", o.getString("orderCode"));
			if (o.getString("payStatus").equals("2")) {
				return BackendServer.fail("3013", "该订单已经退过款");
			}
			if (!o.getString("payStatus").equals("1")) {
				return BackendServer.fail("3014", "该订单尚未支付");
			}
			if (c != null && c.getString("status").equals("used")) {
				return BackendServer.fail("3008", "该订单已经使用");
			}
			o.put("payStatus", "2");
			if (c != null) {
				c.put("status", "refunded");
			}
			return BackendServer.ok();
		});
		b.calls.put("groupBuy/checkCode", (req, s) -> {
			JSONObject a = account(seed, req);
			if (a == null) {
				return denied();
			}
			JSONObject c = Calls.find(seed.getJSONArray("groupBuyCodes"), "code", req.optString("code"));
			JSONObject o = c == null ? null : order(seed, a, c.getString("orderCode"));
			if (o == null) {
				return BackendServer.fail("503", "没有对应的验证码");
			}
			JSONObject g = groupBuy(seed, a, o.getString("groupBuyId"));
			return BackendServer.ok().put("obj", new JSONObject().put("status", codeStatus(c, g))
					.put("title", g.getString("title")).put("startTime", g.getString("startDate"))
					.put("tuanId", g.getString("id")).put("orderId", o.getString("orderCode")));
		});
		b.calls.put("groupBuy/consumeCode", (req, s) -> {
			JSONObject a = account(seed, req);
			if (a == null) {
				return denied();
			}
			JSONObject c = Calls.find(seed.getJSONArray("groupBuyCodes"), "code", req.optString("code"));
			JSONObject o = c == null ? null : order(seed, a, c.getString("orderCode"));
			if (o == null || !o.getString("groupBuyId").equals(req.optString("tuanId"))) {
				return BackendServer.fail("503", "没有对应的验证码");
			}
			if (!codeStatus(c, groupBuy(seed, a, o.getString("groupBuyId"))).equals("1")) {
				return BackendServer.fail("3008", "该券不能使用");
			}
			c.put("status", "used");
			return BackendServer.ok();
		});
		b.plains.put("groupBuy/save", (q, body) -> save(b, pictures, q, body).toString().getBytes(StandardCharsets.UTF_8));
		b.plains.put("groupBuy/picture", (q, body) -> pictures.get(q.optString("id")));
		b.plains.put("Show/shop", (q, body) -> {
			if (Calls.find(seed.getJSONArray("mallAccounts"), "merchantId", q.optString("id")) == null) {
				return "<html><body>商户不存在</body></html>".getBytes(StandardCharsets.UTF_8);
			}
			return Files.readAllBytes(Paths.get("stubs/server/file/mall.html"));
		});
	}

	private static JSONObject save(BackendServer b, Map<String, byte[]> pictures, JSONObject q, byte[] body)
			throws Exception {
		JSONObject a = account(b.seed, q);
		if (a == null) {
			return denied();
		}
		JSONObject g;
		if (q.optInt("action") == 2) {
			g = groupBuy(b.seed, a, q.optString("groupBuyId"));
			if (g == null) {
				return BackendServer.fail("503", "团购不存在");
			}
		} else {
			if (body.length == 0) {
				return BackendServer.fail("3030", "请上传团购图片");
			}
			int next = 1001;
			for (JSONObject o : Calls.list(b.seed.getJSONArray("groupBuys"))) {
				next = Math.max(next, Integer.parseInt(o.getString("id").substring(1)) + 1);
			}
			g = new JSONObject().put("id", "G" + next).put("merchantId", a.getString("merchantId")).put("status", "1");
		}
		if (q.optString("customerId").trim().isEmpty()) {
			return BackendServer.fail("3031", "团购名称不能为空");
		}
		if (Double.parseDouble(q.optString("shopId")) >= Double.parseDouble(q.optString("bankName"))) {
			return BackendServer.fail("3032", "团购现价要小于原价");
		}
		if (!LocalDate.parse(q.optString("amount"), DAY).isAfter(LocalDate.parse(q.optString("cardNo"), DAY))) {
			return BackendServer.fail("3033", "团购结束时间要大于开始时间");
		}
		for (String[] f : FORM) {
			g.put(f[0], q.optString(f[1]));
		}
		if (body.length > 0) {
			pictures.put(g.getString("id"), body);
			g.put("image", "groupBuy/picture?id=" + g.getString("id") + "&v=" + body.length);
		}
		if (q.optInt("action") != 2) {
			b.seed.getJSONArray("groupBuys").put(g);
		}
		return BackendServer.ok();
	}

	private static JSONObject denied() throws Exception {
		return BackendServer.fail("2002", "团购商户校验失败");
	}

	private static JSONObject account(JSONObject seed, JSONObject req) throws Exception {
		JSONObject a = Calls.find(seed.getJSONArray("mallAccounts"), "merchantId", req.optString("merchantId"));
		return a != null && a.getString("merchantKey").equals(req.optString("merchantKey")) ? a : null;
	}

	private static JSONObject groupBuy(JSONObject seed, JSONObject account, String id) throws Exception {
		JSONObject g = Calls.find(seed.getJSONArray("groupBuys"), "id", id);
		return g != null && g.getString("merchantId").equals(account.getString("merchantId")) ? g : null;
	}

	private static JSONObject order(JSONObject seed, JSONObject account, String orderCode) throws Exception {
		JSONObject o = Calls.find(seed.getJSONArray("groupBuyOrders"), "orderCode", orderCode);
		return o != null && groupBuy(seed, account, o.getString("groupBuyId")) != null ? o : null;
	}

	/** "2" once the end date has passed, else the kept "1" running / "0" ended. */
	private static String status(JSONObject g) throws Exception {
		return LocalDate.parse(g.getString("endDate"), DAY).isBefore(LocalDate.now()) ? "2" : g.getString("status");
	}

	/** The coupon's state as the code check reads it: 1 usable, 2 expired, 3 not yet valid, 4 used, 5 ended by the merchant, 6 refunded. */
	private static String codeStatus(JSONObject c, JSONObject g) throws Exception {
		String kept = c.getString("status");
		if (kept.equals("used")) {
			return "4";
		}
		if (kept.equals("refunded")) {
			return "6";
		}
		if (status(g).equals("2")) {
			return "2";
		}
		if (status(g).equals("0")) {
			return "5";
		}
		return LocalDate.parse(g.getString("startDate"), DAY).isAfter(LocalDate.now()) ? "3" : "1";
	}
}
