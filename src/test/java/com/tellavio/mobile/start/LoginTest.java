/*
 * Checks LoginActivity under Robolectric: local checks on phone and password, the server's refusal
 * shown as a toast, a manager picking one of two shops, and a waiter with one shop going straight
 * home. After a successful login it checks the shop number and role held in ApiFacade, the fetched
 * DES key in preferences and the account saved to oldUser.txt. submit builds a fresh screen for
 * each attempt and taps submit with the given phone and password.
 */
package com.tellavio.mobile.start;

import static com.tellavio.mobile.AppDriver.WAIT;
import static com.tellavio.mobile.AppDriver.texts;
import static com.tellavio.mobile.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.HomeActivity;
import com.tellavio.mobile.activity.LoginActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.pos.util.PreferenceUtil;

import java.io.ObjectInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** LoginActivity: input checks, the server's refusal, the shop chooser, the DES key, the saved account. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.backend();
		AppDriver.usePosPreferencesOfThisTest();
		AppDriver.consult();
	}

	private static LoginActivity submit(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppDriver.type(login, R.id.userName, phone);
		AppDriver.type(login, R.id.passWord, password);
		login.findViewById(R.id.submit).performClick();
		return login;
	}

	@Test
	public void badInputIsCheckedAndAWrongPasswordShowsTheServersMessage() throws Exception {
		// A ten-digit phone number is refused locally with a toast.
		submit("1380000000", "123456");
		assertEquals("手机号输入不正确", AppDriver.toast());
		submit("13800000001", "");
		assertEquals("请输入密码", AppDriver.toast());
		// A well-formed but wrong password reaches the server, whose message shows as a toast and
		// no screen is started.
		LoginActivity login = submit("13800000001", "999999");
		assertTrue(waitFor(() -> "用户名或密码错误".equals(AppDriver.toast()), WAIT));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void managerChoosesAShopThenHomeOpensWithKeyAndSavedAccount() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppDriver.type(login, R.id.userName, "13800000001");
		AppDriver.type(login, R.id.passWord, "123456");
		((CheckBox) login.findViewById(R.id.cb_remember_pwd)).setChecked(true);
		// Taken before the first click so the sleep below can clear the click guard.
		long start = System.currentTimeMillis();
		login.findViewById(R.id.submit).performClick();
		// the loading dialog may show first
		assertTrue(waitFor(() -> AppDriver.lastShowingDialogWith(R.id.appList) != null, WAIT));
		Dialog chooser = AppDriver.lastShowingDialogWith(R.id.appList);
		ListView shops = chooser.findViewById(R.id.appList);
		assertEquals("一号店 | 二号店 |", texts(shops));
		// Picks the second shop, which is S002.
		shops.getChildAt(1).findViewById(R.id.appCheckBox).performClick();
		// the screen ignores a second click within 1650 ms of the first
		Thread.sleep(Math.max(0, start + 1700 - System.currentTimeMillis()));
		chooser.findViewById(R.id.addAppBtn).performClick();

		Intent[] home = new Intent[1];
		assertTrue(waitFor(() -> (home[0] = shadowOf(login).getNextStartedActivity()) != null, WAIT));
		assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
		// operatorId holds the chosen shop's number, and the choice is also stored as
		// lastCheckedShopNo.
		assertEquals("S002", ApiFacade.operatorId);
		assertEquals("manager", ApiFacade.roleName);
		assertEquals("S002", PreferenceUtil.getString("lastCheckedShopNo"));
		// The key arrives after home starts, so it is waited for; it must be the second shop's
		// desKey.
		assertTrue(waitFor(() -> !PreferenceUtil.getString("desKey").isEmpty(), WAIT));
		assertEquals(AppDriver.backend.seed.getJSONArray("shops").getJSONObject(1).getString("desKey"),
				PreferenceUtil.getString("desKey"));

		try (ObjectInputStream in = new ObjectInputStream(
				RuntimeEnvironment.getApplication().openFileInput("oldUser.txt"))) {
			List<ContactInfo> users = (List<ContactInfo>) in.readObject();
			// One saved account: the manager, verified, with the remembered password in its
			// remark.
			assertEquals(1, users.size());
			assertEquals("13800000001", users.get(0).getPhone());
			assertEquals("manager", users.get(0).getRole());
			assertTrue(users.get(0).isVerified());
			assertEquals("123456", users.get(0).getRemark());
		}
	}

	@Test
	public void waiterWithOneShopGoesStraightHome() throws Exception {
		LoginActivity login = submit("13900000002", "654321");
		Intent[] home = new Intent[1];
		assertTrue(waitFor(() -> (home[0] = shadowOf(login).getNextStartedActivity()) != null, WAIT));
		assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
		assertEquals("waiter", ApiFacade.roleName);
		assertEquals("S001", ApiFacade.operatorId);
		// No shop chooser or other dialog is left showing.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}
}
