/*
 * Stand-in for the iFlytek speech SDK's SpeechUser: login succeeds at once (the listener gets onCompleted(null)).
 */
package com.iflytek.cloud.speech;

import android.content.Context;

public class SpeechUser {
	private static final SpeechUser user = new SpeechUser();

	public static SpeechUser getUser() {
		return user;
	}

	public void login(Context context, String userName, String password, String params, SpeechListener listener) {
		listener.onCompleted(null);
	}
}
