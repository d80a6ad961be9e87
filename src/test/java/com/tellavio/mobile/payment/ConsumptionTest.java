/*
 * Drives the sale screen through whole payment flows: an amount on the keypad, a member's phone,
 * then a choice of pay methods. It checks the screen texts and the orders and members stored in
 * the backend's seed. start() logs in as manager and builds a fresh ConsumptionActivity before
 * each test. toPayMethods walks the two keypad steps and waits for a new order and the pay-method
 * panel, and password answers the pay-password dialog. Tests that swap a backend call handler save
 * the normal one and put it back in a finally block, so later tests see it.
 */
package com.tellavio.mobile.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ConsumptionActivity;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.ResetRechargePwdActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConsumptionTest extends PaymentScreens {
	/**
	 * The screen under test, rebuilt by start() before every test so no state carries over.
	 */
	ConsumptionActivity co;

	@Before
	public void start() throws Exception {
		loginAsManager("S001");
		ApiFacade.autoLogin = false;
		// setup() takes the activity through create, start and resume, so its views exist before
		// the test taps them.
		co = Robolectric.buildActivity(ConsumptionActivity.class).setup().get();
	}

	@Test
	public void cashSaleWithoutMember() throws Exception {
		// Before any order exists, the creditCard view does not accept taps.
		assertFalse(co.findViewById(R.id.creditCard).isClickable());
		pressKeys(co, "12.5");
		assertEquals("12.5", text(co, R.id.amountEditText));
		tapPastClickGuard(co, R.id.ok);
		assertEquals("请输入手机号", text(co, R.id.title_text_center));
		// null keeps the 12.5 already confirmed; an empty phone goes on as a sale with no member.
		toPayMethods(null, "");
		assertTrue(visible(co, R.id.selectPay));
		// The receivable is shown with two decimals, so 12.5 appears as ¥12.50.
		assertEquals("¥12.50", text(co, R.id.amountsReceivable));
		tapPastClickGuard(co, R.id.cash);
		assertTrue(waitDialog("交易成功!"));
		JSONObject order = lastOrder();
		assertEquals("SUCCESS", order.getString("status"));
		assertEquals("CASH", order.getString("payMethod"));
		// The order's channel field holds the cash amount, 12.50 here.
		assertEquals("12.50", order.getString("channel"));
		tapInDialog(R.id.btn_ok);
		// Confirming the success dialog brings the screen back to the amount step with an empty
		// field.
		assertEquals("请输入消费金额", text(co, R.id.title_text_center));
		assertTrue(visible(co, R.id.amountEditText));
		assertEquals("", text(co, R.id.amountEditText));
	}

	@Test
	public void memberSalePaidByRedEnvelopeAndBalance() throws Exception {
		// A member with balance 100.00, red packet 8.00 and pay password 123456. m is read again
		// at the end, after the app has changed the backend's record.
		JSONObject m = member("13700000011", "100.00", "8.00", "123456");
		toPayMethods("50", "13700000011");
		assertTrue(((CheckBox) co.findViewById(R.id.redenvelopepaysCheckbox)).isChecked());
		// The red envelope is applied first: 50 − 8 = 42 is both the card amount shown and what is
		// still receivable.
		assertEquals("¥8.00", text(co, R.id.redenvelopepays));
		assertEquals("¥42.00", text(co, R.id.cardsText));
		assertEquals("¥42.00", text(co, R.id.amountsReceivable));
		tapPastClickGuard(co, R.id.isCards);
		// A wrong password first: the dialog reports the attempts left and stays open for the
		// retry.
		password("654321");
		assertTrue(AppDriver.waitFor(() -> dialogText().contains("密码错误，还允许再输入4次"), WAIT));
		password("123456");
		assertTrue(AppDriver.waitFor(() -> ((CheckBox) co.findViewById(R.id.isCards)).isChecked(), WAIT));
		assertTrue(visible(co, R.id.directPaymentsButton));
		// The 100.00 balance covers the 42 left, so nothing is receivable and the direct-pay
		// button is shown.
		assertEquals("¥0.00", text(co, R.id.amountsReceivable));
		tapPastClickGuard(co, R.id.directPaymentsButton);
		assertTrue(waitDialog("交易成功!"));
		JSONObject order = lastOrder();
		assertEquals("SUCCESS", order.getString("status"));
		assertEquals("VIRTUALCARD&REDPACKET", order.getString("payMethod"));
		// The balance drops by 42, from 100.00 to 58.00, and the whole 8.00 red packet is spent.
		assertEquals("58.00", m.getString("balance"));
		assertEquals("0.00", m.getString("redPacket"));
	}

	/** Types the pay password into the open password dialog and confirms it. */
	void password(String pwd) {
		((EditText) view(lastShowingDialogWith(R.id.password), R.id.password)).setText(pwd);
		tapInDialog(R.id.btn_ok);
	}

	@Test
	public void cancelOrderBeforePayment() throws Exception {
		// Once the pay methods show, an order exists, so the cancel has a real order to act on.
		toPayMethods("20", "");
		JSONObject order = lastOrder();
		tapPastClickGuard(co, R.id.cancelOrder);
		// Success means both the toast and the return to the phone step.
		assertTrue(AppDriver.waitFor(() -> "已经取消订单!".equals(toast()) && visible(co, R.id.phoneEditText), WAIT));
		assertEquals("CANCEL", order.getString("status"));
		assertEquals("请输入手机号", text(co, R.id.title_text_center));

		// null keeps the amount of 20, so a new order is made for the same amount.
		toPayMethods(null, "");
		order = lastOrder();
		ApiFacade.cancelOrder(order.getString("id")); // cancelled meanwhile elsewhere: 7019
		tapPastClickGuard(co, R.id.cancelOrder);
		// An order already cancelled at the backend is reported to the user just like a fresh
		// cancel.
		assertTrue(AppDriver.waitFor(() -> "已经取消订单!".equals(toast()) && visible(co, R.id.phoneEditText), WAIT));

		toPayMethods(null, "");
		// The third order: once the card host holds a trade for it, the cancel is refused.
		assertCancelRefusedOnceSwiped(co);
	}

	@Test
	public void titleBackKeepsTheOpenOrderUntilItIsCancelled() throws Exception {
		// The normal payment handler is saved so the finally block can restore it even if an
		// assert fails.
		BackendServer.Call payment = AppDriver.backend().calls.get("order/payment");
		// Every payment submit now fails, so the screen offers to resubmit.
		AppDriver.backend().calls.put("order/payment", (req, s) -> BackendServer.fail("9999", "系统繁忙"));
		try {
			toPayMethods("20", "");
			tapPastClickGuard(co, R.id.cash);
			assertTrue(waitDialog("提交失败，是否重新提交？"));
		} finally {
			AppDriver.backend().calls.put("order/payment", payment);
		}
		// Declining the resubmit leaves the order open.
		tapInDialog(R.id.btn_cancel);
		tapPastClickGuard(co, R.id.title_iv_right);
		// While an order is open, the title's right button is refused and the pay-method panel
		// stays.
		assertEquals("请先取消订单!", toast());
		assertTrue(visible(co, R.id.selectPay));
		tapPastClickGuard(co, R.id.cancelOrder);
		assertTrue(AppDriver.waitFor(() -> "已经取消订单!".equals(toast()) && visible(co, R.id.phoneEditText), WAIT));
	}

	@Test
	public void resetPayPasswordFromThePasswordDialog() throws Exception {
		JSONObject m = member("13700000031", "100.00", "0.00", "123456");
		toPayMethods("50", "13700000031");
		tapPastClickGuard(co, R.id.isCards);
		// The forgot-password link in the password dialog opens the reset screen with the member's
		// phone filled in.
		tapInDialog(R.id.forgotPassword);
		Activity rp = AppDriver.next(co, WAIT);
		assertTrue(rp instanceof ResetRechargePwdActivity);
		assertEquals("13700000031", text(rp, R.id.userName));

		// A phone that is not one of this store's members is refused when a code is requested.
		type(rp, R.id.userName, "13700000002");
		tapPastClickGuard(rp, R.id.getCode);
		assertTrue(waitDialog("对不起，您不是本店储值卡会员"));
		tapInDialog(R.id.btn_ok);
		type(rp, R.id.userName, "13700000031");
		tapPastClickGuard(rp, R.id.getCode);
		assertTrue(waitToast("发送验证码成功!"));
		// After the code is sent, the code button turns into a countdown label.
		assertTrue(AppDriver.waitFor(() -> text(rp, R.id.getCode).endsWith("秒后点击获取"), WAIT));
		// The x prefix makes the code wrong, while the real code stays available from the member
		// record.
		type(rp, R.id.code, "x" + m.getString("smsCode"));
		type(rp, R.id.passWord, "654321");
		type(rp, R.id.rePassWord, "654321");
		tapPastClickGuard(rp, R.id.submit);
		assertTrue(waitDialog("验证码错误"));
		tapInDialog(R.id.btn_ok);
		type(rp, R.id.code, m.getString("smsCode"));
		tapPastClickGuard(rp, R.id.submit);
		assertTrue(waitToast("修改密码成功!"));
		assertTrue(rp.isFinishing());
		// The backend now holds the new pay password.
		assertEquals("654321", m.getString("payPassword"));
		// exitTimer is static on ParentActivity, so it is cancelled here rather than left to run
		// into later tests.
		ParentActivity.exitTimer.cancel();
	}

	@Test
	public void backFromResetReturnsToTheScreenThatOpenedIt() throws Exception {
		toPayMethods("50", "13700000001");
		tapPastClickGuard(co, R.id.isCards);
		tapInDialog(R.id.forgotPassword);
		Activity rp = AppDriver.next(co, WAIT);
		// Back is delivered straight to onKeyDown; the reset screen finishes and the consumption
		// screen is started again.
		rp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(rp.isFinishing());
		assertTrue(AppDriver.next(rp, WAIT) instanceof ConsumptionActivity);
	}

	@Test
	public void keypadAmountLimits() throws Exception {
		// OK on an empty amount only shows a toast.
		tapPastClickGuard(co, R.id.ok);
		assertEquals("输入的消费金额要大于零!", toast());
		// A lone dot is accepted as typed, but OK with it does not leave the amount step.
		pressKeys(co, ".");
		assertEquals(".", text(co, R.id.amountEditText));
		tapPastClickGuard(co, R.id.ok);
		assertEquals("请输入消费金额", text(co, R.id.title_text_center));
		// The field now holds .00, which is zero, so OK still stays on the amount step.
		pressKeys(co, "00");
		tapPastClickGuard(co, R.id.ok);
		assertEquals("请输入消费金额", text(co, R.id.title_text_center));
		clearAmount(co);
		// A leading zero is dropped, so the field stays empty.
		pressKeys(co, "0");
		assertEquals("", text(co, R.id.amountEditText));
		// Digits past the second decimal are ignored, so 1.234 becomes 1.23.
		pressKeys(co, "1.234");
		assertEquals("1.23", text(co, R.id.amountEditText));
		clearAmount(co);
		pressKeys(co, "123456789");
		// Toasts are reset so the check below sees only the toast from the tenth digit.
		ShadowToast.reset();
		// Nine digits is the limit: the tenth key is refused and the field keeps 123456789.
		pressKeys(co, "0");
		assertEquals("123456789", text(co, R.id.amountEditText));
		assertEquals("输入的消费金额过大!", toast());
	}

	@Test
	public void redEnvelopeAndBalanceReduceWhatIsLeft() throws Exception {
		// A balance of 30.00 is less than the 42 left after the 8.00 red packet.
		JSONObject m = member("13700000041", "30.00", "8.00", "123456");
		toPayMethods("50", "13700000041");
		assertEquals("¥30.00", text(co, R.id.cardsText));
		assertEquals("¥42.00", text(co, R.id.amountsReceivable));
		// Unticking the red envelope makes all 50 receivable; ticking it again brings back 42.
		tapPastClickGuard(co, R.id.redenvelopepaysCheckbox);
		assertEquals("¥50.00", text(co, R.id.amountsReceivable));
		tapPastClickGuard(co, R.id.redenvelopepaysCheckbox);
		tapPastClickGuard(co, R.id.isCards);
		password("123456");
		assertTrue(AppDriver.waitFor(() -> ((CheckBox) co.findViewById(R.id.isCards)).isChecked(), WAIT));
		// 50 − 8 − 30 = 12 is left to pay in cash.
		assertEquals("¥12.00", text(co, R.id.amountsReceivable));
		assertTrue(visible(co, R.id.selectPay));
		tapPastClickGuard(co, R.id.cash);
		assertTrue(waitDialog("交易成功!"));
		JSONObject order = lastOrder();
		// All three methods are joined with & in the order's payMethod.
		assertEquals("CASH&VIRTUALCARD&REDPACKET", order.getString("payMethod"));
		assertEquals("12.00", order.getString("channel"));
		assertEquals("0.00", m.getString("balance"));
		assertEquals("0.00", m.getString("redPacket"));
	}

	@Test
	public void anEmptyRedEnvelopeAmountLeavesItsBoxUnchecked() throws Exception {
		member("13700000044", "100.00", "8.00", "123456");
		BackendServer.Call create = AppDriver.backend().calls.get("order/create");
		// The order/create reply is rewritten to carry an empty rpAmount; the finally block puts
		// the normal handler back.
		AppDriver.backend().calls.put("order/create", (req, s) -> {
			JSONObject reply = create.answer(req, s);
			reply.getJSONObject("obj").put("rpAmount", "");
			return reply;
		});
		try {
			toPayMethods("50", "13700000044");
		} finally {
			AppDriver.backend().calls.put("order/create", create);
		}
		// With an empty red envelope amount nothing is deducted, so all 50 stays receivable.
		assertFalse(((CheckBox) co.findViewById(R.id.redenvelopepaysCheckbox)).isChecked());
		assertEquals("¥50.00", text(co, R.id.amountsReceivable));
	}

	@Test
	public void redCountFollowsTheLimitsFromLogin() throws Exception {
		pressKeys(co, "37.8");
		tapPastClickGuard(co, R.id.ok);
		// The red count follows the amount: 3 for 37.8, 5 for 100 and -- for 0.9.
		assertEquals("3", text(co, R.id.redText));
		// Before any order exists, the title's right button goes back to the amount step.
		tapPastClickGuard(co, R.id.title_iv_right);
		assertTrue(AppDriver.waitFor(() -> visible(co, R.id.amountEditText), WAIT));
		pressKeys(co, "100");
		tapPastClickGuard(co, R.id.ok);
		assertEquals("5", text(co, R.id.redText));
		tapPastClickGuard(co, R.id.title_iv_right);
		assertTrue(AppDriver.waitFor(() -> visible(co, R.id.amountEditText), WAIT));
		pressKeys(co, ".9");
		tapPastClickGuard(co, R.id.ok);
		assertEquals("--", text(co, R.id.redText));
	}

	@Test
	public void payPasswordAttemptsAreCountedAndLock() throws Exception {
		JSONObject m = member("13700000042", "100.00", "0.00", "123456");
		toPayMethods("10", "13700000042");
		tapPastClickGuard(co, R.id.isCards);
		// Four wrong passwords count the attempts left down from 4 to 1.
		for (int i = 1; i <= 4; i++) {
			password("000000");
			String left = "密码错误，还允许再输入" + (5 - i) + "次";
			assertTrue(AppDriver.waitFor(() -> dialogText().contains(left), WAIT));
		}
		// The fifth wrong password locks the dialog: the lock layout shows and the input layout
		// hides.
		password("000000");
		assertTrue(AppDriver.waitFor(() -> visibleIn(R.id.layout_lock) && !visibleIn(R.id.layout_input), WAIT));
		// The backend counted five errors and now refuses even the right password, with code 948.
		assertEquals(5, m.getInt("payPasswordErrors"));
		assertEquals("948", ApiFacade.checkPayPassword("13700000042", "123456").getCode());
		// After the lock, the balance is not selected.
		assertTrue(!((CheckBox) co.findViewById(R.id.isCards)).isChecked());
	}

	@Test
	public void tooManyWrongCodesAreRefused() throws Exception {
		JSONObject m = member("13700000043", "100.00", "0.00", "123456");
		// The reset screen is opened directly, with the extras the consumption screen passes to
		// it.
		Activity rp = Robolectric.buildActivity(ResetRechargePwdActivity.class, new Intent()
				.putExtra("which", "ConsumptionActivity").putExtra("phoneNum", "13700000043")).setup().get();
		tapPastClickGuard(rp, R.id.getCode);
		// Waits until the backend has stored a code on the member record.
		assertTrue(AppDriver.waitFor(() -> m.has("smsCode"), WAIT));
		type(rp, R.id.passWord, "654321");
		type(rp, R.id.rePassWord, "654321");
		// Three wrong codes: the first two are plain refusals, and the third hits the limit.
		for (int i = 1; i <= 3; i++) {
			type(rp, R.id.code, "x");
			tapPastClickGuard(rp, R.id.submit);
			String refused = i < 3 ? "验证码错误" : "验证码连续输错次数超限，今日暂停修改支付密码。";
			assertTrue(waitDialog(refused));
			tapInDialog(R.id.btn_ok);
		}
		// Past the limit, even the right code is refused and the password stays 123456.
		type(rp, R.id.code, m.getString("smsCode"));
		tapPastClickGuard(rp, R.id.submit);
		assertTrue(waitDialog("验证码连续输错次数超限，今日暂停修改支付密码。"));
		assertEquals("123456", m.getString("payPassword"));
		ParentActivity.exitTimer.cancel();
	}

	/** Amount (null: keep the one entered) and phone on the keypad, OK on each, until the pay methods show. */
	void toPayMethods(String amount, String phone) throws Exception {
		// null skips the amount step, for a screen that is already at the phone step.
		if (amount != null) {
			pressKeys(co, amount);
			tapPastClickGuard(co, R.id.ok);
		}
		// The order count is read before the phone is confirmed, so the wait only accepts an order
		// made by this call.
		int orders = orderCount();
		pressKeys(co, phone);
		tapPastClickGuard(co, R.id.ok);
		// The wait also requires no open dialog and the new title, so the taps that follow reach
		// the pay-method panel.
		assertTrue(AppDriver.waitFor(() -> orderCount() > orders && lastShowingDialog() == null
				&& "请选择付款方式".equals(text(co, R.id.title_text_center)), WAIT));
	}
}
