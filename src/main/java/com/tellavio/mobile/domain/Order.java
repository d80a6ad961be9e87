/*
 * A read-only order record with many string fields and two flags. There are no setters, every
 * string defaults to "", and paid and success default to false. Amounts such as totalFee and
 * redFee are text, so arithmetic needs parsing first. The identifiers id, orderNo, transNo,
 * receiptNo and posTerminalNo are separate fields, so filling one never fills another.
 */
package com.tellavio.mobile.domain;

public class Order {

	private String id = "";

	private String payMethod = "";

	private String status = "";

	private String time = "";

	private String totalFee = "";

	private String transNo = "";

	private String receiptNo = "";

	private String memo = "";

	private String operator = "";

	private String name = "";

	/**
	 * phoneNum and customerPhone are separate fields, and reading one never falls back to the
	 * other when it is empty.
	 */
	private String phoneNum = "";

	private String couponCode = "";

	private String email = "";

	private String cardNo = "";

	private String address = "";

	private String customerNo = "";

	private String channel = "";

	private String bankName = "";

	private String productName = "";

	private String posTerminalNo = "";

	private String region = "";

	private String extra = "";

	private String scanLabel = "";

	private String customerPhone = "";

	/**
	 * Text like totalFee; a missing value shows up as an empty string, not "0".
	 */
	private String redFee = "";

	private String cityName = "";

	private String merchantName = "";

	private String orderType = "";

	private String orderNo = "";

	/**
	 * The two flags are independent booleans; neither is derived from status or from the other.
	 */
	private boolean paid;

	private boolean success;

	public String getId() {
		return id;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public String getStatus() {
		return status;
	}

	public String getTime() {
		return time;
	}

	public String getTotalFee() {
		return totalFee;
	}

	public String getTransNo() {
		return transNo;
	}

	public String getReceiptNo() {
		return receiptNo;
	}

	public String getMemo() {
		return memo;
	}

	public String getOperator() {
		return operator;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public String getEmail() {
		return email;
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getAddress() {
		return address;
	}

	public String getCustomerNo() {
		return customerNo;
	}

	public String getChannel() {
		return channel;
	}

	public String getBankName() {
		return bankName;
	}

	public String getProductName() {
		return productName;
	}

	public String getPosTerminalNo() {
		return posTerminalNo;
	}

	public String getRegion() {
		return region;
	}

	public String getExtra() {
		return extra;
	}

	public String getScanLabel() {
		return scanLabel;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public String getRedFee() {
		return redFee;
	}

	public String getCityName() {
		return cityName;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getOrderType() {
		return orderType;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public boolean isPaid() {
		return paid;
	}

	public boolean isSuccess() {
		return success;
	}
}
