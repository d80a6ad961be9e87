package com.tellavio.mobile.pos.util;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Preference工具
 */
public class PreferenceUtil {
	
	public static void putValue(String key ,Object object){
		if(Constants.preferences == null)
			return;
		SharedPreferences.Editor editor = Constants.preferences.edit();
		if (object instanceof String) {
            editor.putString(key, (String) object);
        }
		Log.i("blueName", "ok");
		if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		}
		editor.commit();
	}
	
	public static void putInt(String key  , int position){
		if(Constants.preferences == null)
			return;
		SharedPreferences.Editor editor = Constants.preferences.edit();
		editor.putInt(key, position);
		editor.commit();
	}
	
	/**
	 * 删除值
	 * @param key
	 */
	public static void remove(String key){
		if(Constants.preferences == null)
			return;
		SharedPreferences.Editor editor = Constants.preferences.edit();
		editor.remove(key).commit();
		editor.commit();
	}
	public static String getString(String key){
		System.out.println("Constant.sharedPreferences-------"+Constants.preferences);
		if(Constants.preferences == null)
			return "";
		return Constants.preferences.getString(key, "");
	}
	
	public static int getInt(String key){
		if(Constants.preferences == null)
			return 0;
		return Constants.preferences.getInt(key, 0);
	}
	
	public static Boolean getBoolean(String key){
		if(Constants.preferences == null){
			return false;
		}
		return Constants.preferences.getBoolean(key, false);
	}
	
}
