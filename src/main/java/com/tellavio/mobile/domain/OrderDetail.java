/*
 * An order detail record whose fields are all strings defaulting to "". Every field has a setter
 * except customerName, customerNo and shopNo, which no method here writes. Setters store their
 * argument unchecked, so passing null replaces the "" default and the matching getter then returns
 * null.
 */
package com.tellavio.mobile.domain;

public class OrderDetail {

	/**
	 * No setter exists for this field, customerNo or shopNo, so an OrderDetail built by hand
	 * leaves all three as "".
	 */
	private String customerName = "";

	private String customerNo = "";

	private String shopNo = "";

	/**
	 * Unlike shopNo, this has a setter, so the name can change while shopNo stays fixed.
	 */
	private String shopName = "";

	private String posNo = "";

	private String customerId = "";

	private String operatorNo = "";

	private String status = "";

	private String bankName = "";

	private String shopId = "";

	private String cardNo = "";

	/**
	 * Kept as text; setAmount accepts any string, so the format and whether it is a valid number
	 * are up to the caller.
	 */
	private String amount = "";

	private String remark = "";

	private String payMethod = "";

	/**
	 * A plain string; nothing here parses trxTime or checks its format.
	 */
	private String trxTime = "";

	private String trxNo = "";

	private String website = "";

	/**
	 * website and shareUrl are separate strings, and neither is checked to be a well-formed link.
	 */
	private String shareUrl = "";

	private String description = "";

	private String rpDesc = "";

	private String posBatchId = "";

	/**
	 * posBatchId and posRequest are stored verbatim as text; nothing here decodes them.
	 */
	private String posRequest = "";

	public String getCustomerName() {
		return customerName;
	}

	public String getCustomerNo() {
		return customerNo;
	}

	public String getShopNo() {
		return shopNo;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getPosNo() {
		return posNo;
	}

	public void setPosNo(String posNo) {
		this.posNo = posNo;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getOperatorNo() {
		return operatorNo;
	}

	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public String getTrxTime() {
		return trxTime;
	}

	public void setTrxTime(String trxTime) {
		this.trxTime = trxTime;
	}

	public String getTrxNo() {
		return trxNo;
	}

	public void setTrxNo(String trxNo) {
		this.trxNo = trxNo;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRpDesc() {
		return rpDesc;
	}

	public void setRpDesc(String rpDesc) {
		this.rpDesc = rpDesc;
	}

	public String getPosBatchId() {
		return posBatchId;
	}

	public void setPosBatchId(String posBatchId) {
		this.posBatchId = posBatchId;
	}

	public String getPosRequest() {
		return posRequest;
	}

	public void setPosRequest(String posRequest) {
		this.posRequest = posRequest;
	}
}
