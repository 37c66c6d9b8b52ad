// 替身：代替讯飞语音 SDK（iFlytek MSC）的 com.iflytek.cloud.SpeechUtility。不连接语音云，初始化什么也不做。
package com.iflytek.cloud;

import android.content.Context;

/**
 * createUtility returns nothing here, while iFlytek's returns the SpeechUtility instance.
 */
public class SpeechUtility {

	/**
	 * @param params 如 "appid=xxx"
	 */
	public static void createUtility(Context context, String params) {
	}
}
