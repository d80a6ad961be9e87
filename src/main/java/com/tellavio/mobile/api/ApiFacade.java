/*
 * Holds the signed-in merchant's session, location, profile and last-used settings as public
 * static fields. It exposes one static method per server operation, each forwarding its arguments
 * to the matching ApiClient method. Most methods add appKey and appSecret. The group-buy methods
 * use merchantId and merchantKey instead, and cashierLogin and checkManagerPassword also send
 * operatorId, roleCode or deviceNo. Every wrapper reads the fields at call time, so whatever they
 * hold when a method runs is what gets sent, and changing them affects every later call.
 */
package com.tellavio.mobile.api;

import android.content.Context;
import android.test.AndroidTestCase;

import com.rennelio.pay.zxing.DesKeyResult;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.AppEntry;
import com.tellavio.mobile.domain.BusinessStatistic;
import com.tellavio.mobile.domain.Cashier;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.domain.Coupon;
import com.tellavio.mobile.domain.Customer;
import com.tellavio.mobile.domain.OrderDetail;
import com.tellavio.mobile.domain.Order;
import com.tellavio.mobile.domain.PayInfo;
import com.tellavio.mobile.domain.Shop;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.domain.Ticket;
import com.tellavio.mobile.domain.VersionInfo;

import java.util.ArrayList;
import java.util.List;

// Shared static state; the methods below pass the stored credentials on to ApiClient
public class ApiFacade extends AndroidTestCase {
	/**
	 * The same file name ApkUpdater opens with a literal, so renaming it here alone would split
	 * the stored settings between two files.
	 */
	public static String prefsName = "msystem";// 系统参数文件名
	// 登入店铺的key
	public static String shopNoKey = "shopNo";

	// 以下是静态参数
	public static String merchantNo = "";
	/**
	 * Among the wrappers here, operatorId is forwarded by cashierLogin and checkManagerPassword.
	 */
	public static String operatorId = "";

	public static boolean isOnline = false;
	public static String token = "";
	/**
	 * The position of appKey and appSecret varies. Most wrappers pass them after the caller's
	 * arguments, while loginShop, listPos, listPasswordShops, resetPassword, checkPayPassword,
	 * checkManagerPassword, listShops and getPocketStatistics pass them first. Keep each order
	 * matched to ApiClient when editing.
	 */
	public static String appKey = "";
	public static String appSecret = "";
	public static String sessionId = "";
	/**
	 * Unlike the other strings this starts as null; getMallAccount takes its own userToken
	 * parameter, which shadows this field and is what gets sent.
	 */
	public static String userToken;
	public static String cashierNo = "";
	/**
	 * Among the wrappers here, only checkManagerPassword forwards deviceNo.
	 */
	public static String deviceNo = "";
	public static String roleName = "waiter";

	public static Boolean isRemembered = false;
	/**
	 * Sent with every cashierLogin; it starts with the same value as roleName.
	 */
	public static String roleCode = "waiter";// 角色代码
	public static String defaultType = "01";
	public static String statusCode = "0";

	/**
	 * None of the wrappers in this class forward the location fields; calls such as getMallAccount
	 * take city as a parameter instead.
	 */
	public static double latitude = 0; // 纬度
	public static double longitude = 0;// 经度
	public static String address = ""; // 地址
	public static String city = ""; // 所在市

	/**
	 * These two, not appKey and appSecret, go with every group-buy call; getMallAccount sends
	 * merchantKey alone.
	 */
	public static String merchantId = "";
	public static String merchantKey = "YOUR_MERCHANT_KEY";

	/**
	 * addWaiter, payOrder, login and several others take a phone parameter that shadows this
	 * field, so they send the caller's number, not the stored one.
	 */
	public static String phone = "";// 手机号
	public static String email = "";// 邮箱
	public static Boolean autoLogin = true;// 是自动登入
	public static String nickname = "";// 昵称
	public static String avatarUrl = "";

	public static String remark = "";
	public static int pageSize = 0;
	public static String lastTradeType = "0";
	public static String lastPayType = "0";
	public static String lastRefundType = "0";
	public static String lastBatchType = "0";

	public static Boolean isDebug = false;

	public static String paramVersion = "";
	public static String operatorName = "";
	public static String payCodePrefix = "";
	public static String financeModel = "0";
	public static String COLLECTMONEY_VALUE = "0";

	/**
	 * Sends only the Context and VersionInfo, with none of the stored credentials.
	 */
	public static ApiResponse consult(Context context, VersionInfo v) {
		return ApiClient.consult(context, v);
	}

	public static ApiResponse getMerchant(Shop shop, String machineNo) {
		return ApiClient.getMerchant(shop, machineNo, appKey, appSecret);
	}

	public static ApiResponse saveMachineNo(String shopNo, String posTerminalNo,
			String machineNo) {
		return ApiClient.saveMachineNo(shopNo, posTerminalNo, appKey, appSecret, machineNo);
	}

	public static ApiResponse addWaiter(String name, String phone) {
		return ApiClient.addWaiter(name, phone, appKey, appSecret);
	}

	public static ApiResponse deleteWaiter(String phone) {
		return ApiClient.deleteWaiter(phone, appKey, appSecret);
	}

	public static ApiResponse listWaiters(List<ContactInfo> items) {
		return ApiClient.listWaiters(items, appKey, appSecret);
	}

	public static ApiResponse changePassword(String oldPassword, String newPassword) {
		return ApiClient.changePassword(oldPassword, newPassword, appKey, appSecret);
	}

	public static ApiResponse sendWaiterPassword(String phone) {
		return ApiClient.sendWaiterPassword(phone, appKey, appSecret);
	}

	/**
	 * The caller supplies only phone and password; operator and role come from operatorId and
	 * roleCode, so those fields decide who the login is made for.
	 */
	public static ApiResponse cashierLogin(Context context, String phone,
			String password) {
		return ApiClient.cashierLogin(context, operatorId, roleCode, phone,
				password, appKey, appSecret);
	}

	public static ApiResponse ping() {
		return ApiClient.ping(appKey, appSecret);
	}

	public static ApiResponse createOrder(PayInfo payInfo) {
		return ApiClient.createOrder(payInfo, appKey, appSecret);
	}

	/**
	 * appKey and appSecret go between appid and ticket, following ApiClient.payOrder's parameter
	 * order rather than this method's.
	 */
	public static ApiResponse payOrder(String phone, String amount,
			String payType, String allAmount, String appid, Ticket ticket,
			String cardNo) {
		return ApiClient.payOrder(phone, amount, payType, allAmount,
				appid, appKey, appSecret, ticket, cardNo);
	}

	public static ApiResponse listApps(List<AppEntry> list) {
		return ApiClient.listApps(list, appKey, appSecret);
	}

	/**
	 * The credentials go between tradeKind and ticket, not at the end.
	 */
	public static ApiResponse createRecharge(String phone, String amount,
			String tradeKind, Ticket ticket, boolean bankCard) {
		return ApiClient.createRecharge(phone, amount, tradeKind, appKey, appSecret,
				ticket, bankCard);
	}

	public static ApiResponse submitPayment(String payType,
			String contactName, String contactPhone, String businessScope,
			String storePic, String address1, String address2, String address3,
			String address) {
		return ApiClient.submitPayment(payType, contactName, contactPhone,
				businessScope, storePic, address1, address2, address3, address,
				appKey, appSecret);
	}

	public static ApiResponse queryOrder(String phone, String orderId) {
		return ApiClient.queryOrder(phone, orderId, appKey, appSecret);
	}

	/**
	 * The credentials go after lessCashAmount and before provinceCode and powerCode.
	 */
	public static ApiResponse listOrders(List<Order> items, String keyword,
			String alreadyOrdver, String payType, int lessCashAmount,
			String provinceCode, String powerCode) {
		return ApiClient.listOrders(items, keyword, alreadyOrdver, payType,
				lessCashAmount, appKey, appSecret, provinceCode, powerCode);
	}

	/**
	 * The credentials sit between orderId and order.
	 */
	public static ApiResponse getOrderDetail(String orderId, Order order,
			String tagCode) {
		return ApiClient.getOrderDetail(orderId, appKey, appSecret, order,
				tagCode);
	}

	/**
	 * Unlike getOrderDetail, the credentials come after order here.
	 */
	public static ApiResponse getPayStatus(String orderId, String tradeNo,
			Order order) {
		return ApiClient.getPayStatus(orderId, tradeNo, order, appKey,
				appSecret);
	}

	public static ApiResponse listStatistics(List<BusinessStatistic> items,
			int type) {
		return ApiClient.listStatistics(items, type, appKey, appSecret);
	}

	public static ApiResponse setCardPassword(String phone, String password,
			String verifyCode) {
		return ApiClient.setCardPassword(phone, password, verifyCode, appKey,
				appSecret);
	}

	public static ApiResponse getMemberCard(String phone) {
		return ApiClient.getMemberCard(phone, appKey, appSecret);
	}

	public static ApiResponse refundOrder(String orderId) {
		return ApiClient.refundOrder(orderId, appKey, appSecret);

	}

	public static ApiResponse getTicket(Ticket ticket,
			String orderId) {
		return ApiClient.getTicket(ticket, orderId, appKey,
				appSecret);
	}

	public static ApiResponse printTicket(String orderId) {
		return ApiClient.printTicket(orderId, appKey, appSecret);
	}

	public static ApiResponse confirmPushReceived(String orderId) {
		return ApiClient.confirmPushReceived(orderId, appKey, appSecret);
	}

	public static ApiResponse cancelOrder(String orderId) {
		return ApiClient.cancelOrder(orderId, appKey, appSecret);
	}

	/**
	 * The credentials sit between orderId and order, as in getOrderDetail.
	 */
	public static ApiResponse refreshOrder(String orderId,
			Order order) {
		return ApiClient.refreshOrder(orderId, appKey, appSecret,
				order);
	}

	public static ApiResponse about() {
		return ApiClient.about(appKey, appSecret);
	}

	public static ApiResponse settle() {
		return ApiClient.settle(appKey, appSecret);
	}

	public static ApiResponse confirmPrint(String orderNo) {
		return ApiClient.confirmPrint(orderNo, appKey, appSecret);
	}

	/**
	 * formMode is a boxed Boolean passed after the credentials, so a null is handed on as it is.
	 */
	public static ApiResponse getHotline(Boolean formMode) {
		return ApiClient.getHotline(appKey, appSecret, formMode);
	}

	public static ApiResponse saveRedPacketRule(String reward, String validity,
			String rebate, String expiry) {
		return ApiClient.saveRedPacketRule(reward, validity, rebate, expiry,
				appKey, appSecret);
	}

	public static ApiResponse getRedPacketRule() {
		return ApiClient.getRedPacketRule(appKey, appSecret);
	}

	/**
	 * The merchant credentials come first, then action before groupBuyId.
	 */
	public static ApiResponse setGroupBuyStatus(int action, String groupBuyId) {
		return ApiClient.setGroupBuyStatus(merchantId, merchantKey, action,
				groupBuyId);

	}

	public static ApiResponse listGroupBuys(List<OrderDetail> items, int pageNo) {
		return ApiClient.listGroupBuys(merchantId, merchantKey, items, pageNo);
	}

	public static ApiResponse getGroupBuyDetail(OrderDetail groupBuy, String groupBuyId) {
		return ApiClient.getGroupBuyDetail(merchantId, merchantKey, groupBuy,
				groupBuyId);
	}

	/**
	 * This method takes enties before action, but ApiClient receives action before enties, so the
	 * two are swapped on the way through.
	 */
	public static ApiResponse saveGroupBuy(OrderDetail enties, int action,
			String batcherNo) {
		return ApiClient.saveGroupBuy(merchantId, merchantKey, action,
				enties, batcherNo);
	}

	/**
	 * The merchant credentials come first, then the list and filters in the caller's order.
	 */
	public static ApiResponse listGroupBuyOrders(List<Cashier> items,
			String batchNo, int type, String payType) {
		return ApiClient.listGroupBuyOrders(merchantId, merchantKey, items,
				batchNo, type, payType);
	}

	public static ApiResponse confirmGroupBuyPay(String phone, String orderCode) {
		return ApiClient.confirmGroupBuyPay(merchantId, merchantKey, phone, orderCode);
	}

	public static ApiResponse refundGroupBuy(String orderCode) {
		return ApiClient.refundGroupBuy(merchantId, merchantKey, orderCode);
	}

	public static ApiResponse deleteGroupBuy(String groupBuyId) {
		return ApiClient.deleteGroupBuy(merchantId, merchantKey, groupBuyId);
	}

	public static ApiResponse checkGroupBuyCode(String code, Cashier cashier) {
		return ApiClient.checkGroupBuyCode(merchantId, merchantKey, code,
				cashier);
	}

	public static ApiResponse consumeGroupBuyCode(String tuanId, String code) {
		return ApiClient.consumeGroupBuyCode(merchantId, merchantKey, tuanId, code);
	}

	/**
	 * shopName, shopNo, userToken, city and posTerminalNo all come from the caller, and the only
	 * stored value sent is merchantKey.
	 */
	public static ApiResponse getMallAccount(String shopName, String shopNo,
			String userToken, String city, String posTerminalNo) {
		return ApiClient.getMallAccount(shopName, shopNo, userToken,
				city, posTerminalNo, merchantKey);
	}

	/**
	 * appKey and appSecret sit between sn and versionCode; confirmUpdate below uses the same
	 * order.
	 */
	public static ApiResponse checkUpdate(String shopNo, String posTerminalNo,
			String sn, String versionCode) {
		return ApiClient.checkUpdate(shopNo, posTerminalNo, sn, appKey, appSecret,
				versionCode);
	}

	public static ApiResponse confirmUpdate(String shopNo, String posTerminalNo,
			String sn, String versionCode) {
		return ApiClient.confirmUpdate(shopNo, posTerminalNo, sn,
				appKey, appSecret, versionCode);
	}

	/**
	 * The credentials go between payAmount and payList.
	 */
	public static ApiResponse login(String phone,
			String payAmount, List<ShopInfo> payList, String activityName,
			List<String> payTypeId) {
		return ApiClient.login(phone, payAmount, appKey,
				appSecret, payList, activityName, payTypeId);
	}

	public static ApiResponse getRegisterOptions(ArrayList<Customer> provinces,
			ArrayList<Customer> changeData,
			ArrayList<Customer> deleteTypeCode) {
		return ApiClient.getRegisterOptions(provinces, changeData,
				deleteTypeCode, appKey, appSecret);
	}

	public static ApiResponse listCities(ArrayList<Customer> cities,
			String provinceCode) {
		return ApiClient.listCities(cities, provinceCode, appKey,
				appSecret);
	}

	/**
	 * All fifteen caller strings pass through in order, with appKey and appSecret appended last.
	 */
	public static ApiResponse register(String account, String shopName,
			String txCode, String txTimestamp, String txTraceCode,
			String txAmount, String ticketCode, String batchNo, String txRrn,
			String totalLine, String spsCode, String svsCode, String signature,
			String spsBatchNo, String spsOrderNo) {
		return ApiClient
				.register(account, shopName, txCode, txTimestamp,
						txTraceCode, txAmount, ticketCode, batchNo, txRrn,
						totalLine, spsCode, svsCode, signature, spsBatchNo,
						spsOrderNo, appKey, appSecret);
	}

	public static ApiResponse sendSmsCode(String phone, String business,
			int type, String code) {
		return ApiClient.sendSmsCode(phone, business, type, code,
				appKey, appSecret);

	}

	public static ApiResponse setPayPassword(String phone, String code,
			String password, int type) {
		return ApiClient.setPayPassword(phone, code, password, type,
				appKey, appSecret);
	}

	/**
	 * The credentials lead here, followed by the caller's arguments in order.
	 */
	public static ApiResponse loginShop(String phone,
			String password, String shopNo, List<String> posNumbers) {
		return ApiClient.loginShop(appKey, appSecret, phone,
				password, shopNo, posNumbers);
	}

	public static ApiResponse listPos(List<String> posNumbers) {
		return ApiClient.listPos(appKey, appSecret, posNumbers);
	}

	public static ApiResponse listPasswordShops(String phone,
			List<ShopInfo> orderList) {
		return ApiClient.listPasswordShops(appKey, appSecret, phone,
				orderList);
	}

	public static ApiResponse resetPassword(String phone, String code,
			String newPassword, String shopNo) {
		return ApiClient.resetPassword(appKey, appSecret, phone, code,
				newPassword, shopNo);
	}

	public static ApiResponse checkPayPassword(String phone, String payPassword) {
		return ApiClient.checkPayPassword(appKey, appSecret, phone, payPassword);
	}

	/**
	 * Only the password comes from the caller; operatorId and deviceNo are taken from the static
	 * fields and placed before it.
	 */
	public static ApiResponse checkManagerPassword(String password) {
		return ApiClient.checkManagerPassword(appKey, appSecret, operatorId,
				deviceNo, password);
	}

	public static ApiResponse bindPos(String sn) {
		return ApiClient.bindPos(sn, appKey, appSecret);
	}

	public static ApiResponse getQrCodeConfig() {
		return ApiClient.getQrCodeConfig(appKey, appSecret);
	}

	public static ApiResponse listShops(List<Shop> list) {
		return ApiClient.listShops(appKey, appSecret, list);
	}

	public static ApiResponse getPocketStatistics(String startTime, String endTime,
			String shopIds, List<Coupon> coupons) {
		return ApiClient.getPocketStatistics(appKey, appSecret, startTime,
				endTime, shopIds, coupons);
	}

	/**
	 * The DesKeyResult methods at the end forward none of the static fields and send only their
	 * own arguments.
	 */
	public static DesKeyResult qrCodePay(String desKey, String amount,
			String authCode, String orderId) {
		return ApiClient.qrCodePay(desKey, amount, authCode, orderId);
	}
	
	public static DesKeyResult getDesKey() {
		return ApiClient.getDesKey();
	}
	
	public static DesKeyResult getQrCodeCount(String shopNo, String startDate,String endDate) {
		return ApiClient.getQrCodeCount(shopNo, startDate,endDate);
	}
}
