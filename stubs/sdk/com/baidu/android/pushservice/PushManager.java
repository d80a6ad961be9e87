/*
 * Stand-in for the Baidu push SDK's PushManager. startWork opens the device's channel to the push service
 * (one TCP connection to `server`, host:port; runs point it at the stand-in backend's push channel) and
 * answers onBind; the device's tags are kept here and sent to the service as one JSON line {"tags":[...]}
 * whenever they change (setTags/delTags answer onSetTags/onDelTags, listTags answers onListTags). Each
 * message line {"title","description","custom_content"} from the service shows a notification and is handed
 * to the app's FrontiaPushMessageReceiver as ACTION_NOTIFICATION_ARRIVED; tapping the notification sends it
 * ACTION_NOTIFICATION_CLICK. Every callback reaches the receiver as a broadcast on the main thread.
 */
package com.baidu.android.pushservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushManager {
	public static String server = System.getProperty("baidu.push", "127.0.0.1:8081");

	private static Context appContext;
	private static Socket socket;
	private static final List<String> tags = new ArrayList<String>();
	private static int notificationId;

	/**
	 * loginType is ignored here; the Baidu SDK uses it to tell what kind of credential apiKey is.
	 */
	public static synchronized void startWork(Context context, int loginType, final String apiKey) {
		Log.d("PushManager", "startWork " + apiKey);
		appContext = context.getApplicationContext();
		if (socket != null) {
			bound(apiKey, 0);
			return;
		}
		Thread channel = new Thread(new Runnable() {
			public void run() {
				connect(apiKey);
			}
		});
		channel.setDaemon(true);
		channel.start();
	}

	private static void connect(String apiKey) {
		Socket s;
		try {
			String[] hostPort = server.split(":");
			s = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
		} catch (Exception e) {
			bound(apiKey, 10001);
			return;
		}
		synchronized (PushManager.class) {
			socket = s;
			sendTags();
		}
		bound(apiKey, 0);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				arrived(new JSONObject(line));
			}
		} catch (Exception e) {
			Log.d("PushManager", "channel closed " + e);
		}
		synchronized (PushManager.class) {
			socket = null;
		}
	}

	private static void bound(String apiKey, int errorCode) {
		// No request_id is sent, so onBind gets null for it, while the Baidu SDK passes one.
		Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE)
				.putExtra("method", FrontiaPushMessageReceiver.METHOD_BIND).putExtra("error_code", errorCode);
		if (errorCode == 0) {
			// user_id is fixed and channel_id is the server address here, while the Baidu service
			// hands out its own user and channel ids.
			intent.putExtra("appid", apiKey).putExtra("user_id", "standin-user").putExtra("channel_id", server);
		}
		broadcast(intent);
	}

	private static void arrived(JSONObject message) throws Exception {
		Intent intent = new Intent().putExtra("title", message.optString("title"))
				.putExtra("description", message.optString("description"))
				.putExtra("custom_content", message.optString("custom_content"));
		final Intent click = new Intent(intent).setAction(FrontiaPushMessageReceiver.ACTION_NOTIFICATION_CLICK)
				.setPackage(appContext.getPackageName());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
				int id = ++notificationId;
				nm.notify(id, new Notification.Builder(appContext, "push").setSmallIcon(android.R.drawable.stat_notify_chat)
						.setContentTitle(click.getStringExtra("title")).setContentText(click.getStringExtra("description"))
						.setAutoCancel(true).setContentIntent(PendingIntent.getBroadcast(appContext, id, click,
								PendingIntent.FLAG_IMMUTABLE)).build());
			}
		});
		broadcast(intent.setAction(FrontiaPushMessageReceiver.ACTION_NOTIFICATION_ARRIVED));
	}

	public static synchronized void setTags(Context context, List<String> newTags) {
		Log.d("PushManager", "setTags " + newTags);
		appContext = context.getApplicationContext();
		for (String tag : newTags) {
			if (!tags.contains(tag)) {
				tags.add(tag);
			}
		}
		sendTags();
		// Every requested tag is reported as set and none as failed, where the Baidu service can
		// report failed tags.
		broadcast(new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE)
				.putExtra("method", FrontiaPushMessageReceiver.METHOD_SET_TAGS).putExtra("error_code", 0)
				.putStringArrayListExtra("success_tags", new ArrayList<String>(newTags))
				.putStringArrayListExtra("fail_tags", new ArrayList<String>()));
	}

	public static synchronized void listTags(Context context) {
		broadcast(new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE)
				.putExtra("method", FrontiaPushMessageReceiver.METHOD_LIST_TAGS).putExtra("error_code", 0)
				.putStringArrayListExtra("tags", new ArrayList<String>(tags)));
	}

	public static synchronized void delTags(Context context, List<String> oldTags) {
		Log.d("PushManager", "delTags " + oldTags);
		tags.removeAll(oldTags);
		sendTags();
		broadcast(new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE)
				.putExtra("method", FrontiaPushMessageReceiver.METHOD_DEL_TAGS).putExtra("error_code", 0)
				.putStringArrayListExtra("success_tags", new ArrayList<String>(oldTags))
				.putStringArrayListExtra("fail_tags", new ArrayList<String>()));
	}

	private static void sendTags() {
		if (socket == null) {
			return;
		}
		try {
			OutputStream out = socket.getOutputStream();
			out.write((new JSONObject().put("tags", new JSONArray(tags)) + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (Exception e) {
			Log.d("PushManager", "tags not sent " + e);
		}
	}

	private static void broadcast(final Intent intent) {
		final Context context = appContext;
		intent.setPackage(context.getPackageName());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}
}
