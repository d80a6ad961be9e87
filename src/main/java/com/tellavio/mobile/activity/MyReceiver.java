/*
 * Receives push broadcasts from the JPush SDK and reacts to each action. Notifications are read
 * aloud by the iFlytek speech synthesizer one second after they arrive. Opening a notification
 * starts WelcomeActivity or OrderActivity, chosen by ApiFacade.cashierNo. Every broadcast first
 * logs in to the speech service and creates a synthesizer, storing the context and synthesizer in
 * fields that speak uses later. Registration ids, custom messages and rich-push callbacks are only
 * logged.
 */
package com.tellavio.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tellavio.mobile.api.ApiFacade;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechSynthesizer;
import com.iflytek.cloud.speech.SpeechUser;
import com.iflytek.cloud.speech.SynthesizerListener;

public class MyReceiver extends BroadcastReceiver {
	/**
	 * Stored for each broadcast so speak and loginListener's toast can use it after onReceive
	 * returns.
	 */
	Context context;

	SpeechSynthesizer synthesizer;
	String alertText;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("JPush",
				"[MyReceiver] onReceive - " + intent.getAction()
						+ ", extras: " + bundleToString(bundle));
		this.context = context;

		// Login runs on every broadcast, whatever its action; only a failure is reported, as a
		// toast from loginListener.
		SpeechUser.getUser().login(context, null, null,
				"appid=YOUR_IFLYTEK_APPID", loginListener);
		synthesizer = SpeechSynthesizer.createSynthesizer(context);

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Log.d("JPush", "[MyReceiver] 接收Registration Id : "
					+ bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.d(
					"JPush",
					"[MyReceiver] 接收到推送下来的自定义消息: "
							+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			onPushMessage(context, bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			// Kept in a field because the delayed runnable reads it; a second notification within
			// the second replaces the text that both pending runnables speak.
			alertText = bundle.getString(JPushInterface.EXTRA_ALERT);
			Log.d("JPush", "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle
					.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d("JPush", "[MyReceiver] 接收到推送下来的通知的ID: "
					+ notifactionId);

			// The Handler is bound to the main thread's looper, since onReceive runs there.
			Handler handler = new Handler();

			handler.postDelayed(new Runnable() {
				public void run() {
					speak(alertText);
				}
			}, 1000L);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d("JPush", "[MyReceiver] 用户点击打开了通知");
			if(ApiFacade.cashierNo.equals("")) {
				Intent mainIntent = new Intent(context, WelcomeActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mainIntent);
			} else {
				Intent ordersIntent = new Intent(context, OrderActivity.class);
				ordersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(ordersIntent);
			}
			

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			Log.d("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: "
					+ bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else {
			Log.d("JPush", "[MyReceiver] Unhandled intent - "
					+ intent.getAction());
		}
	}

	/**
	 * The notification id is stored as an int, so it is read with getInt; every other key is read
	 * with getString.
	 */
	private static String bundleToString(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	// Custom messages are only logged; nothing else is done with them.
	private void onPushMessage(Context context, Bundle bundle) {
	}

	/**
	 * Reuses the synthesizer created in onReceive, making one only if the field is null; the voice
	 * parameters are set again on every call before speaking.
	 */
	private void speak(String text) {
		if (null == synthesizer) {
			// 创建合成对象.
			synthesizer = SpeechSynthesizer.createSynthesizer(context);
		}

		// 设置参数
		synthesizer.setParameter("voice_name", "xiaoyan");
		// 设置合成语速
		synthesizer.setParameter("speed", "50");
		// 设置合成音量
		synthesizer.setParameter("volume", "100");
		// 设置合成音调
		synthesizer.setParameter("pitch", "tts_pitch");
		// 朗读
		synthesizer.startSpeaking(text, speakListener);
	}

	private SpeechListener loginListener = new SpeechListener() {

		@Override
		public void onData(byte[] data) {
		}

		@Override
		public void onCompleted(SpeechError error) {
			if (null != error) {
				Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};

	/**
	 * All callbacks are empty, so speaking starts without any follow-up on progress or errors.
	 */
	private SynthesizerListener speakListener = new SynthesizerListener() {

		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
			// 合成进度

		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			// 播放进度

		}

		@Override
		public void onCompleted(SpeechError error) {
		}

	};
}
