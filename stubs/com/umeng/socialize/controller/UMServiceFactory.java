// 替身：代替友盟社会化组件的 com.umeng.socialize.controller.UMServiceFactory。
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * 同一个描述符在进程内得到同一个服务对象，登录状态因此在各页面间共享。
 */
public class UMServiceFactory {

	private static final Map<String, UMSocialService> sServices = new HashMap<String, UMSocialService>();

	public static synchronized UMSocialService getUMSocialService(String descriptor) {
		UMSocialService service = sServices.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			sServices.put(descriptor, service);
		}
		return service;
	}
}
