/*
 * The stand-in backend's calls (see BackendServer for the protocol, the envelope and the seed).
 * Each call reads its request keys as ApiClient sends them and answers from the server's state.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class Calls {

	static void register(BackendServer b) {
		JSONObject seed = b.seed;
		b.calls.put("login", (req, s) -> login(b, req, s, true));
		b.calls.put("login/shop", (req, s) -> login(b, req, s, false));
		b.calls.put("cashier/login", (req, s) -> {
			JSONObject account = find(seed.getJSONArray("accounts"), "phone", req.optString("phone"));
			if (account == null || !account.getString("password").equals(req.optString("password"))) {
				return BackendServer.fail("913", "用户名或密码错误");
			}
			String shopNo = req.optString("operatorId");
			if (!contains(account.getJSONArray("shops"), shopNo)) {
				return BackendServer.fail("914", "无权登录该门店");
			}
			JSONObject shop = find(seed.getJSONArray("shops"), "shopNo", shopNo);
			s.account = account;
			s.shop = shop;
			return BackendServer.ok().put("singleDatas", new JSONArray().put(shopNo).put(shop.getString("shopName"))
					.put(account.getString("name")).put(account.getString("role")));
		});
		b.calls.put("ping", (req, s) -> BackendServer.ok().put("singleData",
				s.account == null ? "" : s.account.getString("phone")));
		b.calls.put("app/list", (req, s) -> {
			JSONArray rows = new JSONArray();
			for (JSONObject app : list(seed.getJSONArray("apps"))) {
				JSONObject row = new JSONObject(app.toString());
				if (row.has("url")) {
					row.put("url", b.baseUrl + row.getString("url"));
				}
				if (row.has("iconUrl")) {
					row.put("iconUrl", b.baseUrl + row.getString("iconUrl"));
					row.put("iconPath", b.baseUrl + row.getString("iconPath"));
				}
				rows.put(row);
			}
			return BackendServer.rows(rows, false);
		});
		b.calls.put("pos/merchant", (req, s) -> {
			JSONObject shop = find(seed.getJSONArray("shops"), "machineNo", req.optString("machineNo"));
			if (shop == null) {
				return BackendServer.fail("1001", "该机具未登记");
			}
			JSONObject m = seed.getJSONObject("merchant");
			return BackendServer.ok().put("obj", new JSONObject().put("shopNumber", shop.getString("shopNo"))
					.put("shopName", shop.getString("shopName")).put("posTerminalNo", shop.getString("posTerminalNo"))
					.put("customerNumber", m.getString("customerNumber")).put("customerName", m.getString("customerName")));
		});
		b.calls.put("pos/saveMachineNo", (req, s) -> {
			JSONObject shop = find(seed.getJSONArray("shops"), "shopNo", req.optString("shopNo"));
			if (shop == null || !shop.getString("posTerminalNo").equals(req.optString("posTerminalNo"))) {
				return BackendServer.fail("1002", "终端号与门店不符");
			}
			shop.put("machineNo", req.optString("machineNo"));
			return BackendServer.ok();
		});
		b.calls.put("pos/checkUpdate", (req, s) -> posUpdate(seed, req, false));
		b.calls.put("pos/confirmUpdate", (req, s) -> posUpdate(seed, req, true));
		b.gets.put("qrcode/desKey", q -> {
			JSONObject shop = find(seed.getJSONArray("shops"), "shopNo", q.optString("shopNo"));
			if (shop == null) {
				return BackendServer.fail("1003", "门店不存在");
			}
			if (!shop.has("desKey")) {
				shop.put("desKey", Long.toHexString(Double.doubleToLongBits(Math.random())).toUpperCase());
			}
			return BackendServer.ok().put("data", shop.getString("desKey"));
		});
	}

	private static JSONObject login(BackendServer b, JSONObject req, BackendServer.Session s, boolean first)
			throws Exception {
		JSONObject account = find(b.seed.getJSONArray("accounts"), "phone", req.optString("phone"));
		if (first && (account == null || !account.getString("password").equals(req.optString("password")))) {
			return BackendServer.fail("913", "用户名或密码错误");
		}
		if (!first && (account == null || s.account != account)) {
			return BackendServer.fail("913", "请登录后继续操作");
		}
		s.account = account;
		JSONArray shopNos = account.getJSONArray("shops");
		String shopNo = req.optString("shopNo");
		if (shopNo.isEmpty() && shopNos.length() == 1) {
			shopNo = shopNos.getString(0);
		}
		JSONArray rows = new JSONArray();
		if (first && shopNo.isEmpty()) {
			for (int i = 0; i < shopNos.length(); i++) {
				JSONObject shop = find(b.seed.getJSONArray("shops"), "shopNo", shopNos.getString(i));
				rows.put(new JSONObject().put("shopNo", shop.getString("shopNo")).put("shopName", shop.getString("shopName")));
			}
			return BackendServer.rows(rows, false);
		}
		JSONObject shop = find(b.seed.getJSONArray("shops"), "shopNo", shopNo);
		if (shop == null || !contains(shopNos, shopNo)) {
			return BackendServer.fail("914", "无权登录该门店");
		}
		s.shop = shop;
		JSONObject obj = new JSONObject(b.seed.getJSONObject("features").toString())
				.put("shopNo", shopNo).put("shopName", shop.getString("shopName"))
				.put("cashierName", account.getString("phone")).put("operatorName", account.getString("name"))
				.put("role", account.getString("role")).put("deviceNo", shop.getString("posTerminalNo"))
				.put("mallShopNo", shopNo).put("mallCustomerName", b.seed.getJSONObject("merchant").getString("customerName"));
		return BackendServer.ok().put("obj", obj).put("rows", rows)
				.put("singleDatas", new JSONArray().put(shop.getString("posTerminalNo")));
	}

	private static JSONObject posUpdate(JSONObject seed, JSONObject req, boolean confirm) throws Exception {
		JSONObject shop = find(seed.getJSONArray("shops"), "shopNo", req.optString("shopNo"));
		if (shop == null || !shop.getString("posTerminalNo").equals(req.optString("posTerminalNo"))) {
			return BackendServer.fail("1002", "终端号与门店不符");
		}
		if (confirm) {
			shop.put("appVersion", req.optString("versionCode"));
		}
		return BackendServer.ok();
	}

	static JSONObject find(JSONArray items, String key, String value) throws Exception {
		for (JSONObject o : list(items)) {
			if (o.optString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	static boolean contains(JSONArray values, String value) throws Exception {
		for (int i = 0; i < values.length(); i++) {
			if (values.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	static java.util.List<JSONObject> list(JSONArray items) throws Exception {
		java.util.List<JSONObject> l = new java.util.ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			l.add(items.getJSONObject(i));
		}
		return l;
	}
}
