/*
 * Builds one ViewPager page per added image and keeps the pages numbered and navigable as images
 * are added or removed. Each page sizes its image box to fit the rect from setShowRect, loads the
 * image file asynchronously and scales it into that box, and puts a marker over the image for each
 * note. mList (page views) and mInfos (image data) grow and shrink together by index. After each
 * add or close-button removal, every page is renumbered, its arrows and close button are shown or
 * hidden, and notifyDataSetChanged runs. Because getItemPosition returns POSITION_NONE, the pager
 * rebuilds every page on each change.
 */
package com.melrelio.figure.share.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.annotation.Note;
import com.aviary.android.feather.async_tasks.DownloadImageAsyncTask;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.ImageInfo;
import com.melrelio.figure.share.util.ColorUtil;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageShowPagerAdapter extends PagerAdapter {

	/**
	 * Page views, kept index-aligned with mInfos; each view's tag is its ViewHolder, which the
	 * renumbering passes read back.
	 */
	private List<View> mList;
	private LayoutInflater mInflater;
	private Activity mContext;
	private int mWidth;
	private int mHeight;
	private ViewPager mPager;

	public ImageShowPagerAdapter(Activity context,ViewPager pager) {
		mContext = context;
		mInflater = mContext.getLayoutInflater();
		mPager = pager;
	}

	/**
	 * Sets the bounding box in pixels that getView fits each image into. Call it before addView:
	 * while both values are still 0, every branch of the sizing code yields a 0 by 0 box.
	 */
	public void setShowRect(int width,int height){
		mWidth = width;
		mHeight = height;
	}
	
	private List<ImageInfo> mInfos;
	/**
	 * The info is appended before getView runs because getView tags the close button with
	 * mInfos.size() - 1, the index the new page will take.
	 */
	public void addView(ImageInfo info){
		if(mList == null){
			mList = new ArrayList<View>();
		}
		if(mInfos == null){
			mInfos = new ArrayList<ImageInfo>();
		}
		mInfos.add(info);
		getView(info);
		// Clears the pager's children so no page view is still attached when instantiateItem adds
		// it again during the rebuild.
		mPager.removeAllViews();
		this.notifyDataSetChanged();
		
	}
	
	/**
	 * Returns null until the first addView; after that, pos indexes mInfos directly.
	 */
	public ImageInfo getInfoItem(int pos){
		return mList == null ? null : mInfos.get(pos);
	}
	
	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(ViewGroup viewpager, int position, Object object) {
		// The guard skips removal when no pages exist, so destroying an item with an empty list
		// does nothing.
		if (mList != null && mList.size() > 0)
			((ViewPager) viewpager).removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mList != null && mList.size() > 0) {
			((ViewPager) container).addView(mList.get(position));
			return mList.get(position);
		} else {
			// Reached only when there are no pages; getCount then returns 0, so the pager does not
			// normally ask for an item.
			return super.instantiateItem(container, position);
		}
	}

	
	/**
	 * Inflates and wires one page for info, appends it to mList, and then refreshes numbering on
	 * every page, since the total has changed.
	 */
	private void getView(final ImageInfo info){
		View view = mInflater.inflate(R.layout.image_pager_item, null);
		ViewHolder holder = new ViewHolder();
		holder.imageLayout = (RelativeLayout) view.findViewById(R.id.image_pager_item_image_layout);
		holder.imageView = (ImageView) view
				.findViewById(R.id.image_pager_item_image);
		holder.annotationContainer = (RelativeLayout) view.findViewById(R.id.image_pager_item_image_annotation_container);
		holder.pagerNumber = (TextView) view
				.findViewById(R.id.image_pager_item_page_number);
		holder.left = (ImageView) view.findViewById(R.id.image_pager_item_left);
		holder.right = (ImageView) view
				.findViewById(R.id.image_pager_item_right);
		holder.close = (ImageView) view.findViewById(R.id.image_pager_item_close);
		// The tag is this page's list position; the close listener uses it to remove the right
		// entry from both lists.
		holder.close.setTag(mInfos.size() - 1);
		holder.close.setVisibility(View.VISIBLE);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageLayout.getLayoutParams();
		// With a 1000x800 box, a 2000x1000 image gets ratio 0.5 and newHeight 500, giving
		// 1000x500. A 2000x1800 image gets newHeight 900, which is over 800, so r is about 0.889
		// and the box becomes 888x800.
		int w,h;
		if(info.width > info.height){//宽图 缩放处理
			float ratio = (mWidth * 1.0f) / info.width;
			int newHeight = (int) (ratio * info.height);
			if(newHeight > mHeight){
				float r = (mHeight * 1.0f) / newHeight;
				w = (int) (mWidth * r);
				h = mHeight;
			}else{
				
				w =  mWidth ;
				h = newHeight;
			}
			 
		}else if(info.width < info.height){//长图
			// Fits the height first. With a 1000x800 box, a 1000x2000 image gets ratio 0.4 and
			// newWidth 400, giving a 400x800 box.
			float ratio = (mHeight * 1.0f) / info.height;
			int newWidth = (int) (ratio * info.width);
			if(newWidth > mWidth){
				
				float r = (mWidth * 1.0f) / newWidth;
				h = (int) (mHeight * r );
				w = mWidth;
			}else{
				
				w =  newWidth;
				h = mHeight;
			}
		}else{
			// For a square image, the box's shorter side decides the size. In a 1000x800 box, r =
			// 800 / info.height, so the image box is 800x800.
			if(mWidth < mHeight){
				
				float r = (mWidth * 1.0f) / info.width;
				h = (int) (info.height * r);
				w = mWidth;
			}else{
				
				float r = (mHeight * 1.0f) / info.height;
				w = (int) (info.width * r);
				h = mHeight;
			}
		}
		params.width = w;
		params.height = h;
		holder.imageLayout.setLayoutParams(params);
		// The tag carries the target view and box size into the download listener, which has no
		// other link to this page.
		ImageTag tg = new ImageTag();
		tg.image = holder.imageView;
		tg.width = w;
		tg.height = h;
		DownloadImageAsyncTask task = new DownloadImageAsyncTask(Uri.fromFile(new File(info.url)), 0);
		task.setTag(tg);
		task.setOnLoadListener(new DownloadImageAsyncTask.OnImageDownloadListener() {
			
			@Override
			public void onDownloadStart() {
				
			}
			
			@Override
			public void onDownloadError(String msg) {
				
			}
			
			@Override
			public void onDownloadComplete(Bitmap bitmap, ImageSizes sizes,
					Object tg) {
				ImageTag it = (ImageTag) tg;
				// Scales the loaded bitmap to the computed box. If zoomImg returns null, the image
				// view stays empty.
				Bitmap b = ImageUtil.zoomImg(bitmap, it.width, it.height);
				if(b != null){
				
					it.image.setImageBitmap(b);
				}
			}
		});
		task.execute(mContext);
		
		if(info.notes != null && info.notes.size() > 0){
			int size = info.notes.size();
			for (int i = 0; i < size; i++) {
				Note n = info.notes.get(i);
				int id = ColorUtil.getAnnotationIconIDWithNoteColor(n.color);
				Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), id);
				RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Marker offsets are fractions of the box. In a 1000-wide box, a leftProportion of
				// 0.25 gives a leftMargin of 250.
				par.leftMargin = (int) (w * n.leftProportion);
				par.topMargin = (int) (h * n.topProportion);
				// decodeResource already scales the icon to the screen density, so its size is used
				// as it is.
				par.width = b.getWidth();
				par.height = b.getHeight();
				ImageView img = new ImageView(mContext);
				holder.annotationContainer.addView(img);
				img.setLayoutParams(par);
				img.setImageResource(id);
				// The note text is kept on the marker so its click listener can show it as a
				// toast.
				img.setTag(n.note);
				// 点击弹出注释
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CustomToast.showToast(mContext, v.getTag() + "", Toast.LENGTH_LONG);
					}
				});
			}
		}
		holder.close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//删除元素
				int index = (Integer) v.getTag();
				// Removes at the same index from both lists to keep them aligned. The loop below
				// then resets each close tag to its new position.
				mList.remove(index);
				mInfos.remove(index);
				int size = mList.size();
				for (int i = 0; i < size; i++) {
					ViewHolder holder = (ViewHolder) mList.get(i).getTag();
					holder.close.setTag(i);
					// The first page hides the left arrow and the last page hides the right arrow.
					// With a single page, the number, both arrows and the close button are all
					// hidden.
					if (size > 1) {
						holder.pagerNumber.setText(i + 1 + "/" + size);

						if (i == 0) {
							holder.left.setVisibility(View.GONE);
							holder.pagerNumber.setVisibility(View.VISIBLE);
							holder.right.setVisibility(View.VISIBLE);
							holder.close.setVisibility(View.VISIBLE);
						} else if (i == size - 1) {
							holder.right.setVisibility(View.GONE);
							holder.left.setVisibility(View.VISIBLE);
							holder.pagerNumber.setVisibility(View.VISIBLE);
							holder.close.setVisibility(View.VISIBLE);
						} else {
							holder.left.setVisibility(View.VISIBLE);
							holder.pagerNumber.setVisibility(View.VISIBLE);
							holder.right.setVisibility(View.VISIBLE);
							holder.close.setVisibility(View.VISIBLE);
						}
					} else {
						holder.pagerNumber.setVisibility(View.GONE);
						holder.left.setVisibility(View.GONE);
						holder.right.setVisibility(View.GONE);
						holder.close.setVisibility(View.GONE);
					}
				}
				
				ImageShowPagerAdapter.this.notifyDataSetChanged();
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		// The holder is stored on the view so that later renumbering passes and the close listener
		// can reach this page's controls.
		view.setTag(holder);
		mList.add(view);
	
		// Renumbers every page. Adding a third page, for example, turns the earlier "2/2" into
		// "2/3" and makes that page's right arrow visible.
		int size = mList.size();

		for (int i = 0; i < size; i++) {
			ViewHolder itemHolder = (ViewHolder) mList.get(i).getTag();
			if (size > 1) {
				itemHolder.pagerNumber.setText((i + 1) + "/" + size);

				if (i == 0) {
					itemHolder.left.setVisibility(View.GONE);
					itemHolder.pagerNumber.setVisibility(View.VISIBLE);
					itemHolder.right.setVisibility(View.VISIBLE);
					itemHolder.close.setVisibility(View.VISIBLE);
				} else if (i == size - 1) {
					itemHolder.right.setVisibility(View.GONE);
					itemHolder.left.setVisibility(View.VISIBLE);
					itemHolder.pagerNumber.setVisibility(View.VISIBLE);
					itemHolder.close.setVisibility(View.VISIBLE);
				} else {
					itemHolder.right.setVisibility(View.VISIBLE);
					itemHolder.left.setVisibility(View.VISIBLE);
					itemHolder.pagerNumber.setVisibility(View.VISIBLE);
					itemHolder.close.setVisibility(View.VISIBLE);
				}
			} else {
				itemHolder.pagerNumber.setVisibility(View.GONE);
				itemHolder.left.setVisibility(View.GONE);
				itemHolder.right.setVisibility(View.GONE);
				itemHolder.close.setVisibility(View.GONE);
			}
		
		}
	}
	
	/**
	 * Replaces mList with a new list and inflates a page for each entry in mInfos. It numbers
	 * pages as getView does, but it sets up no close button, image load or note markers.
	 */
	private void getViews() {
		if (mInfos != null) {
			mList = new ArrayList<View>();
			ViewHolder holder;
			int size = mInfos.size();
			for (int i = 0; i < size; i++) {
				View view = mInflater.inflate(R.layout.image_pager_item, null);
				holder = new ViewHolder();
				
				holder.imageLayout = (RelativeLayout) view.findViewById(R.id.image_pager_item_image_layout);
				holder.imageView = (ImageView) view
						.findViewById(R.id.image_pager_item_image);
				holder.annotationContainer = (RelativeLayout) view.findViewById(R.id.image_pager_item_image_annotation_container);
				holder.pagerNumber = (TextView) view
						.findViewById(R.id.image_pager_item_page_number);
				holder.left = (ImageView) view.findViewById(R.id.image_pager_item_left);
				holder.right = (ImageView) view
						.findViewById(R.id.image_pager_item_right);
				if (size > 1) {
					holder.pagerNumber.setText(((i + 1) + "/" + size));

					if (i == 0) {
						holder.left.setVisibility(View.GONE);
					} else if (i == size - 1) {
						holder.right.setVisibility(View.GONE);
					}
				} else {
					holder.pagerNumber.setVisibility(View.GONE);
					holder.left.setVisibility(View.GONE);
					holder.right.setVisibility(View.GONE);
				}
				
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
				view.setTag(holder);
			}
		}
	}
	
	/**
	 * Travels through the download task's tag to tell the listener which view to fill and at what
	 * size.
	 */
	public class ImageTag{
		public ImageView image;
		public int width;
		public int height;
	}
	@Override 
	public int getItemPosition(Object object) { 
            // Marks every page as changed, so each notifyDataSetChanged makes the pager destroy
            // and re-create all pages. Without this, positions would go stale after a removal.
            return POSITION_NONE; 
	} 
	
	public class ViewHolder {
		public RelativeLayout imageLayout;
		public RelativeLayout annotationContainer;
		public ImageView imageView;
		public TextView pagerNumber;
		public ImageView left;
		public ImageView right;
		public ImageView close;
	}
}
