/*
 * Maps the active network to a code that HttpHelper checks before requests, routing through a
 * proxy on code 1. The constructor stores a context in a static field that getNetworkType reads,
 * so an instance must be created before the first call.
 */
package com.tellavio.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class APNManage extends Activity {

	private static Context appContext = null;
	
	public APNManage(Context context)
	{  
		appContext= context;
	} 

	/***
	 * 返回网络类型：-1 无网络，0 其他网络，1 cmwap，2 其他移动网络，3 wifi
	 */
	public static int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return -1;
		} else if (cm.getActiveNetworkInfo() == null) {
			return -1;
		} else if (cm.getActiveNetworkInfo().isConnected()) {
			NetworkInfo network = cm.getActiveNetworkInfo();
			int networkType = network.getType();
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				// wifi网络
				return 3;
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				String extraInfo = network.getExtraInfo();
				// A null extraInfo fails both equalsIgnoreCase tests and gives 2.
				if ("cmwap".equalsIgnoreCase(extraInfo)
						|| "cmwap:gsm".equalsIgnoreCase(extraInfo)) {
					return 1;
				} else {
					return 2;
				}
			}
			return 0;
		} else {
			return -1;
		}
	}
}
