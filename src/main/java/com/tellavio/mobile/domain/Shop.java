/*
 * A shop record with read-only identity strings that default to ""; only active can change,
 * through setActive.
 */
package com.tellavio.mobile.domain;

public class Shop {

	private String shopNumber = "";

	private String shopName = "";

	private String posTerminalNo = "";

	private String customerNumber = "";

	private String customerName = "";

	private boolean active;

	public String getShopNumber() {
		return shopNumber;
	}

	public String getShopName() {
		return shopName;
	}

	public String getPosTerminalNo() {
		return posTerminalNo;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	/**
	 * active starts false, so a new Shop reads as inactive until setActive(true) is called.
	 */
	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
