package com.tellavio.mobile.util;

import android.graphics.drawable.Drawable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {

	static Drawable drawable = null;
	
	public static boolean matchesPatternA(String input){
		Pattern p = Pattern.compile("");
		Matcher m = p.matcher(input);
		return m.matches();
		
	}

	public static boolean matchesPatternB(String input){
		Pattern p = Pattern.compile("");
		Matcher m = p.matcher(input);
		return m.matches();
		
	}

	/**
	 * 去除两种匹配内容后是否为空
	 */
	public static Boolean isEmptyAfterReplacing(String input) {
		input = input.replaceAll("", "");
		input = input.replaceAll("", "");
		Boolean isTrue = false;
		if (input.length() == 0) {
			isTrue = true;
		}
		return isTrue;
	}
	
	public static Boolean matchesPatternD(String input){
		Pattern p = Pattern.compile("");
		Matcher m = p.matcher(input);
		return m.matches();
		
	}

	public static boolean matchesPatternE(String input){
		Pattern p = Pattern.compile("");
		Matcher m = p.matcher(input);
		return m.matches();
		
	}

	public static boolean matchesPatternF(String input){
		Pattern p = Pattern.compile("");
		Matcher m = p.matcher(input);
		return m.matches();
		
	}
}
