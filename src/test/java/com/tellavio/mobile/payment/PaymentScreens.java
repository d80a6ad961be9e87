package com.tellavio.mobile.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.domain.VersionInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;
import standin.pos.PosHost;

/** What the payment tests share: the manager's login as LoginActivity makes it, and the user's taps. */
abstract class PaymentScreens {
	static final long WAIT = 10000;
	private static long lastTap;

	/** Consults and logs the manager into shop S001 through the app's own ApiFacade calls. */
	static BackendServer login() throws Exception {
		BackendServer b = AppDriver.backend();
		ApiFacade.sendWithContext(RuntimeEnvironment.getApplication(), new VersionInfo());
		ApiFacade.sendWithPromotions("13800000001", "123456", new ArrayList<ShopInfo>(), "S001",
				new ArrayList<String>());
		return b;
	}

	/** A member of the stand-in's state (seed "members"), added for one test so others keep theirs. */
	static JSONObject member(String phone, String balance, String redPacket, String payPassword) throws Exception {
		JSONArray members = AppDriver.backend().seed.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getString("phone").equals(phone)) {
				members.remove(i);
				break;
			}
		}
		JSONObject m = new JSONObject().put("phone", phone).put("name", "测试").put("balance", balance)
				.put("redPacket", redPacket).put("payPassword", payPassword);
		members.put(m);
		return m;
	}

	/** A tap as the user makes it: the screens drop taps that follow the last one within 650 ms. */
	static void tap(View v) {
		long wait = lastTap + 700 - System.currentTimeMillis();
		if (wait > 0) {
			AppDriver.waitFor(() -> false, wait);
		}
		v.performClick();
		lastTap = System.currentTimeMillis();
		AppDriver.waitFor(() -> true, 0);
	}

	static void tap(Activity a, int id) {
		tap(a.findViewById(id));
	}

	/** Types on the screen's own keypad: digits and "." (key10). */
	static void keys(Activity a, String text) {
		for (char c : text.toCharArray()) {
			View key = a.findViewById(c == '.' ? com.tellavio.mobile.activity.R.id.key10
					: a.getResources().getIdentifier("key" + c, "id", a.getPackageName()));
			key.performClick();
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The dialog shown last among those still showing. */
	static Dialog dialog() {
		return dialogWith(0);
	}

	/** The dialog shown last among those still showing that hold a view of this id (0: any). */
	static Dialog dialogWith(int id) {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && (id == 0 || d.getWindow().findViewById(id) != null)) {
				return d;
			}
		}
		return null;
	}

	/** The texts of all showing dialogs. */
	static String dialogText() {
		StringBuilder sb = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				sb.append(AppDriver.texts(d.getWindow().getDecorView())).append(" | ");
			}
		}
		return sb.toString();
	}

	/** Waits for a showing dialog whose texts contain the given text. */
	static boolean waitDialog(String text) {
		return AppDriver.waitFor(() -> dialogText().contains(text), WAIT);
	}

	/** Dialog buttons take every tap. */
	static void tapDialog(int id) {
		dialogWith(id).getWindow().findViewById(id).performClick();
		idle();
	}

	static boolean visibleIn(int id) {
		Dialog d = dialogWith(id);
		return d != null && d.getWindow().findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	static JSONObject seedMember(String phone) throws Exception {
		JSONArray members = AppDriver.backend().seed.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getString("phone").equals(phone)) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}

	static int orderCount() {
		try {
			return AppDriver.backend().seed.getJSONArray("orders").length();
		} catch (Exception e) {
			return 0;
		}
	}

	/** The newest order of the stand-in's store. */
	static JSONObject lastOrder() throws Exception {
		JSONArray orders = AppDriver.backend().seed.getJSONArray("orders");
		return orders.getJSONObject(orders.length() - 1);
	}

	/** A sale the acquirer approved for the order, as when the terminal took the card but the app never submitted it. */
	static void saleAtHost(JSONObject order) throws Exception {
		PosHost.Trade t = new PosHost.Trade();
		t.orderId = order.getString("id");
		t.amount = order.getString("totalFee");
		t.referenceNo = "000000900001";
		t.trace = "000901";
		synchronized (AppDriver.posHost) {
			AppDriver.posHost.register("898100054110001", "20269999").batch.add(t);
		}
	}

	static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
