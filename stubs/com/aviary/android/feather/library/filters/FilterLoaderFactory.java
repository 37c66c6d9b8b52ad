// 替身：代替 Aviary SDK 的 com.aviary.android.feather.library.filters.FilterLoaderFactory，只有用到的 Filters 枚举。
package com.aviary.android.feather.library.filters;

public class FilterLoaderFactory {

	/** 编辑工具种类 */
	public enum Filters {
		STICKERS
	}
}
