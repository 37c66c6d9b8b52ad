// 替身：代替 Aviary SDK 的 com.aviary.android.feather.library.content.ToolEntry（一个编辑工具的描述）。
// 代码只构造它并原样传递，不读其中的内容。
package com.aviary.android.feather.library.content;

import com.aviary.android.feather.library.filters.FilterLoaderFactory;

public class ToolEntry {

	/**
	 * @param name 工具种类
	 * @param iconResourceId 图标的资源id
	 * @param labelResourceId 名称的字符串资源id
	 */
	public ToolEntry(FilterLoaderFactory.Filters name, int iconResourceId, int labelResourceId) {
	}
}
