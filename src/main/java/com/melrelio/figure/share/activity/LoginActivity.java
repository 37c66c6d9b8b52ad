/*
 * Signs a user in either with a username and password or through QQ or Sina Weibo authorisation.
 * Password login validates the fields and then sends a GET request with both values in the URL
 * path. Third-party login first asks ThirdPlatformTool for the platform profile and then posts
 * that profile as JSON. Both paths end in the same handling: a LoginUser with a non-empty Id is
 * saved through CmtApplication, a LOGIN broadcast goes out and the screen closes. A LoadingDialog
 * is shown before each request and dismissed in every callback, and a receiver kept from onCreate
 * to onDestroy lets another screen close this one.
 */
package com.melrelio.figure.share.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.bean.ThirdAcountInfo;
import com.melrelio.figure.share.interfaces.ThirdLoginListener;
import com.melrelio.figure.share.util.Constants;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.StringUtil;
import com.melrelio.figure.share.util.ThirdPlatformTool;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.LoadingDialog;
import com.melrelio.figure.share.widget.NetWorkSettingsDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public static String TAG = LoginActivity.class.getSimpleName();
	private EditText mUserName, mPassword;
	private TextView mForgetPassword, mRegist;
	private LinearLayout mSinaLogin, mQQLogin;
	private Button mLogin;
	/**
	 * Listens for the LOGIN action; it is registered in onCreate and unregistered in onDestroy, so
	 * the two calls must stay paired.
	 */
	private RegistedReceiver mReceiver;
	private ThirdPlatformTool mThirdTool;
	private LoadingDialog mLoadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view);
		initView();
		mLoadingDialog = new LoadingDialog(this);
		registReceiver();
		// One ThirdPlatformTool is kept app-wide: the first LoginActivity creates and stores it,
		// and later ones reuse it. Only the QQ path reads this field.
		mThirdTool = CmtApplication.getThirdTool();
		if (mThirdTool == null) {
			mThirdTool = new ThirdPlatformTool(this);
			CmtApplication.setThirdTool(mThirdTool);
		}
	}

	private void initView() {
		mUserName = (EditText)findViewById(R.id.login_view_username);
		mPassword = (EditText)findViewById(R.id.login_view_password);
		mLogin = (Button)findViewById(R.id.login_view_login);
		mForgetPassword = (TextView)findViewById(R.id.login_view_forget_text);
		mRegist = (TextView)findViewById(R.id.login_view_regist_text);
		mSinaLogin = (LinearLayout)findViewById(R.id.login_view_sina_login);
		mQQLogin = (LinearLayout)findViewById(R.id.login_view_qq_login);
		mLogin.setOnClickListener(this);
		mForgetPassword.setOnClickListener(this);
		mRegist.setOnClickListener(this);
		mSinaLogin.setOnClickListener(this);
		mQQLogin.setOnClickListener(this);
		mName.setText(R.string.login);
		mLeftBtn.setOnClickListener(this);
	}
	
	/**
	 * The filter uses the same action string that the success handlers broadcast, but onReceive
	 * finishes only when a "registed" extra is true.
	 */
	private void registReceiver() {
		mReceiver = new RegistedReceiver();
		IntentFilter filter = new IntentFilter("com.melrelio.figure.share.LOGIN");
		registerReceiver(mReceiver, filter);
	}
	@Override
	public void onClick(View v) {
	    String useranme, password;
		switch (v.getId()) {
		case R.id.login_view_login:
		    useranme = mUserName.getText().toString();
		    password = mPassword.getText().toString();
		    //only for debug
		    if (LogOut.DEBUG && "d@d.d".equals(useranme) && "debug".equals(password)) {
	            Intent intent = new Intent(this, DebugActivity.class);
	            startActivity(intent);
	            return;
		    }
			// The checks run in order and stop at the first failure, each showing its own toast.
			// The request goes out only after the username, the password and the network have all
			// passed.
			if(TextUtils.isEmpty(useranme)){
				CustomToast.showToast(this, R.string.login_username_error_text, Toast.LENGTH_LONG);
				break;
			}
			// A username is accepted if it is an email address, a mobile number, or passes
			// isRightUserName.
			if(!StringUtil.isRightMailAddr(useranme) && !StringUtil.isMobilePhoneNumber(useranme) && !isRightUserName(useranme)){
                CustomToast.showToast(this, "用户名错误，请重新输入！", Toast.LENGTH_LONG);
				break;
			}
			if(TextUtils.isEmpty(password)){
			    CustomToast.showToast(this, R.string.login_password_error_text, Toast.LENGTH_LONG);
				break;
			}
			if(!Util.isNetworkAvailable(this)){
				NetWorkSettingsDialog.getInstance().show(false);
				break;
			}
			// The dialog shown here is dismissed in login()'s callbacks.
			mLoadingDialog.showLoadingDialog();
			login();
			break;
		case R.id.login_view_forget_text:
			Intent findPassword = new Intent(this, FindPasswordActivity.class);
			startActivity(findPassword);
			break;
		case R.id.login_view_regist_text:
			Intent regist = new Intent(this, RegistActivity.class);
			startActivity(regist);
			break;
		case R.id.login_view_qq_login:
			if(!Util.isNetworkAvailable(this)){
				NetWorkSettingsDialog.getInstance().show(false);
				return;
			}
			// Any exception thrown while starting QQ authorisation is reported as QQ being missing
			// or outdated, and the dialog is dismissed.
			try {
				mLoadingDialog.showLoadingDialog();
				mThirdTool.thirdLogin(SHARE_MEDIA.QQ, new ThirdLoginListener() {

					@Override
					public void onError(SocializeException e) {
						mLoadingDialog.dismissLoadingDialog();
						e.printStackTrace();
                        CustomToast.showToast(LoginActivity.this, "获取第三方用户信息失败！", Toast.LENGTH_LONG);
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
					    LogOut.d("status: "+status + "   info" + info);
						// Only status 200 with a profile map counts as success. The uid is turned
						// into text by concatenation, while the screen name and avatar URL are
						// read as strings. The dialog stays open because thirdLogin's callbacks
						// dismiss it.
						if(status == 200 && info != null){
							ThirdAcountInfo account = new ThirdAcountInfo();
							account.ExternalType = Constants.QQ;
							account.ExternalUserId = "" + info.get("uid");
							account.UserName = (String)info.get("screen_name");
							account.HeadUrl = (String)info.get("profile_image_url");
							thirdLogin(account);
						}else {
							mLoadingDialog.dismissLoadingDialog();
				            CustomToast.showToast(LoginActivity.this, "获取第三方用户信息失败！", Toast.LENGTH_LONG);
						}
					}

					@Override
					public void onCancel() {
						mLoadingDialog.dismissLoadingDialog();
					}
				});
			} catch (Exception e) {
				mLoadingDialog.dismissLoadingDialog();
                CustomToast.showToast(this, "获取第三方用户信息失败，请检查您的QQ是否已经安装或是否是最新版本！", Toast.LENGTH_LONG);
			}
			break;
		case R.id.login_view_sina_login:
			if(!Util.isNetworkAvailable(this)){
				NetWorkSettingsDialog.getInstance().show(false);
				return;
			}
			mLoadingDialog.showLoadingDialog();
			// Unlike the QQ path, Sina builds a fresh ThirdPlatformTool on each tap and has no
			// surrounding try.
			new ThirdPlatformTool(this).thirdLogin(SHARE_MEDIA.SINA, new ThirdLoginListener() {
				
				@Override
				public void onError(SocializeException e) {
				    e.printStackTrace();
				    LogOut.d(e.getMessage());
                    CustomToast.showToast(LoginActivity.this, "获取第三方用户信息失败！", Toast.LENGTH_LONG);
					mLoadingDialog.dismissLoadingDialog();
				}
				
				@Override
				public void onComplete(int status, Map<String, Object> info) {
				    LogOut.d("status: "+status + "   info" + info);
                    if(status == 200 && info != null){
                        ThirdAcountInfo account = new ThirdAcountInfo();
                        account.ExternalType = Constants.SINA_WEIBO;
                        account.ExternalUserId = "" + info.get("uid");
                        account.UserName = (String)info.get("screen_name");
                        account.HeadUrl = (String)info.get("profile_image_url");
                        thirdLogin(account);
                    }else {
                        mLoadingDialog.dismissLoadingDialog();
                        CustomToast.showToast(LoginActivity.this, "获取第三方用户信息失败！", Toast.LENGTH_LONG);
                    }
				}
				
				@Override
				public void onCancel() {
					mLoadingDialog.dismissLoadingDialog();
				}
			});
			break;
		case R.id.title_left_btn:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Rereads both fields instead of taking them from onClick, so they must still hold the values
	 * that were just validated. Uri.encode escapes characters such as the slash, so each value
	 * stays a single path segment; for example, a user "a/b" becomes "a%2Fb".
	 */
	private void login(){
	    try {
            String useranme = mUserName.getText().toString();
            String password = mPassword.getText().toString();
            HttpUtil http = new HttpUtil(this);
            http.send(HttpRequest.HttpMethod.GET, Url.getUrl("api/Account/Login/") + Uri.encode(useranme) +"/"+Uri.encode(password), new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException arg0, String msg) {
                    arg0.printStackTrace();
                    LogOut.d(TAG, "Http failure: "+msg);
                    mLoadingDialog.dismissLoadingDialog();
                    CustomToast.showToast(LoginActivity.this, R.string.login_failure_text, Toast.LENGTH_LONG);
                }

                @Override
                public void onSuccess(ResponseInfo<String> result) {
                    LogOut.d(TAG, "Http Success: "+result.result);
                    // The dialog is dismissed before parsing so that it closes on every outcome,
                    // including a parse failure.
                    mLoadingDialog.dismissLoadingDialog();
                    try {
                        Gson gson = new Gson();
                        // Gson returns null for an empty body, so the user.Id access then throws
                        // and lands in the parse-error catch, as malformed JSON does.
                        LoginUser user = gson.fromJson(result.result, LoginUser.class);
                        // A non-empty Id is the only success signal. Otherwise the server's ErrMsg
                        // is shown, with a generic string as the fallback.
                        if(!TextUtils.isEmpty(user.Id)){
                            CmtApplication.SaveLoginUser(LoginActivity.this, user);
                            Intent intent = new Intent();
                            intent.setAction("com.melrelio.figure.share.LOGIN");
                            // The broadcast carries no extras, so this activity's own receiver
                            // ignores it, and finish is called directly instead.
                            sendBroadcast(intent);
                            CustomToast.showToast(LoginActivity.this, "登录成功！", Toast.LENGTH_LONG);
                            finish();
                        }else {
                            if (!TextUtils.isEmpty(user.ErrMsg)) {
                                CustomToast.showToast(LoginActivity.this, user.ErrMsg, Toast.LENGTH_LONG);
                            }else {
                                CustomToast.showToast(LoginActivity.this, R.string.login_error_text, Toast.LENGTH_LONG);
                            }
                        }
                    } catch (Exception e) {
                        CustomToast.showToast(LoginActivity.this, R.string.data_parse_error_text, Toast.LENGTH_LONG);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            CustomToast.showToast(this, "登录数据加密失败！", Toast.LENGTH_LONG);
            e.printStackTrace();
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/**使用SSO授权必须添加如下代码 */
		super.onActivityResult(requestCode, resultCode, data);
		// The service is looked up by its descriptor on each result, and the handler is chosen by
		// request code. Results that no SSO handler claims are ignored.
		UMSocialService mController = UMServiceFactory.getUMSocialService("com.melrelio.login");
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When Util.isShouldHideInput decides a tap falls outside the focused field, the soft
		// keyboard is hidden before the normal dispatch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (Util.isShouldHideInput(v, event)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}
		// Other events follow the same steps as the default Activity dispatch: the window gets the
		// event first, then onTouchEvent if nothing consumed it.
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
		}
	
	/**
	 * Posts the platform profile as a UTF-8 JSON body to the external-login endpoint, then handles
	 * the reply like login(). A non-empty Id saves the user, broadcasts LOGIN and closes the
	 * screen; otherwise ErrMsg or a generic message is shown. Both platform callbacks call this
	 * while the loading dialog is still showing.
	 */
	public void thirdLogin(ThirdAcountInfo account){
	    try {
	        HttpUtil http = new HttpUtil(this);
	        RequestParams params = Url.getParams();
	        Gson gson = new Gson();
	        params.setBodyEntity(new StringEntity(gson.toJson(account), "utf-8"));
	        http.send(HttpRequest.HttpMethod.POST, Url.getUrl("api/Account/ELogin"), params, new RequestCallBack<String>() {
	            
	            @Override
	            public void onSuccess(ResponseInfo<String> result) {
	                LogOut.d(TAG, "Http Success: "+result.result);
                    mLoadingDialog.dismissLoadingDialog();
                    try {
                        Gson gson = new Gson();
                        LoginUser user = gson.fromJson(result.result, LoginUser.class);
                        if(!TextUtils.isEmpty(user.Id)){
                            CmtApplication.SaveLoginUser(LoginActivity.this, user);
                            Intent intent = new Intent();
                            intent.setAction("com.melrelio.figure.share.LOGIN");
                            sendBroadcast(intent);
                            CustomToast.showToast(LoginActivity.this, "登录成功！", Toast.LENGTH_LONG);
                            finish();
                        }else {
                            if (!TextUtils.isEmpty(user.ErrMsg)) {
                                CustomToast.showToast(LoginActivity.this, user.ErrMsg, Toast.LENGTH_LONG);
                            }else {
                                CustomToast.showToast(LoginActivity.this, "登录失败！", Toast.LENGTH_LONG);
                            }
                        }
                    } catch (Exception e) {
                        CustomToast.showToast(LoginActivity.this, R.string.data_parse_error_text, Toast.LENGTH_LONG);
                        e.printStackTrace();
                    }
	            }
	            
	            @Override
	            public void onFailure(HttpException arg0, String arg1) {
	                arg0.printStackTrace();
	                mLoadingDialog.dismissLoadingDialog();
	                CustomToast.showToast(LoginActivity.this, "第三方登录失败！", Toast.LENGTH_LONG);
	            }
	        });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// Clears only this activity's reference; the instance stored in CmtApplication stays.
		mThirdTool = null;
	}
	/**
	 * Closes the login screen when another component broadcasts LOGIN with "registed" set to true,
	 * so a completed registration also ends this screen.
	 */
	public class RegistedReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.melrelio.figure.share.LOGIN")){
				Bundle bundle = intent.getExtras();
				// A missing or false flag leaves the screen open.
				if(bundle != null && bundle.containsKey("registed") && bundle.getBoolean("registed")){
					finish();
				}
			}
		}
	}
	
	/**
	 * Accepts a name made only of ideographs in the listed ranges and word characters, with a
	 * weighted length between 4 and 16. Any other character fails at once. For example, two
	 * ideographs plus "ab" weigh 2*2+2 = 6 and pass, "abc" weighs 3 and fails, and "a-b" fails at
	 * the hyphen.
	 */
	private boolean isRightUserName(String userName){
		boolean isValid = false;
		String chineseRegex = "[\\u4E00-\\u9FA5\\uF900-\\uFA2D]";
		// Without the UNICODE_CHARACTER_CLASS flag, \w covers only ASCII letters, digits and
		// underscore.
		String wordRegex = "[\\w]";
		int countH = 0, countE = 0;
		// Each char is wrapped in a one-character string so that String.matches can test it
		// against a single-character pattern.
		char[] arrChar = userName.toCharArray();
		String[] arrStr = new String[arrChar.length];
		for(int i = 0; i < arrChar.length ; i++){
			arrStr[i] = String.valueOf(arrChar[i]);
		}
		// Chinese characters count double towards the allowed length
		for (String i : arrStr) {
            if (i.matches(chineseRegex)) {
                countH++;
            } else if (i.matches(wordRegex)) {
                countE++;
            } else {
                return isValid;
            }
        }
		// The bounds are inclusive: eight ideographs weigh 16 and pass, while nine weigh 18 and
		// fail.
		if(countH*2 + countE >= 4 && countH*2 + countE <= 16){
			isValid = true;
		}
		return isValid;
	}
	
}
