// 替身：代替 Aviary SDK 的 com.aviary.android.feather.common.utils.SystemUtils，只有调用到的方法。
package com.aviary.android.feather.common.utils;

import android.os.Build;

public class SystemUtils {

	/**
	 * @return 系统版本是否为 Android 4.0（API 14）及以上
	 */
	public static boolean isIceCreamSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
