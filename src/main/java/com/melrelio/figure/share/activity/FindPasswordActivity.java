/*
 * Lets a user reset a password by phone number. The user requests an SMS code, then submits the
 * code with a new password typed twice. Requesting a code checks the phone number, sends the SMS
 * request and starts a 60-second countdown on the button, run by the handler and runnable calling
 * update once a second. A failed request or a status "1" reply stops the countdown and restores
 * the button. Submitting checks the fields, posts a JSON FindPassword body and closes the screen
 * on status "0". Both replies are read by stripping quotes and splitting on a colon into a status
 * and an optional message.
 */
package com.melrelio.figure.share.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.StringUtil;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.LoadingDialog;
import com.melrelio.figure.share.widget.NetWorkSettingsDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;

public class FindPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText mPhoneNumber;
	private EditText mValidation;
	private EditText mNewPassword;
	private EditText mConfirmNewPassword;

	private Button mGetValidation;

	private Button mSubmit;

	private LoadingDialog mDialog;
	
	/**
	 * Seconds left before the verification button can be pressed again. update() resets it to 60
	 * when it reaches 0, and a failed request resets it when it stops the countdown.
	 */
	private int time = 60;
	
	/**
	 * Both live on the main thread, so each countdown tick can update the button directly.
	 */
	private final Handler handler = new Handler();

	private Runnable runnable = new Runnable() {
		public void run() {
			update();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.find_password_view);

		initView();
		initListener();

		mDialog = new LoadingDialog(this);
	}

	private void initView() {
		mGetValidation = (Button) findViewById(R.id.find_password_view_get_validation);

		mSubmit = (Button) findViewById(R.id.find_password_view_submit);

		mPhoneNumber = (EditText) findViewById(R.id.find_password_view_number);
		mValidation = (EditText) findViewById(R.id.find_password_view_validation);
		mNewPassword = (EditText) findViewById(R.id.find_password_view_password);
		mConfirmNewPassword = (EditText) findViewById(R.id.find_password_view_confirm_password);

		mName.setTextColor(getResources().getColor(R.color.red_text_color));
		mName.setText(R.string.find_password_view_name_text);
	}

	private void initListener() {
		mGetValidation.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_password_view_get_validation:
			String userPhoneNumber = mPhoneNumber.getText().toString().trim();
			if (!StringUtil.isMobilePhoneNumber(userPhoneNumber)) {
				CustomToast.showToast(this, R.string.phone_number_error_text,
						Toast.LENGTH_LONG);
			} else {
				// getSmsCode returns as soon as the request is queued, so the countdown starts
				// before any reply arrives.
				if(getSmsCode()){
					getVerifyCode();
				}
			}
			break;
		case R.id.find_password_view_submit:
			// Only submit checks the network first; requesting a code does not.
			if (!Util.isNetworkAvailable(this)) {
				NetWorkSettingsDialog.getInstance().show(false);
			} else {
				submit();
			}
			break;
		case R.id.title_left_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	private boolean getSmsCode() {
		String phone = mPhoneNumber.getText().toString().trim();

		HttpUtil http = new HttpUtil(this);

		// The request path is the send-SMS path followed by the phone number and "/1".
		HttpHandler<String> httpHandler = http.send(HttpRequest.HttpMethod.GET,
				Url.getUrl("api/Account/SendSms/") + phone + "/1",
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {

						if(!mGetValidation.isClickable()){
							mGetValidation.setClickable(false);
						}
						
						// Stops any pending tick and restores the button so the user can ask
						// again.
						handler.removeCallbacks(runnable);
						time = 60;
						mGetValidation.setClickable(true);
						mGetValidation
								.setBackgroundResource(R.drawable.bg_btn);
						mGetValidation.setText(R.string.regist_view_get_validation_text);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogOut.d(responseInfo.result);
						// A body of "\"1:text\"" becomes ["1","text"]. Status "1" resets the
						// countdown and shows the text, or a fallback when there is none; any
						// other status leaves the countdown running.
						String[] info = responseInfo.result.replaceAll("\"",
								"").split(":");
						if ("1".equals(info[0])) {
							handler.removeCallbacks(runnable);
							time = 60;
							mGetValidation.setClickable(true);
							mGetValidation.setBackgroundResource(R.drawable.bg_btn);
							mGetValidation.setText(R.string.regist_view_get_validation_text);
							
							if(info.length>1){
								CustomToast.showToast(FindPasswordActivity.this, info[1], Toast.LENGTH_LONG);
							}else{
								CustomToast.showToast(FindPasswordActivity.this, "获取验证码失败！", Toast.LENGTH_LONG);
							}
						} 
					}
				});
		return httpHandler != null;
	}

	private void update() {

		// The first tick shows "(60s)" and drops time to 59. The last visible tick shows "(1s)"
		// and leaves 0, so the following tick restores the button and resets time to 60.
		if (time <= 0) {
			mGetValidation.setClickable(true);
			mGetValidation.setBackgroundResource(R.drawable.bg_btn);
			mGetValidation.setText(R.string.regist_view_get_validation_text);
			handler.removeCallbacks(runnable);
			time = 60;
		} else {
			mGetValidation.setText("(" + time + "s)");
			mGetValidation.setBackgroundResource(R.drawable.bg_btn_gray_bg);
			// Removing before posting keeps at most one tick pending.
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 1000);
			time--;
		}
	}

	private void getVerifyCode() {
		// The button stays unclickable while the countdown runs, so a second press cannot start
		// another countdown.
		if (mGetValidation.isClickable()) {
			mGetValidation.setClickable(false);
			handler.postDelayed(runnable, 1000);
			
		}
	}

	private void submit() {

		String phoneNumber = mPhoneNumber.getText().toString().trim();
		String smsCode = mValidation.getText().toString();
		String password = mNewPassword.getText().toString();
		String confirm = mConfirmNewPassword.getText().toString();

		// Passwords must be 6 to 16 ASCII letters or digits.
		String passwordRegex = "^[A-Za-z\\d]{6,16}$";

		// Checks run in order and only the first failing one shows a toast.
		if (!StringUtil.isMobilePhoneNumber(phoneNumber)) {
			CustomToast.showToast(this, R.string.phone_number_error_text,
					Toast.LENGTH_LONG);
		} else if (TextUtils.isEmpty(smsCode)) {
			CustomToast.showToast(this, R.string.verify_sms_code_error_text,
					Toast.LENGTH_LONG);
		} else if (!Pattern.matches(passwordRegex, password)) {
			CustomToast.showToast(this, R.string.password_error_text,
					Toast.LENGTH_LONG);
		} else if (!password.equals(confirm)) {
			CustomToast.showToast(this, R.string.confirm_password_error_text,
					Toast.LENGTH_LONG);
		} else {
			mDialog.showLoadingDialog();

			HttpUtil http = new HttpUtil(this);
			RequestParams params = Url.getParams();

			// Gson turns the field names Mobile, SmsVerifyCode and NewPassword into the JSON keys
			// of the body.
			FindPassword findPassword = new FindPassword();

			try {
				findPassword.Mobile = phoneNumber;
				findPassword.SmsVerifyCode = smsCode;
				findPassword.NewPassword = password;

				Gson gson = new Gson();
				String json = gson.toJson(findPassword);

				params.setBodyEntity(new StringEntity(json, "utf-8"));

				http.send(HttpRequest.HttpMethod.POST,
						Url.getUrl("api/Account/ForgetPassword"), params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error, String msg) {
								error.printStackTrace();
								CustomToast.showToast(FindPasswordActivity.this,
										"找回密码失败！", Toast.LENGTH_LONG);
								mDialog.dismissLoadingDialog();
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								mDialog.dismissLoadingDialog();
								String[] info = responseInfo.result.replaceAll(
										"\"", "").split(":");
								// Status "0" means success; otherwise the server's message is
								// shown if present, else a fallback text.
								if ("0".equals(info[0])) {
									CustomToast.showToast(
											FindPasswordActivity.this, "找回密码成功！", Toast.LENGTH_LONG);
									finish();
								} else if (info.length > 1) {
									CustomToast.showToast(
											FindPasswordActivity.this, info[1],
											Toast.LENGTH_LONG);
								} else {
									CustomToast.showToast(
											FindPasswordActivity.this, "找回密码失败！",
											Toast.LENGTH_LONG);
								}

							}
						});

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending tick so update does not run after the screen is gone.
		handler.removeCallbacks(runnable);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On a touch down, the keyboard is hidden when Util.isShouldHideInput says so, and the
		// event is then dispatched normally.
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

		// Other events go to the window first and fall back to onTouchEvent if it does not consume
		// them.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Request body for the password reset; its field names become the JSON keys.
	 */
	public class FindPassword {
		public String Mobile;
		public String SmsVerifyCode;
		public String NewPassword;
	}

}
