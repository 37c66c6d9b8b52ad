// 替身：代替 Aviary SDK 的 com.aviary.android.feather.async_tasks.DownloadImageAsyncTask。
// 在后台从 Uri（file、content 或 http(s)）读取图片并解码，结果交给监听器。
package com.aviary.android.feather.async_tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.aviary.android.feather.library.utils.ImageSizes;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageAsyncTask extends AsyncTask<Context, Void, Bitmap> {

	public interface OnImageDownloadListener {
		void onDownloadStart();

		void onDownloadComplete(Bitmap bitmap, ImageSizes sizes, Object tag);

		void onDownloadError(String error);
	}

	private final Uri mUri;
	/** 解码后最长边的上限，0 表示不限 */
	private final int mMaxSize;
	private OnImageDownloadListener mListener;
	private Object mTag;
	private ImageSizes mSizes;
	private String mError;

	public DownloadImageAsyncTask(Uri uri, int maxSize) {
		mUri = uri;
		mMaxSize = maxSize;
	}

	public void setOnLoadListener(OnImageDownloadListener listener) {
		mListener = listener;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onDownloadStart();
		}
	}

	@Override
	protected Bitmap doInBackground(Context... params) {
		try {
			byte[] data = read(params[0]);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				mError = "无法识别的图片：" + mUri;
				return null;
			}
			ImageSizes sizes = new ImageSizes();
			sizes.realWidth = opts.outWidth;
			sizes.realHeight = opts.outHeight;

			int sample = 1;
			if (mMaxSize > 0) {
				int longest = Math.max(opts.outWidth, opts.outHeight);
				while (longest / sample > mMaxSize) {
					sample *= 2;
				}
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			if (bitmap == null) {
				mError = "图片解码失败：" + mUri;
				return null;
			}
			sizes.width = bitmap.getWidth();
			sizes.height = bitmap.getHeight();
			mSizes = sizes;
			return bitmap;
		} catch (Exception e) {
			mError = e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (mListener == null) {
			return;
		}
		if (result != null) {
			mListener.onDownloadComplete(result, mSizes, mTag);
		} else {
			mListener.onDownloadError(mError);
		}
	}

	/**
	 * 读出图片的全部字节：file 直接读文件，http(s) 走网络，其余（content）交给 ContentResolver
	 */
	private byte[] read(Context context) throws IOException {
		String scheme = mUri.getScheme();
		InputStream in;
		if ("file".equals(scheme)) {
			in = new FileInputStream(mUri.getPath());
		} else if ("http".equals(scheme) || "https".equals(scheme)) {
			in = new URL(mUri.toString()).openStream();
		} else {
			in = context.getContentResolver().openInputStream(mUri);
		}
		if (in == null) {
			throw new IOException("无法打开：" + mUri);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
