/*
 * A feedback form. The submit button wraps the typed text and the current user id in a Feedback
 * object, serialises it to JSON with Gson and posts it as a UTF-8 body. A reply of exactly true
 * closes the screen. Any other reply, or a failed request, shows an error toast and keeps the text
 * for another try. Touching outside the focused field hides the soft keyboard, as on the password
 * screen.
 */
package com.melrelio.figure.share.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.Feedback;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * 反馈Activity
 */
public class FeedbackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_view);
		initView();
	}

	/**
	 * Assigned in initView, which onCreate calls right after setContentView, so they are ready
	 * before any click.
	 */
	private Button mSubmit;
	private EditText mInput;

	private void initView() {
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mName.setText(R.string.settings_view_feedback_text);
		mName.setTextColor(getResources().getColor(R.color.red_text_color));
		mInput = (EditText) findViewById(R.id.feedback_view_input);
		mSubmit = (Button) findViewById(R.id.feedback_view_submit);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = mInput.getText().toString();
				// Trimming only decides whether the text is empty: two spaces are rejected, while
				// " hi " is sent with its spaces intact.
				if (!TextUtils.isEmpty(content.trim())) {
					Feedback info = new Feedback();
					info.Body = content;
					info.CreatorId = CmtApplication.getUserId(getApplicationContext());
					send(info);
				} else {
					CustomToast.showToast(FeedbackActivity.this, "反馈信息不能为空！", Toast.LENGTH_LONG);
				}
			}
		});
	}

	private void send(Feedback info) {
		HttpUtil http = new HttpUtil(this);
		// The params come from Url.getParams, and the JSON body is attached to them rather than
		// sent as form fields.
		RequestParams params = Url.getParams();
		Gson gson = new Gson();
		String json = gson.toJson(info);
		try {
			params.setBodyEntity(new StringEntity(json, "utf-8"));
			http.send(HttpRequest.HttpMethod.POST, Url.getUrl("api/System/Feedback"), params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception, String message) {
							exception.printStackTrace();
							CustomToast.showToast(FeedbackActivity.this, "反馈失败！", Toast.LENGTH_LONG);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if ("true".equals(responseInfo.result)) {
								CustomToast.showToast(FeedbackActivity.this, "反馈成功！", Toast.LENGTH_LONG);
								finish();
							} else {
								CustomToast.showToast(FeedbackActivity.this, "反馈失败！", Toast.LENGTH_LONG);
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
			// StringEntity throws this for an unknown charset; in that case nothing is sent and no
			// toast is shown.
			e.printStackTrace();
		}

	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, the focused field loses the keyboard when Util.isShouldHideInput returns
		// true. Other actions go to the window and then to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (Util.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);

	}
}
