// 替身：代替 Aviary SDK 的 com.aviary.android.feather.library.utils.ImageSizes（图片尺寸；代码里只用到类型）。
package com.aviary.android.feather.library.utils;

public class ImageSizes {
}
