/*
 * Stand-in for the JPush SDK's JPushInterface: the broadcast actions and extras as the library names them,
 * and the calls the app makes, which only log here (no push service runs).
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	/**
	 * Only logs here, whereas the JPush SDK's init starts its push service.
	 */
	public static void init(Context context) {
		Log.d("JPush", "init");
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		Log.d("JPush", "alias " + alias + ", tags " + tags);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
