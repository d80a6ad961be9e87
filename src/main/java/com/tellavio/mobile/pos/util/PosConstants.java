/*
 * Process-wide mutable settings and builders for packet strings. The static fields hold the
 * preferences handle opened by the application class, preference key names, the printer model,
 * Bluetooth name and address, the ware list, and host and port values. The builders concatenate a
 * zero prefix, two timestamp strings and a type code. They pad nothing themselves, so callers must
 * pass timestamps of the expected width.
 */
package com.tellavio.mobile.pos.util;

import android.content.SharedPreferences;

import com.tellavio.mobile.common.PacketConstants;
import com.tellavio.mobile.domain.WareEntity;

import java.util.ArrayList;

public class PosConstants {
	
	public static SharedPreferences preferences = null;
	public static String prefFileName="yiyoukefile";
	public static String signTimeKey="signTime";
	public static String bluetoothNameKey ="yiyoukebluetoothName";
	public static String bluetoothAddressKey ="yiyoukebluetoothAddress";
	
	public static String printerModel = "WP-50_CTRL_v1.0.8a";
	
	public static String bluetoothNameValue = "";
	public static String bluetoothAddress="";
	public static ArrayList<WareEntity> wareList;
	public static String binFileName = "";
	public static String assetBinName = "";
	public static String pendingTrade = null;
	public static String hostAddress = "203.0.113.10";
	public static int hostPort = 28000;
	public static int tmsPort = 80;
	
	/**
	 * Types other than 13 get a leading "0", which makes a two-digit code only for single-digit
	 * types: 5 gives "05" and 13 gives "13", but 24 gives "024".
	 */
	public static final String buildPacket(int types, String timestamp1, String timestamp2) {
		String result = "";
		if (types == 13) {
			result = "000000000000" + timestamp1 + timestamp2 + types;
		} else {
			result = "000000000000" + timestamp1 + timestamp2 + "0" + types;
		}

		return result;
	}

	/**
	 * For type 13, content and mac are ignored and the result equals buildPacket(13, …). Other
	 * types start with content instead of the zero prefix, append the type unpadded, then the
	 * fixed "00123456" and the mac.
	 */
	public static final String buildPacketWithMac(String content, int types,
			String timestamp1, String timestamp2, String mac) {
		String result = "";
		if (types == 13) {
			result = "000000000000" + timestamp1 + timestamp2 + types;
		}
		else{
			result = content + timestamp1 + timestamp2 + types
					+ "00123456" + mac;
		}

		return result;
	}

	/**
	 * Type 13 appends "13" and type 24 appends "F5" instead of its number. Any other type gets a
	 * "0"-prefixed code followed by PacketConstants.operatorNo and "0000".
	 */
	public static final String buildPacketWithCode(int types, String timestamp1,
			String timestamp2) {
		String result = "";
		if (types == 13) {
			result = "000000000000" + timestamp1 + timestamp2 + types;
		} else if (types == 24) {
			result = "000000000000" + timestamp1 + timestamp2 + "F5";
		} else {
			result = "000000000000" + timestamp1 + timestamp2 + "0" + types
					+ PacketConstants.operatorNo + "0000";
		}

		return result;
	}

	public static final String buildPacketPadded(String append, String timestamp1,
			String timestamp2) {
		String result = "000000000000" + timestamp1 + timestamp2 + append;
		return result;
	}

	/**
	 * Prepends a fixed run of zeros; content is neither trimmed nor length-checked.
	 */
	public static final String padWithZeros(String content) {
		return "00000000000000000000000000000000000" + content;
	}

}
