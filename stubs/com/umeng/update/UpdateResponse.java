// 替身：代替友盟自动更新（Umeng update SDK）的 com.umeng.update.UpdateResponse（检查更新的结果）。
package com.umeng.update;

public class UpdateResponse {
	public final boolean hasUpdate;

	public UpdateResponse(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}
}
