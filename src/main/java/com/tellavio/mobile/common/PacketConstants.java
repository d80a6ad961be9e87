/*
 * Holds one shared, mutable static operator number that packet building reads.
 */
package com.tellavio.mobile.common;

public class PacketConstants {
	/**
	 * Operator number that PosConstants.buildPacketWithCode puts after the operate code, before
	 * the operator password "0000".
	 */
	public static String operatorNo = "01";
}
