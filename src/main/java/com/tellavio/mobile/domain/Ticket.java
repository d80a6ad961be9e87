/*
 * A receipt record of transaction strings, all "" by default, with aliased accessors. getPayType
 * reads trxType. remark is read by getRemark or getReceiptTemplate and written by setRemark or
 * setReceiptText. Only trxType and remark can change.
 */
package com.tellavio.mobile.domain;

public class Ticket {

	private String merchantName = "";

	private String merchantNo = "";

	private String trxType = "";

	private String trxAmount = "";

	private String referenceNo = "";

	private String voucherNo = "";

	private String issuerCode = "";

	private String cardNo = "";

	private String tradeTime = "";

	private String orderNumber = "";

	private String posBatchId = "";

	private String operator = "";

	private String remark = "";

	private String redPacketNote = "";

	private String ticketImageUrl = "";

	public String getMerchantName() {
		return merchantName;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	/**
	 * Reads trxType under another name; setTrxType is its writer.
	 */
	public String getPayType() {
		return trxType;
	}

	public void setTrxType(String trxType) {
		this.trxType = trxType;
	}

	public String getTrxAmount() {
		return trxAmount;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public String getIssuerCode() {
		return issuerCode;
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public String getPosBatchId() {
		return posBatchId;
	}

	public String getOperator() {
		return operator;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * Reads the same field as getRemark, so text set through either setter is returned by both
	 * getters.
	 */
	public String getReceiptTemplate() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Interchangeable with setRemark; whichever of the two is called later overwrites the earlier
	 * value.
	 */
	public void setReceiptText(String remark) {
		this.remark = remark;
	}

	public String getRedPacketNote() {
		return redPacketNote;
	}

	public String getTicketImageUrl() {
		return ticketImageUrl;
	}
}
