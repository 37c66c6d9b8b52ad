/*
 * Builds image loader display options from its public fields, which callers set before each
 * getDisplayImageOptions call.
 */
package com.melrelio.figure.share.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class DisplayOptionHelper {
	public boolean mIsCacheInMemory = true; // 内存缓存
	public boolean mIsCacheInDisk = true; // 硬盘缓存

	/**
	 * -1 means no placeholder. Only ids above zero are applied, so 0 is ignored too.
	 */
	public int mEmptyUriDisplayResId = -1; // 空uri对应的占位图片的id
	public int mFailDisplayResId = -1; // 访问失败对应的图片的id
	public int mLoadingDisplayResId = -1; // 正在读取过程中对应的占位图片的id

	public DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(mIsCacheInMemory);
		builder.cacheOnDisk(mIsCacheInDisk);
		if (mEmptyUriDisplayResId > 0) {
			builder.showImageForEmptyUri(mEmptyUriDisplayResId);
		}

		if (mFailDisplayResId > 0) {
			builder.showImageOnFail(mFailDisplayResId);
		}

		if (mLoadingDisplayResId > 0) {
			builder.showImageOnLoading(mLoadingDisplayResId);
		}
		return builder.build();
	}
}
