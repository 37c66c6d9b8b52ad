/*
 * Wraps one social service controller, taken under a fixed descriptor, for third-party login,
 * logout and sharing from the given activity. Login results are passed on one for one to the
 * caller's ThirdLoginListener. setShareContent must come before share so the share panel opens
 * with the text.
 */
package com.melrelio.figure.share.util;

import android.app.Activity;

import com.melrelio.figure.share.interfaces.ThirdLoginListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SignInListener;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

/**
 * 第三方登录与分享。与各页面 onActivityResult 里使用同一个描述符 "com.melrelio.login"。
 */
public class ThirdPlatformTool {

	private final Activity mActivity;
	private final UMSocialService mController;

	public ThirdPlatformTool(Activity activity) {
		mActivity = activity;
		// The same descriptor string is used in the screens' onActivityResult, so both places work
		// with the same controller.
		mController = UMServiceFactory.getUMSocialService("com.melrelio.login");
	}

	/**
	 * 第三方登录，结果交给 listener
	 */
	public void thirdLogin(SHARE_MEDIA platform, final ThirdLoginListener listener) {
		mController.login(mActivity, platform, new SignInListener() {
			@Override
			public void onComplete(int status, Map<String, Object> info) {
				listener.onComplete(status, info);
			}

			@Override
			public void onError(SocializeException e) {
				listener.onError(e);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	/**
	 * 撤销第三方登录
	 */
	public void unLogin(SHARE_MEDIA platform) {
		mController.logout(platform);
	}

	/**
	 * 设置分享内容
	 * @param imageId 帖子id（分享内容里不用）
	 * @param imageUrl 帖子的图片地址，没有图片时为网站地址
	 */
	public void setShareContent(int imageId, String imageUrl) {
		// Only the URL goes into the text; imageId is not used.
		mController.setShareContent("给你分享一张图片： " + imageUrl);
	}

	/**
	 * 打开分享
	 */
	public void share() {
		mController.openShare(mActivity);
	}
}
