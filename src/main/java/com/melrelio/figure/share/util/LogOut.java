/*
 * Logging helpers that write to the system log only in debug builds, with "Cmt" as the tag when
 * none is given.
 */
package com.melrelio.figure.share.util;

import android.util.Log;

import com.melrelio.figure.share.BuildConfig;

/**
 * 日志输出，只在调试版本中输出
 */
public class LogOut {
	public static final boolean DEBUG = BuildConfig.DEBUG;

	private static final String TAG = "Cmt";

	public static void d(String msg) {
		if (DEBUG) {
			// String.valueOf turns a null message into "null", so Log never receives null.
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (DEBUG) {
			Log.e(tag, String.valueOf(msg), tr);
		}
	}
}
