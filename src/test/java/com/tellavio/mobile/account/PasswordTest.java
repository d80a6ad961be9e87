/*
 * Exercises password changes end to end. Each test creates its own account with account(...) and
 * proves the effect by logging in again: the old password must then fail and the new one succeed.
 * A wrong old password or a wrong SMS code leaves the screen open behind a dialog, which is
 * dismissed before the retry. The forgotten-password path reads the code the server sent with
 * smsCode, and first submits a code that is sure to differ from it.
 */
package com.tellavio.mobile.account;

import static com.tellavio.mobile.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ForgotPasswordActivity;
import com.tellavio.mobile.activity.LoginActivity;
import com.tellavio.mobile.activity.PasswordActivity;
import com.tellavio.mobile.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Changing the password (Setting's row) and setting a new one with an SMS code (from login). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	@Test
	public void changingThePasswordMakesTheNextLoginNeedTheNewOne() throws Exception {
		// Each test has its own account, so a changed password cannot break other tests that log
		// in with the shared accounts.
		account("13600000011", "1234", "S001");
		assertTrue(logsIn("13600000011", "1234", "S001"));
		PasswordActivity p = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		type(p, R.id.et_old_password_1, "9999");
		type(p, R.id.et_new_password_1, "5678");
		type(p, R.id.et_new_password_2, "5678");
		tap(p, R.id.btn_update);
		waitDialog("原密码错误");
		lastShowingDialog().dismiss();

		// Only the old password is retyped; the two new ones are still in their fields from the
		// first attempt.
		type(p, R.id.et_old_password_1, "1234");
		tap(p, R.id.btn_update);
		assertTrue(waitToast("修改密码成功"));
		assertTrue(p.isFinishing());
		assertFalse(logsIn("13600000011", "1234", "S001"));
		assertTrue(logsIn("13600000011", "5678", "S001"));
	}

	@Test
	public void aChangeWithNoReplyShowsTheNetworkError() throws Exception {
		account("13600000014", "1234", "S001");
		assertTrue(logsIn("13600000014", "1234", "S001"));
		PasswordActivity p = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		type(p, R.id.et_old_password_1, "1234");
		type(p, R.id.et_new_password_1, "5678");
		type(p, R.id.et_new_password_2, "5678");
		whileNoSessionOpens(() -> {
			tap(p, R.id.btn_update);
			waitDialog(p.getString(R.string.network_fail));
			return null;
		});
		assertFalse(p.isFinishing());
	}

	@Test
	public void forgotPasswordSetsANewOneWithTheSmsCode() throws Exception {
		account("13600000012", "1111", "S002");
		consultedBackend();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(login, R.id.forgotPassword);
		ForgotPasswordActivity f = (ForgotPasswordActivity) AppDriver.next(login, WAIT);
		type(f, R.id.userName, "13600000012");
		tap(f, R.id.getCode);
		assertTrue(waitToast("发送验证码成功!"));
		assertEquals("二号店", text(f, R.id.shopName));
		// After a code is sent, the button shows a seconds countdown and cannot be clicked until
		// the countdown ends.
		assertTrue(AppDriver.waitFor(() -> text(f, R.id.getCode).endsWith("秒后点击获取"), WAIT));
		assertFalse(f.findViewById(R.id.getCode).isClickable());
		String code = smsCode("13600000012", "CASHIER_FIND_PSWD");
		assertNotNull(code);

		// The wrong code can never match: it is 111111 when the real code is 000000, and 000000
		// otherwise.
		type(f, R.id.code, code.equals("000000") ? "111111" : "000000");
		type(f, R.id.passWord, "2222");
		type(f, R.id.rePassWord, "2222");
		tap(f, R.id.submit);
		waitDialog("验证码错误");
		lastShowingDialog().dismiss();

		type(f, R.id.code, code);
		tap(f, R.id.submit);
		assertTrue(waitToast("修改密码成功!"));
		assertTrue(f.isFinishing());
		f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(logsIn("13600000012", "1111", "S002"));
		// Logging in with the new password proves that the server stored the value set through the
		// SMS code.
		assertTrue(logsIn("13600000012", "2222", "S002"));
	}
}
