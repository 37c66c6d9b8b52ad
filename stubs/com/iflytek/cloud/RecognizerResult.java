// 替身：代替讯飞语音 SDK（iFlytek MSC）的 com.iflytek.cloud.RecognizerResult（JSON 格式的听写结果）。
package com.iflytek.cloud;

public class RecognizerResult {
	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
