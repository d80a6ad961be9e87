/*
 * Stand-in for the Umeng SDK's obfuscated settings class com.umeng.a.a_2, under the names LoginActivity calls
 * (debug flag, session interval, online settings, update check); it accepts the calls and does nothing.
 */
package com.umeng.a;

import android.content.Context;

public class a_2 {

	public static void a(boolean flag) {
	}

	public static void b(boolean flag) {
	}

	public static void a(long millis) {
	}

	public static void c(Context context) {
	}

	public static void a(Context context, int type) {
	}

	public static void f(Context context) {
	}
}
