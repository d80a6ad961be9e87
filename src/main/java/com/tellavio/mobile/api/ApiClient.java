/*
 * Wraps each backend endpoint in a static method. The method builds a JSONObject from alternating
 * key/value arguments, sends it through HttpHelper, and copies the reply into caller-supplied
 * beans, lists or ApiFacade statics by reflection. The calls share static state: consult stores
 * the credentials that the two-argument post reads, bindPos stores the terminal number that
 * consult sends, and readLogin stores the operatorId that the QR-code calls send. Missing reply
 * parts never throw, so callers must check the returned ApiResponse.
 */
package com.tellavio.mobile.api;

import android.content.Context;

import com.rennelio.pay.zxing.DesKeyResult;
import com.tellavio.mobile.activity.OrderActivity;
import com.tellavio.mobile.activity.OrderSearchActivity;
import com.tellavio.mobile.activity.TuanPayActivity;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.AppConstants;
import com.tellavio.mobile.domain.AppEntry;
import com.tellavio.mobile.domain.BusinessStatistic;
import com.tellavio.mobile.domain.Cashier;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.domain.Coupon;
import com.tellavio.mobile.domain.Customer;
import com.tellavio.mobile.domain.Order;
import com.tellavio.mobile.domain.OrderDetail;
import com.tellavio.mobile.domain.PayInfo;
import com.tellavio.mobile.domain.Shop;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.domain.Ticket;
import com.tellavio.mobile.domain.VersionInfo;
import com.tellavio.mobile.util.HmacUtils;
import com.tellavio.mobile.util.HttpHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Requests to the cashier backend at baseUrl.
 * - Each call POSTs one JSON object to baseUrl + <path>: the path is the first argument of post(...) and the
 *   keys are the names written before each value in json(...). post(...) goes through
 *   HttpHelper.postSessionJson (data = 3DES under a random key, key = that key RSA-encrypted under appSecret,
 *   cookie JSESSIONID = appKey, "sid" = ApiFacade.token added to the JSON). The group-buy calls send
 *   merchantId/merchantKey as JSON keys over the same session.
 * - "consult" goes through HttpHelper.postData under the fixed key; its reply obj gives token, appKey, appSecret
 *   and the VersionInfo fields.
 * - The three DesKeyResult calls are GETs (HttpHelper.downloadImage) with the keys as query parameters; their body
 *   is the reply envelope in plain text. "groupBuy/save" is a POST of the picture file (HttpHelper.uploadFile) with
 *   the keys as query parameters, answered by the plain envelope too.
 * - Replies are the envelope ApiResponse reads. Beans the caller passes are filled from "obj", lists from "rows"
 *   (appended; one JSON object per item), both by JSON key = the bean's field name; List<String> from
 *   "singleDatas". ApiFacade's statics are set from the obj keys named in each method.
 */
public class ApiClient {

	/**
	 * Read once when the class loads, from the cashier.api system property or else the local
	 * default. Every URL is this string plus a path with no separator added, so it must end with a
	 * slash. A later reassignment affects all subsequent calls.
	 */
	public static String baseUrl = System.getProperty("cashier.api", "http://127.0.0.1:8080/cashier/");

	public static ApiResponse consult(Context context, VersionInfo v) {
		// Sent through postData under the fixed key, because appKey and appSecret only become
		// known from this reply. posTerminalNo is ApiFacade.address as bindPos last stored it.
		ApiResponse rs = HttpHelper.postData(baseUrl + "consult",
				json("deviceId", AppConstants.deviceId, "version", AppConstants.versionName,
						"posTerminalNo", ApiFacade.address).toString());
		// Only a successful reply overwrites token, appKey and appSecret and sets isOnline. On
		// failure or a null reply the earlier values stay, and rs is returned as is.
		if (rs != null && rs.isSuccess()) {
			JSONObject obj = obj(rs);
			ApiFacade.token = obj.optString("token");
			ApiFacade.appKey = obj.optString("appKey");
			ApiFacade.appSecret = obj.optString("appSecret");
			ApiFacade.isOnline = true;
			// v must not be null, because fill reads its class. Only fields whose names are keys
			// of obj change.
			fill(v, obj);
		}
		return rs;
	}

	public static ApiResponse getMerchant(Shop shop, String machineNo,
			String appKey, String appSecret) {
		ApiResponse rs = post("pos/merchant", json("machineNo", machineNo), appKey, appSecret);
		// fill runs even when the call failed. obj then returns an empty object, so shop keeps its
		// current values, and the caller must check rs.
		fill(shop, obj(rs));
		return rs;
	}

	public static ApiResponse saveMachineNo(String shopNo, String posTerminalNo,
			String appKey, String appSecret, String machineNo) {
		return post("pos/saveMachineNo", json("shopNo", shopNo, "posTerminalNo", posTerminalNo,
				"machineNo", machineNo), appKey, appSecret);
	}

	public static ApiResponse addWaiter(String name, String phone,
			String appKey, String appSecret) {
		return post("waiter/add", json("name", name, "phone", phone), appKey, appSecret);
	}

	public static ApiResponse deleteWaiter(String phone, String appKey,
			String appSecret) {
		return post("waiter/delete", json("phone", phone), appKey, appSecret);
	}

	public static ApiResponse listWaiters(List<ContactInfo> items,
			String appKey, String appSecret) {
		ApiResponse rs = post("waiter/list", json(), appKey, appSecret);
		// Rows are appended after any existing items, and a failed call adds none, so a caller
		// reloading the list must clear it first.
		fillList(items, ContactInfo.class, rows(rs));
		return rs;
	}

	public static ApiResponse changePassword(String oldPassword, String newPassword,
			String appKey, String appSecret) {
		return post("password/change", json("oldPassword", oldPassword, "newPassword", newPassword),
				appKey, appSecret);
	}

	public static ApiResponse sendWaiterPassword(String phone, String appKey,
			String appSecret) {
		return post("waiter/sendPassword", json("phone", phone), appKey, appSecret);
	}

	public static ApiResponse cashierLogin(Context context, String operatorId,
			String roleCode, String phone, String password, String appKey,
			String appSecret) {
		return post("cashier/login", json("operatorId", operatorId, "roleCode", roleCode,
				"phone", phone, "password", password), appKey, appSecret);
	}

	public static ApiResponse ping(String appKey, String appSecret) {
		return post("ping", json(), appKey, appSecret);
	}

	public static ApiResponse createOrder(PayInfo payInfo, String appKey,
			String appSecret) {
		// The amount is put with whatever type getPayAmount returns, so a number goes out as a
		// JSON number and a string goes out as text.
		ApiResponse rs = post("order/create", json("phone", payInfo.getPhone(),
				"amount", payInfo.getPayAmount()), appKey, appSecret);
		// fill overwrites only the PayInfo fields whose names appear in obj. The other fields keep
		// the values the caller set.
		fill(payInfo, obj(rs));
		return rs;
	}

	public static ApiResponse payOrder(String phone, String amount,
			String redPacketAmount, String cardAmount, String payPassword,
			String appKey, String appSecret, Ticket ticket, String orderId) {
		ApiResponse rs = post("order/pay", json("phone", phone, "amount", amount,
				"redPacketAmount", redPacketAmount, "cardAmount", cardAmount,
				"payPassword", payPassword, "orderId", orderId), appKey, appSecret);
		// ticket must be non-null even when the payment fails, since fill is reached in every
		// case.
		fill(ticket, obj(rs));
		return rs;
	}

	public static ApiResponse listApps(List<AppEntry> list, String appKey,
			String appSecret) {
		ApiResponse rs = post("app/list", json(), appKey, appSecret);
		fillList(list, AppEntry.class, rows(rs));
		return rs;
	}

	public static ApiResponse createRecharge(String phone, String amount,
			String tradeKind, String appKey, String appSecret, Ticket ticket,
			boolean bankCard) {
		// bankCard is sent as a JSON boolean, not as the text "true" or "false".
		ApiResponse rs = post("recharge/create", json("phone", phone, "amount", amount,
				"tradeKind", tradeKind, "bankCard", bankCard), appKey, appSecret);
		fill(ticket, obj(rs));
		return rs;
	}

	public static ApiResponse submitPayment(String payType, String phone,
			String amount, String orderId, String tradeKind, String cardNo,
			String trackData, String pinData, String icData, String appKey,
			String appSecret) {
		// Any null argument is left out of the body, because JSONObject.put with a null value
		// removes the key.
		return post("order/payment", json("payType", payType, "phone", phone, "amount", amount,
				"orderId", orderId, "tradeKind", tradeKind, "cardNo", cardNo, "trackData", trackData,
				"pinData", pinData, "icData", icData), appKey, appSecret);
	}

	public static ApiResponse queryOrder(String phone, String orderId,
			String appKey, String appSecret) {
		return post("order/query", json("phone", phone, "orderId", orderId), appKey, appSecret);
	}

	public static ApiResponse listOrders(List<Order> items, String keyword,
			String dayRange, String searchKey, int pageNo, String appKey,
			String appSecret, String orderType, String orderStatus) {
		// pageNo goes out as a JSON number. The other filters are strings and are omitted when
		// null.
		ApiResponse rs = post("order/list", json("keyword", keyword, "dayRange", dayRange,
				"searchKey", searchKey, "pageNo", pageNo, "orderType", orderType,
				"orderStatus", orderStatus), appKey, appSecret);
		fillList(items, Order.class, rows(rs));
		// totalCount is stored as text in a static of OrderSearchActivity. It becomes the empty
		// string when the reply lacks it or the call failed.
		OrderSearchActivity.totalCount = obj(rs).optString("totalCount");
		return rs;
	}

	public static ApiResponse getOrderDetail(String orderId, String appKey,
			String appSecret, Order order, String payMethod) {
		ApiResponse rs = post("order/detail", json("orderId", orderId, "payMethod", payMethod),
				appKey, appSecret);
		fill(order, obj(rs));
		return rs;
	}

	public static ApiResponse getPayStatus(String orderId, String tradeNo,
			Order order, String appKey, String appSecret) {
		ApiResponse rs = post("order/payStatus", json("orderId", orderId, "tradeNo", tradeNo),
				appKey, appSecret);
		fill(order, obj(rs));
		return rs;
	}

	public static ApiResponse listStatistics(List<BusinessStatistic> items, int pageNo,
			String appKey, String appSecret) {
		ApiResponse rs = post("statistic/list", json("pageNo", pageNo), appKey, appSecret);
		fillList(items, BusinessStatistic.class, rows(rs));
		return rs;
	}

	public static ApiResponse setCardPassword(String phone, String password,
			String verifyCode, String appKey, String appSecret) {
		return post("member/cardPassword", json("phone", phone, "password", password,
				"verifyCode", verifyCode), appKey, appSecret);
	}

	public static ApiResponse getMemberCard(String phone, String appKey,
			String appSecret) {
		return post("member/card", json("phone", phone), appKey, appSecret);
	}

	public static ApiResponse refundOrder(String orderId, String appKey,
			String appSecret) {
		return post("order/refund", json("orderId", orderId), appKey, appSecret);
	}

	public static ApiResponse getTicket(Ticket ticket, String orderId,
			String appKey, String appSecret) {
		ApiResponse rs = post("order/ticket", json("orderId", orderId), appKey, appSecret);
		fill(ticket, obj(rs));
		return rs;
	}

	public static ApiResponse printTicket(String orderId, String appKey,
			String appSecret) {
		return post("order/printTicket", json("orderId", orderId), appKey, appSecret);
	}

	public static ApiResponse confirmPushReceived(String orderId, String appKey,
			String appSecret) {
		return post("push/received", json("orderId", orderId), appKey, appSecret);
	}

	public static ApiResponse cancelOrder(String orderId, String appKey,
			String appSecret) {
		return post("order/cancel", json("orderId", orderId), appKey, appSecret);
	}

	public static ApiResponse refreshOrder(String orderId, String appKey,
			String appSecret, Order order) {
		ApiResponse rs = post("order/refresh", json("orderId", orderId), appKey, appSecret);
		fill(order, obj(rs));
		return rs;
	}

	public static ApiResponse about(String appKey, String appSecret) {
		return post("about", json(), appKey, appSecret);
	}

	public static ApiResponse settle(String appKey, String appSecret) {
		return post("pos/settle", json(), appKey, appSecret);
	}

	public static ApiResponse confirmPrint(String orderId, String appKey,
			String appSecret) {
		return post("order/confirmPrint", json("orderId", orderId), appKey, appSecret);
	}

	public static ApiResponse getHotline(String appKey, String appSecret,
			Boolean formMode) {
		// A null formMode drops the key; true or false goes out as a JSON boolean.
		return post("hotline", json("formMode", formMode), appKey, appSecret);
	}

	public static ApiResponse saveRedPacketRule(String reward, String validity,
			String rebate, String expiry, String appKey, String appSecret) {
		return post("redPacket/saveRule", json("reward", reward, "validity", validity,
				"rebate", rebate, "expiry", expiry), appKey, appSecret);
	}

	public static ApiResponse getRedPacketRule(String appKey, String appSecret) {
		return post("redPacket/rule", json(), appKey, appSecret);
	}

	public static ApiResponse setGroupBuyStatus(String merchantId, String merchantKey,
			int action, String groupBuyId) {
		// Uses the appKey and appSecret that ApiFacade holds at call time, as do all the other
		// merchantId calls.
		return post("groupBuy/status", json("merchantId", merchantId, "merchantKey", merchantKey,
				"action", action, "groupBuyId", groupBuyId));
	}

	public static ApiResponse listGroupBuys(String merchantId, String merchantKey,
			List<OrderDetail> items, int pageNo) {
		ApiResponse rs = post("groupBuy/list", json("merchantId", merchantId,
				"merchantKey", merchantKey, "pageNo", pageNo));
		fillList(items, OrderDetail.class, rows(rs));
		return rs;
	}

	public static ApiResponse getGroupBuyDetail(String merchantId, String merchantKey,
			OrderDetail groupBuy, String groupBuyId) {
		ApiResponse rs = post("groupBuy/detail", json("merchantId", merchantId,
				"merchantKey", merchantKey, "groupBuyId", groupBuyId));
		fill(groupBuy, obj(rs));
		return rs;
	}

	public static ApiResponse saveGroupBuy(String merchantId, String merchantKey,
			int action, OrderDetail groupBuy, String groupBuyId) {
		// Starts from every instance field of groupBuy by name, leaving null fields out. The
		// explicit pairs merged afterwards replace any bean field named merchantId, merchantKey,
		// action or groupBuyId.
		JSONObject query = toJson(groupBuy);
		putAll(query, json("merchantId", merchantId, "merchantKey", merchantKey,
				"action", action, "groupBuyId", groupBuyId));
		// The whole merged object travels as URL-encoded query parameters rather than a JSON body,
		// so query turns every value into text.
		return HttpHelper.uploadFile(baseUrl + "groupBuy/save?" + query(query), null,
				groupBuy.getPosNo());
	}

	public static ApiResponse listGroupBuyOrders(String merchantId, String merchantKey,
			List<Cashier> items, String keyword, int pageNo, String listType) {
		ApiResponse rs = post("groupBuy/orders", json("merchantId", merchantId,
				"merchantKey", merchantKey, "keyword", keyword, "pageNo", pageNo,
				"listType", listType));
		fillList(items, Cashier.class, rows(rs));
		// Same totalCount handling as listOrders, but stored in TuanPayActivity instead.
		TuanPayActivity.totalCount = obj(rs).optString("totalCount");
		return rs;
	}

	public static ApiResponse confirmGroupBuyPay(String merchantId, String merchantKey,
			String phone, String orderCode) {
		return post("groupBuy/confirmPay", json("merchantId", merchantId,
				"merchantKey", merchantKey, "phone", phone, "orderCode", orderCode));
	}

	public static ApiResponse refundGroupBuy(String merchantId, String merchantKey,
			String orderCode) {
		return post("groupBuy/refund", json("merchantId", merchantId,
				"merchantKey", merchantKey, "orderCode", orderCode));
	}

	public static ApiResponse deleteGroupBuy(String merchantId, String merchantKey,
			String groupBuyId) {
		return post("groupBuy/delete", json("merchantId", merchantId,
				"merchantKey", merchantKey, "groupBuyId", groupBuyId));
	}

	public static ApiResponse checkGroupBuyCode(String merchantId, String merchantKey,
			String code, Cashier coupon) {
		ApiResponse rs = post("groupBuy/checkCode", json("merchantId", merchantId,
				"merchantKey", merchantKey, "code", code));
		// coupon is filled even when the code check fails, from an empty object in that case, so
		// it keeps its old values.
		fill(coupon, obj(rs));
		return rs;
	}

	public static ApiResponse consumeGroupBuyCode(String merchantId, String merchantKey,
			String tuanId, String code) {
		return post("groupBuy/consumeCode", json("merchantId", merchantId,
				"merchantKey", merchantKey, "tuanId", tuanId, "code", code));
	}

	public static ApiResponse getMallAccount(String shopName, String shopNo,
			String userToken, String city, String posTerminalNo, String merchantKey) {
		ApiResponse rs = post("mall/account", json("shopName", shopName, "shopNo", shopNo,
				"userToken", userToken, "city", city, "posTerminalNo", posTerminalNo,
				"merchantKey", merchantKey));
		// Only a successful reply replaces ApiFacade.merchantId and merchantKey. obj is parsed
		// twice from the same reply, so both reads see the same contents.
		if (rs != null && rs.isSuccess()) {
			ApiFacade.merchantId = obj(rs).optString("merchantId");
			ApiFacade.merchantKey = obj(rs).optString("merchantKey");
		}
		return rs;
	}

	public static ApiResponse checkUpdate(String shopNo, String posTerminalNo,
			String sn, String appKey, String appSecret, String versionCode) {
		return post("pos/checkUpdate", json("shopNo", shopNo, "posTerminalNo", posTerminalNo,
				"sn", sn, "versionCode", versionCode), appKey, appSecret);
	}

	public static ApiResponse confirmUpdate(String shopNo, String posTerminalNo,
			String sn, String appKey, String appSecret, String versionCode) {
		return post("pos/confirmUpdate", json("shopNo", shopNo, "posTerminalNo", posTerminalNo,
				"sn", sn, "versionCode", versionCode), appKey, appSecret);
	}

	public static ApiResponse login(String phone, String password,
			String appKey, String appSecret, List<ShopInfo> shops, String shopNo,
			List<String> posNumbers) {
		ApiResponse rs = post("login", json("phone", phone, "password", password,
				"shopNo", shopNo), appKey, appSecret);
		// Shops are appended from rows even on failure, which adds nothing. readLogin then reads
		// the same reply for posNumbers and the session statics.
		fillList(shops, ShopInfo.class, rows(rs));
		readLogin(rs, posNumbers);
		return rs;
	}

	public static ApiResponse getRegisterOptions(ArrayList<Customer> provinces,
			ArrayList<Customer> banks, ArrayList<Customer> trades,
			String appKey, String appSecret) {
		ApiResponse rs = post("register/options", json(), appKey, appSecret);
		// These three lists come from named arrays inside obj instead of rows. A missing array
		// gives null, which fillList treats as empty.
		fillList(provinces, Customer.class, obj(rs).optJSONArray("provinces"));
		fillList(banks, Customer.class, obj(rs).optJSONArray("banks"));
		fillList(trades, Customer.class, obj(rs).optJSONArray("trades"));
		return rs;
	}

	public static ApiResponse listCities(ArrayList<Customer> cities,
			String provinceCode, String appKey, String appSecret) {
		ApiResponse rs = post("register/cities", json("provinceCode", provinceCode), appKey, appSecret);
		fillList(cities, Customer.class, rows(rs));
		return rs;
	}

	public static ApiResponse register(String account, String shopName,
			String password, String provinceCode, String tradeCode, String cityCode,
			String address, String depositProvinceCode, String depositCityCode,
			String bankCode, String depositBranch, String householderName,
			String idCard, String bankCard, String posId, String appKey,
			String appSecret) {
		return post("register", json("account", account, "shopName", shopName,
				"password", password, "provinceCode", provinceCode, "tradeCode", tradeCode,
				"cityCode", cityCode, "address", address, "depositProvinceCode", depositProvinceCode,
				"depositCityCode", depositCityCode, "bankCode", bankCode,
				"depositBranch", depositBranch, "householderName", householderName,
				"idCard", idCard, "bankCard", bankCard, "posId", posId), appKey, appSecret);
	}

	public static ApiResponse sendSmsCode(String phone, String business,
			int type, String code, String appKey, String appSecret) {
		// type is an int and goes out as a JSON number; a null code is left out of the body.
		return post("smsCode", json("phone", phone, "business", business, "type", type,
				"code", code), appKey, appSecret);
	}

	public static ApiResponse setPayPassword(String phone, String code,
			String password, int type, String appKey, String appSecret) {
		return post("member/payPassword", json("phone", phone, "code", code,
				"password", password, "type", type), appKey, appSecret);
	}

	public static ApiResponse loginShop(String appKey, String appSecret,
			String phone, String password, String shopNo, List<String> posNumbers) {
		ApiResponse rs = post("login/shop", json("phone", phone, "password", password,
				"shopNo", shopNo), appKey, appSecret);
		// Same post-login handling as login, but without a shop list.
		readLogin(rs, posNumbers);
		return rs;
	}

	public static ApiResponse listPos(String appKey, String appSecret,
			List<String> posNumbers) {
		ApiResponse rs = post("pos/list", json(), appKey, appSecret);
		if (rs != null) {
			// Unlike readLogin, this appends singleDatas whenever any reply came back, successful
			// or not.
			posNumbers.addAll(Arrays.asList(rs.singleDatas));
		}
		return rs;
	}

	public static ApiResponse listPasswordShops(String appKey, String appSecret,
			String phone, List<ShopInfo> shops) {
		ApiResponse rs = post("password/shops", json("phone", phone), appKey, appSecret);
		fillList(shops, ShopInfo.class, rows(rs));
		return rs;
	}

	public static ApiResponse resetPassword(String appKey, String appSecret,
			String phone, String code, String newPassword, String shopNo) {
		return post("password/reset", json("phone", phone, "code", code,
				"newPassword", newPassword, "shopNo", shopNo), appKey, appSecret);
	}

	public static ApiResponse checkPayPassword(String appKey, String appSecret,
			String phone, String payPassword) {
		return post("member/checkPayPassword", json("phone", phone, "payPassword", payPassword),
				appKey, appSecret);
	}

	public static ApiResponse checkManagerPassword(String appKey, String appSecret,
			String shopNo, String deviceNo, String password) {
		ApiResponse rs = post("manager/checkPassword", json("shopNo", shopNo, "deviceNo", deviceNo,
				"password", password), appKey, appSecret);
		// optInt gives 0 when errorCount is absent, including after a failed or null reply, and
		// pwdAttempts then holds that 0.
		OrderActivity.pwdAttempts = obj(rs).optInt("errorCount");
		return rs;
	}

	public static ApiResponse bindPos(String sn, String appKey,
			String appSecret) {
		ApiResponse rs = post("pos/bind", json("sn", sn), appKey, appSecret);
		if (rs != null && rs.isSuccess()) {
			// The terminal number stored here is what consult sends as posTerminalNo.
			ApiFacade.address = obj(rs).optString("posTerminalNo");
		}
		return rs;
	}

	public static ApiResponse getQrCodeConfig(String appKey, String appSecret) {
		ApiResponse rs = post("qrcode/config", json(), appKey, appSecret);
		// On success, payHost, batch and desKey replace ApiFacade.remark, nickname and avatarUrl.
		// On failure all three keep their earlier values.
		if (rs != null && rs.isSuccess()) {
			JSONObject obj = obj(rs);
			ApiFacade.remark = obj.optString("payHost");
			ApiFacade.nickname = obj.optString("batch");
			ApiFacade.avatarUrl = obj.optString("desKey");
		}
		return rs;
	}

	public static ApiResponse listShops(String appKey, String appSecret,
			List<Shop> shops) {
		ApiResponse rs = post("shop/list", json(), appKey, appSecret);
		fillList(shops, Shop.class, rows(rs));
		return rs;
	}

	public static ApiResponse getPocketStatistics(String appKey, String appSecret,
			String startTime, String endTime, String shopIds, List<Coupon> coupons) {
		ApiResponse rs = post("statistic/pocket", json("startTime", startTime, "endTime", endTime,
				"shopIds", shopIds), appKey, appSecret);
		fillList(coupons, Coupon.class, rows(rs));
		return rs;
	}

	public static DesKeyResult qrCodePay(String desKey, String amount,
			String authCode, String orderId) {
		// The signature input joins operatorId, amount, orderId and authCode with vertical bars,
		// in that order, and is passed to hmac together with desKey. For example, shop S1, amount
		// 10.00, order O1 and code C1 give "S1|10.00|O1|C1". readLogin sets operatorId, so a login
		// must have succeeded first for shopNo and the signed text to carry a shop number.
		String sign = HmacUtils.hmac(ApiFacade.operatorId + "|" + amount + "|" + orderId
				+ "|" + authCode, desKey);
		// Sent as a GET with every parameter URL-encoded in the query. DesKeyResult parses the
		// reply body, not ApiResponse.
		return HttpHelper.downloadImage(baseUrl + "qrcode/pay?" + query(json("shopNo",
				ApiFacade.operatorId, "amount", amount, "authCode", authCode, "orderId", orderId,
				"sign", sign)));
	}

	public static DesKeyResult getDesKey() {
		// shopNo is ApiFacade.operatorId as the last successful login stored it.
		return HttpHelper.downloadImage(baseUrl + "qrcode/desKey?"
				+ query(json("shopNo", ApiFacade.operatorId)));
	}

	public static DesKeyResult getQrCodeCount(String shopNo, String startDate,
			String endDate) {
		// Unlike the other two QR-code calls, shopNo comes from the argument rather than from
		// ApiFacade.
		return HttpHelper.downloadImage(baseUrl + "qrcode/count?" + query(json("shopNo", shopNo,
				"startDate", startDate, "endDate", endDate)));
	}

	private static void readLogin(ApiResponse rs, List<String> posNumbers) {
		// A failed or null reply leaves posNumbers and every static unchanged.
		if (rs == null || !rs.isSuccess()) {
			return;
		}
		// posNumbers is appended to, not replaced.
		posNumbers.addAll(Arrays.asList(rs.singleDatas));
		JSONObject obj = obj(rs);
		// The reply's shopNo fills both operatorId and payCodePrefix, and operatorId is what the
		// QR-code calls send as shopNo.
		ApiFacade.operatorId = obj.optString("shopNo");
		ApiFacade.payCodePrefix = obj.optString("shopNo");
		ApiFacade.sessionId = obj.optString("shopName");
		ApiFacade.cashierNo = obj.optString("cashierName");
		ApiFacade.operatorName = obj.optString("operatorName");
		ApiFacade.roleName = obj.optString("role");
		ApiFacade.deviceNo = obj.optString("deviceNo");
		ApiFacade.userToken = obj.optString("mallShopNo");
		ApiFacade.city = obj.optString("mallCustomerName");
		ApiFacade.paramVersion = obj.optString("paramVersion");
		// The rate is divided by 100 and kept as text: a redPacketRate of 5 gives "0.05", and a
		// missing rate gives "0.0".
		ApiFacade.statusCode = String.valueOf(obj.optDouble("redPacketRate", 0) / 100);
		ApiFacade.latitude = obj.optDouble("redPacketMinAmount", 0);
		ApiFacade.longitude = obj.optDouble("redPacketMaxCount", 0);
		// Each feature switch defaults to "0" when its key is absent.
		ApiFacade.lastTradeType = obj.optString("qrPay", "0");
		ApiFacade.lastRefundType = obj.optString("redPacket", "0");
		ApiFacade.lastBatchType = obj.optString("virtualCard", "0");
		ApiFacade.lastPayType = obj.optString("pocketCard", "0");
		ApiFacade.financeModel = obj.optString("financeModel", "0");
		// Copied after financeModel is read, so both statics hold the same value.
		ApiFacade.COLLECTMONEY_VALUE = ApiFacade.financeModel;
	}

	private static ApiResponse post(String path, JSONObject json, String appKey,
			String appSecret) {
		// Every session call ends here, with the URL built as baseUrl plus path.
		return HttpHelper.postSessionJson(baseUrl + path, json, appKey, appSecret);
	}

	private static ApiResponse post(String path, JSONObject json) {
		// Reads ApiFacade.appKey and appSecret at call time, so a later consult changes which
		// credentials these calls use.
		return post(path, json, ApiFacade.appKey, ApiFacade.appSecret);
	}

	/**
	 * Takes alternating keys and values: json("a", 1, "b", "x") gives {"a":1,"b":"x"}, and json()
	 * gives an empty object. A null value leaves that key out. A non-String key throws
	 * ClassCastException, and an odd count throws at the missing value. Either exception is caught
	 * and logged, and the pairs already put are kept.
	 */
	private static JSONObject json(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	private static void putAll(JSONObject to, JSONObject from) {
		try {
			// Keys already in to are overwritten by the value from from, so the later object wins.
			for (Iterator<String> keys = from.keys(); keys.hasNext();) {
				String key = keys.next();
				to.put(key, from.get(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String query(JSONObject json) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				// URLEncoder encodes each value's UTF-8 bytes and writes spaces as plus signs, so
				// "a b&c" becomes a+b%26c. Keys are appended unencoded, and an & goes only between
				// pairs. An exception ends the loop, keeping the pairs already appended.
				sb.append(sb.length() == 0 ? "" : "&").append(key).append("=")
						.append(URLEncoder.encode(json.getString(key), "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private static JSONObject obj(ApiResponse rs) {
		// Never returns null. A null reply, a reply without JSON, or a missing or non-object obj
		// all give a new empty JSONObject, whose opt lookups return their defaults.
		JSONObject obj = rs != null && rs.getJson() != null ? rs.getJson().optJSONObject("obj") : null;
		return obj != null ? obj : new JSONObject();
	}

	private static JSONArray rows(ApiResponse rs) {
		// May return null, which fillList treats as no rows.
		return rs != null && rs.getJson() != null ? rs.getJson().optJSONArray("rows") : null;
	}

	/** Appends one new item per row, each filled by fill(). */
	private static <T> void fillList(List<T> list, Class<T> type, JSONArray rows) {
		// The null test sits in the loop condition, so a null array runs zero times.
		for (int i = 0; rows != null && i < rows.length(); i++) {
			try {
				// Requires a no-argument constructor, which may be private because of
				// setAccessible. A row that fails to construct or is not a JSON object is logged
				// and skipped, and the later rows still run.
				Constructor<T> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				T item = constructor.newInstance();
				fill(item, rows.getJSONObject(i));
				list.add(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Sets each declared String/int/long/double/boolean field of bean whose name is a key of json. */
	private static void fill(Object bean, JSONObject json) {
		// bean must be non-null, because beanFields calls getClass on it, and an exception there
		// is not caught.
		for (Field field : beanFields(bean)) {
			String name = field.getName();
			// A key missing from json leaves that field as it was, so partial replies update beans
			// in place.
			if (!json.has(name)) {
				continue;
			}
			try {
				Class<?> type = field.getType();
				// Fields of other types, such as lists or nested beans, are never set. A value
				// that cannot be read as the field's type throws; it is logged, that field keeps
				// its value, and later fields are still filled.
				if (type == String.class) {
					field.set(bean, json.getString(name));
				} else if (type == int.class || type == Integer.class) {
					field.set(bean, json.getInt(name));
				} else if (type == long.class || type == Long.class) {
					field.set(bean, json.getLong(name));
				} else if (type == double.class || type == Double.class) {
					field.set(bean, json.getDouble(name));
				} else if (type == boolean.class || type == Boolean.class) {
					field.set(bean, json.getBoolean(name));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static JSONObject toJson(Object bean) {
		JSONObject json = new JSONObject();
		for (Field field : beanFields(bean)) {
			try {
				// get boxes primitive fields, and a null field is left out because put with null
				// removes the key.
				json.put(field.getName(), field.get(bean));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	private static List<Field> beanFields(Object bean) {
		List<Field> fields = new ArrayList<Field>();
		// Only the bean's own class is scanned, so inherited fields are neither filled nor sent;
		// static fields are skipped.
		for (Field field : bean.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				// setAccessible lets fill and toJson reach private fields.
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}
}
