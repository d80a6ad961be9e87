/*
 * The stand-in backend's stats calls (see BackendServer for the protocol, the envelope and the seed):
 * order totals by pay method (qrcode/count), business data per day (statistic/list), stored-value card and
 * voucher sales and use (statistic/pocket), the shop list, the clerks and the red-packet rule.
 * Figures come from the order store (Orders) and these seed keys:
 *   redPacketsSent  [{shopNo, daysAgo, count, amount}]            red packets the shop gave out that day
 *   pocketSales     [{shopNo, daysAgo, dataType, sold, used}]     cardInfo in yuan, ticketInfo in pieces
 *   redPacketRule   {reward, validity, rebate, expiry}           saving it sets features.redPacketRate (the
 *                                                                 percent login turns into the weight) to rebate
 * Red packets recovered are the REDPACKET parts of the shop's paid orders; a stored-value card is sold by
 * its CARDLOAD orders and used by the VIRTUALCARD parts of paid orders. Clerks are seed accounts with role
 * "waiter"; the password the server sets or resends is written to the log ("password <phone> <password>").
 */
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class StatsCalls {

	static final int PAGE_SIZE = 10;

	private static final String[][] PAY_METHODS = { { "CASH", "现金", "channel" }, { "BANKCARD", "银行卡", "bankName" },
			{ "VIRTUALCARD", "储值卡", "productName" }, { "REDPACKET", "红包", "customerNo" },
			{ "DLBPAY", "二维码", "totalFee" } };

	private static final Random random = new Random();

	static void register(BackendServer b) {
		JSONObject seed = b.seed;
		b.gets.put("qrcode/count", q -> {
			JSONObject shop = Calls.find(seed.getJSONArray("shops"), "shopNo", q.optString("shopNo"));
			String start = q.optString("startDate");
			String end = q.optString("endDate");
			if (shop == null) {
				return BackendServer.fail("1003", "门店不存在");
			}
			if (!isDate(start) || !isDate(end) || start.compareTo(end) > 0) {
				return BackendServer.fail("1201", "查询日期有误");
			}
			int total = 0;
			BigDecimal totalAmount = BigDecimal.ZERO;
			int[] counts = new int[PAY_METHODS.length];
			BigDecimal[] amounts = new BigDecimal[PAY_METHODS.length];
			java.util.Arrays.fill(amounts, BigDecimal.ZERO);
			for (JSONObject o : paid(seed, shop.getString("shopNo"))) {
				String day = o.getString("time").substring(0, 10);
				if (day.compareTo(start) < 0 || day.compareTo(end) > 0) {
					continue;
				}
				total++;
				totalAmount = totalAmount.add(money(o.optString("totalFee")));
				for (int i = 0; i < PAY_METHODS.length; i++) {
					if (paidWith(o, PAY_METHODS[i][0])) {
						counts[i]++;
						amounts[i] = amounts[i].add(money(o.optString(PAY_METHODS[i][2])));
					}
				}
			}
			JSONArray rows = new JSONArray();
			for (int i = 0; i < PAY_METHODS.length; i++) {
				rows.put(row(PAY_METHODS[i][1], counts[i], amounts[i]));
			}
			rows.put(row("合计", total, totalAmount));
			return BackendServer.ok().put("data", rows.toString());
		});
		b.calls.put("statistic/list", (req, s) -> {
			if (s.shop == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			String shopNo = s.shop.getString("shopNo");
			int pageNo = Math.max(1, req.optInt("pageNo", 1));
			int days = 0;
			for (JSONObject o : Orders.ofShop(seed, shopNo)) {
				days = Math.max(days, daysAgo(o.getString("time").substring(0, 10)));
			}
			for (JSONObject r : of(seed, "redPacketsSent", shopNo)) {
				days = Math.max(days, r.getInt("daysAgo"));
			}
			JSONArray rows = new JSONArray();
			for (int d = (pageNo - 1) * PAGE_SIZE; d <= days && d < pageNo * PAGE_SIZE; d++) {
				String day = day(d);
				int orders = 0, sent = 0, recycled = 0;
				BigDecimal orderAmount = BigDecimal.ZERO, sentAmount = BigDecimal.ZERO, recycledAmount = BigDecimal.ZERO;
				for (JSONObject o : paid(seed, shopNo)) {
					if (o.getString("time").startsWith(day)) {
						orders++;
						orderAmount = orderAmount.add(money(o.optString("totalFee")));
						if (paidWith(o, "REDPACKET")) {
							recycled++;
							recycledAmount = recycledAmount.add(money(o.optString("customerNo")));
						}
					}
				}
				for (JSONObject r : of(seed, "redPacketsSent", shopNo)) {
					if (r.getInt("daysAgo") == d) {
						sent += r.getInt("count");
						sentAmount = sentAmount.add(money(r.getString("amount")));
					}
				}
				rows.put(new JSONObject().put("time", day).put("orderCount", orders).put("orderAmount", text(orderAmount))
						.put("redPacketSentCount", sent).put("redPacketSentAmount", text(sentAmount))
						.put("redPacketRecycledCount", recycled).put("redPacketRecycledAmount", text(recycledAmount)));
			}
			return BackendServer.rows(rows, pageNo * PAGE_SIZE <= days);
		});
		b.calls.put("shop/list", (req, s) -> {
			if (s.shop == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			JSONObject m = seed.getJSONObject("merchant");
			JSONArray rows = new JSONArray().put(new JSONObject().put("shopNumber", "").put("shopName", "全部店铺"));
			JSONArray shopNos = s.account.getJSONArray("shops");
			for (int i = 0; i < shopNos.length(); i++) {
				JSONObject shop = Calls.find(seed.getJSONArray("shops"), "shopNo", shopNos.getString(i));
				rows.put(new JSONObject().put("shopNumber", shop.getString("shopNo")).put("shopName", shop.getString("shopName"))
						.put("posTerminalNo", shop.getString("posTerminalNo"))
						.put("customerNumber", m.getString("customerNumber")).put("customerName", m.getString("customerName")));
			}
			return BackendServer.rows(rows, false);
		});
		b.calls.put("statistic/pocket", (req, s) -> {
			if (s.shop == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			String start = req.optString("startTime");
			String end = req.optString("endTime");
			if (!isDate(start) || !isDate(end)) {
				return BackendServer.fail("1201", "查询日期有误");
			}
			List<String> shopNos = new ArrayList<>();
			for (String no : req.optString("shopIds").split(",")) {
				if (!no.isEmpty()) {
					if (!Calls.contains(s.account.getJSONArray("shops"), no)) {
						return BackendServer.fail("914", "无权查询该门店");
					}
					shopNos.add(no);
				}
			}
			if (shopNos.isEmpty()) {
				return BackendServer.fail("1202", "请选择店铺");
			}
			BigDecimal cardSold = BigDecimal.ZERO, cardUsed = BigDecimal.ZERO;
			int ticketsSold = 0, ticketsUsed = 0;
			for (String no : shopNos) {
				for (JSONObject o : paid(seed, no)) {
					String day = o.getString("time").substring(0, 10);
					if (day.compareTo(start) < 0 || day.compareTo(end) > 0) {
						continue;
					}
					if (o.optString("receiptNo").equals("CARDLOAD")) {
						cardSold = cardSold.add(money(o.optString("totalFee")));
					}
					if (paidWith(o, "VIRTUALCARD")) {
						cardUsed = cardUsed.add(money(o.optString("productName")));
					}
				}
				for (JSONObject p : of(seed, "pocketSales", no)) {
					String day = day(p.getInt("daysAgo"));
					if (day.compareTo(start) < 0 || day.compareTo(end) > 0) {
						continue;
					}
					if (p.getString("dataType").equals("cardInfo")) {
						cardSold = cardSold.add(money(p.getString("sold")));
						cardUsed = cardUsed.add(money(p.getString("used")));
					} else {
						ticketsSold += p.getInt("sold");
						ticketsUsed += p.getInt("used");
					}
				}
			}
			JSONArray rows = new JSONArray()
					.put(new JSONObject().put("dataType", "cardInfo").put("salesAmount", text(cardSold)).put("usedAmount", text(cardUsed)))
					.put(new JSONObject().put("dataType", "ticketInfo").put("salesAmount", String.valueOf(ticketsSold))
							.put("usedAmount", String.valueOf(ticketsUsed)));
			return BackendServer.rows(rows, false);
		});
		b.calls.put("waiter/list", (req, s) -> {
			JSONObject refused = manager(s);
			if (refused != null) {
				return refused;
			}
			JSONArray rows = new JSONArray();
			for (JSONObject a : clerks(seed, s)) {
				rows.put(new JSONObject().put("name", a.getString("name")).put("phone", a.getString("phone")));
			}
			return BackendServer.rows(rows, false);
		});
		b.calls.put("waiter/add", (req, s) -> {
			JSONObject refused = manager(s);
			if (refused != null) {
				return refused;
			}
			String name = req.optString("name");
			String phone = req.optString("phone");
			if (!name.matches("[0-9a-zA-Z\u4E00-\u9FA5]{1,10}")) {
				return BackendServer.fail("1101", "姓名不正确");
			}
			if (!phone.matches("1[3-9]\\d{9}")) {
				return BackendServer.fail("1102", "手机号格式不正确");
			}
			if (Calls.find(seed.getJSONArray("accounts"), "phone", phone) != null) {
				return BackendServer.fail("1103", "该手机号已注册");
			}
			String password = newPassword();
			seed.getJSONArray("accounts").put(new JSONObject().put("phone", phone).put("password", password)
					.put("name", name).put("role", "waiter")
					.put("shops", new JSONArray().put(s.shop.getString("shopNo"))));
			b.log("password " + phone + " " + password);
			return BackendServer.ok();
		});
		b.calls.put("waiter/delete", (req, s) -> {
			JSONObject refused = manager(s);
			if (refused != null) {
				return refused;
			}
			JSONArray accounts = seed.getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				if (clerks(seed, s).contains(accounts.getJSONObject(i))
						&& accounts.getJSONObject(i).getString("phone").equals(req.optString("phone"))) {
					accounts.remove(i);
					return BackendServer.ok();
				}
			}
			return BackendServer.fail("1104", "该店员不存在");
		});
		b.calls.put("waiter/sendPassword", (req, s) -> {
			JSONObject refused = manager(s);
			if (refused != null) {
				return refused;
			}
			for (JSONObject a : clerks(seed, s)) {
				if (a.getString("phone").equals(req.optString("phone"))) {
					String password = newPassword();
					a.put("password", password);
					b.log("password " + a.getString("phone") + " " + password);
					return BackendServer.ok();
				}
			}
			return BackendServer.fail("1104", "该店员不存在");
		});
		b.calls.put("redPacket/rule", (req, s) -> {
			JSONObject refused = manager(s);
			if (refused != null) {
				return refused;
			}
			return BackendServer.ok().put("singleDatas", rule(seed));
		});
		b.calls.put("redPacket/saveRule", (req, s) -> {
			JSONObject refused = manager(s);
			if (refused != null) {
				return refused;
			}
			String[] keys = { "reward", "validity", "rebate", "expiry" };
			JSONObject rule = new JSONObject();
			for (String key : keys) {
				String value = req.optString(key);
				if (!value.matches("\\d+(\\.\\d{1,2})?") || new BigDecimal(value).signum() == 0) {
					return BackendServer.fail("1301", "红包规则有误");
				}
				rule.put(key, value);
			}
			rule.put("reward", text(money(rule.getString("reward"))));
			seed.put("redPacketRule", rule);
			seed.getJSONObject("features").put("redPacketRate", rule.getString("rebate"));
			return BackendServer.ok().put("singleDatas", rule(seed));
		});
	}

	private static JSONObject manager(BackendServer.Session s) throws Exception {
		if (s.shop == null) {
			return BackendServer.fail("913", "请登录后继续操作");
		}
		if (!s.account.getString("role").equals("manager")) {
			return BackendServer.fail("915", "无权操作");
		}
		return null;
	}

	/** The waiter accounts of the session's shop. */
	private static List<JSONObject> clerks(JSONObject seed, BackendServer.Session s) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject a : Calls.list(seed.getJSONArray("accounts"))) {
			if (a.getString("role").equals("waiter")
					&& Calls.contains(a.getJSONArray("shops"), s.shop.getString("shopNo"))) {
				l.add(a);
			}
		}
		return l;
	}

	private static JSONArray rule(JSONObject seed) throws Exception {
		JSONObject rule = seed.getJSONObject("redPacketRule");
		return new JSONArray().put(rule.getString("reward")).put(rule.getString("validity"))
				.put(rule.getString("rebate")).put(rule.getString("expiry"));
	}

	private static String newPassword() {
		return String.format("%06d", random.nextInt(1000000));
	}

	private static List<JSONObject> paid(JSONObject seed, String shopNo) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : Orders.ofShop(seed, shopNo)) {
			if (o.getString("status").equals("SUCCESS")) {
				l.add(o);
			}
		}
		return l;
	}

	private static boolean paidWith(JSONObject order, String method) {
		return java.util.Arrays.asList(order.optString("payMethod").split("&")).contains(method);
	}

	private static List<JSONObject> of(JSONObject seed, String key, String shopNo) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : Calls.list(seed.optJSONArray(key) == null ? new JSONArray() : seed.getJSONArray(key))) {
			if (o.getString("shopNo").equals(shopNo)) {
				l.add(o);
			}
		}
		return l;
	}

	private static JSONObject row(String name, int count, BigDecimal amount) throws Exception {
		return new JSONObject().put("NAME", name).put("COUNT", String.valueOf(count)).put("AMOUNT", text(amount));
	}

	private static BigDecimal money(String value) {
		try {
			return new BigDecimal(value);
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	private static String text(BigDecimal amount) {
		return amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	private static boolean isDate(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setLenient(false);
			return f.format(f.parse(s)).equals(s);
		} catch (Exception e) {
			return false;
		}
	}

	/** The day d days before today, "yyyy-MM-dd". */
	private static String day(int d) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -d);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private static int daysAgo(String day) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Date today = f.parse(f.format(new Date()));
		return (int) Math.round((today.getTime() - f.parse(day).getTime()) / 86400000.0);
	}
}
