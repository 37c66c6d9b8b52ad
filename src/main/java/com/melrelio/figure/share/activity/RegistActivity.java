/*
 * Runs phone-number sign-up in two on-screen steps. Step one requests an SMS code, which disables
 * the code button and runs a one-second countdown through handler, runnable and update(); step two
 * checks the code, and a success reply swaps the code layout for the account-details layout.
 * Submit validates user name, email, password, confirmation and the agreement flag in that order,
 * then POSTs the account as JSON. A successful reply stores the user, broadcasts a login action
 * and closes the screen. Any failed code request or check stops the countdown and restores the
 * button.
 */
package com.melrelio.figure.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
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
import org.json.JSONException;
import org.json.JSONStringer;

public class RegistActivity extends BaseActivity implements View.OnClickListener {
    private Button mGetValidation;
    private Button mNext;
    private Button mSubmit;
    private EditText mPhoneNumber;
    private EditText mValidation;
    private EditText mUserName;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private ImageView mAgreementCheck;
    private TextView mAgreement;
    /**
     * Starts checked; each tap on the checkbox image flips it, and submit is refused while it is
     * false.
     */
    private boolean mIsAgreementChecked = true;
    
    /**
     * Second step, shown only after verifySmsCode gets a "0" status.
     */
    private LinearLayout mInputInfoLayout;
    /**
     * First step (phone number and code), hidden once the code is verified.
     */
    private LinearLayout mGetValidationLayout;
    
    private LoadingDialog mLoadingDialog;
    
    /**
     * Countdown seconds before the code button can be used again. update() puts it back to 60 when
     * it reaches zero, and a failed request puts it back when it stops the countdown.
     */
    private int time = 60;
    /**
     * Created during activity construction, so it posts runnable to the main thread where update()
     * may touch views.
     */
    private final Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_view);
        initView();
        mLoadingDialog = new LoadingDialog(this);
    }
    
    private void initView() {
        mGetValidationLayout = (LinearLayout) findViewById(R.id.regist_view_get_validation_layout);
        mInputInfoLayout = (LinearLayout) findViewById(R.id.regist_view_input_info_layout);
        
        mGetValidation = (Button) findViewById(R.id.regist_view_get_validation);
        mNext = (Button) findViewById(R.id.regist_view_next);
        mSubmit = (Button) findViewById(R.id.regist_view_submit);
        mPhoneNumber = (EditText) findViewById(R.id.regist_view_number);
        mValidation = (EditText) findViewById(R.id.regist_view_validation);
        mUserName = (EditText) findViewById(R.id.regist_view_username);
        mEmail = (EditText) findViewById(R.id.regist_view_email);
        mPassword = (EditText) findViewById(R.id.regist_view_password);
        mConfirmPassword = (EditText) findViewById(R.id.regist_view_confirm_password);
        mAgreementCheck = (ImageView) findViewById(R.id.regist_view_agreement_checkbox);
        mAgreement = (TextView) findViewById(R.id.regist_view_agreement_text);
        
        mGetValidation.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
        
        mLeftBtn.setOnClickListener(this);
        
        mName.setText(R.string.phone_regist_text);
        
        mAgreementCheck.setOnClickListener(this);
        mAgreement.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.regist_view_get_validation:
            if (!StringUtil.isMobilePhoneNumber(mPhoneNumber.getText().toString().trim())) {
                CustomToast.showToast(this, R.string.phone_number_error_text, Toast.LENGTH_LONG);
            } else {
                // getSmsCode returns true when the request was handed off, so the countdown starts
                // right away; its callbacks later stop the countdown again if the server refuses
                // or the request fails.
                if (getSmsCode()) {
                    getVerifyCode();
                }
            }
            break;
        case R.id.regist_view_next:
            if (!StringUtil.isMobilePhoneNumber(mPhoneNumber.getText().toString().trim())) {
                CustomToast.showToast(this, R.string.phone_number_error_text, Toast.LENGTH_LONG);
            } else if (TextUtils.isEmpty(mValidation.getText().toString())) {
                CustomToast.showToast(this, R.string.verify_sms_code_error_text, Toast.LENGTH_LONG);
            } else if (!Util.isNetworkAvailable(this)) {
                NetWorkSettingsDialog.getInstance().show(false);
            } else {
                mLoadingDialog.showLoadingDialog();
                verifySmsCode();
            }
            break;
        case R.id.regist_view_submit:
            String userName = mUserName.getText().toString();
            String email = mEmail.getText().toString();
            String password = mPassword.getText().toString();
            String confirmPassword = mConfirmPassword.getText().toString();
            // 6 to 16 ASCII letters or digits only, e.g. "abc123" passes, "abc12" (5 chars) and
            // "abc_123" (underscore) fail.
            String passwordRegex = "^[A-Za-z\\d]{6,16}$";
            // Checks run in order and only the first failure is reported, so one tap shows at most
            // one toast.
            if (!isRightUserName(userName)) {
                // isRightUserName has already shown the error
            } else if (!StringUtil.isRightMailAddr(email)) {
                // 邮箱错误
                CustomToast.showToast(this, R.string.email_error_text, Toast.LENGTH_LONG);
            } else if (!Pattern.matches(passwordRegex, password)) {
                // 密码错误
                CustomToast.showToast(this, R.string.password_error_text, Toast.LENGTH_LONG);
            } else if (!password.equals(confirmPassword)) {
                // 确认密码错误
                CustomToast.showToast(this, R.string.confirm_password_error_text, Toast.LENGTH_LONG);
            } else if (!mIsAgreementChecked) {
                CustomToast.showToast(this, R.string.regist_view_agreement_error_text, Toast.LENGTH_LONG);
            } else if (!Util.isNetworkAvailable(this)) {
                NetWorkSettingsDialog.getInstance().show(false);
            } else {
                mLoadingDialog.showLoadingDialog();
                regist();
            }
            
            break;
        case R.id.title_left_btn:
            finish();
            break;
        case R.id.regist_view_agreement_checkbox:
            // The drawable shown is the new state: unchecking shows the _def image, checking shows
            // the _sel image.
            if (mIsAgreementChecked) {
                mAgreementCheck.setImageResource(R.drawable.icon_checkbox_square_def);
            } else {
                mAgreementCheck.setImageResource(R.drawable.icon_checkbox_square_sel);
            }
            mIsAgreementChecked = !mIsAgreementChecked;
            break;
        case R.id.regist_view_agreement_text:
            startActivity(new Intent(this, ServiceTermsActivity.class));
            break;
        default:
            break;
        }
    }
    
    /**
     * 
     * @Title: getSmsCode
     * @Description: 获取短信验证码
     * @param: @return
     * @return: boolean
     * @throws
     */
    private boolean getSmsCode() {
        // Trimmed so stray spaces do not end up in the URL path.
        String phone = mPhoneNumber.getText().toString().trim();
        HttpUtil http = new HttpUtil(this);
        // The phone number and a trailing "/0" are appended as path segments to the SendSms
        // endpoint.
        HttpHandler<String> httpHandler = http.send(HttpRequest.HttpMethod.GET,
                Url.getUrl("api/Account/SendSms/") + phone + "/0",
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        arg0.printStackTrace();
                        CustomToast.showToast(RegistActivity.this, "获取失败！", Toast.LENGTH_LONG);
                        // Restores the button to its idle state: drops any pending tick, resets
                        // time to 60, re-enables it and restores its background and label; the
                        // same block appears in the rejection branch and in verifySmsCode's
                        // failure callback.
                        if (!mGetValidation.isClickable()) {
                            mGetValidation.setClickable(false);
                        }
                        handler.removeCallbacks(runnable);
                        time = 60;
                        mGetValidation.setClickable(true);
                        mGetValidation.setBackgroundResource(R.drawable.bg_btn);
                        mGetValidation.setText(R.string.regist_view_get_validation_text);
                    }
                    
                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        Log.d("BXG", arg0.result);
                        // Quotes are stripped and the rest split on ':', so a body like "\"1:bad
                        // number\"" becomes ["1", "bad number"]; only status "0" counts as sent.
                        String[] resp = arg0.result.replaceAll("\"", "").split(":");
                        if (resp.length <= 0 || !"0".equals(resp[0])) {
                            // 获取验证码失败
                            if (!mGetValidation.isClickable()) {
                                mGetValidation.setClickable(false);
                            }
                            handler.removeCallbacks(runnable);
                            time = 60;
                            mGetValidation.setClickable(true);
                            mGetValidation.setBackgroundResource(R.drawable.bg_btn);
                            mGetValidation.setText(R.string.regist_view_get_validation_text);
                            // The text after the first ':' is shown as the server's message when
                            // present; without it the reset is silent.
                            if (resp.length > 1) {
                                CustomToast.showToast(RegistActivity.this, resp[1], Toast.LENGTH_LONG);
                            }
                        }
                    }
                });
        // Reports only whether send returned a handler, not whether the SMS was sent; the result
        // arrives later in the callbacks.
        return httpHandler != null;
    }
    
    private void update() {
        // Ticks once per second, showing the count then decrementing: the first tick shows
        // "(60s)", the sixtieth shows "(1s)" and sets time to 0, and the sixty-first restores the
        // button, so it stays disabled about 61 seconds.
        if (time <= 0) {
            mGetValidation.setClickable(true);
            mGetValidation.setBackgroundResource(R.drawable.bg_btn);
            mGetValidation.setText(R.string.regist_view_get_validation_text);
            handler.removeCallbacks(runnable);
            time = 60;
        } else {
            mGetValidation.setText("(" + time + "s)");
            mGetValidation.setBackgroundResource(R.drawable.bg_btn_gray_bg);
            // Removing before re-posting keeps at most one pending tick, so an extra update() call
            // cannot speed the countdown up.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
            time--;
        }
    }
    
    /**
     * 
     * @Title: getVerifyCode
     * @Description: 倒时获取验证码
     * @param:
     * @return: void
     * @throws
     */
    private void getVerifyCode() {
        // Clickability is the guard against a second countdown: once cleared, repeat taps do not
        // post another tick until update() or a failure callback re-enables the button.
        if (mGetValidation.isClickable()) {
            mGetValidation.setClickable(false);
            handler.postDelayed(runnable, 1000);
        }
    }
    
    /**
     * 
     * @Title: regist
     * @Description: 注册
     * @param:
     * @return: void
     * @throws
     */
    private void regist() {
        try {
            // 获取数据
            String userName = mUserName.getText().toString();
            String password = mPassword.getText().toString();
            String email = mEmail.getText().toString();
            String phoneNumber = mPhoneNumber.getText().toString();
            // 封装数据
            String requst = new JSONStringer().object().key("UserName").value(userName).key("Email").value(email)
                    .key("Password").value(password).key("PhoneNumber").value(phoneNumber).endObject().toString();
            RequestParams params = Url.getParams();
            try {
                // The JSON goes as a UTF-8 string body on the params from Url.getParams.
                params.setBodyEntity(new StringEntity(requst, "utf-8"));
                // 发送请求
                HttpUtil http = new HttpUtil(this);
                http.send(HttpRequest.HttpMethod.POST, Url.getUrl("api/Account/Register"), params,
                        new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        Log.d("BXG", "error : " + arg1);
                        mLoadingDialog.dismissLoadingDialog();
                        arg0.printStackTrace();
                        CustomToast.showToast(RegistActivity.this, "注册出错！！", Toast.LENGTH_LONG);
                    }
                    
                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        Log.d("BXG", arg0.result);
                        // The loading dialog shown by onClick is dismissed on every reply, success
                        // or failure.
                        mLoadingDialog.dismissLoadingDialog();
                        // Bodies "null" and "{}" are treated as a server error before any parsing.
                        if ("null".equals(arg0.result) || "{}".equals(arg0.result)) {
                            CustomToast.showToast(RegistActivity.this, "服务器错误，没有获取到登录信息！", Toast.LENGTH_LONG);
                        } else {
                            try {
                                Gson gson = new Gson();
                                LoginUser user = gson.fromJson(arg0.result, LoginUser.class);
                                // A non-empty Id means success; otherwise ErrMsg is shown if
                                // present, else a generic failure toast.
                                if (!TextUtils.isEmpty(user.Id)) {
                                    CmtApplication.SaveLoginUser(RegistActivity.this, user);
                                    Intent intent = new Intent();
                                    // Broadcasts the LOGIN action with "registed" true to any
                                    // registered receiver, after the user has been saved.
                                    intent.setAction("com.melrelio.figure.share.LOGIN");
                                    intent.putExtra("registed", true);
                                    sendBroadcast(intent);
                                    CustomToast.showToast(RegistActivity.this, "注册成功！", Toast.LENGTH_LONG);
                                    finish();
                                } else if (!TextUtils.isEmpty(user.ErrMsg)) {
                                    CustomToast.showToast(RegistActivity.this, user.ErrMsg, Toast.LENGTH_LONG);
                                } else {
                                    CustomToast.showToast(RegistActivity.this, "注册失败！", Toast.LENGTH_LONG);
                                }
                            } catch (Exception e) {
                                CustomToast.showToast(RegistActivity.this, R.string.data_parse_error_text,
                                        Toast.LENGTH_LONG);
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 
     * @Title: verifySmsCode
     * @Description: 验证短信验证码
     * @param:
     * @return: void
     * @throws
     */
    private void verifySmsCode() {
        String phone = mPhoneNumber.getText().toString().trim();
        HttpUtil http = new HttpUtil(this);
        // Phone number and entered code become the last two path segments of the SmsVerify
        // endpoint.
        http.send(HttpRequest.HttpMethod.GET,
                Url.getUrl("api/Account/SmsVerify/") + phone + "/" + mValidation.getText().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        mLoadingDialog.dismissLoadingDialog();
                        if (!mGetValidation.isClickable()) {
                            mGetValidation.setClickable(false);
                        }
                        handler.removeCallbacks(runnable);
                        time = 60;
                        mGetValidation.setClickable(true);
                        mGetValidation.setBackgroundResource(R.drawable.bg_btn);
                        mGetValidation.setText(R.string.regist_view_get_validation_text);
                        CustomToast.showToast(RegistActivity.this, "验证失败！", Toast.LENGTH_LONG);
                    }
                    
                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        Log.d("BXG", arg0.result);
                        mLoadingDialog.dismissLoadingDialog();
                        // Same reply format as getSmsCode: quotes stripped, split on ':', status
                        // first.
                        String[] resp = arg0.result.replaceAll("\"", "").split(":");
                        // Status "0" moves the screen to step two; other statuses leave step one
                        // visible and show the message if one follows the ':'.
                        if (resp.length > 0 && "0".equals(resp[0])) {
                            mGetValidationLayout.setVisibility(View.GONE);
                            mInputInfoLayout.setVisibility(View.VISIBLE);
                        } else if (resp.length > 1) {
                            CustomToast.showToast(RegistActivity.this, resp[1], Toast.LENGTH_LONG);
                        }
                    }
                });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending countdown tick so update() does not run against this activity's views
        // after it is destroyed.
        handler.removeCallbacks(runnable);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isSuper = false;
        // On ACTION_DOWN the keyboard is hidden when Util.isShouldHideInput says so, and the touch
        // is then dispatched normally. Other actions go to the window first, and reach the
        // activity's own onTouchEvent only if the window does not consume them.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (Util.isShouldHideInput(v, ev)) {
                
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            isSuper = super.dispatchTouchEvent(ev);
        } else {
            isSuper = getWindow().superDispatchTouchEvent(ev) ? true : onTouchEvent(ev);
        }
        return isSuper;
    }
    
    /**
     * @Description: 判断输入是否是正确的用户名（汉字，英文数字下划线）
     * @param: @param userName
     * @param: @return
     * @return: boolean
     * @throws
     */
    private boolean isRightUserName(String userName) {
        boolean result = false;
        // chineseRegex matches CJK unified and compatibility ideographs. wordRegex is Java's \w,
        // which is ASCII letters, digits and underscore only.
        String chineseRegex = "[\\u4E00-\\u9FA5\\uF900-\\uFA2D]";
        String wordRegex = "[\\w]";
        // countH counts ideographs, countE counts ASCII letters, digits and underscores.
        int countH = 0;
        int countE = 0;
        char[] arrChar = userName.toCharArray();
        String[] arrStr = new String[arrChar.length];
        for (int i = 0; i < arrChar.length; i++) {
            arrStr[i] = String.valueOf(arrChar[i]);
        }
        // The first character outside both classes shows the error and returns false at once, e.g.
        // "ab-c" stops at '-'.
        for (String i : arrStr) {
            if (i.matches(chineseRegex)) {
                countH++;
                continue;
            }
            if (i.matches(wordRegex)) {
                countE++;
                continue;
            } else {
                CustomToast.showToast(this, R.string.user_name_error_text, Toast.LENGTH_LONG);
                return result;
            }
            
        }
        // Ideographs weigh 2 and other allowed characters 1, and the total must be 4 to 16: "ab"
        // scores 2 and fails, two ideographs plus "ab" score 6 and pass, nine ideographs score 18
        // and fail. An empty name scores 0 and fails with the toast.
        if (countH * 2 + countE >= 4 && countH * 2 + countE <= 16) {
            result = true;
        } else {
            CustomToast.showToast(this, R.string.user_name_error_text, Toast.LENGTH_LONG);
        }
        
        return result;
    }
    
}
