/*
 * Small bitmap helpers: downsampling to at most 480x800, reading and writing image files, and
 * scaling to a fixed size.
 */
package com.melrelio.figure.share.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理
 */
public class ImageUtil {
	/** 头像压缩后的最大宽高 */
	private static final float MAX_WIDTH = 480f;
	private static final float MAX_HEIGHT = 800f;

	/**
	 * 按比例压缩图片，宽高不超过 480x800。总是返回一张新的图片，调用者可以回收原图。
	 */
	public static Bitmap comp(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Re-encodes to JPEG at full quality so BitmapFactory can decode it again with a sample
		// size; the source bitmap is not changed.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray();
		int sampleSize = 1;
		// Doubles the sample size until both sides fit; e.g. 1920x1080 tries 2 (960 is still too
		// wide), then 4 (480x270 fits), so the result is about 480x270.
		while (image.getWidth() / sampleSize > MAX_WIDTH
				|| image.getHeight() / sampleSize > MAX_HEIGHT) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * 读取图片文件，读取失败返回 null
	 */
	public static Bitmap getBitmapByPath(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 保存图片到文件，扩展名为 .png 时保存为 PNG，否则为 JPEG
	 */
	public static void saveImageToSD(String path, Bitmap bitmap, int quality)
			throws IOException {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		// The format follows the extension, in any case; PNG ignores the quality value.
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(format, quality, out);
			out.flush();
		} finally {
			// Closed in finally so the file is released even when compress or flush throws.
			out.close();
		}
	}

	/**
	 * 把图片缩放到指定宽高，图片为空时返回 null
	 */
	public static Bitmap zoomImg(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
