/*
 * Checks OldUserActivity under Robolectric against accounts written to oldUser.txt before the
 * screen opens. setUp writes three accounts aged one minute, three days and four days, and only
 * the first two are listed, followed by an add row that opens LoginActivity. Tapping an account
 * opens a password dialog; the tests check a remembered password, a wrong one, a login that is not
 * remembered and a login that gets no reply.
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
import android.widget.EditText;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.HomeActivity;
import com.tellavio.mobile.activity.LoginActivity;
import com.tellavio.mobile.activity.OldUserActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.pos.util.PreferenceUtil;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** OldUserActivity: the saved accounts younger than 3.5 days, the password dialog, the add row. */
@RunWith(RobolectricTestRunner.class)
public class OldUserTest {
	private OldUserActivity screen;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		AppDriver.backend();
		AppDriver.usePosPreferencesOfThisTest();
		AppDriver.consult();
		// All ages are measured from this moment; 86400000 ms is one day.
		long now = System.currentTimeMillis();
		List<ContactInfo> users = new ArrayList<ContactInfo>();
		ContactInfo manager = new ContactInfo("13800000001", "13800000001", "manager", now - 60000);
		// Only the manager is saved with a remembered password, so only its dialog is filled in.
		manager.setRememberPassword(true);
		manager.setPassword("123456");
		users.add(manager);
		users.add(new ContactInfo("13900000002", "13900000002", "waiter", now - 3 * 86400000L));
		// Four days old, so this account is left out of the list.
		users.add(new ContactInfo("13900000003", "13900000003", "waiter", now - 4 * 86400000L));
		// Written before the screen is built, since the screen reads the accounts as it starts.
		try (ObjectOutputStream out = new ObjectOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput("oldUser.txt", 0))) {
			out.writeObject(users);
		}
		screen = Robolectric.buildActivity(OldUserActivity.class).setup().get();
		list = screen.findViewById(R.id.listview_login);
	}

	@Test
	public void listsRecentAccountsAndLogsInWithTheRememberedPassword() throws Exception {
		// Rows show the role label before each phone number; the four-day-old account does not
		// appear.
		assertTrue(texts(list).startsWith("店长 : | 13800000001 | 店员 : | 13900000002 |"));
		// Two accounts plus the add row.
		assertEquals(3, list.getAdapter().getCount());

		// The remembered shop number makes the chooser tick S001 in advance.
		PreferenceUtil.putValue("lastCheckedShopNo", "S001");
		shadowOf(list).performItemClick(0);
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(texts(login).contains("店长：13800000001"));
		// The remembered password is filled in and remember stays ticked.
		assertEquals("123456", ((EditText) login.findViewById(R.id.edit_login_pwd)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.cb_remember_pwd)).isChecked());
		login.findViewById(R.id.btn_login).performClick();

		// the loading dialog may show first
		assertTrue(waitFor(() -> AppDriver.lastShowingDialogWith(R.id.appList) != null, WAIT));
		Dialog shops = AppDriver.lastShowingDialogWith(R.id.appList);
		ListView shopList = shops.findViewById(R.id.appList);
		assertTrue(((CheckBox) shopList.getChildAt(0).findViewById(R.id.appCheckBox)).isChecked());
		shops.findViewById(R.id.addAppBtn).performClick();
		Intent[] home = new Intent[1];
		assertTrue(waitFor(() -> (home[0] = shadowOf(screen).getNextStartedActivity()) != null, WAIT));
		assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
		assertEquals("S001", ApiFacade.operatorId);
	}

	@Test
	public void wrongPasswordIsShownInTheField() throws Exception {
		shadowOf(list).performItemClick(1);
		Dialog login = ShadowDialog.getLatestDialog();
		EditText pwd = login.findViewById(R.id.edit_login_pwd);
		// The waiter was saved without a password, so the field starts empty.
		assertEquals("", pwd.getText().toString());
		pwd.setText("000000");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password clears the field and puts the server's message in its hint.
		assertTrue(waitFor(() -> "密码错误".equals(String.valueOf(pwd.getHint())), WAIT));
		assertEquals("", pwd.getText().toString());
	}

	@Test
	public void aLoginNotRememberedKeepsNoPassword() throws Exception {
		shadowOf(list).performItemClick(1);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.edit_login_pwd)).setText("654321");
		login.findViewById(R.id.btn_login).performClick();
		Intent[] home = new Intent[1];
		assertTrue(waitFor(() -> (home[0] = shadowOf(screen).getNextStartedActivity()) != null, WAIT));
		try (ObjectInputStream in = new ObjectInputStream(screen.openFileInput("oldUser.txt"))) {
			ContactInfo waiter = ((List<ContactInfo>) in.readObject()).stream()
					.filter(u -> u.getPhone().equals("13900000002")).findFirst().get();
			// A successful login without remember saves the account unverified with an empty
			// remark.
			assertFalse(waiter.isVerified());
			assertEquals("", waiter.getRemark());
		}
	}

	@Test
	public void aLoginWithNoReplyShowsTheNetworkError() throws Exception {
		shadowOf(list).performItemClick(0);
		Dialog login = ShadowDialog.getLatestDialog();
		// the stand-in has lost the session and its consult fails: the login call returns null
		AppDriver.whileNoSessionOpens(() -> {
			login.findViewById(R.id.btn_login).performClick();
			// The network failure text comes from the app's own string resources.
			assertTrue(waitFor(() -> texts(AppDriver.latestDialog()).contains(screen.getString(R.string.network_fail)), WAIT));
			return null;
		});
	}

	@Test
	public void addRowOpensLogin() throws Exception {
		// Position 2 is the add row after the two listed accounts.
		shadowOf(list).performItemClick(2);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The list screen finishes once LoginActivity starts.
		assertTrue(screen.isFinishing());
	}
}
