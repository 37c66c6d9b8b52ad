// 替身：代替友盟社会化组件（Umeng social SDK）的 com.umeng.socialize.bean.SHARE_MEDIA，只含代码用到的两个平台。
package com.umeng.socialize.bean;

/**
 * 第三方平台
 */
public enum SHARE_MEDIA {
	QQ, SINA
}
