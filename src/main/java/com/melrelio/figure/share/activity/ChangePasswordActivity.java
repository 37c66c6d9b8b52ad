/*
 * Lets the signed-in user change their password. submit checks the three fields and, if they pass,
 * sends the user id and the encoded old and new passwords as path segments of a GET request, then
 * closes on a reply of true. The submit button checks the network first and shows the settings
 * dialog instead when offline. Touching outside the focused field hides the soft keyboard.
 */
package com.melrelio.figure.share.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.NetWorkSettingsDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.regex.Pattern;

/**
 * 修改密码Activity
 */
public class ChangePasswordActivity extends BaseActivity implements OnClickListener {
	private Button mSubmit;
	private EditText mOldPassword;
	private EditText mNewPassword;
	private EditText mConfirmNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_view);
		initView();
	}

	private void initView() {
		mSubmit = (Button) findViewById(R.id.change_password_view_submit);
		mOldPassword = (EditText) findViewById(R.id.change_password_view_old_password);
		mNewPassword = (EditText) findViewById(R.id.change_password_password);
		mConfirmNewPassword = (EditText) findViewById(R.id.change_password_view_confirm_password);
		// mName and mLeftBtn come from the base class and exist only because setContentView ran
		// first in onCreate.
		mName.setTextColor(getResources().getColor(R.color.red_text_color));
		mName.setText(R.string.title_name_change_password_text);
		mSubmit.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		case R.id.change_password_view_submit:
			if (!Util.isNetworkAvailable(this)) {
				NetWorkSettingsDialog.getInstance().show(false);
				return;
			}
			submit();

			break;
		}
	}

	private void submit() {
		String oldPasswor = mOldPassword.getText().toString();
		String newPasswor = mNewPassword.getText().toString();
		String confirmNewPassword = mConfirmNewPassword.getText().toString();
		// Letters and digits only, 6 to 16 long: abc123 passes, while abc12 (five characters) and
		// abc_123 fail.
		String passwordRegex = "^[A-Za-z\\d]{6,16}$";
		// The checks run in order and stop at the first failure, so only one message is shown. The
		// old password is only checked for being empty, not against the pattern.
		if (TextUtils.isEmpty(oldPasswor)) {
			CustomToast.showToast(this, "旧密码不能为空！", Toast.LENGTH_LONG);
			return;
		}
		if (TextUtils.isEmpty(newPasswor)) {
			CustomToast.showToast(this, "新密码不能为空！", Toast.LENGTH_LONG);
			return;
		}
		if (!Pattern.matches(passwordRegex, newPasswor)) {
			CustomToast.showToast(this, R.string.password_error_text, Toast.LENGTH_LONG);
			return;
		}
		if (!newPasswor.equals(confirmNewPassword)) {
			CustomToast.showToast(this, R.string.confirm_password_error_text, Toast.LENGTH_LONG);
			return;
		}
		if (oldPasswor.equals(newPasswor)) {
			CustomToast.showToast(this, "原始密码与新密码一致！", Toast.LENGTH_LONG);
			return;
		}
		try {
			// Uri.encode escapes characters that would break the path. The regex already limits
			// the new password to letters and digits, but the old one can hold anything.
			String url = String.format(Url.getUrl("api/Account/ChangePassword/%s/%s/%s"),CmtApplication.getUserId(this), Uri.encode(oldPasswor), Uri.encode(newPasswor));
			HttpUtil http = new HttpUtil(this);
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException exception, String message) {
					exception.printStackTrace();
					CustomToast.showToast(ChangePasswordActivity.this, "修改失败！", Toast.LENGTH_LONG);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// Any body other than the exact text true, including an error reply, is
					// reported as a wrong old password.
					if ("true".equals(responseInfo.result)) {
						CustomToast.showToast(ChangePasswordActivity.this, "修改成功！", Toast.LENGTH_LONG);
						finish();
					} else {
						CustomToast.showToast(ChangePasswordActivity.this, "修改失败，请检查旧密码！",
								Toast.LENGTH_LONG);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, the keyboard is hidden when Util.isShouldHideInput returns true for the
		// focused view, and then dispatch goes on as usual.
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
		// Other actions go to the window first and fall back to onTouchEvent when nothing there
		// consumes them.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);

	}
}
