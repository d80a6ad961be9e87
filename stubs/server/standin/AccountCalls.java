/*
 * The stand-in backend's account calls (see BackendServer for the protocol, the envelope and the seed).
 * State in the seed: "accounts" (passwords change here), "smsCodes" (the last code sent per phone and
 * business, also written to the log so a run can read it), "register" (the pick lists), "registrations"
 * (merchants created by register), "about", "hotline" and "posDevices" (each shop's device numbers).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountCalls {

	static void register(BackendServer b) {
		JSONObject seed = b.seed;
		b.calls.put("password/change", (req, s) -> {
			if (s.account == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			if (!s.account.getString("password").equals(req.optString("oldPassword"))) {
				return BackendServer.fail("915", "原密码错误");
			}
			s.account.put("password", req.getString("newPassword"));
			return BackendServer.ok();
		});
		b.calls.put("password/shops", (req, s) -> {
			JSONArray rows = new JSONArray();
			JSONObject account = Calls.find(seed.getJSONArray("accounts"), "phone", req.optString("phone"));
			JSONArray shopNos = account == null ? new JSONArray() : account.getJSONArray("shops");
			for (int i = 0; i < shopNos.length(); i++) {
				JSONObject shop = Calls.find(seed.getJSONArray("shops"), "shopNo", shopNos.getString(i));
				rows.put(new JSONObject().put("shopNo", shop.getString("shopNo")).put("shopName", shop.getString("shopName")));
			}
			return BackendServer.rows(rows, false);
		});
		b.calls.put("smsCode", (req, s) -> {
			String phone = req.optString("phone");
			String business = req.optString("business");
			int type = req.optInt("type");
			JSONObject codes = seed.optJSONObject("smsCodes");
			if (codes == null) {
				seed.put("smsCodes", codes = new JSONObject());
			}
			String key = phone + "/" + business;
			if ("CASHIER_FIND_PSWD".equals(business)) {
				JSONObject account = Calls.find(seed.getJSONArray("accounts"), "phone", phone);
				if (account == null || !Calls.contains(account.getJSONArray("shops"), req.optString("code"))) {
					return BackendServer.fail("920", "该手机号不是本店收银员");
				}
			} else if (!"CUSTOMERCH_REGIST".equals(business)) {
				return BackendServer.fail("921", "未知业务");
			} else if (Calls.find(seed.getJSONArray("accounts"), "phone", phone) != null
					|| Calls.find(registrations(seed), "account", phone) != null) {
				return BackendServer.fail("922", "该手机号已注册");
			}
			if (type == 1) {
				JSONObject sent = codes.optJSONObject(key);
				if (sent == null || !sent.getString("code").equals(req.optString("code"))) {
					return BackendServer.fail("923", "验证码错误");
				}
				sent.put("verified", true);
				return BackendServer.ok();
			}
			String code = String.format("%06d", (int) (Math.random() * 1000000));
			codes.put(key, new JSONObject().put("code", code).put("verified", false));
			b.log("sms " + phone + " " + business + " code " + code);
			return BackendServer.ok();
		});
		b.calls.put("password/reset", (req, s) -> {
			String phone = req.optString("phone");
			JSONObject codes = seed.optJSONObject("smsCodes");
			JSONObject sent = codes == null ? null : codes.optJSONObject(phone + "/CASHIER_FIND_PSWD");
			if (sent == null || !sent.getString("code").equals(req.optString("code"))) {
				return BackendServer.fail("923", "验证码错误");
			}
			JSONObject account = Calls.find(seed.getJSONArray("accounts"), "phone", phone);
			if (account == null || !Calls.contains(account.getJSONArray("shops"), req.optString("shopNo"))) {
				return BackendServer.fail("920", "该手机号不是本店收银员");
			}
			account.put("password", req.getString("newPassword"));
			codes.remove(phone + "/CASHIER_FIND_PSWD");
			return BackendServer.ok();
		});
		b.calls.put("register/options", (req, s) -> {
			JSONObject lists = seed.getJSONObject("register");
			return BackendServer.ok().put("obj", new JSONObject().put("provinces", lists.getJSONArray("provinces"))
					.put("banks", lists.getJSONArray("banks")).put("trades", lists.getJSONArray("trades")));
		});
		b.calls.put("register/cities", (req, s) -> {
			JSONArray cities = seed.getJSONObject("register").getJSONObject("cities").optJSONArray(req.optString("provinceCode"));
			if (cities == null) {
				return BackendServer.fail("930", "没有该省份的城市");
			}
			return BackendServer.rows(cities, false);
		});
		b.calls.put("register", (req, s) -> {
			String account = req.optString("account");
			JSONObject codes = seed.optJSONObject("smsCodes");
			JSONObject sent = codes == null ? null : codes.optJSONObject(account + "/CUSTOMERCH_REGIST");
			if (sent == null || !sent.optBoolean("verified")) {
				return BackendServer.fail("923", "请先验证手机号");
			}
			if (Calls.find(registrations(seed), "account", account) != null) {
				return BackendServer.fail("922", "该手机号已注册");
			}
			JSONObject lists = seed.getJSONObject("register");
			JSONObject cities = lists.getJSONObject("cities");
			if (Calls.find(lists.getJSONArray("trades"), "code", req.optString("tradeCode")) == null
					|| Calls.find(lists.getJSONArray("banks"), "code", req.optString("bankCode")) == null
					|| !inList(cities.optJSONArray(req.optString("provinceCode")), req.optString("cityCode"))
					|| !inList(cities.optJSONArray(req.optString("depositProvinceCode")), req.optString("depositCityCode"))) {
				return BackendServer.fail("931", "注册信息不完整");
			}
			JSONObject merchant = new JSONObject(req.toString());
			merchant.remove("sid");
			merchant.put("customerNumber", String.format("M%04d", registrations(seed).length() + 2));
			registrations(seed).put(merchant);
			codes.remove(account + "/CUSTOMERCH_REGIST");
			return BackendServer.ok();
		});
		b.calls.put("about", (req, s) -> BackendServer.ok().put("singleDatas", seed.getJSONArray("about")));
		b.calls.put("hotline", (req, s) -> {
			JSONObject h = seed.getJSONObject("hotline");
			return BackendServer.ok().put("singleDatas", new JSONArray().put(h.getString("regional"))
					.put(h.getString("national")).put(h.getString(req.optBoolean("formMode") ? "form" : "national")));
		});
		b.calls.put("pos/bind", (req, s) -> {
			if (s.shop == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			JSONObject shop = Calls.find(seed.getJSONArray("shops"), "sn", req.optString("sn"));
			if (shop == null || shop != s.shop) {
				return BackendServer.fail("940", "机具号不存在或不属于本店");
			}
			return BackendServer.ok().put("obj", new JSONObject().put("posTerminalNo", shop.getString("posTerminalNo")));
		});
		b.calls.put("pos/list", (req, s) -> {
			if (s.shop == null) {
				return BackendServer.fail("913", "请登录后继续操作");
			}
			JSONArray devices = seed.getJSONObject("posDevices").optJSONArray(s.shop.getString("shopNo"));
			return BackendServer.ok().put("singleDatas", devices == null ? new JSONArray() : devices);
		});
	}

	private static boolean inList(JSONArray items, String code) throws Exception {
		return items != null && Calls.find(items, "code", code) != null;
	}

	private static JSONArray registrations(JSONObject seed) throws Exception {
		if (!seed.has("registrations")) {
			seed.put("registrations", new JSONArray());
		}
		return seed.getJSONArray("registrations");
	}
}
