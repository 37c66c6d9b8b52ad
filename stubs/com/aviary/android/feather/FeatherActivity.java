// 替身：代替 Aviary SDK 的图片编辑程序 com.aviary.android.feather.FeatherActivity。
// 不做任何编辑：把传入的图片按要求的格式、质量和最大尺寸原样写到 "output"，然后调用 onSaveCompleted。
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Intent 的 data 为原图（file 或 content Uri）；extras：
 * "output"（file:// Uri）、"output-format"（JPEG/PNG）、"output-quality"（默认 90）、
 * "max-image-size"（最长边上限，0 或没有表示不限）。
 */
public class FeatherActivity extends Activity {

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
		} catch (Exception e) {
			Log.w(TAG, "保存图片失败", e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		onSaveCompleted(output);
	}

	/**
	 * 图片已写到 output 之后调用；默认把 output 作为结果返回并关闭本页面。
	 */
	protected void onSaveCompleted(Uri output) {
		setResult(RESULT_OK, new Intent().setData(output));
		finish();
	}

	/**
	 * 解码原图，最长边不超过 maxSize（0 表示不限）
	 */
	private Bitmap decode(Uri uri, int maxSize) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = open(uri);
		try {
			BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		int longest = Math.max(opts.outWidth, opts.outHeight);
		if (longest <= 0) {
			throw new IOException("无法识别的图片：" + uri);
		}
		// 先按 2 的幂缩小解码，但不小于上限，再精确缩放
		int sample = 1;
		if (maxSize > 0) {
			while (longest / (sample * 2) >= maxSize) {
				sample *= 2;
			}
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		in = open(uri);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("图片解码失败：" + uri);
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (maxSize > 0 && Math.max(w, h) > maxSize) {
			float scale = (float) maxSize / Math.max(w, h);
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
					Math.max(1, Math.round(h * scale)), true);
		}
		return bitmap;
	}

	private InputStream open(Uri uri) throws IOException {
		if ("file".equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("无法打开：" + uri);
		}
		return in;
	}
}
