/*
 * Process-wide mutable statics, both empty until other code assigns them.
 */
package com.tellavio.mobile.domain;

public class AppConstants {

	/** The app's versionName. */
	public static String versionName = "";

	/** The device id (IMEI). */
	public static String deviceId = "";
}
