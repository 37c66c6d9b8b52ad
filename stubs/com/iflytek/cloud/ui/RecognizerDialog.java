// 替身：代替讯飞语音 SDK（iFlytek MSC）的 com.iflytek.cloud.ui.RecognizerDialog（带界面的语音听写）。
// 不录音、不连语音云：对话框里的输入框代替麦克风，“确定”后把输入的文字按听写 JSON 结果格式交给监听器。
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognizerDialog extends Dialog {
	/** 未检测到语音（输入为空） */
	private static final int ERROR_NO_SPEECH = 20007;
	/** 用户取消 */
	private static final int ERROR_USER_CANCELLED = 10131;

	private final EditText input;
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, InitListener initListener) {
		super(context);
		setTitle("语音输入");

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);

		TextView hint = new TextView(context);
		hint.setText("请输入要说的话");
		root.addView(hint);

		input = new EditText(context);
		root.addView(input);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(context);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		Button ok = new Button(context);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String words = input.getText().toString();
				dismiss();
				if (words.trim().length() == 0) {
					listener.onError(new SpeechError(ERROR_NO_SPEECH, "未检测到语音"));
				} else {
					// All the words arrive in one onResult call with isLast true. iFlytek's dialog
					// can split a result over several calls, with isLast true only on the last.
					listener.onResult(new RecognizerResult(toResultJson(words)), true);
				}
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		buttons.addView(cancel, lp);
		buttons.addView(ok, new LinearLayout.LayoutParams(lp));
		root.addView(buttons);
		setContentView(root);

		// 取消按钮和返回键都算用户取消
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onError(new SpeechError(ERROR_USER_CANCELLED, "用户取消"));
			}
		});

		if (initListener != null) {
			initListener.onInit(0);
		}
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * 每次显示清空上次的输入
	 */
	@Override
	public void show() {
		input.setText("");
		super.show();
	}

	/**
	 * 听写结果 JSON：{"sn":1,"ls":true,"ws":[{"cw":[{"w":"..."}]}]}
	 */
	private static String toResultJson(String words) {
		try {
			JSONObject cw = new JSONObject().put("w", words);
			JSONObject ws = new JSONObject().put("cw", new JSONArray().put(cw));
			return new JSONObject().put("sn", 1).put("ls", true)
					.put("ws", new JSONArray().put(ws)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
