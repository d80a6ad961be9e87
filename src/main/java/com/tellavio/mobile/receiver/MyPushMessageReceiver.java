package com.tellavio.mobile.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.tellavio.mobile.activity.OldUserActivity;
import com.tellavio.mobile.activity.OrderActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.pos.util.BindUtil;
import com.tellavio.mobile.pos.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver。
 */
public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {
	/** TAG to Log */
	public static final String logTag = MyPushMessageReceiver.class.getSimpleName();

	/**
	 * Holds the first tag from the last successful setTags, and onListTags deletes every other
	 * tag. Because it is static, it lasts only as long as the process.
	 */
	private static String pendingTag = "";

	/** Failed setTags answers retried in a row; a successful setTags starts the count again. */
	private static int tagRetries = 0;

	/**
	 * 绑定请求的结果回调。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id。errorCode非0时为null
	 * @param userId
	 *            应用user id。errorCode非0时为null
	 * @param channelId
	 *            应用channel id。errorCode非0时为null
	 * @param requestId
	 *            向服务端发起的请求id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		// Only a successful bind changes the stored flag. A failure leaves it as it was.
		if (errorCode == 0) {
			// 绑定成功
			BindUtil.saveBindFlag(context, true);
		}
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message, String customContentString) {
	}

	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		// Stays null when the custom content is empty, is not JSON, or has no orderId or a null
		// one. The null is still passed on as order_id.
		String orderId = null;
		if (!TextUtils.isEmpty(customContentString)) {
			try {
				JSONObject customJson = new JSONObject(customContentString);
				if (!customJson.isNull("orderId")) {
					orderId = customJson.getString("orderId");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		boolean loginApp = PreferenceUtil.getBoolean("login_app");
		Intent intent = new Intent();
		// Needed because the context here is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// When not logged in, OldUserActivity receives order_id together with login_to set to
		// login_to_order.
		if (loginApp) {
			intent.putExtra("order_id", orderId);
			intent.setClass(context, OrderActivity.class);
			context.startActivity(intent);
		} else {
			intent.putExtra("login_to", "login_to_order");
			intent.setClass(context, OldUserActivity.class);
			intent.putExtra("order_id", orderId);
			context.startActivity(intent);
		}
	}

	@Override
	public void onNotificationArrived(Context context, String title, String description,
			String customContentString) {
		String orderId = null;
		if (!TextUtils.isEmpty(customContentString)) {
			try {
				JSONObject customJson = new JSONObject(customContentString);
				if (!customJson.isNull("orderId")) {
					orderId = customJson.getString("orderId");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The payment broadcast and the follow-up call happen only when an orderId came with the
		// notification.
		if (orderId != null) {
			// 广播支付成功
			Intent intent = new Intent();
			intent.putExtra("order_id", orderId);
			intent.setAction("com.tellavio.mobile.activity.payreceiver");
			intent.putExtra("pay_success", true);
			intent.putExtra("pay_result", description);
			context.sendBroadcast(intent, "com.tellavio.mobile.activity.permission.PAY_RESULT");
			// Copied into a final local because orderId is reassigned above, and the anonymous
			// Runnable can capture only final values.
			final String  orderIdC =String.valueOf(orderId);
			// Runs on a new thread so this callback does not wait for the call. Its result is not
			// checked.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ApiFacade.confirmPushReceived(orderIdC);
				}
			}).start();
		}
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param successTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {
		if (null != sucessTags && sucessTags.size() > 0) {
			// 设置成功：记下新标签，再列出已有标签以删除旧的
			pendingTag = sucessTags.get(0);
			tagRetries = 0;
			PushManager.listTags(context);
		} else if (null != failTags && failTags.size() > 0 && tagRetries++ < 3) {
			// Failed tags are requested again at once, up to three times in a row.
			PushManager.setTags(context, failTags);
		}

	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
	 * @param successTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {
		if (errorCode == 0) {
			Log.i("tellavio_log", "删除tag数量：" + sucessTags.size());
		}

	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示列举tag成功；非0表示失败。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
		// 删除除新标签之外的所有标签
		if (errorCode == 0 && tags != null && tags.size() > 0) {
			// If pendingTag is the only listed tag, an empty list is passed to delTags.
			List<String> otherTags = new ArrayList<String>();
			for (String tag : tags) {
				if (tag.equals(pendingTag)) {
					continue;
				}
				otherTags.add(tag);
			}
			PushManager.delTags(context, otherTags);
		}

	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		if (errorCode == 0) {
			BindUtil.saveBindFlag(context, false);
		}
	}
}
