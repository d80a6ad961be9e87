/*
 * Walks the four-step registration screen against the test server. Step one takes the account, the
 * password and the SMS code. Step two picks the trade and the shop address from server lists, step
 * three takes the bank details, and step four shows the rate, a summary and the agreement before
 * submitting. pick retries a picker until its popup list has rows, so each choice waits for its
 * server list. After submission the newest seed registration is checked for the codes behind the
 * picked names, and a second attempt with the same phone must be refused.
 */
package com.tellavio.mobile.account;

import static com.tellavio.mobile.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.FAQActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.RegisterActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** RegisterActivity: the four steps with the server's pick lists, the SMS code, the agreement, the new merchant. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/** Opens a picker and picks the row with the name once the server's list is in. */
	private static void pick(RegisterActivity r, int picker, String name) {
		View[] row = new View[1];
		assertTrue(name, AppDriver.waitFor(() -> {
			// popupView is cleared before each click, so a popup left from an earlier attempt or
			// picker is not mistaken for the new one.
			r.popupView = null;
			r.findViewById(picker).performClick();
			// An empty adapter means the server's list has not arrived yet; returning false makes
			// waitFor click the picker again.
			if (r.popupView == null || ((ListView) r.popupView.findViewById(R.id.listview)).getAdapter().getCount() == 0) {
				return false;
			}
			ListView list = r.popupView.findViewById(R.id.listview);
			// populateItems makes Robolectric lay out the list rows, so getChildAt can reach them.
			shadowOf(list).populateItems();
			for (int i = 0; i < list.getChildCount(); i++) {
				// AppDriver.texts ends each text with " |", so a row showing only the name matches
				// name + " |".
				if (AppDriver.texts(list.getChildAt(i)).equals(name + " |")) {
					list.performItemClick(row[0] = list.getChildAt(i), i, 0);
					return true;
				}
			}
			return false;
		}, WAIT));
		idle();
	}

	private static Timer countdown(RegisterActivity r) {
		try {
			// timer is read by reflection. A failed lookup becomes an AssertionError, so the test
			// fails instead of throwing a checked exception.
			return (Timer) getField(RegisterActivity.class, r, "timer");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static boolean step(RegisterActivity r, int layout) {
		// A step counts as reached once its layout is visible; this is polled for up to WAIT.
		return AppDriver.waitFor(() -> visible(r, layout), WAIT);
	}

	@Test
	public void fourStepsCreateAMerchantTheServerThenKnows() throws Exception {
		consultedBackend();
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(r, R.id.edit_account, "13500000021");
		tap(r, R.id.btn_get_code);
		assertTrue(waitToast("验证码已发送，请注意查收"));
		assertFalse(r.findViewById(R.id.btn_get_code).isEnabled());
		String code = smsCode("13500000021", "CUSTOMERCH_REGIST");
		assertNotNull(code);
		type(r, R.id.edit_pwd, "123456");
		type(r, R.id.edit_pwd2, "123456");
		// The wrong code is 111111 if the real code is 000000, and 000000 otherwise, so it never
		// matches.
		type(r, R.id.edit_code, code.equals("000000") ? "111111" : "000000");
		tap(r, R.id.btn_next1);
		waitDialog("验证码错误");
		lastShowingDialog().dismiss();
		type(r, R.id.edit_code, code);
		tap(r, R.id.btn_next1);
		assertTrue(step(r, R.id.layout2));
		assertEquals("商户信息", text(r, R.id.title_text_center));

		pick(r, R.id.layout_trade, "餐饮");
		type(r, R.id.edit_shop_name, "三号面馆");
		pick(r, R.id.layout_address_province, "浙江省");
		pick(r, R.id.layout_address_city, "宁波市");
		type(r, R.id.edit_full_address, "中山路1号");
		tap(r, R.id.btn_next2);
		assertTrue(step(r, R.id.layout3));

		pick(r, R.id.layout_bank_province, "江苏省");
		pick(r, R.id.layout_bank_city, "南京市");
		pick(r, R.id.layout_bank_name, "建设银行");
		type(r, R.id.edit_deposit_bank_branch, "新街口支行");
		type(r, R.id.edit_householder_name, "张三丰");
		type(r, R.id.edit_ID_card, "33010219900101123X");
		type(r, R.id.edit_bank_card_accout, "6222021234567890");
		type(r, R.id.edit_POS_id, "0388NL196999");
		tap(r, R.id.btn_next3);
		assertTrue(step(r, R.id.layout4));
		// The summary joins the shop's city with the street address. It joins the bank name, the
		// deposit city and the branch into one bank name.
		assertEquals("每笔0.6%", text(r, R.id.tv_posRate));
		assertEquals("宁波市中山路1号", text(r, R.id.confirm_shop_address));
		assertEquals("建设银行南京市分行新街口支行", text(r, R.id.confirm_fullname_deposit_bank));

		tap(r, R.id.tv_agreement);
		Intent agreement = shadowOf(r).getNextStartedActivity();
		assertEquals(FAQActivity.class.getName(), agreement.getComponent().getClassName());
		FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, agreement).setup().get();
		assertEquals("业务协议", text(faq, R.id.title_text_center));
		assertEquals(AppDriver.backend.baseUrl + "file/page/contract.htm",
				shadowOf((android.webkit.WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());

		// Submitting stays disabled until the agreement box is ticked on the next line.
		assertFalse(r.findViewById(R.id.btn_next4).isEnabled());
		r.findViewById(R.id.checkbox_agreement).performClick();
		tap(r, R.id.btn_next4);
		// The wait is for a dialog that has btn_ok; clicking that button finishes the screen.
		assertTrue(AppDriver.waitFor(() -> lastShowingDialog() != null && lastShowingDialog().findViewById(R.id.btn_ok) != null, WAIT));
		lastShowingDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(r.isFinishing());

		JSONArray merchants = AppDriver.backend.seed.getJSONArray("registrations");
		// The newest registration is the last entry in the array. Its codes show that the names
		// picked were sent as the server's codes, for example the trade as 5812 and the bank as
		// 105.
		JSONObject m = merchants.getJSONObject(merchants.length() - 1);
		assertEquals("13500000021", m.getString("account"));
		assertEquals("三号面馆", m.getString("shopName"));
		assertEquals("5812", m.getString("tradeCode"));
		assertEquals("3302", m.getString("cityCode"));
		assertEquals("3201", m.getString("depositCityCode"));
		assertEquals("105", m.getString("bankCode"));

		// A fresh screen with the same phone shows that the server now knows the account: the code
		// request is refused.
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(again, R.id.edit_account, "13500000021");
		tap(again, R.id.btn_get_code);
		waitDialog("该手机号已注册");
	}

	@Test
	public void aSecondCodeSentReplyStopsTheFirstCountdown() throws Exception {
		consultedBackend();
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(r, R.id.edit_account, "13500000024");
		tap(r, R.id.btn_get_code);
		assertTrue(waitToast("验证码已发送，请注意查收"));
		Timer first = countdown(r);
		// the reply to a second tap, handled after the first one's as when both taps came before it
		tap(r, R.id.btn_get_code);
		// This polls until the field holds a different Timer object than the first one.
		assertTrue(AppDriver.waitFor(() -> countdown(r) != first, WAIT));
		// Timer.schedule throws IllegalStateException on a cancelled timer. That proves the first
		// countdown was stopped and not just replaced.
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
		// The second countdown is cancelled so its timer thread does not run into later tests.
		countdown(r).cancel();
	}
}
