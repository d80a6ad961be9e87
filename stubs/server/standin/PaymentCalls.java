/*
 * The stand-in backend's payment calls (see BackendServer for the protocol, the envelope and the seed):
 * consumption orders (order/create, order/pay, order/payment "sales", order/cancel), stored-value recharge
 * (recharge/create, order/payment "cardload") and the member's card (member/card, member/cardPassword,
 * member/checkPayPassword, member/payPassword). Orders live in Orders; members in seed "members":
 *   phone, name, balance ("" = no stored-value card yet), redPacket (red-envelope money), payPassword,
 *   plus what the server keeps: payPasswordErrors (wrong pay passwords in a row, locked at PASSWORD_LIMIT),
 *   smsCode (the last code sent for a password reset), smsErrors (wrong codes in a row, refused at SMS_LIMIT).
 * A consumption order: INIT when created, PAYING once order/pay has taken the red envelope and balance with
 * "due" left to pay (cash or card), SUCCESS when nothing is left, CANCEL when cancelled (deductions given back).
 * A bank-card order whose terminal sale the acquirer (the POS host) approved but the app did not submit cannot be
 * cancelled: 7020 (sale) / 7021 (recharge). The host is asked through saleAtHost (by order id: the approved, not
 * voided trade's reference no. and voucher no., or null); whoever starts both stand-ins links it to the host.
 * The order screens then complete such an order by its id alone (order/payment bankcard, no amount): its due.
 */
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentCalls {

	public static java.util.function.Function<String, String[]> saleAtHost = orderId -> null;

	static final int PASSWORD_LIMIT = 5;
	static final int SMS_LIMIT = 3;
	private static final Random random = new Random();

	static void register(BackendServer b) {
		JSONObject seed = b.seed;
		b.calls.put("member/card", (req, s) -> {
			if (!cardOn(seed)) {
				return BackendServer.fail("931", "该功能已关闭或未开通");
			}
			JSONObject m = member(seed, req.optString("phone"));
			return BackendServer.ok().put("singleDatas", new JSONArray().put(cardStatus(m))
					.put(hasCard(m) ? money(m.getString("balance")) : ""));
		});
		b.calls.put("member/cardPassword", (req, s) -> {
			if (!cardOn(seed)) {
				return BackendServer.fail("931", "该功能已关闭或未开通");
			}
			String phone = req.optString("phone");
			JSONObject m = member(seed, phone);
			if (hasCard(m)) {
				return BackendServer.fail("916", "该会员已设置支付密码");
			}
			if (req.optString("password").length() < 6) {
				return BackendServer.fail("917", "密码过短");
			}
			if (m == null) {
				m = new JSONObject().put("phone", phone).put("name", "").put("redPacket", "0.00");
				seed.getJSONArray("members").put(m);
			}
			m.put("payPassword", req.optString("password")).put("balance", "0.00").put("payPasswordErrors", 0);
			return BackendServer.ok();
		});
		b.calls.put("member/checkPayPassword", (req, s) -> {
			JSONObject m = member(seed, req.optString("phone"));
			if (!hasCard(m)) {
				return BackendServer.fail(cardStatus(m), "您不是本店储值卡会员");
			}
			return checkPassword(m, req.optString("payPassword"));
		});
		b.calls.put("member/payPassword", (req, s) -> {
			JSONObject m = member(seed, req.optString("phone"));
			if (!hasCard(m)) {
				return BackendServer.fail(cardStatus(m), "您不是本店储值卡会员");
			}
			if (m.optInt("smsErrors") >= SMS_LIMIT) {
				return BackendServer.fail("947", "验证码错误次数过多");
			}
			if (req.optInt("type") == 0) {
				m.put("smsCode", String.format("%06d", random.nextInt(1000000)));
				b.log("sms to " + m.getString("phone") + ": " + m.getString("smsCode"));
				return BackendServer.ok();
			}
			if (!m.has("smsCode") || !m.getString("smsCode").equals(req.optString("code"))) {
				m.put("smsErrors", m.optInt("smsErrors") + 1);
				return m.getInt("smsErrors") >= SMS_LIMIT ? BackendServer.fail("947", "验证码错误次数过多")
						: BackendServer.fail("946", "验证码错误");
			}
			if (req.optString("password").length() < 6) {
				return BackendServer.fail("917", "密码过短");
			}
			m.remove("smsCode");
			m.put("payPassword", req.optString("password")).put("payPasswordErrors", 0).put("smsErrors", 0);
			return BackendServer.ok();
		});
		b.calls.put("order/create", (req, s) -> {
			if (s.shop == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			BigDecimal amount = amount(req.optString("amount"));
			if (amount == null || amount.signum() <= 0) {
				return BackendServer.fail("7001", "金额不正确");
			}
			String phone = req.optString("phone");
			JSONObject m = phone.isEmpty() ? null : member(seed, phone);
			BigDecimal red = BigDecimal.ZERO;
			if (m != null && "1".equals(features(seed).optString("redPacket"))) {
				red = amount(m.optString("redPacket")).min(amount);
			}
			BigDecimal balance = hasCard(m) ? amount(m.getString("balance")) : BigDecimal.ZERO;
			JSONObject o = Orders.create(seed, s.shop.getString("shopNo"), "SALES", "", money(amount), phone);
			o.put("operator", s.account.getString("name"));
			JSONObject payInfo = new JSONObject().put("rpAmount", money(red)).put("cardBalance", money(balance))
					.put("cardAmount", money(balance.min(amount.subtract(red))))
					.put("cardStatus", phone.isEmpty() ? "" : cardStatus(m));
			return BackendServer.ok().put("data", o.getString("id")).put("obj", payInfo);
		});
		b.calls.put("order/pay", (req, s) -> {
			JSONObject o = Orders.find(seed, req.optString("orderId"));
			if (o == null || !"SALES".equals(o.getString("receiptNo"))) {
				return BackendServer.fail("7010", "订单不存在");
			}
			if ("CANCEL".equals(o.getString("status"))) {
				return BackendServer.fail("7008", "订单已取消");
			}
			if (!"INIT".equals(o.getString("status"))) {
				return BackendServer.fail("7009", "订单已提交").put("data", o.getString("id"));
			}
			BigDecimal amount = amount(req.optString("amount"));
			BigDecimal red = amount(req.optString("redPacketAmount"));
			BigDecimal card = amount(req.optString("cardAmount"));
			if (amount == null || red == null || card == null || amount.compareTo(amount(o.getString("totalFee"))) != 0
					|| red.add(card).compareTo(amount) > 0 || red.signum() < 0 || card.signum() < 0) {
				return BackendServer.fail("7012", "支付金额不符");
			}
			JSONObject m = member(seed, o.getString("customerPhone"));
			if ((red.signum() > 0 || card.signum() > 0) && m == null) {
				return BackendServer.fail("10005", "您不是本店会员");
			}
			if (red.compareTo(m == null ? BigDecimal.ZERO : amount(m.optString("redPacket"))) > 0) {
				return BackendServer.fail("7014", "红包余额不足");
			}
			if (card.signum() > 0) {
				if (!hasCard(m)) {
					return BackendServer.fail(cardStatus(m), "您不是本店储值卡会员");
				}
				JSONObject checked = checkPassword(m, req.optString("payPassword"));
				if (!checked.getBoolean("success")) {
					return checked;
				}
				if (card.compareTo(amount(m.getString("balance"))) > 0) {
					return BackendServer.fail("7015", "余额不足");
				}
				m.put("balance", money(amount(m.getString("balance")).subtract(card)));
			}
			if (red.signum() > 0) {
				m.put("redPacket", money(amount(m.getString("redPacket")).subtract(red)));
			}
			BigDecimal due = amount.subtract(red).subtract(card);
			o.put("customerNo", money(red)).put("productName", money(card)).put("due", money(due))
					.put("transNo", "支付方式:${payType}");
			if (due.signum() == 0) {
				o.put("transNo", "支付方式:账户");
				Orders.pay(seed, o, join(card.signum() > 0 ? "VIRTUALCARD" : null, red.signum() > 0 ? "REDPACKET" : null));
				o.getJSONObject("ticket").put("trxType", "ACCOUNT");
			} else {
				Orders.setStatus(o, "PAYING");
			}
			return BackendServer.ok().put("data", o.getString("id")).put("obj", ticket(seed, o));
		});
		b.calls.put("recharge/create", (req, s) -> {
			if (s.shop == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			if (!cardOn(seed)) {
				return BackendServer.fail("931", "该功能已关闭或未开通");
			}
			JSONObject m = member(seed, req.optString("phone"));
			if (!hasCard(m)) {
				return BackendServer.fail(cardStatus(m), "请先设置支付密码");
			}
			BigDecimal amount = amount(req.optString("amount"));
			if (amount == null || amount.signum() <= 0) {
				return BackendServer.fail("7001", "金额不正确");
			}
			JSONObject o = Orders.create(seed, s.shop.getString("shopNo"), "CARDLOAD", "", money(amount),
					m.getString("phone"));
			o.put("operator", s.account.getString("name")).put("due", money(amount)).put("transNo", "充值方式:${payType}");
			return BackendServer.ok().put("singleData", o.getString("id")).put("obj", ticket(seed, o));
		});
		b.calls.put("order/payment", (req, s) -> {
			JSONObject o = Orders.find(seed, req.optString("orderId"));
			String[] swiped = o != null && req.optString("amount").isEmpty() ? saleAtHost.apply(o.getString("id")) : null;
			boolean load = swiped != null ? "CARDLOAD".equals(o.getString("receiptNo"))
					: "cardload".equals(req.optString("tradeKind"));
			if (o == null || !(load ? "CARDLOAD" : "SALES").equals(o.getString("receiptNo"))) {
				return BackendServer.fail("7010", "订单不存在");
			}
			JSONArray id = new JSONArray().put(o.getString("id"));
			if ("SUCCESS".equals(o.getString("status"))) {
				return BackendServer.fail("7009", "订单已支付").put("singleDatas", id);
			}
			if ("CANCEL".equals(o.getString("status"))) {
				return BackendServer.fail("7008", "订单已取消");
			}
			if (!load && !"PAYING".equals(o.getString("status"))) {
				return BackendServer.fail("7011", "订单未确认");
			}
			BigDecimal amount = swiped != null ? amount(o.getString("due")) : amount(req.optString("amount"));
			if (amount == null || amount.compareTo(amount(o.getString("due"))) != 0
					|| swiped == null && !req.optString("phone").equals(o.getString("customerPhone"))) {
				return BackendServer.fail("7012", "支付金额不符");
			}
			boolean card = "bankcard".equals(req.optString("payType"));
			if (card && req.optString("cardNo").isEmpty() && swiped == null) {
				return BackendServer.fail("7013", "缺少银行卡数据");
			}
			String kind = card ? "BANKCARD" : "CASH";
			o.put(card ? "bankName" : "channel", money(amount));
			o.put("transNo", o.getString("transNo").replace("${payType}", card ? "刷卡" : "现金"));
			Orders.pay(seed, o, join(kind, amount(o.getString("productName")).signum() > 0 ? "VIRTUALCARD" : null,
					amount(o.getString("customerNo")).signum() > 0 ? "REDPACKET" : null));
			JSONObject t = o.getJSONObject("ticket").put("trxType", load ? "CARDLOAD" : kind)
					.put("trxAmount", money(amount));
			if (card) {
				String[] sale = saleAtHost.apply(o.getString("id"));
				if (sale != null) {
					o.put("memo", sale[0]).put("orderNo", sale[1]);
					t.put("referenceNo", sale[0]).put("voucherNo", sale[1]);
				}
				String no = req.optString("cardNo");
				t.put("cardNo", no.length() > 10 ? no.substring(0, 6) + "******" + no.substring(no.length() - 4) : no);
			}
			if (load) {
				JSONObject m = member(seed, o.getString("customerPhone"));
				m.put("balance", money(amount(m.getString("balance")).add(amount)));
			}
			return BackendServer.ok().put("singleDatas", id);
		});
		b.calls.put("order/cancel", (req, s) -> {
			JSONObject o = Orders.find(seed, req.optString("orderId"));
			if (o == null) {
				return BackendServer.fail("7010", "订单不存在");
			}
			String status = o.getString("status");
			if ("CANCEL".equals(status)) {
				return BackendServer.fail("7019", "订单已取消");
			}
			if ("SUCCESS".equals(status)) {
				return BackendServer.fail("7018", "订单已支付,不能取消");
			}
			if (saleAtHost.apply(o.getString("id")) != null) {
				return BackendServer.fail("CARDLOAD".equals(o.getString("receiptNo")) ? "7021" : "7020",
						"该订单已刷卡,请先完成支付");
			}
			JSONObject m = member(seed, o.getString("customerPhone"));
			if (m != null && "PAYING".equals(status) && "SALES".equals(o.getString("receiptNo"))) {
				m.put("redPacket", money(amount(m.optString("redPacket", "0")).add(amount(o.getString("customerNo")))));
				if (hasCard(m)) {
					m.put("balance", money(amount(m.getString("balance")).add(amount(o.getString("productName")))));
				}
			}
			Orders.setStatus(o, "CANCEL");
			return BackendServer.ok();
		});
	}

	/** Wrong attempts in a row are counted; at PASSWORD_LIMIT the card is locked until the password is reset. */
	private static JSONObject checkPassword(JSONObject m, String password) throws Exception {
		int errors = m.optInt("payPasswordErrors");
		if (errors >= PASSWORD_LIMIT) {
			return BackendServer.fail("948", "支付密码已锁定").put("data", String.valueOf(errors));
		}
		if (!m.getString("payPassword").equals(password)) {
			m.put("payPasswordErrors", ++errors);
			return BackendServer.fail(errors >= PASSWORD_LIMIT ? "948" : "10010", "支付密码错误")
					.put("data", String.valueOf(errors));
		}
		m.put("payPasswordErrors", 0);
		return BackendServer.ok();
	}

	/** The receipt the app fills its Ticket from; remark keeps "${payType}" until the way of paying is known. */
	private static JSONObject ticket(JSONObject seed, JSONObject o) throws Exception {
		JSONObject shop = Calls.find(seed.getJSONArray("shops"), "shopNo", o.getString("shopNo"));
		JSONObject t = o.getJSONObject("ticket");
		if (!t.has("orderNumber")) {
			t.put("merchantName", shop.getString("shopName"))
					.put("merchantNo", seed.getJSONObject("merchant").getString("customerNumber"))
					.put("trxAmount", o.getString("due")).put("tradeTime", o.getString("time"))
					.put("orderNumber", o.getString("id")).put("operator", o.getString("operator"))
					.put("remark", o.getString("transNo"));
			if ("SALES".equals(o.getString("receiptNo"))) {
				t.put("redPacketNote", "红包抵扣:" + o.getString("customerNo") + " 余额支付:" + o.getString("productName"));
			}
		}
		return t;
	}

	private static JSONObject features(JSONObject seed) throws Exception {
		return seed.getJSONObject("features");
	}

	private static boolean cardOn(JSONObject seed) throws Exception {
		return "1".equals(features(seed).optString("virtualCard"));
	}

	static JSONObject member(JSONObject seed, String phone) throws Exception {
		return phone.isEmpty() ? null : Calls.find(seed.getJSONArray("members"), "phone", phone);
	}

	static boolean hasCard(JSONObject m) {
		return m != null && !m.optString("balance").isEmpty() && !m.optString("payPassword").isEmpty();
	}

	/** "0" a stored-value card member, "915" a member without a card, "10005" no member of this shop. */
	private static String cardStatus(JSONObject m) {
		return m == null ? "10005" : hasCard(m) ? "0" : "915";
	}

	private static String join(String... ways) {
		StringBuilder sb = new StringBuilder();
		for (String w : ways) {
			if (w != null) {
				sb.append(sb.length() == 0 ? "" : "&").append(w);
			}
		}
		return sb.toString();
	}

	static BigDecimal amount(String s) {
		try {
			return new BigDecimal(s.trim().isEmpty() ? "0" : s.trim()).setScale(2, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String money(BigDecimal d) {
		return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static String money(String s) {
		return money(amount(s));
	}
}
