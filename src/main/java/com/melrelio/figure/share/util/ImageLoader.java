/*
 * Wraps the shared Universal-Image-Loader instance behind one object that is created on first use.
 * Views that are not ImageViews receive the image as their background through BackgroundAware.
 * displayForImageView adds a target size and drives loading and failure layouts from tags on the
 * view. Calls use the default options, except when a fallback image is asked for; then new options
 * are built for that one call.
 */
package com.melrelio.figure.share.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.ImagePagerAdapter.ImageLoadTag;
import com.melrelio.figure.share.adapter.ImagePagerAdapter.ImageTag;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 图片加载，封装 Universal-Image-Loader（在 CmtApplication 中初始化）
 */
public class ImageLoader {
	/**
	 * Created by the first getImageLoader call and kept for the life of the process.
	 */
	private static ImageLoader INSTANCE;

	private com.nostra13.universalimageloader.core.ImageLoader mLoader;
	/** 默认显示选项：内存和硬盘缓存，无占位图 */
	private DisplayImageOptions mOptions;

	private ImageLoader() {
		mLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		mOptions = new DisplayOptionHelper().getDisplayImageOptions();
	}

	public static ImageLoader getImageLoader() {
		if (INSTANCE == null) {
			INSTANCE = new ImageLoader();
		}
		return INSTANCE;
	}

	/**
	 * 显示网络图片。ImageView 显示为图片，其它 View 显示为背景。
	 */
	public void display(View view, String url) {
		mLoader.displayImage(url, wrap(view), mOptions);
	}

	/**
	 * 显示网络图片，defaultResId 为地址为空或加载失败时显示的图片
	 * 
	 * @param isShowDefaultOnLoading
	 *            加载过程中是否也显示 defaultResId
	 */
	public void display(View view, String url, int defaultResId, boolean isShowDefaultOnLoading) {
		// A new helper for each call keeps the fallback images out of the shared default options.
		DisplayOptionHelper helper = new DisplayOptionHelper();
		helper.mEmptyUriDisplayResId = defaultResId;
		helper.mFailDisplayResId = defaultResId;
		// The loading image is set only on request; an empty URL and a failure always show
		// defaultResId.
		if (isShowDefaultOnLoading) {
			helper.mLoadingDisplayResId = defaultResId;
		}
		mLoader.displayImage(url, wrap(view), helper.getDisplayImageOptions());
	}

	/**
	 * 按 ImageView 的默认 tag（ImageTag）中的宽高加载图片；R.id.image_load_view_tag 下的 ImageLoadTag
	 * 给出加载中和加载失败的布局：加载完成隐藏加载中布局，失败时再显示失败布局。
	 */
	public void displayForImageView(ImageView imageView, String url) {
		// Both tags must be set on the view beforehand: the default tag gives the size, and the
		// keyed tag gives the placeholder layouts.
		ImageTag tag = (ImageTag) imageView.getTag();
		final ImageLoadTag loadTag = (ImageLoadTag) imageView.getTag(R.id.image_load_view_tag);
		// 图片没有尺寸（宽或高为 0）时不指定目标大小，由 UIL 按 ImageView 自身大小加载
		ImageSize size = tag.width > 0 && tag.height > 0 ? new ImageSize(tag.width, tag.height) : null;
		// The listener only switches layouts; the loader itself sets the image on the view, and
		// the trailing null means no progress listener.
		mLoader.displayImage(url, new ImageViewAware(imageView), mOptions, size,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						loadTag.emptyLayout.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// Failure hides the loading layout first, so only the failure layout
						// remains.
						loadTag.emptyLayout.setVisibility(View.GONE);
						loadTag.failedLayout.setVisibility(View.VISIBLE);
					}
				}, null);
	}

	/**
	 * 只加载图片，由监听器处理结果
	 */
	public void loadImage(String url, ImageLoadingListener listener) {
		// Loads without a target view; the listener receives the bitmap.
		mLoader.loadImage(url, mOptions, listener);
	}

	/**
	 * 清除硬盘缓存。耗时操作，调用者在后台线程中调用。
	 */
	public void clearDiskCache() {
		mLoader.clearDiskCache();
	}

	/**
	 * Picks how the image is applied: as the content of an ImageView, or as the background of any
	 * other view.
	 */
	private static ImageAware wrap(View view) {
		if (view instanceof ImageView) {
			return new ImageViewAware((ImageView) view);
		}
		return new BackgroundAware(view);
	}

	/**
	 * 把图片设置为 View 的背景
	 */
	private static class BackgroundAware extends ViewAware {
		BackgroundAware(View view) {
			super(view);
		}

		@Override
		protected void setImageDrawableInto(Drawable drawable, View view) {
			// Both paths replace the whole background; the bitmap path wraps it with the view's
			// resources.
			view.setBackgroundDrawable(drawable);
		}

		@Override
		protected void setImageBitmapInto(Bitmap bitmap, View view) {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
		}
	}
}
