// 替身：代替友盟社会化组件里第三方登录的结果回调（本替身自己的接口，供 ThirdPlatformTool 使用）。
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

/**
 * 登录结果：onComplete 的 info 含 uid、screen_name、profile_image_url
 */
public interface SignInListener {
	void onComplete(int status, Map<String, Object> info);

	void onError(SocializeException e);

	void onCancel();
}
