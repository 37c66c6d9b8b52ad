// 替身：代替 xUtils 2 的 com.lidroid.xutils.http.ResponseInfo（成功响应，result 为响应体）。
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	/** 响应体（UTF-8 文本，已 trim） */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
