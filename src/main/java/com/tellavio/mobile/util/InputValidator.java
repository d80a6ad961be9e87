/*
 * Regex checks for form input in which each method compiles its pattern on every call and requires
 * the whole string to match. The is-prefixed methods only delegate, and a null input throws
 * NullPointerException.
 */
package com.tellavio.mobile.util;

import android.graphics.drawable.Drawable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {

	static Drawable drawable = null;
	
	public static boolean matchesMobile(String input){
		// Accepts eleven digits that start with 1 and then 3 to 9, so 13812345678 passes and
		// 12812345678 fails.
		Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
		Matcher m = p.matcher(input);
		return m.matches();
		
	}

	public static boolean matchesPassword(String input){
		// Accepts digits only, 6 to 10 of them, so any letter fails.
		Pattern p = Pattern.compile("^\\d{6,10}$");
		Matcher m = p.matcher(input);
		return m.matches();
		
	}

	/**
	 * 去除两种匹配内容后是否为空
	 */
	public static Boolean isEmptyAfterReplacing(String input) {
		input = input.replaceAll("\\s", "");
		input = input.replaceAll("\\u3000", "");
		Boolean isTrue = false;
		if (input.length() == 0) {
			isTrue = true;
		}
		return isTrue;
	}
	
	public static Boolean matchesChinese(String input){
		// Accepts only the CJK ideograph range U+4E00 to U+9FA5, so digits, Latin letters and
		// spaces fail.
		Pattern p = Pattern.compile("^[\\u4e00-\\u9fa5]+$");
		Matcher m = p.matcher(input);
		return m.matches();
		
	}

	public static boolean matchesChineseName(String input){
		Pattern p = Pattern.compile("^[\\u4e00-\\u9fa5]{2,}$");
		Matcher m = p.matcher(input);
		return m.matches();
		
	}

	public static boolean matchesIdCard(String input){
		// Accepts either 15 digits, or 17 digits followed by a digit, X or x; only length and
		// characters are checked.
		Pattern p = Pattern.compile("^(\\d{15}|\\d{17}[\\dXx])$");
		Matcher m = p.matcher(input);
		return m.matches();
		
	}

	public static boolean isPhoneNumber(String input) {
		return matchesMobile(input);
	}

	public static boolean isMobileNumber(String input) {
		return matchesMobile(input);
	}

	public static boolean isValidPassword(String input) {
		return matchesPassword(input);
	}

	public static boolean isBlank(String input) {
		return isEmptyAfterReplacing(input);
	}

	public static boolean isChineseText(String input) {
		return matchesChinese(input);
	}

	public static boolean isChineseName(String input) {
		return matchesChineseName(input);
	}

	public static boolean isIdCardNumber(String input) {
		return matchesIdCard(input);
	}
}
