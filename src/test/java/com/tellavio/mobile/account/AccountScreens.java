/*
 * Helpers the account tests inherit along with AppDriver's. Each first makes sure the servers run,
 * that the POS preferences belong to this test's application and that a consult has given the app
 * its appSecret; then it adds accounts to the seed or reads SMS codes from the BackendServer log.
 */
package com.tellavio.mobile.account;

import static org.junit.Assert.assertTrue;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.WelcomeActivity;
import com.tellavio.mobile.api.ApiFacade;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/** What the account tests share: the stand-in as the app finds it at start, accounts of their own, the SMS codes. */
abstract class AccountScreens extends AppDriver {

	/** The stand-in, with the consult the app makes at start done. */
	static BackendServer consultedBackend() throws Exception {
		BackendServer b = AppDriver.backend();
		usePosPreferencesOfThisTest();
		// An empty appSecret means no consult yet in this JVM, so only the first call consults.
		if ("".equals(ApiFacade.appSecret)) {
			ApiFacade.consult(RuntimeEnvironment.getApplication(), WelcomeActivity.updateInfo);
		}
		return b;
	}

	/** An account of the stand-in's state (seed "accounts"), added for one test so the seed's keep theirs. */
	static JSONObject account(String phone, String password, String... shops) throws Exception {
		consultedBackend();
		// putSeedRecord replaces any account with the same phone, so a rerun never adds a second
		// one.
		return putSeedRecord("accounts", "phone", new JSONObject().put("phone", phone).put("password", password)
				.put("name", "测试").put("role", "waiter").put("shops", new JSONArray(java.util.Arrays.asList(shops))));
	}

	/** Whether the login LoginActivity makes succeeds, with the stand-in as the app finds it at start. */
	static boolean logsIn(String phone, String password, String shopNo) throws Exception {
		consultedBackend();
		return login(phone, password, shopNo).isSuccess();
	}

	/** The code the stand-in last "sent" by SMS to the phone, read from its log. */
	static String smsCode(String phone, String business) throws Exception {
		consultedBackend();
		// Group 1 is the digits after "code"; null when nothing was sent to that phone for that
		// business.
		return lastLogged("sms " + phone + " " + business + " code (\\d+)");
	}

	static void waitDialog(String text) {
		// On failure the message shows the texts of the last showing dialog.
		assertTrue("dialog: " + texts(lastShowingDialog()),
				waitFor(() -> texts(lastShowingDialog()).contains(text), WAIT));
	}
}
