package com.tellavio.mobile.domain;

public class AppConstants {

	/** The app's versionName. */
	public static String userId = "";

	/** The device id (IMEI). */
	public static String token = "";
}
