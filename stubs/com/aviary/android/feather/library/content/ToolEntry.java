// 替身：代替 Aviary SDK 的 com.aviary.android.feather.library.content.ToolEntry（一个编辑工具的描述）。
package com.aviary.android.feather.library.content;

import com.aviary.android.feather.library.filters.FilterLoaderFactory;

public class ToolEntry {

	public final FilterLoaderFactory.Filters name;
	/** 图标的资源id */
	public final int iconResourceId;
	/** 名称的字符串资源id */
	public final int labelResourceId;

	public ToolEntry(FilterLoaderFactory.Filters name, int iconResourceId, int labelResourceId) {
		this.name = name;
		this.iconResourceId = iconResourceId;
		this.labelResourceId = labelResourceId;
	}
}
