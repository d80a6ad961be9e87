/*
 * The stand-in backend's order store (seed key "orders"), shared by every call that makes or reads orders.
 * An order is a JSONObject whose keys are the domain Order field names, as the order screens read them:
 *   id            order number (what every order call sends as "orderId"), "yyyyMMddHHmmss" + 4 digits
 *   time          "yyyy-MM-dd HH:mm:ss"          totalFee  "12.50"
 *   status        INIT (unpaid) | PAYING | SUCCESS (paid) | REFUND (refunded) | CANCEL (cancelled) | CLOSE
 *   payMethod     the ways paid, joined by "&": CASH, BANKCARD, VIRTUALCARD, REDPACKET, SUBSIDY, DLBPAY (QR)
 *                 (REFUND is added once refunded); "DLBPAY" alone for an unpaid QR order
 *   receiptNo     order kind: SALES (consumption), CARDLOAD (card recharge), CARD, TICKET (pocket cards)
 *   channel       cash amount        bankName   bank-card amount     productName  virtual-card amount
 *   customerNo    red-packet amount  posTerminalNo  red-packet service fee     redFee  red fee
 *   customerPhone member phone       operator   operator name     transNo  remark
 *   (the order calls answer cityName = customerPhone and merchantName = redFee too: one screen reads those)
 *   region        bank pay way (QR)  extra  subsidy pay way   scanLabel  paying bank   address  bank order no.
 *   name, couponCode, cardNo, email    pocket card: user phone, consume name, product name, ticket type
 *   orderType, orderNo, memo           bank-card trade: batch no. (6), voucher no. (6), reference no. (12)
 *   success       boolean: status is SUCCESS (the payment polling reads it)
 *   paid          boolean: the receipt can no longer be reprinted here (the screens offer no print); false
 * plus what the server keeps:
 *   shopNo        the shop the order belongs to
 *   created       creation time in ms (newest first; the day-range filter)
 *   printed       true once the app has confirmed printing its receipt (order/confirmPrint)
 *   terminal      the terminal number that took the order when not the shop's own (that device prints its receipts)
 *   ticket        the receipt, keys = the domain Ticket field names (merchantName, merchantNo, trxType, trxAmount,
 *                 referenceNo, voucherNo, issuerCode, cardNo, tradeTime, orderNumber, posBatchId, operator,
 *                 remark, redPacketNote, ticketImageUrl); a QR (DLBPAY) order has an empty one: another device prints it
 * Seed orders carry "minutesAgo" instead of time/created; both are set from it when the store is first read.
 * Whether a bank-card payment was voided at the acquirer (the POS host) is asked through voidedAtHost (by its
 * reference number, memo); whoever starts both stand-ins links it to the host.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Orders {

	private static int seq;

	/** Whether the POS host voided the card payment with this reference number. */
	public static java.util.function.Predicate<String> voidedAtHost = referenceNo -> false;

	/** All orders, oldest first; seed orders get their time here. */
	public static synchronized JSONArray all(JSONObject seed) throws Exception {
		if (!seed.has("orders")) {
			seed.put("orders", new JSONArray());
		}
		JSONArray orders = seed.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			JSONObject o = orders.getJSONObject(i);
			if (o.has("minutesAgo")) {
				long t = System.currentTimeMillis() - o.getLong("minutesAgo") * 60000L;
				o.remove("minutesAgo");
				o.put("created", t).put("time", format(t));
				defaults(o);
				setStatus(o, o.getString("status"));
			}
		}
		return orders;
	}

	/** A new unpaid order (INIT) of the shop; kind SALES/CARDLOAD/..., amount "12.50", member phone or "". */
	public static synchronized JSONObject create(JSONObject seed, String shopNo, String receiptNo, String payMethod,
			String totalFee, String phone) throws Exception {
		long t = System.currentTimeMillis();
		JSONObject o = new JSONObject();
		o.put("id", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(t)) + String.format("%04d", ++seq % 10000))
				.put("shopNo", shopNo).put("receiptNo", receiptNo).put("payMethod", payMethod)
				.put("totalFee", totalFee).put("customerPhone", phone)
				.put("created", t).put("time", format(t));
		defaults(o);
		setStatus(o, "INIT");
		all(seed).put(o);
		return o;
	}

	private static void defaults(JSONObject o) throws Exception {
		for (String key : new String[] { "transNo", "memo", "operator", "name", "phoneNum", "couponCode", "email",
				"cardNo", "address", "region", "extra", "scanLabel", "orderType", "orderNo", "customerPhone" }) {
			o.put(key, o.optString(key));
		}
		for (String key : new String[] { "channel", "bankName", "productName", "customerNo", "posTerminalNo",
				"redFee" }) {
			o.put(key, o.optString(key, "0"));
		}
		o.put("paid", o.optBoolean("paid"));
		if (!o.has("ticket")) {
			o.put("ticket", new JSONObject());
		}
	}

	/** The order with this order number (id), or null. */
	public static synchronized JSONObject find(JSONObject seed, String id) throws Exception {
		JSONArray orders = all(seed);
		for (int i = 0; i < orders.length(); i++) {
			if (orders.getJSONObject(i).getString("id").equals(id)) {
				return orders.getJSONObject(i);
			}
		}
		return null;
	}

	public static synchronized void setStatus(JSONObject order, String status) throws Exception {
		order.put("status", status);
		order.put("success", "SUCCESS".equals(status));
	}

	/** Marks the order paid and fills its receipt (Ticket keys) from the order; card fields are added by the caller. */
	public static synchronized JSONObject pay(JSONObject seed, JSONObject order, String payMethod) throws Exception {
		order.put("payMethod", payMethod);
		setStatus(order, "SUCCESS");
		JSONObject ticket = order.getJSONObject("ticket");
		if (!payMethod.equals("DLBPAY")) {
			JSONObject shop = Calls.find(seed.getJSONArray("shops"), "shopNo", order.getString("shopNo"));
			ticket.put("merchantName", shop == null ? "" : shop.getString("shopName"))
					.put("merchantNo", seed.getJSONObject("merchant").getString("customerNumber"))
					.put("trxType", order.getString("receiptNo")).put("trxAmount", order.getString("totalFee"))
					.put("tradeTime", order.getString("time")).put("orderNumber", order.getString("id"))
					.put("operator", order.optString("operator")).put("remark", order.optString("transNo"));
		}
		return order;
	}

	/** The shop's orders, newest first. */
	public static synchronized List<JSONObject> ofShop(JSONObject seed, String shopNo) throws Exception {
		JSONArray orders = all(seed);
		List<JSONObject> l = new ArrayList<>();
		for (int i = orders.length() - 1; i >= 0; i--) {
			if (orders.getJSONObject(i).getString("shopNo").equals(shopNo)) {
				l.add(orders.getJSONObject(i));
			}
		}
		l.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
		return l;
	}

	public static String format(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}
}
