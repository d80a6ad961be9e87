/*
 * A read-only order record whose only mutable field is payStatus. Every field is a string
 * defaulting to "", including prices, flags and validity times, so callers compare and parse the
 * text themselves.
 */
package com.tellavio.mobile.domain;

public class Cashier {

	private String id = "";

	private String orderCode = "";

	private String orderId = "";

	private String tuanId = "";

	private String title = "";

	private String imageUrl = "";

	/**
	 * Prices are text, so comparing them as strings puts "10" before "9"; parse them before
	 * comparing.
	 */
	private String currentPrice = "";

	private String oldPrice = "";

	private String payStatus = "";

	private String useStatus = "";

	/**
	 * The expired and terminated flags are strings, not booleans, so checking one is a text
	 * comparison.
	 */
	private String expiredFlag = "";

	private String terminatedFlag = "";

	private String validFrom = "";

	private String validTo = "";

	private String status = "";

	private String startTime = "";

	public String getId() {
		return id;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getTuanId() {
		return tuanId;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getCurrentPrice() {
		return currentPrice;
	}

	public String getOldPrice() {
		return oldPrice;
	}

	public String getPayStatus() {
		return payStatus;
	}

	/**
	 * The only setter, for recording a new pay state on an object the caller already holds; a null
	 * argument is stored as is.
	 */
	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getUseStatus() {
		return useStatus;
	}

	public String getExpiredFlag() {
		return expiredFlag;
	}

	public String getTerminatedFlag() {
		return terminatedFlag;
	}

	public String getValidFrom() {
		return validFrom;
	}

	public String getValidTo() {
		return validTo;
	}

	public String getStatus() {
		return status;
	}

	public String getStartTime() {
		return startTime;
	}
}
