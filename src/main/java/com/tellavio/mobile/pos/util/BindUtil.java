/*
 * Two independent helpers: one reads a string from the application's manifest meta-data, the other
 * records a binding state in the default shared preferences under "bind_flag" as "ok" or "not".
 * Neither method reads or writes metaValue.
 */
package com.tellavio.mobile.pos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class BindUtil {
	public static String metaValue = "";
	
	/**
	 * Returns null when context or key is null, when the package lookup fails, when the manifest
	 * has no meta-data bundle, or when the key is absent or not stored as a string.
	 */
	public static String readMetaData(Context context, String key) {
		String value = null;
		if (context != null && key != null) {
			try {
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				Bundle metaData = null;
				if (appInfo != null) {
					metaData = appInfo.metaData;
				}
				if (metaData != null) {
					value = metaData.getString(key);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// ignore
			}
		}
		return value;
	}
	
	public static void saveBindFlag(Context context, boolean isBinded){
		String flag = null;
		if (isBinded) {
			flag = "ok";
		} else{
			flag = "not";
		}
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("bind_flag", flag);
		// commit writes synchronously, so the flag is persisted by the time this method returns.
		edit.commit();
	}
	
}
