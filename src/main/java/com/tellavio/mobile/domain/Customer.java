/*
 * A read-only customer record. Code, name, rates and transaction limits are all strings defaulting
 * to "", so rates and limits must be parsed before any arithmetic.
 */
package com.tellavio.mobile.domain;

public class Customer {

	private String code = "";

	private String name = "";

	private String posRate = "";

	private String trxLimitSingle = "";

	private String trxLimitMonth = "";

	private String serviceFeeRate = "";

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getPosRate() {
		return posRate;
	}

	public String getTrxLimitSingle() {
		return trxLimitSingle;
	}

	public String getTrxLimitMonth() {
		return trxLimitMonth;
	}

	public String getServiceFeeRate() {
		return serviceFeeRate;
	}
}
