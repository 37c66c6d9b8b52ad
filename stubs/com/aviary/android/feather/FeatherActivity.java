// 替身：代替 Aviary SDK 的图片编辑程序 com.aviary.android.feather.FeatherActivity。
// 不做任何编辑：把传入的图片按要求的格式、质量和最大尺寸写到 "output"，交给 onSaveCompleted 后关闭本页面。
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Intent 的 data 为原图（file 或 content Uri）；extras：
 * "output"（file:// Uri）、"output-format"（JPEG/PNG）、"output-quality"、"max-image-size"（最长边上限）。
 */
public abstract class FeatherActivity extends Activity {

	private static final String TAG = "FeatherActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri output = intent.getParcelableExtra("output");
		try {
			Bitmap bitmap = decode(intent.getData(), intent.getIntExtra("max-image-size", 0));
			Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(intent.getStringExtra("output-format"));
			OutputStream out = new FileOutputStream(output.getPath());
			try {
				if (!bitmap.compress(format, intent.getIntExtra("output-quality", 90), out)) {
					throw new IOException("图片写入失败：" + output);
				}
			} finally {
				out.close();
			}
			onSaveCompleted(output);
		} catch (IOException e) {
			Log.w(TAG, "保存图片失败", e);
		}
		finish();
	}

	/**
	 * 图片已写到 output 之后调用
	 */
	protected abstract void onSaveCompleted(Uri output);

	/**
	 * 解码原图，最长边超过 maxSize 时按比例缩小到 maxSize
	 */
	private Bitmap decode(Uri uri, int maxSize) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("图片解码失败：" + uri);
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (Math.max(w, h) > maxSize) {
			float scale = (float) maxSize / Math.max(w, h);
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
					Math.max(1, Math.round(h * scale)), true);
		}
		return bitmap;
	}
}
