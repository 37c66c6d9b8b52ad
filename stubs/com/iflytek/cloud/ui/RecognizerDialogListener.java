// 替身：代替讯飞语音 SDK（iFlytek MSC）的 com.iflytek.cloud.ui.RecognizerDialogListener（听写对话框回调）。
package com.iflytek.cloud.ui;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

public interface RecognizerDialogListener {
	void onResult(RecognizerResult results, boolean isLast);

	void onError(SpeechError error);
}
