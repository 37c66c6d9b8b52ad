// 替身：代替 xUtils 2 的 com.lidroid.xutils.exception.HttpException（请求失败时交给 onFailure 的异常）。
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
