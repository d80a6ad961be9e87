/*
 * Stand-in for the Baidu push SDK's PushManager: the calls the app makes, which only log here (no push
 * service runs; a test delivers push callbacks to FrontiaPushMessageReceiver as broadcasts).
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.d("PushManager", "startWork " + apiKey);
	}

	public static void setTags(Context context, List<String> tags) {
		Log.d("PushManager", "setTags " + tags);
	}

	public static void listTags(Context context) {
	}

	public static void delTags(Context context, List<String> tags) {
		Log.d("PushManager", "delTags " + tags);
	}
}
