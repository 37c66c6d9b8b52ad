/*
 * Pages through full-screen zoomable images from an array of URLs. instantiateItem builds a new
 * page for each position through getView, which shows a loading layout, starts loadImage, lets a
 * tap on the failure layout retry the load, and finishes the activity on a photo tap. An
 * ImageLoadTag stored on the PhotoView under image_load_view_tag links it to its loading and
 * failure layouts, and loadImage's callbacks read it to switch between loading, failed and loaded
 * states. Arrows and a page counter appear only when there is more than one image.
 */
package com.melrelio.figure.share.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.util.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailAdapter extends PagerAdapter {
	private Activity mContext;
	private String[] mImageUrls;
	private LayoutInflater mInflater;
	
	public ImageDetailAdapter(Activity context,String[] imageUrls){
		mContext = context;
		mImageUrls = imageUrls;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null or empty array gives zero pages.
		return (mImageUrls != null && mImageUrls.length > 0) ? mImageUrls.length : 0;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Each page object is its own root view, so the identity check is enough.
		return arg0 == arg1;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) { 
		if(mImageUrls != null || mImageUrls.length > 0){
			((ViewPager) container).removeView((View)object); 
		}
	} 

	@Override
	public Object instantiateItem(ViewGroup container, int position) { 
		// Pages are never recycled; each call inflates a new view and starts a new image load.
		Object view = getView(position);
		if(mImageUrls != null && mImageUrls.length > 0 && view != null){
			((ViewPager) container).addView((View)view); 
		}else{
			view = super.instantiateItem(container, position);
		}
		return view; 
	}
	
	private View getView(int position){
		View v = mInflater.inflate(R.layout.image_detail_item, null);
		ViewHolder holder = new ViewHolder();
		holder.imageView = (PhotoView) v.findViewById(R.id.image_detail_item_imageview);
		holder.emptyLayout = (RelativeLayout) v.findViewById(R.id.empty_view_latyou);
		holder.failedLayout = (RelativeLayout) v.findViewById(R.id.image_detail_item_image_failed_view);
		holder.pagerNumber = (TextView) v.findViewById(R.id.image_detail_item_page_number);
		holder.left = (ImageView) v.findViewById(R.id.image_detail_item_left);
		holder.right = (ImageView) v.findViewById(R.id.image_detail_item_right);
		// Each new page starts in the loading state, with the failure layout hidden until a load
		// fails or is cancelled.
		holder.emptyLayout.setVisibility(View.VISIBLE);
		holder.failedLayout.setVisibility(View.GONE);
		//设置图片加载中的加载view
		ImageLoadTag loadTag = new ImageLoadTag();
		loadTag.emptyLayout = holder.emptyLayout;
		loadTag.failedLayout = holder.failedLayout;
		// The tag is stored under its own id so it does not clash with other tags, and loadImage's
		// callbacks find the loading and failure layouts through it.
		holder.imageView.setTag(R.id.image_load_view_tag,loadTag);
		loadImage(holder.imageView,mImageUrls[position]);
		// 设置图片加载失败时的操作
		ImageReloadTag reloadTag = new ImageReloadTag();
		reloadTag.emptyLayout = holder.emptyLayout;
		reloadTag.imageView = holder.imageView;
		reloadTag.url = mImageUrls[position];
		// The reload tag holds everything the retry click needs, so the listener uses no state
		// from this call.
		holder.failedLayout.setTag(reloadTag);
		holder.failedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					ImageReloadTag reloadTag = (ImageReloadTag)v.getTag();
					// A retry returns the page to the loading state before the image is requested
					// again.
					v.setVisibility(View.GONE);
					reloadTag.emptyLayout.setVisibility(View.VISIBLE);
					loadImage(reloadTag.imageView, reloadTag.url);
			}
		});
		// 点击退出
		holder.imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {			
			@Override
			public void onPhotoTap(View arg0, float arg1, float arg2) {
				mContext.finish();
			}
		});
		// 显示箭头
		int count = mImageUrls.length;
		// Example with 3 images: position 0 shows "1/3" and only the right arrow, position 2 shows
		// "3/3" and only the left arrow, and position 1 shows both.
		if(count > 1){
			holder.pagerNumber.setText((position+1)+"/"+count);
			if(position == 0){
				holder.left.setVisibility(View.GONE);
				holder.pagerNumber.setVisibility(View.VISIBLE);
				holder.right.setVisibility(View.VISIBLE);
			}else if(position == count-1){
				holder.right.setVisibility(View.GONE);
				holder.left.setVisibility(View.VISIBLE);
				holder.pagerNumber.setVisibility(View.VISIBLE);
			}else{
				holder.right.setVisibility(View.VISIBLE);
				holder.left.setVisibility(View.VISIBLE);
				holder.pagerNumber.setVisibility(View.VISIBLE);
			}
		}else{
			holder.pagerNumber.setVisibility(View.GONE);
			holder.left.setVisibility(View.GONE);
			holder.right.setVisibility(View.GONE);
		}
		return v;
	} 
	
	private void loadImage(final PhotoView imageView, String url){
		// The image is loaded through a listener rather than bound to a view, so onLoadingComplete
		// sets the bitmap on the PhotoView itself.
		ImageLoader.getImageLoader().loadImage(url, new ImageLoadingListener() {			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				if(imageView != null){
					ImageLoadTag imageLoadTag = (ImageLoadTag)imageView.getTag(R.id.image_load_view_tag);
					if(imageLoadTag != null){
						imageLoadTag.emptyLayout.setVisibility(View.GONE);
						imageLoadTag.failedLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				if(imageView != null){
					ImageLoadTag imageLoadTag = (ImageLoadTag)imageView.getTag(R.id.image_load_view_tag);
					if(imageLoadTag != null){
						imageLoadTag.emptyLayout.setVisibility(View.GONE);
					}
					imageView.setImageBitmap(arg2);
				}
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
				if(imageView != null){
					ImageLoadTag imageLoadTag = (ImageLoadTag)imageView.getTag(R.id.image_load_view_tag);
					if(imageLoadTag != null){
						imageLoadTag.emptyLayout.setVisibility(View.GONE);
						imageLoadTag.failedLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}		
	
	public class ViewHolder {
		public PhotoView imageView;
		public RelativeLayout emptyLayout;
		public RelativeLayout failedLayout;
		public TextView pagerNumber;
		public ImageView left;
		public ImageView right;
	}
	
	//加载中出错点击重新加载的tag
	public class ImageReloadTag{
		public PhotoView imageView;
		public RelativeLayout emptyLayout;
		public String url;
	}
	//加载
	public class ImageLoadTag{
		public RelativeLayout emptyLayout;
		public RelativeLayout failedLayout;
	}
}
