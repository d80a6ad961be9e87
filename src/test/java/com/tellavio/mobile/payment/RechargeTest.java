/*
 * Drives the recharge screen: it looks up a member by phone, sets a first pay password for a
 * member without one, and takes an amount. It then pays in cash or cancels, and it checks the
 * keypad's amount limits against the backend seed. start() logs in and builds a fresh
 * RechargeActivity before each test. toAmount and toPayMethods walk the phone and amount steps and
 * wait for the next step, and setPasswords fills and confirms the two-field password dialog.
 */
package com.tellavio.mobile.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.RechargeActivity;
import com.tellavio.mobile.activity.ResetRechargePwdActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends PaymentScreens {
	/**
	 * The screen under test, rebuilt in start() and once more inside lookUpMember.
	 */
	RechargeActivity re;

	@Before
	public void start() throws Exception {
		loginAsManager("S001");
		re = Robolectric.buildActivity(RechargeActivity.class).setup().get();
	}

	@Test
	public void lookUpMember() throws Exception {
		// An empty phone, and an 11-digit number the screen rejects, each only show a toast.
		tapPastClickGuard(re, R.id.ok);
		assertEquals("请输入预存手机号!", toast());
		pressKeys(re, "12345678901");
		tapPastClickGuard(re, R.id.ok);
		assertEquals("您输入的手机号格式不正确!", toast());
		// Eleven delete presses clear the rejected number.
		for (int i = 0; i < 11; i++) {
			re.findViewById(R.id.key10View).performClick();
		}
		// This member has an empty balance and password, so the balance shows as -- and a password
		// must be set before the order.
		member("13700000021", "", "0.00", "");
		toAmount("13700000021");
		assertEquals("--", text(re, R.id.balanceText));
		pressKeys(re, "30");
		tapPastClickGuard(re, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> lastShowingDialogWith(R.id.password1) != null, WAIT));
		// Entries that differ keep the dialog open with its title showing.
		setPasswords("123456", "123457");
		assertTrue(visibleIn(R.id.tv_title1));
		// The count is taken before the matching pair, so the wait sees the order that pair leads
		// to.
		int orders = orderCount();
		setPasswords("123456", "123456");
		assertTrue(AppDriver.waitFor(() -> orderCount() > orders && visible(re, R.id.selectPay) && lastShowingDialog() == null, WAIT));
		JSONObject m = seedMember("13700000021");
		assertEquals("123456", m.getString("payPassword"));
		// Setting the password leaves the balance at 0.00.
		assertEquals("0.00", m.getString("balance"));

		// With virtualCard turned off, a fresh screen refuses the lookup; the finally block turns
		// it back on for other tests.
		AppDriver.backend().seed.getJSONObject("features").put("virtualCard", "0");
		try {
			re = Robolectric.buildActivity(RechargeActivity.class).setup().get();
			pressKeys(re, "13700000021");
			tapPastClickGuard(re, R.id.ok);
			assertTrue(waitToast("该功能已关闭或未开通"));
		} finally {
			AppDriver.backend().seed.getJSONObject("features").put("virtualCard", "1");
		}
	}

	@Test
	public void cashRecharge() throws Exception {
		JSONObject m = member("13700000022", "100.00", "0.00", "123456");
		toAmount("13700000022");
		assertEquals("100.00", text(re, R.id.balanceText));
		toPayMethods("30");
		assertEquals("¥30.00", text(re, R.id.rechargeAmount));
		tapPastClickGuard(re, R.id.cash);
		assertTrue(waitDialog("交易成功!"));
		// The balance rises by the cash paid: 100.00 + 30 = 130.00.
		assertEquals("130.00", m.getString("balance"));
		JSONObject order = lastOrder();
		// A recharge order carries receiptNo CARDLOAD.
		assertEquals("CARDLOAD", order.getString("receiptNo"));
		assertEquals("SUCCESS", order.getString("status"));
		assertEquals("CASH", order.getString("payMethod"));
		tapInDialog(R.id.btn_ok);
		// Confirming success finishes the screen.
		assertTrue(re.isFinishing());
	}

	@Test
	public void cancelRechargeOrder() throws Exception {
		JSONObject m = member("13700000023", "100.00", "0.00", "123456");
		toAmount("13700000023");
		toPayMethods("40");
		JSONObject order = lastOrder();
		tapPastClickGuard(re, R.id.cancelOrder);
		assertTrue(waitToast("已经取消订单!"));
		assertEquals("CANCEL", order.getString("status"));
		// Cancelling leaves the balance unchanged at 100.00.
		assertEquals("100.00", m.getString("balance"));

		// delamount clears the amount; 40 is typed again and a second order is made without
		// entering the phone again.
		tapPastClickGuard(re, R.id.delamount);
		assertEquals("", text(re, R.id.amountEditText));
		pressKeys(re, "40");
		toPayMethods(null);
		assertCancelRefusedOnceSwiped(re);
	}

	@Test
	public void resetPasswordOpensTheResetScreen() throws Exception {
		member("13700000024", "100.00", "0.00", "123456");
		toAmount("13700000024");
		// The right title button starts the reset screen. getNextStartedActivity reads the intent
		// without running the screen, so its extras can be checked.
		tapPastClickGuard(re, R.id.title_iv_rightorder);
		Intent started = Shadows.shadowOf(re).getNextStartedActivity();
		assertEquals(ResetRechargePwdActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("RechargeActivity", started.getStringExtra("which"));
		assertEquals("13700000024", started.getStringExtra("phoneNum"));
	}

	@Test
	public void rechargeAmountRules() throws Exception {
		member("13700000025", "", "0.00", "");
		toAmount("13700000025");
		tapPastClickGuard(re, R.id.ok);
		assertEquals("输入的消费金额要大于零!", toast());
		// .00 is zero, so it is refused just like an empty amount.
		pressKeys(re, ".00");
		tapPastClickGuard(re, R.id.ok);
		assertEquals("输入的消费金额要大于零!", toast());
		clearAmount(re);
		pressKeys(re, "12.345");
		assertEquals("12.34", text(re, R.id.amountEditText));
		clearAmount(re);
		// The tenth digit is refused with a toast, leaving nine digits.
		pressKeys(re, "1234567890");
		assertEquals("123456789", text(re, R.id.amountEditText));
		assertEquals("输入的消费金额过大!", toast());
		tapPastClickGuard(re, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> lastShowingDialogWith(R.id.password1) != null, WAIT));
		// Five digits are too short, so the member's password stays empty.
		setPasswords("12345", "12345");
		assertEquals("密码过短,请重新输入!", toast());
		assertEquals("", seedMember("13700000025").getString("payPassword"));
	}

	/** The phone on the keypad and OK, until the amount panel shows. */
	void toAmount(String phone) {
		pressKeys(re, phone);
		tapPastClickGuard(re, R.id.ok);
		// The title change marks the amount step, and rechargeCard shows the phone that was looked
		// up.
		assertTrue(AppDriver.waitFor(() -> "请输入充值金额:".equals(text(re, R.id.title_text_center)), WAIT));
		assertEquals(phone, text(re, R.id.rechargeCard));
	}

	/** The amount (null: keep it) and OK, until the order is created and the pay methods show. */
	void toPayMethods(String amount) {
		if (amount != null) {
			pressKeys(re, amount);
		}
		// The count is taken before OK, so only an order made by this call ends the wait.
		int orders = orderCount();
		tapPastClickGuard(re, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> orderCount() > orders && visible(re, R.id.selectPay)
				&& lastShowingDialog() == null, WAIT));
	}

	/**
	 * Fills the two fields of the dialog found by its password1 view and confirms it.
	 */
	void setPasswords(String first, String second) {
		((EditText) view(lastShowingDialogWith(R.id.password1), R.id.password)).setText(first);
		((EditText) view(lastShowingDialogWith(R.id.password1), R.id.password1)).setText(second);
		tapInDialog(R.id.btn_ok);
	}

}
