/*
 * Shows a toast from either a string or a string resource, with the caller's duration.
 */
package com.melrelio.figure.share.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息
 */
public class CustomToast {

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}
}
