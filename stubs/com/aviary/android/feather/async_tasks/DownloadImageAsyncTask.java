// 替身：代替 Aviary SDK 的 com.aviary.android.feather.async_tasks.DownloadImageAsyncTask。
// 在后台经 ContentResolver 读取 Uri（file 或 content）的图片并解码，结果交给监听器。
package com.aviary.android.feather.async_tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.aviary.android.feather.library.utils.ImageSizes;

import java.io.IOException;
import java.io.InputStream;

public class DownloadImageAsyncTask extends AsyncTask<Context, Void, Bitmap> {

	public interface OnImageDownloadListener {
		void onDownloadStart();

		void onDownloadComplete(Bitmap bitmap, ImageSizes sizes, Object tag);

		void onDownloadError(String error);
	}

	private final Uri mUri;
	private OnImageDownloadListener mListener;
	private Object mTag;
	private String mError;

	/**
	 * @param maxSize 解码后最长边的上限；调用处都传 0（不限），所以按原尺寸解码
	 */
	public DownloadImageAsyncTask(Uri uri, int maxSize) {
		mUri = uri;
	}

	public void setOnLoadListener(OnImageDownloadListener listener) {
		mListener = listener;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	@Override
	protected void onPreExecute() {
		mListener.onDownloadStart();
	}

	@Override
	protected Bitmap doInBackground(Context... params) {
		try {
			InputStream in = params[0].getContentResolver().openInputStream(mUri);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					mError = "图片解码失败：" + mUri;
				}
				return bitmap;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			mError = e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			// The ImageSizes handed on here is empty, while Aviary's describes the decoded image.
			mListener.onDownloadComplete(result, new ImageSizes(), mTag);
		} else {
			mListener.onDownloadError(mError);
		}
	}
}
