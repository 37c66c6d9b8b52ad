// 替身：代替讯飞语音 SDK（iFlytek MSC）的 com.iflytek.cloud.SpeechRecognizer（无界面语音听写）。
// 不录音、不连语音云：startListening 弹出与 RecognizerDialog 相同的文字输入框代替麦克风。
package com.iflytek.cloud;

import android.content.Context;

import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

public class SpeechRecognizer {
	private final Context context;
	private RecognizerDialog prompt;

	private SpeechRecognizer(Context context) {
		this.context = context;
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		listener.onInit(0);
		return new SpeechRecognizer(context);
	}

	/**
	 * 听写参数（引擎、语言、端点等）对输入框没有意义，不保存
	 */
	public void setParameter(String key, String value) {
	}

	/**
	 * @return 0 表示成功
	 */
	public int startListening(final RecognizerListener listener) {
		cancel();
		prompt = new RecognizerDialog(context, null);
		// Unlike iFlytek's recognizer, this never calls onVolumeChanged or onEvent, and it calls
		// onEndOfSpeech only just before onResult.
		prompt.setListener(new RecognizerDialogListener() {
			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				listener.onEndOfSpeech();
				listener.onResult(results, isLast);
			}

			@Override
			public void onError(SpeechError error) {
				listener.onError(error);
			}
		});
		prompt.show();
		listener.onBeginOfSpeech();
		return 0;
	}

	/**
	 * 取消本次听写，不回调
	 */
	public void cancel() {
		if (prompt != null) {
			prompt.dismiss();
			prompt = null;
		}
	}

	public void destroy() {
		cancel();
	}
}
