package com.tellavio.mobile.tuan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.domain.VersionInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** What the group-buy tests share: the group-buy state as seeded, logging in as LoginActivity does, reading screens. */
abstract class TuanScreens {
	static final long WAIT = 10000;
	static final String[] KEYS = { "mallAccounts", "groupBuys", "groupBuyOrders", "groupBuyCodes" };

	/** Puts the group-buy keys of the stand-in back as seed.json has them. */
	static BackendServer reset() throws Exception {
		BackendServer b = AppDriver.backend();
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8));
		for (String k : KEYS) {
			b.seed.put(k, seed.get(k));
		}
		ShadowToast.reset();
		return b;
	}

	/** Consults and logs in as LoginActivity does: the account, then its shop. */
	static void login(String shopNo) throws Exception {
		ApiFacade.sendWithContext(RuntimeEnvironment.getApplication(), new VersionInfo());
		ArrayList<ShopInfo> shops = new ArrayList<ShopInfo>();
		ApiFacade.sendWithPromotions("13800000001", "123456", shops, "", new ArrayList<String>());
		ApiFacade.sendWithStrings("13800000001", "123456", shopNo, new ArrayList<String>());
		ApiFacade.merchantId = "";
	}

	/** The manager of S001 with the group-buy account loaded, as BuyModulesActivity loads it. */
	static BackendServer manager() throws Exception {
		BackendServer b = reset();
		login("S001");
		ApiFacade.sendFiveFields(ApiFacade.sessionId, ApiFacade.operatorId, ApiFacade.userToken, ApiFacade.city,
				ApiFacade.address);
		return b;
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static String dialogText() {
		Dialog d = dialog();
		return d == null ? "" : AppDriver.texts(d.getWindow().getDecorView());
	}

	static void click(Dialog d, int id) {
		d.getWindow().getDecorView().findViewById(id).performClick();
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Waits until no loading dialog shows and a toast with the text has come. */
	static boolean toasted(ParentActivity a, String text) {
		return AppDriver.waitFor(() -> toast().equals(text) && !loading(a), WAIT);
	}

	static boolean loading(ParentActivity a) {
		return a.loadingDialog != null && a.loadingDialog.isShowing();
	}

	/** The row views the list shows now (laid out as on the screen). */
	static View row(ListView list, int i) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** Scrolls to the bottom, as a user would, until the list shows n rows and nothing loads. */
	static boolean scrolledTo(ListView list, int n, ParentActivity a) {
		return AppDriver.waitFor(() -> {
			int count = list.getAdapter().getCount();
			if (count > 0) {
				list.setSelection(count - 1);
				row(list, count - 1);
			}
			return count == n && !loading(a);
		}, WAIT);
	}

	static String rowText(ListView list, int i) {
		return AppDriver.texts(row(list, i));
	}

	static JSONObject find(BackendServer b, String key, String field, String value) throws Exception {
		for (int i = 0; i < b.seed.getJSONArray(key).length(); i++) {
			JSONObject o = b.seed.getJSONArray(key).getJSONObject(i);
			if (o.optString(field).equals(value)) {
				return o;
			}
		}
		return null;
	}
}
