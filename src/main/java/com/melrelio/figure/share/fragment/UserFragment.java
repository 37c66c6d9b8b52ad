/*
 * Shows the signed-in user's profile (name, phone, subject and head image) and rows that open
 * their images, collections, comments and the settings. When the view is created it either
 * requests the profile from the server using the stored user id, or redraws from mLoginUserCache
 * if one is already held; with no stored id it opens LoginActivity instead. A successful answer
 * with an empty ErrCode fills mLoginUserCache, redraws the views and saves the user through
 * CmtApplication.SaveLoginUser. refresh reloads the cache from Cache and redraws, which
 * onActivityResult calls when the user settings screen reports a change.
 */
package com.melrelio.figure.share.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.LoginActivity;
import com.melrelio.figure.share.activity.MyCollectionActivity;
import com.melrelio.figure.share.activity.MyCommentsActivity;
import com.melrelio.figure.share.activity.MyImageActivity;
import com.melrelio.figure.share.activity.SettingsActivity;
import com.melrelio.figure.share.activity.UserSettingActivity;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.Cache;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.DisplayOptionHelper;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.CircularImage;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserFragment extends BaseFragment implements View.OnClickListener {

	private View mView;
	private RelativeLayout mMyImage;
	private RelativeLayout mMyCollection;
	private RelativeLayout mMyComments;
	private RelativeLayout mSettings;
	private CircularImage mHead;
	private TextView mName;
	private TextView mDepartment;
	private TextView mPhoneNum;
	/**
	 * Last profile loaded, from the server or from Cache; while it is null, onViewCreated fetches
	 * from the server instead of redrawing.
	 */
	private LoginUser mLoginUserCache;

	@Override
	protected View onCreateChildView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.user_fragment, null);
		initView(mView);
		return mView;
	}

	private void initView(View v) {
		mHead = (CircularImage) v.findViewById(R.id.user_fragment_head);
		mName = (TextView) v.findViewById(R.id.user_fragment_username);
		mDepartment = (TextView) v.findViewById(R.id.user_fragment_department);
		mMyImage = (RelativeLayout) v.findViewById(R.id.user_fragment_my_image);
		mMyCollection = (RelativeLayout) v
				.findViewById(R.id.user_fragment_my_collection);
		mMyComments = (RelativeLayout) v
				.findViewById(R.id.user_fragment_my_comments);
		mSettings = (RelativeLayout) v.findViewById(R.id.user_fragment_setting);
		mPhoneNum = (TextView) v.findViewById(R.id.user_fragment_phone_num);
		mMyImage.setOnClickListener(this);
		mMyCollection.setOnClickListener(this);
		mMyComments.setOnClickListener(this);
		mSettings.setOnClickListener(this);
		mHead.setOnClickListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The field outlives a recreated view, so coming back to the fragment redraws the held
		// profile without a new request.
		if (mLoginUserCache == null) {
			initUserData();
		} else {
			refreshDisplayView();
		}

	}

	private void initUserData() {
		// 得到登录的用户Id
		String userId = CmtApplication.getUserId(getActivity()
				.getApplicationContext());
		// With no stored id, no request is sent and the views keep their layout defaults.
		if (TextUtils.isEmpty(userId)) {
			// 未登录时跳转登录页面
			getActivity().startActivity(
					new Intent(getActivity().getApplicationContext(),
							LoginActivity.class));
		} else {
			HttpUtil http = new HttpUtil(getActivity());
			// The request URL is the user info endpoint followed by "/" and the user id.
			http.send(HttpRequest.HttpMethod.GET,
					Url.getUrl("api/Account/UserInfo") + "/" + userId,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							LogOut.i(TAG, "请求用户详细信息结果: " + msg);
							CustomToast
									.showToast(getActivity(),
											"获取用户详细信息失败! ", Toast.LENGTH_SHORT);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							LogOut.i(TAG,
									"请求用户详细信息结果: " + responseInfo.result);
							Gson gson = new Gson();
							mLoginUserCache = null;
							mLoginUserCache = gson.fromJson(responseInfo.result,
									LoginUser.class);
							// An empty ErrCode marks success; any other value shows the failure
							// toast and leaves the views unchanged.
							if (TextUtils.isEmpty(mLoginUserCache.ErrCode)) {
								// 刷新界面
								refreshDisplayView();
								// getActivity() returns null once the fragment is detached, and
								// the save needs its application context, so it is skipped then.
								if (getActivity() != null)
									CmtApplication
											.SaveLoginUser(getActivity()
													.getApplicationContext(),
													mLoginUserCache);
							} else {
								CustomToast
										.showToast(getActivity(),
												"获取用户详细信息失败! ",
												Toast.LENGTH_SHORT);
							}
						}

					});
		}
	}

	private void refreshDisplayView() {
		if (mLoginUserCache != null) {
			// Each text field is shown only when it is non-empty and not the text "NULL" in any
			// letter case; otherwise it is cleared. Example: a UserName of "null" sets the name
			// view to "".
			if (!TextUtils.isEmpty(mLoginUserCache.UserName)
					&& !"NULL".equalsIgnoreCase(mLoginUserCache.UserName))
				mName.setText(mLoginUserCache.UserName);
			else
				mName.setText("");
			if (!TextUtils.isEmpty(mLoginUserCache.PhoneNumber)
					&& !"NULL".equalsIgnoreCase(mLoginUserCache.PhoneNumber))
				mPhoneNum.setText(mLoginUserCache.PhoneNumber);
			else
				mPhoneNum.setText("");
			if (!"NULL".equalsIgnoreCase(mLoginUserCache.Subject)
					&& !TextUtils.isEmpty(mLoginUserCache.Subject))
				mDepartment.setText(mLoginUserCache.Subject);
			else
				mDepartment.setText("");
			// The head image has no else branch, so a missing URL keeps whatever image is shown
			// now.
			if (!"NULL".equalsIgnoreCase(mLoginUserCache.HeadUrl)
					&& !TextUtils.isEmpty(mLoginUserCache.HeadUrl)) {
				DisplayOptionHelper helper = new DisplayOptionHelper();
				ImageLoader.getInstance().displayImage(
						mLoginUserCache.HeadUrl, mHead,
						helper.getDisplayImageOptions());
			}
		}
	}

	/**
	 * The flag is stored under the key "show"; nothing in this class reads it.
	 */
	public static UserFragment getUserFragment(boolean ishowBaseView) {
		UserFragment fragment = new UserFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("show", ishowBaseView);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onClick(View v) {
		// The head and the three content rows open only when Util.checkNetWork passes; settings
		// opens regardless. Request codes 2 and 12 are used, and only 2 is acted on in
		// onActivityResult.
		switch (v.getId()) {
		case R.id.user_fragment_head:
			if (Util.checkNetWork(getActivity()))
				startActivityForResult(new Intent(getActivity(),
						UserSettingActivity.class), 2);
			break;
		case R.id.user_fragment_my_image:
			if (Util.checkNetWork(getActivity()))
				startActivity(new Intent(getActivity(), MyImageActivity.class));
			break;
		case R.id.user_fragment_my_collection:
			if (Util.checkNetWork(getActivity()))
				startActivity(new Intent(getActivity(),
						MyCollectionActivity.class));
			break;
		case R.id.user_fragment_my_comments:
			if (Util.checkNetWork(getActivity()))
				startActivity(new Intent(getActivity(),
						MyCommentsActivity.class));
			break;
		case R.id.user_fragment_setting:
			startActivityForResult(new Intent(getActivity(),
					SettingsActivity.class), 12);
			break;

		}
	}

	/**
	 * 用户设置（请求码 2）返回 change_user 时按缓存刷新；退出登录由 UNLOGIN 广播处理
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the called screen finishes without a result intent, so it is checked
		// before reading the extra.
		if (requestCode == 2 && data != null && data.getBooleanExtra("change_user", false)) {
			refresh();
		}
	}

	/**
	 * This reads only the local Cache, not the server; if Cache returns null, refreshDisplayView
	 * does nothing and the old texts remain.
	 */
	public void refresh() {
		// 重新从缓存中读取
		mLoginUserCache = Cache.getLoginUser(getActivity());
		refreshDisplayView();
	}

}
