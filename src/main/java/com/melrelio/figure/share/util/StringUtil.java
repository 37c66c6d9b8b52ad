/*
 * Checks input strings against a mobile number pattern and an email pattern; null input is always
 * rejected.
 */
package com.melrelio.figure.share.util;

import java.util.regex.Pattern;

/**
 * 输入格式校验
 */
public class StringUtil {
	/** 手机号码：1 开头，第二位 3-9，共 11 位数字 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/** 邮箱地址 */
	private static final Pattern MAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isMobilePhoneNumber(String number) {
		return number != null && MOBILE.matcher(number).matches();
	}

	public static boolean isRightMailAddr(String mail) {
		return mail != null && MAIL.matcher(mail).matches();
	}
}
