/*
 * A read-only record of a data type and two amounts, all strings defaulting to "".
 */
package com.tellavio.mobile.domain;

public class Coupon {

	private String dataType = "";

	private String salesAmount = "";

	private String usedAmount = "";

	public String getDataType() {
		return dataType;
	}

	public String getSalesAmount() {
		return salesAmount;
	}

	public String getUsedAmount() {
		return usedAmount;
	}
}
