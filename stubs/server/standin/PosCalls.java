/*
 * The stand-in backend's pos calls (see BackendServer for the protocol, the envelope and the seed).
 * - pos/settle {}: settles the logged-in shop's card takings: every paid bank-card order not settled yet is marked
 *   "settled"; the settlement {shopNo, time, count, total} is kept in seed key "settlements"; obj = that record.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class PosCalls {

	static void register(BackendServer b) {
		b.calls.put("pos/settle", (req, s) -> {
			if (s.account == null || s.shop == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			String shopNo = s.shop.getString("shopNo");
			int count = 0;
			double total = 0;
			for (JSONObject o : Orders.ofShop(b.seed, shopNo)) {
				if (o.getString("payMethod").contains("BANKCARD") && o.getString("status").equals("SUCCESS")
						&& !o.optBoolean("settled")) {
					o.put("settled", true);
					count++;
					total += Double.parseDouble(o.optString("bankName", "0"));
				}
			}
			if (!b.seed.has("settlements")) {
				b.seed.put("settlements", new JSONArray());
			}
			JSONObject record = new JSONObject().put("shopNo", shopNo).put("time", Orders.format(System.currentTimeMillis()))
					.put("count", count).put("total", String.format("%.2f", total));
			b.seed.getJSONArray("settlements").put(record);
			return BackendServer.ok().put("obj", record);
		});
	}
}
