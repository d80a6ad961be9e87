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
	public static String prefsName = "msystem";// 系统参数文件名
	// 登入店铺的key
	public static String shopNoKey = "shopNo";

	// 以下是静态参数
	public static String merchantNo = "";
	public static String operatorId = "";

	public static boolean isOnline = false;
	public static String token = "";
	public static String appKey = "";
	public static String appSecret = "";
	public static String sessionId = "";
	public static String userToken;
	public static String cashierNo = "";
	public static String deviceNo = "";
	public static String roleName = "waiter";

	public static Boolean isRemembered = false;
	public static String roleCode = "waiter";// 角色代码
	public static String defaultType = "01";
	public static String statusCode = "0";

	public static double latitude = 0; // 纬度
	public static double longitude = 0;// 经度
	public static String address = ""; // 地址
	public static String city = ""; // 所在市

	public static String merchantId = "";
	public static String merchantKey = "YOUR_MERCHANT_KEY";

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

	public static ApiResponse consult(Context context, VersionInfo v) {
		return ApiClient.consult(context, v);
	}

	public static ApiResponse getMerchant(Shop shop, String version) {
		return ApiClient.getMerchant(shop, version, appKey, appSecret);
	}

	public static ApiResponse saveMachineNo(String shopCode, String code,
			String icon) {
		return ApiClient.saveMachineNo(shopCode, code, appKey, appSecret, icon);
	}

	public static ApiResponse addWaiter(String shopNo, String cashierNo) {
		return ApiClient.addWaiter(shopNo, cashierNo, appKey, appSecret);
	}

	public static ApiResponse deleteWaiter(String flag) {
		return ApiClient.deleteWaiter(flag, appKey, appSecret);
	}

	public static ApiResponse listWaiters(List<ContactInfo> items) {
		return ApiClient.listWaiters(items, appKey, appSecret);
	}

	public static ApiResponse changePassword(String type, String templateId) {
		return ApiClient.changePassword(type, templateId, appKey, appSecret);
	}

	public static ApiResponse sendWaiterPassword(String meituanType) {
		return ApiClient.sendWaiterPassword(meituanType, appKey, appSecret);
	}

	public static ApiResponse cashierLogin(Context context, String orderNo,
			String merOrderNo) {
		return ApiClient.cashierLogin(context, operatorId, roleCode, orderNo,
				merOrderNo, appKey, appSecret);
	}

	public static ApiResponse ping() {
		return ApiClient.ping(appKey, appSecret);
	}

	public static ApiResponse createOrder(PayInfo payInfo) {
		return ApiClient.createOrder(payInfo, appKey, appSecret);
	}

	public static ApiResponse payOrder(String amount, String point,
			String payType, String allAmount, String appid, Ticket ticket,
			String cardNo) {
		return ApiClient.payOrder(amount, point, payType, allAmount,
				appid, appKey, appSecret, ticket, cardNo);
	}

	public static ApiResponse listApps(List<AppEntry> list) {
		return ApiClient.listApps(list, appKey, appSecret);
	}

	public static ApiResponse createRecharge(String first, String second,
			String third, Ticket ticket, boolean flag) {
		return ApiClient.createRecharge(first, second, third, appKey, appSecret,
				ticket, flag);
	}

	public static ApiResponse submitPayment(String shopName,
			String contactName, String contactPhone, String businessScope,
			String storePic, String address1, String address2, String address3,
			String address) {
		return ApiClient.submitPayment(shopName, contactName, contactPhone,
				businessScope, storePic, address1, address2, address3, address,
				appKey, appSecret);
	}

	public static ApiResponse queryOrder(String certCode, String bankCard) {
		return ApiClient.queryOrder(certCode, bankCard, appKey, appSecret);
	}

	public static ApiResponse listOrders(List<Order> items, String type,
			String alreadyOrdver, String payType, int lessCashAmount,
			String provinceCode, String powerCode) {
		return ApiClient.listOrders(items, type, alreadyOrdver, payType,
				lessCashAmount, appKey, appSecret, provinceCode, powerCode);
	}

	public static ApiResponse getOrderDetail(String shopNo, Order product,
			String tagCode) {
		return ApiClient.getOrderDetail(shopNo, appKey, appSecret, product,
				tagCode);
	}

	public static ApiResponse getPayStatus(String shopNo, String proNo,
			Order product) {
		return ApiClient.getPayStatus(shopNo, proNo, product, appKey,
				appSecret);
	}

	public static ApiResponse listStatistics(List<BusinessStatistic> items,
			int type) {
		return ApiClient.listStatistics(items, type, appKey, appSecret);
	}

	public static ApiResponse setCardPassword(String productNo, String position,
			String deleteCode) {
		return ApiClient.setCardPassword(productNo, position, deleteCode, appKey,
				appSecret);
	}

	public static ApiResponse getMemberCard(String requestCode) {
		return ApiClient.getMemberCard(requestCode, appKey, appSecret);
	}

	public static ApiResponse refundOrder(String onlyConfirm) {
		return ApiClient.refundOrder(onlyConfirm, appKey, appSecret);

	}

	public static ApiResponse getTicket(Ticket ticket,
			String appointUserCode) {
		return ApiClient.getTicket(ticket, appointUserCode, appKey,
				appSecret);
	}

	public static ApiResponse printTicket(String userCode) {
		return ApiClient.printTicket(userCode, appKey, appSecret);
	}

	public static ApiResponse confirmPushReceived(String memberNo) {
		return ApiClient.confirmPushReceived(memberNo, appKey, appSecret);
	}

	public static ApiResponse cancelOrder(String date) {
		return ApiClient.cancelOrder(date, appKey, appSecret);
	}

	public static ApiResponse refreshOrder(String typeCode,
			Order order) {
		return ApiClient.refreshOrder(typeCode, appKey, appSecret,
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

	public static ApiResponse getHotline(Boolean flag) {
		return ApiClient.getHotline(appKey, appSecret, flag);
	}

	public static ApiResponse saveRedPacketRule(String name, String addresse,
			String telephone, String code) {
		return ApiClient.saveRedPacketRule(name, addresse, telephone, code,
				appKey, appSecret);
	}

	public static ApiResponse getRedPacketRule() {
		return ApiClient.getRedPacketRule(appKey, appSecret);
	}

	public static ApiResponse setGroupBuyStatus(int typeCode, String datePlace) {
		return ApiClient.setGroupBuyStatus(merchantId, merchantKey, typeCode,
				datePlace);

	}

	public static ApiResponse listGroupBuys(List<OrderDetail> items, int type) {
		return ApiClient.listGroupBuys(merchantId, merchantKey, items, type);
	}

	public static ApiResponse getGroupBuyDetail(OrderDetail enties, String batcherNo) {
		return ApiClient.getGroupBuyDetail(merchantId, merchantKey, enties,
				batcherNo);
	}

	public static ApiResponse saveGroupBuy(OrderDetail enties, int type,
			String batcherNo) {
		return ApiClient.saveGroupBuy(merchantId, merchantKey, type,
				enties, batcherNo);
	}

	public static ApiResponse listGroupBuyOrders(List<Cashier> items,
			String batchNo, int type, String payType) {
		return ApiClient.listGroupBuyOrders(merchantId, merchantKey, items,
				batchNo, type, payType);
	}

	public static ApiResponse confirmGroupBuyPay(String cashierNo, String status) {
		return ApiClient.confirmGroupBuyPay(merchantId, merchantKey, cashierNo, status);
	}

	public static ApiResponse refundGroupBuy(String status) {
		return ApiClient.refundGroupBuy(merchantId, merchantKey, status);
	}

	public static ApiResponse deleteGroupBuy(String status) {
		return ApiClient.deleteGroupBuy(merchantId, merchantKey, status);
	}

	public static ApiResponse checkGroupBuyCode(String shopCode, Cashier cashier) {
		return ApiClient.checkGroupBuyCode(merchantId, merchantKey, shopCode,
				cashier);
	}

	public static ApiResponse consumeGroupBuyCode(String cashierNo, String status) {
		return ApiClient.consumeGroupBuyCode(merchantId, merchantKey, cashierNo, status);
	}

	public static ApiResponse getMallAccount(String type, String orderAmount,
			String orderNo, String deviceinfo, String payType) {
		return ApiClient.getMallAccount(type, orderAmount, orderNo,
				deviceinfo, payType, merchantKey);
	}

	public static ApiResponse checkUpdate(String fundPwd, String email,
			String shopNo, String phone) {
		return ApiClient.checkUpdate(fundPwd, email, shopNo, appKey, appSecret,
				phone);
	}

	public static ApiResponse confirmUpdate(String auth_code, String order_no,
			String payment_channel, String financial_flag) {
		return ApiClient.confirmUpdate(auth_code, order_no, payment_channel,
				appKey, appSecret, financial_flag);
	}

	public static ApiResponse login(String shopNo,
			String payAmount, List<ShopInfo> payList, String activityName,
			List<String> payTypeId) {
		return ApiClient.login(shopNo, payAmount, appKey,
				appSecret, payList, activityName, payTypeId);
	}

	public static ApiResponse getRegisterOptions(ArrayList<Customer> newData,
			ArrayList<Customer> changeData,
			ArrayList<Customer> deleteTypeCode) {
		return ApiClient.getRegisterOptions(newData, changeData,
				deleteTypeCode, appKey, appSecret);
	}

	public static ApiResponse listCities(ArrayList<Customer> requestData,
			String proposerShopNo) {
		return ApiClient.listCities(requestData, proposerShopNo, appKey,
				appSecret);
	}

	public static ApiResponse register(String toTicketPos, String code,
			String txCode, String txTimestamp, String txTraceCode,
			String txAmount, String ticketCode, String batchNo, String txRrn,
			String totalLine, String spsCode, String svsCode, String signature,
			String spsBatchNo, String spsOrderNo) {
		return ApiClient
				.register(toTicketPos, code, txCode, txTimestamp,
						txTraceCode, txAmount, ticketCode, batchNo, txRrn,
						totalLine, spsCode, svsCode, signature, spsBatchNo,
						spsOrderNo, appKey, appSecret);
	}

	public static ApiResponse sendSmsCode(String mer_no, String curTradeNo,
			int all_money, String sign) {
		return ApiClient.sendSmsCode(mer_no, curTradeNo, all_money, sign,
				appKey, appSecret);

	}

	public static ApiResponse setPayPassword(String mer_no, String curTradeNo,
			String timestamp, int type) {
		return ApiClient.setPayPassword(mer_no, curTradeNo, timestamp, type,
				appKey, appSecret);
	}

	public static ApiResponse loginShop(String advanceNo,
			String advanceName, String memberName, List<String> memberList) {
		return ApiClient.loginShop(appKey, appSecret, advanceNo,
				advanceName, memberName, memberList);
	}

	public static ApiResponse listPos(List<String> memberList) {
		return ApiClient.listPos(appKey, appSecret, memberList);
	}

	public static ApiResponse listPasswordShops(String code,
			List<ShopInfo> orderList) {
		return ApiClient.listPasswordShops(appKey, appSecret, code,
				orderList);
	}

	public static ApiResponse resetPassword(String timeOut, String total_fee,
			String out_trade_no, String body) {
		return ApiClient.resetPassword(appKey, appSecret, timeOut, total_fee,
				out_trade_no, body);
	}

	public static ApiResponse checkPayPassword(String memberList, String advanceNo) {
		return ApiClient.checkPayPassword(appKey, appSecret, memberList, advanceNo);
	}

	public static ApiResponse checkManagerPassword(String barCode) {
		return ApiClient.checkManagerPassword(appKey, appSecret, operatorId,
				deviceNo, barCode);
	}

	public static ApiResponse bindPos(String operatorId) {
		return ApiClient.bindPos(operatorId, appKey, appSecret);
	}

	public static ApiResponse getQrCodeConfig() {
		return ApiClient.getQrCodeConfig(appKey, appSecret);
	}

	public static ApiResponse listShops(List<Shop> list) {
		return ApiClient.listShops(appKey, appSecret, list);
	}

	public static ApiResponse getPocketStatistics(String deviceInfo, String productName,
			String productCount, List<Coupon> coupons) {
		return ApiClient.getPocketStatistics(appKey, appSecret, deviceInfo,
				productName, productCount, coupons);
	}

	public static DesKeyResult qrCodePay(String para, String randomCode,
			String md5key, String appStr) {
		return ApiClient.qrCodePay(para, randomCode, md5key, appStr);
	}
	
	public static DesKeyResult getDesKey() {
		return ApiClient.getDesKey();
	}
	
	public static DesKeyResult getQrCodeCount(String total, String timeStamp,String key) {
		return ApiClient.getQrCodeCount(total, timeStamp,key);
	}
}
