/*
 * Shop number and name; getName and getShopName both return shopName.
 */
package com.tellavio.mobile.domain;

public class ShopInfo {

	private String shopNo = "";

	private String shopName = "";

	public String getShopNo() {
		return shopNo;
	}

	public String getShopName() {
		return shopName;
	}

	public String getName() {
		return shopName;
	}
}
