/*
 * Builds server request URLs from a base address that the debug settings can override, and creates
 * JSON request parameters. init must run before getUrl, because the override is read through the
 * stored context.
 */
package com.melrelio.figure.share.util;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.http.RequestParams;

/**
 * 服务器接口地址
 */
public class Url {
	/** DebugActivity 中默认显示的服务器地址 */
	private static final String DEFAULT_SERVER = "http://203.0.113.1/";

	private static Context mContext;

	/**
	 * 由 CmtApplication 在启动时传入应用 Context，用来读取调试设置中保存的服务器地址
	 */
	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * 服务器地址加上相对路径（原样拼接，路径中的 %s/%d 由调用者再格式化）。
	 * 服务器地址优先取调试设置中保存的地址（Cache.getDebugServer），没有则用默认地址。
	 */
	public static String getUrl(String path) {
		// Read on every call, so a changed debug server takes effect on the next request without a
		// restart.
		String server = Cache.getDebugServer(mContext);
		if (TextUtils.isEmpty(server)) {
			server = DEFAULT_SERVER;
		}
		return server + path;
	}

	/**
	 * 每次返回新的请求参数，请求体为 UTF-8 编码的 JSON（调用者再 setBodyEntity）
	 */
	public static RequestParams getParams() {
		RequestParams params = new RequestParams("utf-8");
		params.addHeader("Content-Type", "application/json; charset=utf-8");
		return params;
	}
}
