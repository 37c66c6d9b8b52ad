// 替身：代替友盟社会化组件的 com.umeng.socialize.controller.UMSocialService（第三方登录与分享服务）。
// 不连接任何第三方平台：登录弹出替身自己的小对话框输入账号名称，分享交给系统的分享选择器。
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SignInListener;
import com.umeng.socialize.exception.SocializeException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UMSocialService {

	private final SocializeConfig mConfig = new SocializeConfig();

	private String mShareContent;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	/**
	 * 弹出对话框输入账号名称；确定后以 200 和用户信息回调，取消则回调 onCancel。
	 */
	public void login(Activity activity, final SHARE_MEDIA platform, final SignInListener listener) {
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		input.setHint("请输入账号名称");
		new AlertDialog.Builder(activity)
				.setTitle(platform == SHARE_MEDIA.QQ ? "QQ登录" : "新浪微博登录")
				.setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString().trim();
						if (TextUtils.isEmpty(name)) {
							listener.onError(new SocializeException("账号名称不能为空"));
							return;
						}
						Map<String, Object> info = new HashMap<String, Object>();
						info.put("uid", platform.name().toLowerCase(Locale.US) + "_" + name);
						info.put("screen_name", name);
						info.put("profile_image_url", "");
						listener.onComplete(200, info);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	/**
	 * 撤销该平台的登录；替身不保存登录状态，没有要撤销的
	 */
	public void logout(SHARE_MEDIA platform) {
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	/**
	 * 把分享文字交给系统的分享选择器
	 */
	public void openShare(Activity activity) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, mShareContent);
		activity.startActivity(Intent.createChooser(send, "分享到"));
	}
}
