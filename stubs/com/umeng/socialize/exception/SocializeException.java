// 替身：代替友盟社会化组件的 com.umeng.socialize.exception.SocializeException。
package com.umeng.socialize.exception;

/**
 * 第三方登录失败时交给监听器的异常
 */
public class SocializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SocializeException(String message) {
		super(message);
	}
}
