// 替身：代替讯飞语音 SDK（iFlytek MSC）的 com.iflytek.cloud.SpeechError（听写错误：错误码和中文描述）。
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final String description;

	public SpeechError(int errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
		this.description = description;
	}

	/**
	 * @param withCode 是否在描述后附上错误码
	 */
	public String getPlainDescription(boolean withCode) {
		return withCode ? description + "(错误码:" + errorCode + ")" : description;
	}
}
