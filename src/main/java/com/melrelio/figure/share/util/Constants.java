/*
 * Holds shared string keys: two platform tags, the Intent extra keys and action for image editing,
 * the terms page address, and the flags for a set or unset favorite or like state.
 */
package com.melrelio.figure.share.util;

public class Constants {
	public static final String QQ = "QQ";
	public static final String SINA_WEIBO = "SinaWb";

	public static final String IMAGE_ID_EXTRA_DATA = "id";
	public static final String WIDTH_EXTRA_DATA = "width";
	public static final String HEIGHT_EXTRA_DATA = "height";
	public static final String USER_ID_EXTRA_DATA = "user_id";
	public static final String USER_NAME_EXTRA_DATA = "name";
	public static final String IMAGE_EDIT_ACTION = "com.melrelio.figure.share.IMAGE_EDIT";
	/**
	 * The flags are the strings "1" and "0", so compare them with equals.
	 */
	public static final String HAS_FAVORITE_OR_GOOD = "1";
	public static final String UN_FAVORITE_OR_GOOD = "0";
	public static final String TERMS_URL = "http://www.app-vendor.example/app/tx/copyright.html";
}
