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

@RunWith(RobolectricTestRunner.class)
public class ConsumptionTest extends PaymentScreens {
	ConsumptionActivity co;

	@Before
	public void start() throws Exception {
		login();
		ApiFacade.autoLogin = false;
		co = Robolectric.buildActivity(ConsumptionActivity.class).setup().get();
	}

	@Test
	public void cashSaleWithoutMember() throws Exception {
		assertFalse(co.findViewById(R.id.creditCard).isClickable());
		keys(co, "12.5");
		assertEquals("12.5", text(co, R.id.amountEditText));
		tap(co, R.id.ok);
		assertEquals("请输入手机号", text(co, R.id.title_text_center));
		toPayMethods(null, "");
		assertTrue(visible(co, R.id.selectPay));
		assertEquals("¥12.50", text(co, R.id.amountsReceivable));
		tap(co, R.id.cash);
		assertTrue(waitDialog("交易成功!"));
		JSONObject order = lastOrder();
		assertEquals("SUCCESS", order.getString("status"));
		assertEquals("CASH", order.getString("payMethod"));
		assertEquals("12.50", order.getString("channel"));
		tapDialog(R.id.btn_ok);
		assertEquals("请输入消费金额", text(co, R.id.title_text_center));
		assertTrue(visible(co, R.id.amountEditText));
		assertEquals("", text(co, R.id.amountEditText));
	}

	@Test
	public void memberSalePaidByRedEnvelopeAndBalance() throws Exception {
		JSONObject m = member("13700000011", "100.00", "8.00", "123456");
		toPayMethods("50", "13700000011");
		assertTrue(((CheckBox) co.findViewById(R.id.redenvelopepaysCheckbox)).isChecked());
		assertEquals("¥8.00", text(co, R.id.redenvelopepays));
		assertEquals("¥42.00", text(co, R.id.cardsText));
		assertEquals("¥42.00", text(co, R.id.amountsReceivable));
		tap(co, R.id.isCards);
		password("654321");
		assertTrue(AppDriver.waitFor(() -> dialogText().contains("密码错误，还允许再输入4次"), WAIT));
		password("123456");
		assertTrue(AppDriver.waitFor(() -> ((CheckBox) co.findViewById(R.id.isCards)).isChecked(), WAIT));
		assertTrue(visible(co, R.id.directPaymentsButton));
		assertEquals("¥0.00", text(co, R.id.amountsReceivable));
		tap(co, R.id.directPaymentsButton);
		assertTrue(waitDialog("交易成功!"));
		JSONObject order = lastOrder();
		assertEquals("SUCCESS", order.getString("status"));
		assertEquals("VIRTUALCARD&REDPACKET", order.getString("payMethod"));
		assertEquals("58.00", m.getString("balance"));
		assertEquals("0.00", m.getString("redPacket"));
	}

	/** Types the pay password into the open password dialog and confirms it. */
	void password(String pwd) {
		((EditText) dialogWith(R.id.password).getWindow().findViewById(R.id.password)).setText(pwd);
		tapDialog(R.id.btn_ok);
	}

	@Test
	public void cancelOrderBeforePayment() throws Exception {
		toPayMethods("20", "");
		JSONObject order = lastOrder();
		tap(co, R.id.cancelOrder);
		assertTrue(AppDriver.waitFor(() -> "已经取消订单!".equals(toast()) && visible(co, R.id.phoneEditText), WAIT));
		assertEquals("CANCEL", order.getString("status"));
		assertEquals("请输入手机号", text(co, R.id.title_text_center));

		toPayMethods(null, "");
		order = lastOrder();
		ApiFacade.sendByDate(order.getString("id")); // cancelled meanwhile elsewhere: 7019
		tap(co, R.id.cancelOrder);
		assertTrue(AppDriver.waitFor(() -> "已经取消订单!".equals(toast()) && visible(co, R.id.phoneEditText), WAIT));

		toPayMethods(null, "");
		order = lastOrder();
		saleAtHost(order);
		tap(co, R.id.cancelOrder);
		assertTrue(waitDialog("该订单已刷卡,请先完成支付"));
		assertEquals("INIT", order.getString("status"));
	}

	@Test
	public void resetPayPasswordFromThePasswordDialog() throws Exception {
		JSONObject m = member("13700000031", "100.00", "0.00", "123456");
		toPayMethods("50", "13700000031");
		tap(co, R.id.isCards);
		tapDialog(R.id.forgotPassword);
		Activity rp = AppDriver.next(co, WAIT);
		assertTrue(rp instanceof ResetRechargePwdActivity);
		assertEquals("13700000031", text(rp, R.id.userName));

		((EditText) rp.findViewById(R.id.userName)).setText("13700000002");
		tap(rp, R.id.getCode);
		assertTrue(waitDialog("对不起，您不是本店储值卡会员"));
		tapDialog(R.id.btn_ok);
		((EditText) rp.findViewById(R.id.userName)).setText("13700000031");
		tap(rp, R.id.getCode);
		assertTrue(AppDriver.waitFor(() -> "发送验证码成功!".equals(toast()), WAIT));
		assertTrue(AppDriver.waitFor(() -> text(rp, R.id.getCode).endsWith("秒后点击获取"), WAIT));
		((EditText) rp.findViewById(R.id.code)).setText("x" + m.getString("smsCode"));
		((EditText) rp.findViewById(R.id.passWord)).setText("654321");
		((EditText) rp.findViewById(R.id.rePassWord)).setText("654321");
		tap(rp, R.id.submit);
		assertTrue(waitDialog("验证码错误"));
		tapDialog(R.id.btn_ok);
		((EditText) rp.findViewById(R.id.code)).setText(m.getString("smsCode"));
		tap(rp, R.id.submit);
		assertTrue(AppDriver.waitFor(() -> "修改密码成功!".equals(toast()), WAIT));
		assertTrue(rp.isFinishing());
		assertEquals("654321", m.getString("payPassword"));
		ParentActivity.exitTimer.cancel();
	}

	@Test
	public void backFromResetReturnsToTheScreenThatOpenedIt() throws Exception {
		toPayMethods("50", "13700000001");
		tap(co, R.id.isCards);
		tapDialog(R.id.forgotPassword);
		Activity rp = AppDriver.next(co, WAIT);
		rp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(rp.isFinishing());
		assertTrue(AppDriver.next(rp, WAIT) instanceof ConsumptionActivity);
	}

	@Test
	public void keypadAmountLimits() throws Exception {
		tap(co, R.id.ok);
		assertEquals("输入的消费金额要大于零!", toast());
		keys(co, ".");
		assertEquals(".", text(co, R.id.amountEditText));
		tap(co, R.id.ok);
		assertEquals("请输入消费金额", text(co, R.id.title_text_center));
		keys(co, "00");
		tap(co, R.id.ok);
		assertEquals("请输入消费金额", text(co, R.id.title_text_center));
		clearAmount();
		keys(co, "0");
		assertEquals("", text(co, R.id.amountEditText));
		keys(co, "1.234");
		assertEquals("1.23", text(co, R.id.amountEditText));
		clearAmount();
		keys(co, "123456789");
		ShadowToast.reset();
		keys(co, "0");
		assertEquals("123456789", text(co, R.id.amountEditText));
		assertEquals("输入的消费金额过大!", toast());
	}

	@Test
	public void redEnvelopeAndBalanceReduceWhatIsLeft() throws Exception {
		JSONObject m = member("13700000041", "30.00", "8.00", "123456");
		toPayMethods("50", "13700000041");
		assertEquals("¥30.00", text(co, R.id.cardsText));
		assertEquals("¥42.00", text(co, R.id.amountsReceivable));
		tap(co, R.id.redenvelopepaysCheckbox);
		assertEquals("¥50.00", text(co, R.id.amountsReceivable));
		tap(co, R.id.redenvelopepaysCheckbox);
		tap(co, R.id.isCards);
		password("123456");
		assertTrue(AppDriver.waitFor(() -> ((CheckBox) co.findViewById(R.id.isCards)).isChecked(), WAIT));
		assertEquals("¥12.00", text(co, R.id.amountsReceivable));
		assertTrue(visible(co, R.id.selectPay));
		tap(co, R.id.cash);
		assertTrue(waitDialog("交易成功!"));
		JSONObject order = lastOrder();
		assertEquals("CASH&VIRTUALCARD&REDPACKET", order.getString("payMethod"));
		assertEquals("12.00", order.getString("channel"));
		assertEquals("0.00", m.getString("balance"));
		assertEquals("0.00", m.getString("redPacket"));
	}

	@Test
	public void redCountFollowsTheLimitsFromLogin() throws Exception {
		keys(co, "37.8");
		tap(co, R.id.ok);
		assertEquals("3", text(co, R.id.redText));
		tap(co, R.id.title_iv_right);
		AppDriver.waitFor(() -> visible(co, R.id.amountEditText), WAIT);
		keys(co, "100");
		tap(co, R.id.ok);
		assertEquals("5", text(co, R.id.redText));
		tap(co, R.id.title_iv_right);
		AppDriver.waitFor(() -> visible(co, R.id.amountEditText), WAIT);
		keys(co, ".9");
		tap(co, R.id.ok);
		assertEquals("--", text(co, R.id.redText));
	}

	@Test
	public void payPasswordAttemptsAreCountedAndLock() throws Exception {
		JSONObject m = member("13700000042", "100.00", "0.00", "123456");
		toPayMethods("10", "13700000042");
		tap(co, R.id.isCards);
		for (int i = 1; i <= 4; i++) {
			password("000000");
			String left = "密码错误，还允许再输入" + (5 - i) + "次";
			assertTrue(AppDriver.waitFor(() -> dialogText().contains(left), WAIT));
		}
		password("000000");
		assertTrue(AppDriver.waitFor(() -> visibleIn(R.id.layout_lock) && !visibleIn(R.id.layout_input), WAIT));
		assertEquals(5, m.getInt("payPasswordErrors"));
		assertEquals("948", ApiFacade.checkPayPassword("13700000042", "123456").getCode());
		assertTrue(!((CheckBox) co.findViewById(R.id.isCards)).isChecked());
	}

	@Test
	public void tooManyWrongCodesAreRefused() throws Exception {
		JSONObject m = member("13700000043", "100.00", "0.00", "123456");
		Activity rp = Robolectric.buildActivity(ResetRechargePwdActivity.class, new Intent()
				.putExtra("which", "ConsumptionActivity").putExtra("phoneNum", "13700000043")).setup().get();
		tap(rp, R.id.getCode);
		assertTrue(AppDriver.waitFor(() -> m.has("smsCode"), WAIT));
		((EditText) rp.findViewById(R.id.passWord)).setText("654321");
		((EditText) rp.findViewById(R.id.rePassWord)).setText("654321");
		for (int i = 1; i <= 3; i++) {
			((EditText) rp.findViewById(R.id.code)).setText("x");
			tap(rp, R.id.submit);
			String refused = i < 3 ? "验证码错误" : "验证码连续输错次数超限，今日暂停修改支付密码。";
			assertTrue(waitDialog(refused));
			tapDialog(R.id.btn_ok);
		}
		((EditText) rp.findViewById(R.id.code)).setText(m.getString("smsCode"));
		tap(rp, R.id.submit);
		assertTrue(waitDialog("验证码连续输错次数超限，今日暂停修改支付密码。"));
		assertEquals("123456", m.getString("payPassword"));
		ParentActivity.exitTimer.cancel();
	}

	void clearAmount() {
		while (text(co, R.id.amountEditText).length() > 0) {
			co.findViewById(R.id.key10View).performClick();
		}
	}

	/** Amount (null: keep the one entered) and phone on the keypad, OK on each, until the pay methods show. */
	void toPayMethods(String amount, String phone) throws Exception {
		if (amount != null) {
			keys(co, amount);
			tap(co, R.id.ok);
		}
		int orders = orderCount();
		keys(co, phone);
		tap(co, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> orderCount() > orders && dialog() == null
				&& "请选择付款方式".equals(text(co, R.id.title_text_center)), WAIT));
	}
}
