/*
 * A payment input record. The constructor sets phone and payAmount, and both payAmount and
 * cardAmount can change later. cardBalance, cardStatus and rpAmount have no setter, so they stay
 * "".
 */
package com.tellavio.mobile.domain;

public class PayInfo {

	private String phone = "";

	private String payAmount = "";

	private String cardAmount = "";

	private String cardBalance = "";

	private String cardStatus = "";

	private String rpAmount = "";

	/**
	 * Stores both arguments as given; a null argument replaces the "" default.
	 */
	public PayInfo(String phone, String payAmount) {
		this.phone = phone;
		this.payAmount = payAmount;
	}

	public String getPhone() {
		return phone;
	}

	public String getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}

	public String getCardAmount() {
		return cardAmount;
	}

	public void setCardAmount(String cardAmount) {
		this.cardAmount = cardAmount;
	}

	public String getCardBalance() {
		return cardBalance;
	}

	public String getCardStatus() {
		return cardStatus;
	}

	public String getRpAmount() {
		return rpAmount;
	}
}
