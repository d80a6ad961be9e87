/*
 * A payment outcome whose completed flag, false by default, is the only settable field; the result
 * code and message stay "".
 */
package com.tellavio.mobile.domain;

public class PaymentResult {

	private boolean completed;

	private String resultCode = "";

	private String resultMessage = "";

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}
}
