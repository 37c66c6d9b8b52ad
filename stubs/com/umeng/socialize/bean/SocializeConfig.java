// 替身：代替友盟社会化组件的 com.umeng.socialize.bean.SocializeConfig（UMSocialService.getConfig() 的返回对象）。
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 替身不经由其他应用做 SSO 授权，所以没有任何 SSO 回调处理器。
 */
public class SocializeConfig {

	/**
	 * @return 总是 null（调用处都先判空）
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
