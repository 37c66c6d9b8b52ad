// 替身：代替讯飞语音 SDK（iFlytek MSC）的 com.iflytek.cloud.SpeechUtility。不连接语音云，只保存初始化参数。
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	private final String params;

	private SpeechUtility(String params) {
		this.params = params;
	}

	/**
	 * @param params 如 "appid=xxx"
	 */
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility(params);
	}
}
