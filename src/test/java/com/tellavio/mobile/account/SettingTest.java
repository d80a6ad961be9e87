/*
 * Tests the settings screen as it is reached from home after the login in setUp. It covers the
 * cashier and shop shown, the screen each row opens, logout, key clearing and the transport
 * binding dialog, and also checks the FAQ and help pages. setting() builds HomeActivity, taps its
 * left title icon and returns the next activity started. open() taps a row and returns the intent
 * it started, without launching it. Tests that change static ApiFacade or WelcomeActivity state
 * put it back before they end.
 */
package com.tellavio.mobile.account;

import static com.tellavio.mobile.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.webkit.WebView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.AboutActivity;
import com.tellavio.mobile.activity.BindingPosActivity;
import com.tellavio.mobile.activity.ConsultPhoneActivity;
import com.tellavio.mobile.activity.FAQActivity;
import com.tellavio.mobile.activity.HelpActivity;
import com.tellavio.mobile.activity.HomeActivity;
import com.tellavio.mobile.activity.LoginActivity;
import com.tellavio.mobile.activity.OldUserActivity;
import com.tellavio.mobile.activity.PasswordActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.SettingActivity;
import com.tellavio.mobile.activity.VersionActivity;
import com.tellavio.mobile.activity.WelcomeActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.pos.util.PreferenceUtil;

import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SettingActivity reached from home: its rows, logout, clearing keys, transport binding; FAQ and Help pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void setUp() throws Exception {
		assertTrue(logsIn("13800000001", "123456", "S001"));
	}

	private static SettingActivity setting() throws Exception {
		// The static flag is set before HomeActivity is built, so home is reached as a logged-in
		// user.
		LoginActivity.loggedIn = true;
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.title_iv_left).performClick();
		// AppDriver.next waits for the activity started from home and returns it as the settings
		// screen.
		return (SettingActivity) AppDriver.next(home, WAIT);
	}

	private static Intent open(Activity a, int id) {
		tap(a, id);
		// Robolectric records started intents instead of launching them, so this returns the
		// intent started by this tap, or null when none was started.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void showsCashierAndShopAndEachRowOpensItsScreen() throws Exception {
		SettingActivity s = setting();
		assertEquals("13800000001", text(s, R.id.tv_name));
		assertEquals("一号店", text(s, R.id.tv_shop_name));
		assertEquals(PasswordActivity.class.getName(), open(s, R.id.layout_password).getComponent().getClassName());
		assertEquals(VersionActivity.class.getName(), open(s, R.id.layout_update).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), open(s, R.id.layout_about_me).getComponent().getClassName());
		assertEquals(ConsultPhoneActivity.class.getName(), open(s, R.id.layout_consult_phone).getComponent().getClassName());
		assertEquals(BindingPosActivity.class.getName(), open(s, R.id.bindingPos).getComponent().getClassName());
	}

	@Test
	public void useHelpLoadsTheFaqPageFromTheStandIn() throws Exception {
		SettingActivity s = setting();
		tap(s, R.id.layout_use_help);
		FAQActivity faq = (FAQActivity) AppDriver.next(s, WAIT);
		assertEquals("常见问题", text(faq, R.id.title_text_center));
		String url = shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(AppDriver.backend.baseUrl + "file/ipos.html", url);
		// The FAQ page must be loaded with JavaScript left off.
		assertFalse(((WebView) faq.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
		// The page is also fetched over HTTP, to check that its URL really serves the FAQ content.
		assertTrue(new String(httpGet(url), StandardCharsets.UTF_8).contains("常见问题"));
	}

	@Test
	public void helpShowsTheExplanationImage() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals("产品说明", text(help, R.id.title_text_center));
		RelativeLayout parent = help.findViewById(R.id.parentView);
		// The image is taken as the last child of parentView and must have a drawable set.
		ImageView image = (ImageView) parent.getChildAt(parent.getChildCount() - 1);
		assertTrue(image.getDrawable() != null);
	}

	@Test
	public void logoutClearsTheSessionAndGoesToLoginOrSavedAccounts() throws Exception {
		SettingActivity s = setting();
		// With no saved users, logout opens the login screen and clears cashierNo, roleName and
		// the online flag.
		assertEquals(LoginActivity.class.getName(), open(s, R.id.layout_login).getComponent().getClassName());
		assertEquals("", ApiFacade.cashierNo);
		assertEquals("", ApiFacade.roleName);
		assertTrue(!ApiFacade.isOnline);

		// Saving a list of ContactInfo to oldUser.txt makes the next logout open the
		// saved-accounts screen instead.
		List<ContactInfo> users = new ArrayList<ContactInfo>();
		users.add(new ContactInfo("王经理", "13800000001", "manager", System.currentTimeMillis()));
		try (ObjectOutputStream out = new ObjectOutputStream(s.openFileOutput("oldUser.txt", Context.MODE_PRIVATE))) {
			out.writeObject(users);
		}
		assertEquals(OldUserActivity.class.getName(), open(s, R.id.layout_login).getComponent().getClassName());
	}

	@Test
	public void clearKeyClearsTheStoredDesKeys() throws Exception {
		SettingActivity s = setting();
		SharedPreferences keys = s.getSharedPreferences("com.rennelio.pay.key", Context.MODE_PRIVATE);
		// A key is stored under the current operatorId, so emptying the preferences can be seen
		// afterwards.
		keys.edit().putString(ApiFacade.operatorId, "0123456789ABCDEF").commit();
		// Clearing the keys ends the process through System.exit. This manager turns the exit into
		// a SecurityException that carries the status, so the test survives and checks that the
		// status is 0. It allows every other permission check.
		SecurityManager exitStops = new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		};
		System.setSecurityManager(exitStops);
		try {
			tap(s, R.id.layout_clear_key);
			fail("the app goes on after clearing the keys");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The manager is removed and WelcomeActivity.initialized is reset whether or not the
			// exit happened, so later tests run as usual.
			System.setSecurityManager(null);
			WelcomeActivity.initialized = false;
		}
		// The toast and the emptied preferences are checked after the exit was stopped, so both
		// happen before the exit call.
		assertEquals("秘钥清理成功！", toast());
		assertTrue(keys.getAll().isEmpty());
		assertTrue(s.isFinishing());
	}

	@Test
	public void transportBindingListsTheShopsDevicesAndTheChosenOneBecomesTheMerchantNo() throws Exception {
		SettingActivity s = setting();
		// The session starts on merchant 10000001; ticking the second row of the dialog switches
		// it to 10000003.
		assertEquals("10000001", ApiFacade.merchantNo);
		tap(s, R.id.layout_bindingTransport);
		assertTrue(AppDriver.waitFor(() -> lastShowingDialog() != null && lastShowingDialog().findViewById(R.id.appList) != null, WAIT));
		ListView list = lastShowingDialog().findViewById(R.id.appList);
		shadowOf(list).populateItems();
		assertEquals("10000001 | 10000003 |", AppDriver.texts(list));
		// Ticking a row's box takes effect at once: merchantNo and the selectedPosNo preference
		// change before the dialog is closed.
		list.getChildAt(1).findViewById(R.id.appCheckBox).performClick();
		assertEquals("10000003", ApiFacade.merchantNo);
		assertEquals("10000003", PreferenceUtil.getString("selectedPosNo"));
		lastShowingDialog().findViewById(R.id.addAppBtn).performClick();
		assertTrue(lastShowingDialog() == null);
		// merchantNo is static, so it is put back for later tests.
		ApiFacade.merchantNo = "10000001";
	}

	@Test
	public void transportBindingWithNoSessionSaysTheNetworkFailed() throws Exception {
		SettingActivity s = setting();
		whileNoSessionOpens(() -> {
			tap(s, R.id.layout_bindingTransport);
			waitDialog("网络不可用，请检查网络");
			return null;
		});
		// After the network error, the loading dialog must go away as well.
		assertTrue(AppDriver.waitFor(() -> !s.loadingDialog.isShowing(), WAIT));
	}
}
