/*
 * A read-only statistics record: counts are ints that default to 0, and amounts and time are
 * strings that default to "". It has no setters or constructor arguments, and amounts must be
 * parsed from text before any arithmetic.
 */
package com.tellavio.mobile.domain;

public class BusinessStatistic {

	private String time = "";

	private int orderCount;

	private String orderAmount = "";

	private int redPacketSentCount;

	private String redPacketSentAmount = "";

	private int redPacketRecycledCount;

	private String redPacketRecycledAmount = "";

	public String getTime() {
		return time;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public String getOrderAmount() {
		return orderAmount;
	}

	public int getRedPacketSentCount() {
		return redPacketSentCount;
	}

	public String getRedPacketSentAmount() {
		return redPacketSentAmount;
	}

	public int getRedPacketRecycledCount() {
		return redPacketRecycledCount;
	}

	public String getRedPacketRecycledAmount() {
		return redPacketRecycledAmount;
	}
}
