// 替身：代替友盟自动更新（Umeng update SDK）的 com.umeng.update.UmengUpdateListener（检查更新结果回调）。
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int status, UpdateResponse response);
}
