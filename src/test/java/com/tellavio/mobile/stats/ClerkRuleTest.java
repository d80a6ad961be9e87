/*
 * Tests the manager's clerk screen (LeaderActivity) and red-packet rule screen (RuleActivity)
 * against the session that manager() opens before each test. Expected values are read from b.seed
 * (accounts, redPacketRule, features) and from the server log, so the tests check what the screens
 * actually stored rather than what they display. holding catches a screen while a request's reply
 * is withheld, and whileNoSessionOpens makes session setup fail for the wrapped actions. Tests
 * that change shared seed records either use phone numbers of their own or restore the records in
 * finally.
 */
package com.tellavio.mobile.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.LeaderActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.RuleActivity;
import com.tellavio.mobile.api.ApiFacade;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/** Clerks (LeaderActivity) and the red-packet rule (RuleActivity), as the manager uses them. */
@RunWith(RobolectricTestRunner.class)
public class ClerkRuleTest extends StatsScreens {
	/**
	 * The message both no-session tests wait for, from the clerk screen and from the rule screen.
	 */
	static final String NETWORK_FAIL = "网络不可用，请检查网络";
	/**
	 * The server manager() returns. Its seed is the data the screens read and write, so edits to
	 * it here are what the screens see.
	 */
	BackendServer b;

	@Before
	public void start() throws Exception {
		b = manager();
	}

	@Test
	public void clerkListIsTheShopsWaiters() throws Exception {
		LeaderActivity a = Robolectric.buildActivity(LeaderActivity.class).setup().get();
		assertTrue(waitLoaded(a));
		ListView list = (ListView) a.findViewById(R.id.lenderList);
		// The expected count is recomputed from the seed with clerks(), so it follows whatever
		// waiters S001 has.
		assertEquals(clerks("S001").length(), list.getAdapter().getCount());
		assertTrue(AppDriver.texts(a.getWindow().getDecorView()).contains("李店员 | 13900000002"));
	}

	@Test
	public void clerksReachTheListOnTheMainThread() throws Exception {
		LeaderActivity a = holding("waiter/list", () -> Robolectric.buildActivity(LeaderActivity.class).setup().get());
		// While the reply is withheld, message 1 sits in the activity's private handler queue,
		// read here by reflection, and the list is still empty. This shows the rows are added on
		// the main thread when that message runs, not by the worker.
		assertTrue(queued((Handler) getField(LeaderActivity.class, a, "handler"), 1));
		assertEquals(0, a.leaders.size());
		assertTrue(waitLoaded(a));
	}

	@Test
	public void clerksWithNoSessionSayTheNetworkFailed() throws Exception {
		// Both the first load and adding a clerk must end in the network message. Afterwards the
		// server must have no account for the phone that was added.
		whileNoSessionOpens(() -> {
			Robolectric.buildActivity(LeaderActivity.class).setup();
			assertTrue(waitFor(() -> texts(latestDialog()).contains(NETWORK_FAIL), WAIT));
			return null;
		});
		LeaderActivity a = open();
		Dialog d = addDialog(a, "小周", "13600000015");
		whileNoSessionOpens(() -> {
			d.findViewById(R.id.btn_ok).performClick();
			assertTrue(waitFor(() -> texts(latestDialog()).contains(NETWORK_FAIL), WAIT));
			return null;
		});
		// The progress must close even after a failed add, or it would stay up over the screen.
		assertTrue(waitFor(() -> !a.loadingDialog.isShowing(), WAIT));
		assertNull(account("13600000015"));
	}

	@Test
	public void addedClerkLogsInWithTheServersPassword() throws Exception {
		LeaderActivity a = open();
		int before = a.leaders.size();
		Dialog d = addDialog(a, "小周", "13600000011");
		// The new clerk is appended, so it lands at the old size as its index.
		d.findViewById(R.id.btn_ok).performClick();
		assertTrue(waitToast("添加收银员成功"));
		assertEquals(before + 1, a.leaders.size());
		assertEquals("小周", a.leaders.get(before).getName());
		JSONObject account = account("13600000011");
		assertEquals("waiter", account.getString("role"));
		// The app does not choose the password. The server creates one and logs it; the test takes
		// it from the log, compares it with the stored account and logs in with it.
		String password = loggedPassword("13600000011");
		assertEquals(account.getString("password"), password);
		assertTrue(login("13600000011", password, "").isSuccess());
		// After the clerk's login ApiFacade holds the waiter role and S001 as operatorId, so the
		// login replaced the manager's session values.
		assertEquals("waiter", ApiFacade.roleName);
		assertEquals("S001", ApiFacade.operatorId);
	}

	@Test
	public void deletedClerkLosesTheAccount() throws Exception {
		// The waiter is added straight to the seed for S001, so it shows up in the list without
		// going through the add dialog.
		b.seed.getJSONArray("accounts").put(new JSONObject().put("phone", "13600000012").put("password", "111111")
				.put("name", "小吴").put("role", "waiter").put("shops", new JSONArray().put("S001")));
		LeaderActivity a = open();
		int i = index(a, "13600000012");
		((ListView) a.findViewById(R.id.lenderList)).performItemClick(null, i, 0);
		latestDialog().findViewById(R.id.btn_delete).performClick();
		// Delete asks for confirmation first; the second OK is what removes the clerk.
		assertTrue(texts(latestDialog()).contains("确定"));
		latestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(waitToast("删除收银员成功"));
		assertEquals(-1, index(a, "13600000012"));
		assertNull(account("13600000012"));
		// After deletion the old password gets the same 913 refusal as a wrong password.
		assertEquals("913", login("13600000012", "111111", "").getErrorCode());
	}

	@Test
	public void sentPasswordIsANewOne() throws Exception {
		b.seed.getJSONArray("accounts").put(new JSONObject().put("phone", "13600000013").put("password", "222222")
				.put("name", "小郑").put("role", "waiter").put("shops", new JSONArray().put("S001")));
		LeaderActivity a = open();
		((ListView) a.findViewById(R.id.lenderList)).performItemClick(null, index(a, "13600000013"), 0);
		latestDialog().findViewById(R.id.btn_send).performClick();
		assertTrue(texts(latestDialog()).contains("密码将发送至手机 13600000013"));
		latestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(waitToast("下发密码成功，请注意查收"));
		// The server logs the password it sent and stores it. The two must match, and the logged
		// password must work for a login.
		String password = loggedPassword("13600000013");
		assertEquals(password, account("13600000013").getString("password"));
		assertTrue(login("13600000013", password, "").isSuccess());
	}

	@Test
	public void clerkNameAndPhoneRules() throws Exception {
		LeaderActivity a = open();
		// Each case holds a name, a phone and the expected toast. Names are refused when empty,
		// when they contain special characters, or when they run past 10 characters. Phones are
		// refused when empty or malformed: 12600000014 fails on its prefix, and 1360000001 fails
		// because it has only 10 digits.
		String[][] cases = { { "", "13600000014", "输入的姓名不能为空!" },
				{ "小周!", "13600000014", "输入的姓名不能包含特殊字符且不超过10个字符!" },
				{ "abcdefghijk", "13600000014", "输入的姓名不能包含特殊字符且不超过10个字符!" },
				{ "小周", "", "输入的手机号不能为空!" }, { "小周", "12600000014", "输入的手机号格式不正确!" },
				{ "小周", "1360000001", "输入的手机号格式不正确!" } };
		for (String[] c : cases) {
			Dialog d = addDialog(a, c[0], c[1]);
			d.findViewById(R.id.btn_ok).performClick();
			assertEquals(c[0] + "/" + c[1], c[2], toast());
			// A refused entry keeps the dialog open for correction. Dismissing it lets the next
			// case open a fresh one.
			assertTrue(d.isShowing());
			d.dismiss();
		}
		// None of the refused cases created the account.
		assertNull(account("13600000014"));
		// Exactly 10 characters is accepted, the boundary just below the refused 11-character
		// name.
		addDialog(a, "abcdefghij", "13600000014").findViewById(R.id.btn_ok).performClick();
		assertTrue(waitToast("添加收银员成功"));
	}

	@Test
	public void redPacketRuleIsShownCheckedAndStored() throws Exception {
		// Copied through toString so that later edits to the seed's object cannot change the saved
		// copy used for restoring.
		JSONObject rule = new JSONObject(b.seed.getJSONObject("redPacketRule").toString());
		String rate = b.seed.getJSONObject("features").getString("redPacketRate");
		try {
			RuleActivity a = Robolectric.buildActivity(RuleActivity.class).setup().get();
			EditText[] fields = { (EditText) a.findViewById(R.id.et_value_1), (EditText) a.findViewById(R.id.et_value_2),
					(EditText) a.findViewById(R.id.et_value_3), (EditText) a.findViewById(R.id.et_value_4) };
			// The four fields fill asynchronously; the last one holding text is taken as the sign
			// that all are filled.
			assertTrue(AppDriver.waitFor(() -> text(fields[3]).length() > 0, WAIT));
			// The reward is shown as a whole number: a stored "8.00" shows as "8".
			assertEquals(String.valueOf((int) Double.parseDouble(rule.getString("reward"))), text(fields[0]));
			assertEquals(rule.getString("validity"), text(fields[1]));
			assertEquals(rule.getString("rebate"), text(fields[2]));
			assertEquals(rule.getString("expiry"), text(fields[3]));

			fields[0].setText("0");
			a.findViewById(R.id.btn_update).performClick();
			// Each check clears its own error line. A zero reward is reported on tv_err_1; after
			// fixing the reward and emptying the expiry, tv_err_1 goes blank and tv_err_2 reports
			// the empty field.
			assertEquals("奖励金额不能为0", text(a, R.id.tv_err_1));
			fields[0].setText("8");
			fields[3].setText("");
			a.findViewById(R.id.btn_update).performClick();
			assertEquals("", text(a, R.id.tv_err_1));
			assertEquals("有效期不能为空", text(a, R.id.tv_err_2));

			fields[1].setText("15");
			fields[2].setText("20");
			fields[3].setText("10");
			a.findViewById(R.id.btn_update).performClick();
			assertTrue(waitToast("修改成功"));
			assertEquals("", text(a, R.id.tv_err_2));
			// Saving changes ApiFacade.statusCode to "0.2". It is polled because the change
			// arrives with the asynchronous reply.
			assertTrue(AppDriver.waitFor(() -> ApiFacade.statusCode.equals("0.2"), WAIT));
			JSONObject stored = b.seed.getJSONObject("redPacketRule");
			// The server stores the reward with two decimals, while the field shows "8".
			assertEquals("8.00", stored.getString("reward"));
			assertEquals("20", stored.getString("rebate"));
			assertEquals("8", text(fields[0]));
			// Clearing statusCode and opening the session again brings back "0.2", so the value
			// comes from the server at session start and not only from the local save.
			ApiFacade.statusCode = "0";
			manager();
			assertEquals("0.2", ApiFacade.statusCode);
		} finally {
			// Restores the rule and the rate, then reopens the session so the next test starts
			// from the original values.
			b.seed.put("redPacketRule", rule);
			b.seed.getJSONObject("features").put("redPacketRate", rate);
			manager();
		}
	}

	@Test
	public void ruleWithNoSessionSaysTheNetworkFailed() throws Exception {
		whileNoSessionOpens(() -> {
			Robolectric.buildActivity(RuleActivity.class).setup();
			assertTrue(waitFor(() -> texts(latestDialog()).contains(NETWORK_FAIL), WAIT));
			return null;
		});
		RuleActivity a = Robolectric.buildActivity(RuleActivity.class).setup().get();
		// The first load must finish before sessions are cut, so that the failing update is the
		// only request in flight.
		assertTrue(AppDriver.waitFor(() -> text(a, R.id.et_value_4).length() > 0, WAIT));
		whileNoSessionOpens(() -> {
			a.findViewById(R.id.btn_update).performClick();
			assertTrue(waitFor(() -> texts(latestDialog()).contains(NETWORK_FAIL), WAIT));
			return null;
		});
		// The progress opened for the update must close after the failure.
		assertTrue(waitFor(() -> !a.loadingDialog.isShowing(), WAIT));
	}

	private LeaderActivity open() {
		LeaderActivity a = Robolectric.buildActivity(LeaderActivity.class).setup().get();
		assertTrue(waitLoaded(a));
		return a;
	}

	/**
	 * Waits until the screen has its clerks: the worker reads them into a list of its own, and message 1 adds them to
	 * the screen's list and closes the progress the worker opened before the request.
	 */
	private static boolean waitLoaded(LeaderActivity a) {
		// loadingDialog is null until the worker creates it, hence the null check before
		// isShowing. A still-open dialog such as an error would make latestDialog non-null.
		return AppDriver.waitFor(() -> a.leaders.size() > 0 && a.loadingDialog != null && !a.loadingDialog.isShowing()
				&& latestDialog() == null, WAIT);
	}

	private static Dialog addDialog(LeaderActivity a, String name, String phone) {
		// The add dialog is taken as the latest dialog, so callers must not have another dialog
		// showing.
		a.findViewById(R.id.title_iv_right).performClick();
		Dialog d = latestDialog();
		((EditText) d.findViewById(R.id.et_name)).setText(name);
		((EditText) d.findViewById(R.id.et_phone)).setText(phone);
		return d;
	}

	/**
	 * Linear search by phone. It returns -1 when the phone is absent, which the delete test relies
	 * on.
	 */
	private static int index(LeaderActivity a, String phone) {
		for (int i = 0; i < a.leaders.size(); i++) {
			if (a.leaders.get(i).getPhone().equals(phone)) {
				return i;
			}
		}
		return -1;
	}

	private static JSONObject account(String phone) throws Exception {
		return seedRecord("accounts", "phone", phone);
	}

	private JSONArray clerks(String shopNo) throws Exception {
		JSONArray l = new JSONArray();
		JSONArray accounts = b.seed.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject o = accounts.getJSONObject(i);
			// Only waiter accounts assigned to the shop are counted.
			if (o.getString("role").equals("waiter") && o.getJSONArray("shops").toString().contains(shopNo)) {
				l.put(o);
			}
		}
		return l;
	}

	/** The last password the server logged for the phone. */
	private static String loggedPassword(String phone) {
		// The pattern's group captures the six-digit password. A missing log line fails here, not
		// later inside a login.
		String last = lastLogged("password " + phone + " (\\d{6})");
		assertNotNull(last);
		return last;
	}
}
