// 替身：代替友盟社会化组件的 com.umeng.socialize.sso.UMSsoHandler（SSO 授权结果处理器），只有调用到的方法。
package com.umeng.socialize.sso;

import android.content.Intent;

public interface UMSsoHandler {
	void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
