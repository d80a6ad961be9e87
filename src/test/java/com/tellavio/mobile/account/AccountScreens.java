package com.tellavio.mobile.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.WelcomeActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.domain.VersionInfo;
import com.tellavio.mobile.pos.util.PosConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** What the account tests share: the stand-in, a login as LoginActivity makes it, and reading the screens. */
abstract class AccountScreens {
	static final long WAIT = 10000;

	/** The stand-in, with the consult the app makes at start done. */
	static BackendServer backend() throws Exception {
		BackendServer b = AppDriver.backend();
		PosConstants.preferences = RuntimeEnvironment.getApplication()
				.getSharedPreferences(PosConstants.prefFileName, 0);
		if ("".equals(ApiFacade.appSecret)) {
			ApiFacade.sendWithContext(RuntimeEnvironment.getApplication(), WelcomeActivity.updateInfo);
		}
		return b;
	}

	/** An account of the stand-in's state (seed "accounts"), added for one test so the seed's keep theirs. */
	static JSONObject account(String phone, String password, String... shops) throws Exception {
		JSONArray accounts = backend().seed.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("phone").equals(phone)) {
				accounts.remove(i);
				break;
			}
		}
		JSONObject a = new JSONObject().put("phone", phone).put("password", password).put("name", "测试")
				.put("role", "waiter").put("shops", new JSONArray(java.util.Arrays.asList(shops)));
		accounts.put(a);
		return a;
	}

	/** Consults and logs in through the app's own ApiFacade calls, as LoginActivity does. */
	static boolean login(String phone, String password, String shopNo) throws Exception {
		backend();
		ApiFacade.sendWithContext(RuntimeEnvironment.getApplication(), new VersionInfo());
		List<ShopInfo> shops = new ArrayList<ShopInfo>();
		List<String> posNumbers = new ArrayList<String>();
		if (!ApiFacade.sendWithPromotions(phone, password, shops, "", posNumbers).isSuccess()) {
			return false;
		}
		if (shops.size() > 0 && !ApiFacade.sendWithStrings(phone, "", shopNo, posNumbers).isSuccess()) {
			return false;
		}
		ApiFacade.merchantNo = posNumbers.get(0);
		return true;
	}

	/** The code the stand-in last "sent" by SMS to the phone, read from its log. */
	static String smsCode(String phone, String business) throws Exception {
		Matcher m = Pattern.compile("sms " + phone + " " + business + " code (\\d+)").matcher(backend().log);
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	static boolean waitToast(String text) {
		return AppDriver.waitFor(() -> toast().equals(text), WAIT);
	}

	/** The dialog shown last among those still showing. */
	static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	static String dialogText() {
		Dialog d = dialog();
		return d == null ? "" : AppDriver.texts(d.getWindow().getDecorView());
	}

	static void waitDialog(String text) {
		assertTrue("dialog: " + dialogText(), AppDriver.waitFor(() -> dialogText().contains(text), WAIT));
	}

	static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
