// 替身：代替友盟社会化组件的 com.umeng.socialize.controller.UMServiceFactory。
package com.umeng.socialize.controller;

public class UMServiceFactory {

	/**
	 * 替身的服务对象不保存登录状态，每次给一个新的
	 */
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
