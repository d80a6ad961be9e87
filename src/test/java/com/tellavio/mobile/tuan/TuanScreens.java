/*
 * Shared base for the group-buy screen tests, built on AppDriver. manager() first restores the
 * four group-buy keys of the shared backend from stubs/server/seed.json, then logs in as the
 * manager of shop S001 and loads the mall account, so every test starts from the same data and
 * session. The other helpers open activities through Robolectric and poll, with AppDriver's
 * waitFor, until toasts arrive, loading dialogs close or lists reach a row count.
 */
package com.tellavio.mobile.tuan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.api.ApiFacade;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** What the group-buy tests share: the group-buy state as seeded, logging in as LoginActivity does, reading screens. */
abstract class TuanScreens extends AppDriver {
	/**
	 * Only these keys are restored; any other seed key keeps whatever earlier tests left in it.
	 */
	static final String[] KEYS = { "mallAccounts", "groupBuys", "groupBuyOrders", "groupBuyCodes" };

	/** Puts the group-buy keys of the stand-in back as seed.json has them. */
	static BackendServer reset() throws Exception {
		BackendServer b = AppDriver.backend();
		// The path is relative to the working directory the tests run in.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8));
		for (String k : KEYS) {
			// Whole values are replaced, so changes made by earlier tests, such as a paid or
			// refunded order, are gone.
			b.seed.put(k, seed.get(k));
		}
		// Toasts from earlier tests are cleared so that toast() cannot match one of them.
		ShadowToast.reset();
		return b;
	}

	/** Logs the manager into the shop as LoginActivity does, the group-buy account not yet loaded. */
	static void login(String shopNo) throws Exception {
		loginAsManager(shopNo);
		ApiFacade.merchantId = "";
	}

	/** The manager of S001 with the group-buy account loaded, as BuyModulesActivity loads it. */
	static BackendServer manager() throws Exception {
		BackendServer b = reset();
		login("S001");
		// This call reads the ApiFacade session fields, so it has to follow login.
		ApiFacade.getMallAccount(ApiFacade.sessionId, ApiFacade.operatorId, ApiFacade.userToken, ApiFacade.city,
				ApiFacade.address);
		return b;
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setClass points the intent at the requested type. setup() takes the activity through
		// create, start and resume, so its views exist when it is returned.
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** Waits until no loading dialog shows and a toast with the text has come. */
	static boolean toasted(ParentActivity a, String text) {
		return waitFor(() -> toast().equals(text) && !loading(a), WAIT);
	}

	static boolean loading(ParentActivity a) {
		return a.loadingDialog != null && a.loadingDialog.isShowing();
	}

	/** The row views the list shows now (laid out as on the screen). */
	static View row(ListView list, int i) {
		// Measuring and laying out at a fixed 480 by 4000 pixels makes the list build child views
		// for its current data. Children exist only for visible rows, hence the index is offset by
		// the first visible position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** Scrolls to the bottom, as a user would, until the list shows n rows and nothing loads. */
	static boolean scrolledTo(ListView list, int n, ParentActivity a) {
		return waitFor(() -> {
			int count = list.getAdapter().getCount();
			if (count > 0) {
				// Selecting the last row and laying out again scrolls as a user would, which lets
				// the screen load a further page; an empty list is not scrolled.
				list.setSelection(count - 1);
				row(list, count - 1);
			}
			return count == n && !loading(a);
		}, WAIT);
	}

	static String rowText(ListView list, int i) {
		return texts(row(list, i));
	}
}
