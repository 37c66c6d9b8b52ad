// 替身：代替 Aviary SDK 的 com.aviary.android.feather.library.utils.ImageSizes（图片的原始尺寸与解码后尺寸）。
package com.aviary.android.feather.library.utils;

public class ImageSizes {
	/** 原图宽高 */
	public int realWidth;
	public int realHeight;
	/** 解码后的宽高 */
	public int width;
	public int height;
}
