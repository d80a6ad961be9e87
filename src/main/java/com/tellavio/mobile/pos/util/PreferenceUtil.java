/*
 * Reads and writes single values in the shared PosConstants.preferences store, committing each
 * write at once. When that store is null, every write is skipped and reads return "", 0 or false.
 * These are the same defaults a missing key gets.
 */
package com.tellavio.mobile.pos.util;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Preference工具
 */
public class PreferenceUtil {
	
	public static void putValue(String key ,Object object){
		if(PosConstants.preferences == null)
			return;
		SharedPreferences.Editor editor = PosConstants.preferences.edit();
		// Only String and Boolean values are written. Any other type still commits but stores
		// nothing.
		if (object instanceof String) {
            editor.putString(key, (String) object);
        }
		Log.i("blueName", "ok");
		if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		}
		// commit writes synchronously, and its returned success flag is ignored.
		editor.commit();
	}
	
	public static void putString(String key, String value){
		putValue(key, value);
	}
	
	public static void putBoolean(String key, Boolean value){
		putValue(key, value);
	}
	
	public static void putInt(String key  , int value){
		if(PosConstants.preferences == null)
			return;
		SharedPreferences.Editor editor = PosConstants.preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * 删除值
	 * @param key
	 */
	public static void remove(String key){
		if(PosConstants.preferences == null)
			return;
		SharedPreferences.Editor editor = PosConstants.preferences.edit();
		// The removal is committed by this chained call.
		editor.remove(key).commit();
		editor.commit();
	}
	public static String getString(String key){
		// This prints the store reference to standard output on every read.
		System.out.println("Constant.sharedPreferences-------"+PosConstants.preferences);
		if(PosConstants.preferences == null)
			return "";
		return PosConstants.preferences.getString(key, "");
	}
	
	public static int getInt(String key){
		if(PosConstants.preferences == null)
			return 0;
		return PosConstants.preferences.getInt(key, 0);
	}
	
	public static Boolean getBoolean(String key){
		if(PosConstants.preferences == null){
			return false;
		}
		return PosConstants.preferences.getBoolean(key, false);
	}
	
}
