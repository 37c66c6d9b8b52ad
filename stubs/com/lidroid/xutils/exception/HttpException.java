// 替身：代替 xUtils 2 的 com.lidroid.xutils.exception.HttpException（请求失败时交给 onFailure 的异常）。
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	/** HTTP 状态码；没有响应（如网络异常）时为 0 */
	private final int exceptionCode;

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
		this.exceptionCode = 0;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
