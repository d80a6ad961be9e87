/*
 * Shared setup and screen helpers for the order tests, built on AppDriver. login signs the manager
 * into shop S002 and sets ApiFacade.autoLogin. It then removes that shop's orders from
 * backend.seed and zeroes the shop's managerPasswordErrors, so every test starts from an empty
 * shop, and order() adds orders with a chosen age and status. The other helpers read the list's
 * rows as id strings, tap rows and filter popups, find dialogs by a view or by their message text,
 * and wait on the screens' own state.
 */
package com.tellavio.mobile.orders;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.api.ApiFacade;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.Orders;

/** What the order tests share: the manager's login as LoginActivity makes it, a shop of their own, the screens. */
abstract class OrderScreens extends AppDriver {
	/** The shop these tests clear and fill with orders of their own. */
	static final String SHOP = "S002";

	/** Logs the manager into the shop as LoginActivity does; the shop starts empty. */
	static void login() throws Exception {
		loginAsManager(SHOP);
		ApiFacade.autoLogin = true;// as LoginActivity sets it on a device bound to a terminal
		JSONArray orders = Orders.all(backend.seed);
		// The loop walks backwards so that removing an entry does not shift the entries still to
		// be checked.
		for (int i = orders.length() - 1; i >= 0; i--) {
			if (orders.getJSONObject(i).getString("shopNo").equals(SHOP)) {
				orders.remove(i);
			}
		}
		JSONArray shops = backend.seed.getJSONArray("shops");
		for (int i = 0; i < shops.length(); i++) {
			if (shops.getJSONObject(i).getString("shopNo").equals(SHOP)) {
				// The error count goes back to 0, so wrong passwords entered in one test do not
				// count in the next.
				shops.getJSONObject(i).put("managerPasswordErrors", 0);
			}
		}
	}

	/** An order of the shop as a payment screen leaves it, made secondsAgo ago. */
	static JSONObject order(String kind, String payMethod, String status, String total, int secondsAgo)
			throws Exception {
		// The order is paid only for SUCCESS, so payment takes effect only then. setStatus then
		// forces the requested status, including ones such as REFUND or INIT.
		JSONObject o = Orders.create(backend.seed, SHOP, kind, payMethod, total, "");
		if (status.equals("SUCCESS")) {
			Orders.pay(backend.seed, o, payMethod);
		}
		Orders.setStatus(o, status);
		// created is in milliseconds, so secondsAgo is scaled by 1000: 3 * 86400 seconds moves it
		// back 259,200,000 ms. time is reformatted from the new value so the two agree.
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
		// Position 0 is the header, so the loop reads adapter positions 1 to count - 1, one row
		// fewer than the adapter holds. getView with no view to reuse builds a fresh row, so rows
		// outside the visible area are read too.
		for (int i = 0; i < l.getAdapter().getCount() - 1; i++) {
			sb.append(text(l.getAdapter().getView(i + 1, null, l).findViewById(id))).append(' ');
		}
		return sb.toString().trim();
	}

	/** Taps the row showing this order, as the user does (the list's header row is position 0). */
	static void tapRow(Activity a, int index) {
		ListView l = list(a);
		// One is added for the header, so index 0 is the first order.
		l.performItemClick(null, index + 1, 0);
		idle();
	}

	static String ids(JSONObject... orders) {
		StringBuilder sb = new StringBuilder();
		for (JSONObject o : orders) {
			// Ids are joined with single spaces and trimmed, the same form rows returns, so the
			// two compare with equals.
			sb.append(o.optString("id")).append(' ');
		}
		return sb.toString().trim();
	}

	/** Opens a filter's popup and taps one of its rows. */
	static void filter(Activity a, int filterId, int rowId) {
		tap(a.findViewById(filterId));
		// The popup opened by the first tap is the latest popup window, and the row is found in
		// its content view.
		tap(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(rowId));
	}

	/** The showing dialog whose message (tv_content) is this text, or null. */
	static Dialog messageDialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Closed dialogs stay in the shown list, so isShowing filters them out. tv_content is
			// checked for null first, because other dialogs lack it.
			if (d.isShowing() && d.getWindow().findViewById(R.id.tv_content) != null
					&& text.equals(text(d, R.id.tv_content))) {
				return d;
			}
		}
		return null;
	}

	/** Confirms the receipt print that the detail's print button asks for. */
	static void confirmPrint() {
		assertTrue(AppDriver.waitFor(() -> messageDialog("确定打印小票吗？") != null, WAIT));
		tap(view(messageDialog("确定打印小票吗？"), R.id.btn_ok));
	}

	static boolean waitDialogWith(int id) {
		return waitFor(() -> lastShowingDialogWith(id) != null, WAIT);
	}

	/** Waits for the order detail to show this status. */
	static boolean waitDetailStatus(String status) {
		// The dialog is looked up again on every poll, since a refresh may show a new one.
		return waitFor(() -> lastShowingDialogWith(R.id.txt_order_status) != null
				&& status.equals(text(lastShowingDialogWith(R.id.txt_order_status), R.id.txt_order_status)), WAIT);
	}

	/** When the list last reloaded through resetList (its own clock, ms). */
	static long lastRefreshTime(Activity a) {
		try {
			// Reads the activity's field by reflection. A missing field becomes an assertion
			// failure.
			return (Long) getField(a.getClass(), a, "lastRefreshTime");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the screen's reload guard (no second reload within 1000 ms of the last) lets a reload through. */
	static boolean waitPastReloadGuard(Activity a) {
		// 0 means no reload has happened yet. The wait ends once more than 1000 ms of
		// System.currentTimeMillis have passed since the last reload.
		return waitFor(() -> lastRefreshTime(a) != 0 && System.currentTimeMillis() - lastRefreshTime(a) > 1000, WAIT);
	}

	/** Types into the manager's password dialog and confirms. */
	static void password(String password) {
		assertTrue(waitDialogWith(R.id.edit_login_pwd));
		Dialog d = lastShowingDialogWith(R.id.edit_login_pwd);
		((EditText) view(d, R.id.edit_login_pwd)).setText(password);
		tap(view(d, R.id.btn_login));
	}

	static boolean shown(Dialog d, int id) {
		// Walks from the view up through every parent that is a View, and any parent that is not
		// VISIBLE makes the result false. A missing view returns true, because the loop never
		// runs.
		for (View v = view(d, id); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}
}
