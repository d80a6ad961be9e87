package com.tellavio.mobile.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.domain.VersionInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;
import standin.Orders;

/** What the order tests share: the manager's login as LoginActivity makes it, a shop of their own, the screens. */
abstract class OrderScreens {
	static final long WAIT = 10000;
	/** The shop these tests clear and fill with orders of their own. */
	static final String SHOP = "S002";

	static BackendServer backend;

	/** Consults and logs the manager into the shop through the app's own ApiFacade calls; the shop starts empty. */
	static void login() throws Exception {
		backend = AppDriver.backend();
		ApiFacade.sendWithContext(RuntimeEnvironment.getApplication(), new VersionInfo());
		ApiFacade.sendWithPromotions("13800000001", "123456", new ArrayList<ShopInfo>(), SHOP,
				new ArrayList<String>());
		ApiFacade.autoLogin = true;// as LoginActivity sets it on a device bound to a terminal
		JSONArray orders = Orders.all(backend.seed);
		for (int i = orders.length() - 1; i >= 0; i--) {
			if (orders.getJSONObject(i).getString("shopNo").equals(SHOP)) {
				orders.remove(i);
			}
		}
		JSONArray shops = backend.seed.getJSONArray("shops");
		for (int i = 0; i < shops.length(); i++) {
			if (shops.getJSONObject(i).getString("shopNo").equals(SHOP)) {
				shops.getJSONObject(i).put("managerPasswordErrors", 0);
			}
		}
	}

	/** An order of the shop as a payment screen leaves it, made secondsAgo ago. */
	static JSONObject order(String kind, String payMethod, String status, String total, int secondsAgo)
			throws Exception {
		JSONObject o = Orders.create(backend.seed, SHOP, kind, payMethod, total, "");
		if (status.equals("SUCCESS")) {
			Orders.pay(backend.seed, o, payMethod);
		}
		Orders.setStatus(o, status);
		long t = o.getLong("created") - secondsAgo * 1000L;
		return o.put("created", t).put("time", Orders.format(t));
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.order_list);
	}

	/** The order numbers of the rows on screen, top to bottom. */
	static String rows(Activity a) {
		return rows(a, R.id.tv_serial_num);
	}

	/** One text view of each row on screen, top to bottom. */
	static String rows(Activity a, int id) {
		ListView l = list(a);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount() - 1; i++) {
			View row = l.getAdapter().getView(i + 1, null, l);
			sb.append(((TextView) row.findViewById(id)).getText()).append(' ');
		}
		return sb.toString().trim();
	}

	/** Taps the row showing this order, as the user does (the list's header row is position 0). */
	static void tapRow(Activity a, int index) {
		ListView l = list(a);
		l.performItemClick(null, index + 1, 0);
		AppDriver.waitFor(() -> true, 0);
	}

	static String ids(JSONObject... orders) {
		StringBuilder sb = new StringBuilder();
		for (JSONObject o : orders) {
			sb.append(o.optString("id")).append(' ');
		}
		return sb.toString().trim();
	}

	/** Opens a filter's popup and taps one of its rows. */
	static void filter(Activity a, int filterId, int rowId) {
		tap(a.findViewById(filterId));
		tap(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(rowId));
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The showing dialog holding this view id (the detail, the password, the confirmation), or null. */
	static Dialog dialogWith(int id) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow().findViewById(id) != null) {
				return d;
			}
		}
		return null;
	}

	/** The showing dialog whose message (tv_content) is this text, or null. */
	static Dialog messageDialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow().findViewById(R.id.tv_content) != null
					&& text.equals(text(d, R.id.tv_content))) {
				return d;
			}
		}
		return null;
	}

	static boolean waitDialogWith(int id) {
		return AppDriver.waitFor(() -> dialogWith(id) != null, WAIT);
	}

	static View view(Dialog d, int id) {
		return d.getWindow().findViewById(id);
	}

	static String text(Dialog d, int id) {
		return ((TextView) view(d, id)).getText().toString();
	}

	static boolean shown(Dialog d, int id) {
		for (View v = view(d, id); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	static void tap(View v) {
		v.performClick();
		AppDriver.waitFor(() -> true, 0);
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	static boolean waitToast(String text) {
		return AppDriver.waitFor(() -> text.equals(toast()), WAIT);
	}
}
