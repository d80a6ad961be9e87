/*
 * Tests that the account screens reject bad input with a toast and send nothing.
 * inputValidatorPatterns calls InputValidator directly; the screen tests type into fields, tap,
 * and read the latest toast, one rule at a time in the order each screen checks them, so every
 * step fixes the previous error to reach the next check. Accounts come from the shared seed or are
 * added per test under phone numbers of their own.
 */
package com.tellavio.mobile.account;

import static com.tellavio.mobile.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ForgotPasswordActivity;
import com.tellavio.mobile.activity.PasswordActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.RegisterActivity;
import com.tellavio.mobile.util.InputValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The checks the account screens make before anything goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Test
	public void inputValidatorPatterns() {
		// Eleven digits pass with 138 and 199; an 11-digit number starting 128 fails, as do 10 or
		// 12 digits and a letter.
		assertTrue(InputValidator.isPhoneNumber("13800000001"));
		assertTrue(InputValidator.isMobileNumber("19912345678"));
		assertFalse(InputValidator.isPhoneNumber("12800000001"));
		assertFalse(InputValidator.isPhoneNumber("1380000000"));
		assertFalse(InputValidator.isPhoneNumber("138000000012"));
		assertFalse(InputValidator.matchesMobile("1380000000a"));

		// Six to ten digits pass; 5 or 11 digits fail, and so do letters.
		assertTrue(InputValidator.isValidPassword("123456"));
		assertTrue(InputValidator.isValidPassword("1234567890"));
		assertFalse(InputValidator.isValidPassword("12345"));
		assertFalse(InputValidator.isValidPassword("12345678901"));
		assertFalse(InputValidator.isValidPassword("abc123"));

		assertTrue(InputValidator.isBlank(" \t\u3000"));
		assertFalse(InputValidator.isBlank(" a "));

		// Any Latin letter or digit makes the text fail.
		assertTrue(InputValidator.isChineseText("新街口支行"));
		assertFalse(InputValidator.isChineseText("Xinjiekou"));
		assertFalse(InputValidator.isChineseText("一支行2"));
		// One character or a space inside fails.
		assertTrue(InputValidator.isChineseName("张三"));
		assertFalse(InputValidator.isChineseName("张"));
		assertFalse(InputValidator.isChineseName("张 三"));

		// 15 digits pass, as do 18 characters ending in X of either case; 16 characters, or an X
		// before the last place, fail.
		assertTrue(InputValidator.isIdCardNumber("330102900101123"));
		assertTrue(InputValidator.isIdCardNumber("33010219900101123X"));
		assertTrue(InputValidator.isIdCardNumber("33010219900101123x"));
		assertFalse(InputValidator.isIdCardNumber("3301021990010112"));
		assertFalse(InputValidator.isIdCardNumber("3301021990010112X3"));
	}

	@Test
	public void changePasswordChecksLengthsAndTheConfirmationBeforeSending() throws Exception {
		// This account is not added here, so it comes from the seed.
		assertTrue(logsIn("13900000002", "654321", "S001"));
		// Marks the log's length so the final check sees only what this test caused.
		int logged = consultedBackend().log.length();
		PasswordActivity p = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		tap(p, R.id.btn_update);
		assertEquals("密码不能为空", toast());
		type(p, R.id.et_old_password_1, "654");
		tap(p, R.id.btn_update);
		// A three-digit old password gets the length message.
		assertEquals("密码为4-8位数字，请重新输入", toast());
		type(p, R.id.et_old_password_1, "654321");
		type(p, R.id.et_new_password_1, "123456789");
		tap(p, R.id.btn_update);
		// Nine digits for the new password also fail, so this screen's range is 4 to 8 digits, not
		// isValidPassword's 6 to 10.
		assertEquals("密码为4-8位数字，请重新输入", toast());
		type(p, R.id.et_new_password_1, "1234");
		type(p, R.id.et_new_password_2, "4321");
		tap(p, R.id.btn_update);
		assertEquals("两次输入的新密码不一致，请重新输入", toast());
		// Gives any request the taps might have started 200 ms to reach the log.
		AppDriver.waitFor(() -> false, 200);
		assertFalse(consultedBackend().log.substring(logged).contains("password/change"));
	}

	@Test
	public void forgotPasswordChecksEachFieldAndWaitsForAShop() throws Exception {
		// Two shops, so the screen must ask which one before sending a code.
		account("13600000013", "1111", "S001", "S002");
		consultedBackend();
		ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		type(f, R.id.userName, "1360000001");
		tap(f, R.id.getCode);
		assertEquals("输入的手机号不正确", toast());
		type(f, R.id.userName, "13600000013");
		// Submit checks code, new password, repeat, match and then shop, each tap meeting the
		// next.
		tap(f, R.id.submit);
		assertEquals("请输入验证码!", toast());
		type(f, R.id.code, "123456");
		tap(f, R.id.submit);
		assertEquals("请输入新密码!", toast());
		type(f, R.id.passWord, "2222");
		tap(f, R.id.submit);
		assertEquals("请再次输入新密码!", toast());
		type(f, R.id.rePassWord, "3333");
		tap(f, R.id.submit);
		assertEquals("两次输入的密码不一致!", toast());
		type(f, R.id.rePassWord, "2222");
		tap(f, R.id.submit);
		// Every field is filled, yet no shop was chosen because no code was requested.
		assertEquals("请选择店铺", toast());

		// For a multi-shop account getCode opens a shop list dialog and shows the change-shop
		// link.
		tap(f, R.id.getCode);
		assertTrue(AppDriver.waitFor(() -> lastShowingDialog() != null && lastShowingDialog().findViewById(R.id.appList) != null, WAIT));
		assertEquals(View.VISIBLE, f.findViewById(R.id.changeShopNo).getVisibility());
		ListView shops = lastShowingDialog().findViewById(R.id.appList);
		// populateItems makes the ListView build its rows under Robolectric, so texts and
		// getChildAt see them.
		shadowOf(shops).populateItems();
		assertEquals("一号店 | 二号店 |", AppDriver.texts(shops));
		// Confirming with nothing ticked leaves the shop empty and sends no SMS.
		lastShowingDialog().findViewById(R.id.addAppBtn).performClick();
		idle();
		assertEquals("", text(f, R.id.shopName));
		assertNull(smsCode("13600000013", "CASHIER_FIND_PSWD"));

		tap(f, R.id.changeShopNo);
		shops = lastShowingDialog().findViewById(R.id.appList);
		shadowOf(shops).populateItems();
		// Row 1 is the second shop.
		shops.getChildAt(1).findViewById(R.id.appCheckBox).performClick();
		lastShowingDialog().findViewById(R.id.addAppBtn).performClick();
		// With a shop chosen the code goes out.
		assertTrue(waitToast("发送验证码成功!"));
		assertEquals("二号店", text(f, R.id.shopName));
		assertNotNull(smsCode("13600000013", "CASHIER_FIND_PSWD"));
		// Cancels the static timer the screen started, so it does not run into later tests.
		ForgotPasswordActivity.exitTimer.cancel();
	}

	@Test
	public void forgotPasswordForgetsTheShopOfTheEarlierNumber() throws Exception {
		// One shop, so the code goes out without a shop dialog.
		account("13600000015", "1111", "S001");
		ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		type(f, R.id.userName, "13600000015");
		tap(f, R.id.getCode);
		assertTrue(waitToast("发送验证码成功!"));
		// An unknown number must clear the shop picked for the earlier one, so submit asks for a
		// shop again.
		type(f, R.id.userName, "13600000099");
		tap(f, R.id.getCode);
		assertTrue(waitToast("发送失败,没有该手机号的信息!"));
		type(f, R.id.code, "123456");
		type(f, R.id.passWord, "2222");
		type(f, R.id.rePassWord, "2222");
		tap(f, R.id.submit);
		assertEquals("请选择店铺", toast());
		ForgotPasswordActivity.exitTimer.cancel();
	}

	@Test
	public void registerStepsCheckTheirFieldsInOrder() throws Exception {
		// Registration needs only the consult, no account.
		consultedBackend();
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		tap(r, R.id.btn_get_code);
		assertEquals("账号不能为空", toast());
		type(r, R.id.edit_account, "2350000002");
		tap(r, R.id.btn_next1);
		// Ten digits starting with 2 fail the format check on btn_next1.
		assertEquals("手机号不合法，请重新输入", toast());
		type(r, R.id.edit_account, "13500000022");
		tap(r, R.id.btn_next1);
		assertEquals("密码不能为空", toast());
		// Letters in matching passwords meet the format check before the match check.
		type(r, R.id.edit_pwd, "12ab56");
		type(r, R.id.edit_pwd2, "12ab56");
		tap(r, R.id.btn_next1);
		assertEquals("密码格式不正确，请输入6-10位数字", toast());
		type(r, R.id.edit_pwd, "123456");
		tap(r, R.id.btn_next1);
		assertEquals("两次输入密码不同，请重新输入", toast());
		type(r, R.id.edit_pwd2, "123456");
		tap(r, R.id.btn_next1);
		assertEquals("验证码不能为空", toast());
		// layout1 still showing means the screen stays on step one.
		assertEquals(View.VISIBLE, r.findViewById(R.id.layout1).getVisibility());

		// btn_next2 and btn_next3 run their own checks even while step one shows.
		tap(r, R.id.btn_next2);
		assertEquals("请选择行业类别", toast());
		tap(r, R.id.btn_next3);
		assertEquals("请选择开户行省份", toast());
		// type writes into any TextView, so the picked fields are set as text.
		type(r, R.id.txt_deposit_bank_province, "江苏省");
		type(r, R.id.txt_deposit_bank_city, "南京市");
		type(r, R.id.txt_bank_name, "建设银行");
		type(r, R.id.edit_deposit_bank_branch, "Xinjiekou");
		tap(r, R.id.btn_next3);
		assertEquals("支行信息只能为汉字", toast());
		type(r, R.id.edit_deposit_bank_branch, "新街口支行");
		type(r, R.id.edit_householder_name, "张");
		tap(r, R.id.btn_next3);
		assertEquals("请输入完整的中文名", toast());
		type(r, R.id.edit_householder_name, "Zhang");
		tap(r, R.id.btn_next3);
		assertEquals("请输入中文户主姓名", toast());
		type(r, R.id.edit_householder_name, "张三丰");
		type(r, R.id.edit_ID_card, "3301021990010112");
		tap(r, R.id.btn_next3);
		assertEquals("身份证号不合法，请重新输入", toast());
		type(r, R.id.edit_ID_card, "33010219900101123X");
		// Eleven digits fail and twelve pass, the lower end of 12 to 19.
		type(r, R.id.edit_bank_card_accout, "62220212345");
		tap(r, R.id.btn_next3);
		assertEquals("银行卡号为12-19位数字", toast());
		type(r, R.id.edit_bank_card_accout, "622202123456");
		tap(r, R.id.btn_next3);
		// Every earlier field passes, reaching the POS serial check.
		assertEquals("请输入POS背面机具号", toast());
	}
}
