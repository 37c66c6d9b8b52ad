/*
 * Builds the ViewPager pages, one per ImageInfo. Each page inflates image_pager_item, sizes its
 * image area to the screen width with a height scaled to the image's aspect ratio, places
 * color-coded annotation icons by proportional margins, and starts an image load with a
 * tap-to-retry failed layout. With a null or empty list it returns a single placeholder page
 * showing the failed layout. The screen size and note icon size are read once in the constructor.
 * Tapping a page opens ImageDetailActivity with every URL after setIsDetailFrom(), otherwise
 * DetailActivity for a result.
 */
package com.melrelio.figure.share.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aviary.android.feather.annotation.Note;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.DetailActivity;
import com.melrelio.figure.share.activity.ImageDetailActivity;
import com.melrelio.figure.share.bean.ImageInfo;
import com.melrelio.figure.share.interfaces.ImageInfoChangeListener;
import com.melrelio.figure.share.util.ColorUtil;
import com.melrelio.figure.share.util.ImageLoader;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.PopMenu;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

	private List<ImageInfo> mInfos;
	private Activity mContext;
	private LayoutInflater mInflater;
	private PopMenu mPopText;
	private View mMenuView;
	private String mUserName;
	private HomeFragmentAdapter.ChangeHolder mChange;
	private ImageInfoChangeListener mListener;
	/**
	 * Note icon size as fractions of the screen: on a 720x1280 display, 720 * 0.10463 = 75.3 gives
	 * 75 px wide and 1280 * 43 / 640 = 86 px high.
	 */
	private float NOTE_WIDTH = 0.10463F;
	private float NOTE_HEIGHT = 43f / 640;
	private int mWidth;
	private int mHeight;
	private int mNoteWidth;
	private int mNoteHeight;
	private boolean mIsDetailViewFrom = false;

	public ImagePagerAdapter(Activity context, List<ImageInfo> infos,
			String userName, HomeFragmentAdapter.ChangeHolder changeHolder,
			ImageInfoChangeListener listener) {
		this.mContext = context;
		this.mChange = changeHolder;
		this.mListener = listener;
		mInflater = mContext.getLayoutInflater();
		// One popup content view is inflated here and shared by every annotation icon on every
		// page; each tap replaces its text before showing it.
		mMenuView = mInflater.inflate(R.layout.annotation_popup, null);
		this.mInfos = infos;
		this.mUserName = userName;

		// Must run before the note size lines below, because mWidth and mHeight stay 0 until
		// getDisplay() fills them.
		getDisplay();
		mNoteWidth = (int) (mWidth * NOTE_WIDTH);
		mNoteHeight = (int) (mHeight * NOTE_HEIGHT);
	}

	/**
	 * Returns this so it can be chained after the constructor; nothing turns the flag back off.
	 */
	public ImagePagerAdapter setIsDetailFrom() {
		mIsDetailViewFrom = true;
		return this;
	}

	@Override
	public int getCount() {
		// Reports 1 page for a null or empty list so the placeholder from getNoUrlView() still has
		// a slot.
		return mInfos == null || mInfos.size() == 0 ? 1 : mInfos.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mInfos != null && mInfos.size() > 0) {
			((ViewPager) container).removeView((View) object);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Empty data gets the placeholder page instead of an item page.
		if (mInfos == null || mInfos.size() == 0) {
			View current = getNoUrlView();
			((ViewPager) container).addView(current);
			return current;
		} else {
			View current = getView(position);
			if (mInfos != null && mInfos.size() > 0 && current != null) {
				((ViewPager) container).addView(current);
				return current;
			}
		}
		// Reached only if getView(int) returned null, which needs mInfos to be null.
		return super.instantiateItem(container, position);
	}

	/**
	 * Reads the default display's size in pixels; it is read only from the constructor.
	 */
	private void getDisplay() {
		mWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
		mHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * Builds a page for every item and applies the same page-number and arrow rules as
	 * getView(int), but the built views are neither returned nor stored.
	 */
	private void getViews() {
		if (mInfos != null) {
			int size = mInfos.size();
			for (int i = 0; i < size; i++) {
				ViewHolder holder = (ViewHolder) getView(mInfos.get(i), i)
						.getTag();
				if (size > 1) {
					holder.pagerNumber.setText(i + 1 + "/" + size);
					if (i == 0) {
						holder.left.setVisibility(View.GONE);
						holder.pagerNumber.setVisibility(View.VISIBLE);
						holder.right.setVisibility(View.VISIBLE);
					} else if (i == size - 1) {
						holder.right.setVisibility(View.GONE);
						holder.left.setVisibility(View.VISIBLE);
						holder.pagerNumber.setVisibility(View.VISIBLE);
					} else {
						holder.right.setVisibility(View.VISIBLE);
						holder.left.setVisibility(View.VISIBLE);
						holder.pagerNumber.setVisibility(View.VISIBLE);
					}
				} else {
					holder.pagerNumber.setVisibility(View.GONE);
					holder.left.setVisibility(View.GONE);
					holder.right.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Placeholder page: the failed layout is shown, the loading layout, page number and arrows are
	 * hidden, and the image area fills its parent because there is no image size to scale from.
	 */
	private View getNoUrlView() {
		View current = mInflater.inflate(R.layout.image_pager_item, null);
		ViewHolder mViewHolder = new ViewHolder();
		mViewHolder.imageLayout = (RelativeLayout) current
				.findViewById(R.id.image_pager_item_image_layout);
		mViewHolder.imageView = (ImageView) current
				.findViewById(R.id.image_pager_item_image);
		mViewHolder.annotationContainer = (RelativeLayout) current
				.findViewById(R.id.image_pager_item_image_annotation_container);
		mViewHolder.pagerNumber = (TextView) current
				.findViewById(R.id.image_pager_item_page_number);
		mViewHolder.left = (ImageView) current
				.findViewById(R.id.image_pager_item_left);
		mViewHolder.right = (ImageView) current
				.findViewById(R.id.image_pager_item_right);
		mViewHolder.close = (ImageView) current
				.findViewById(R.id.image_pager_item_close);
		mViewHolder.close.setVisibility(View.GONE);
		mViewHolder.emptyLayout = (RelativeLayout) current
				.findViewById(R.id.empty_view_latyou);
		mViewHolder.failedLayout = (RelativeLayout) current
				.findViewById(R.id.image_pager_item_image_failed_view);
		mViewHolder.emptyLayout.setVisibility(View.GONE);
		mViewHolder.failedLayout.setVisibility(View.VISIBLE);
		mViewHolder.pagerNumber.setVisibility(View.GONE);
		mViewHolder.left.setVisibility(View.GONE);
		mViewHolder.right.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mViewHolder.imageLayout
				.getLayoutParams();
		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		mViewHolder.imageLayout.setLayoutParams(lp);
		return current;
	}

	/**
	 * Adds paging controls to the page from getView(ImageInfo, int). With 3 items, position 0
	 * shows "1/3" and only the right arrow, position 2 shows "3/3" and only the left arrow, and
	 * position 1 shows both; a single item hides all three.
	 */
	private View getView(int position) {
		if (mInfos == null) {
			return null;
		}
		int size = mInfos.size();
		View current = getView(mInfos.get(position), position);
		ViewHolder holder = (ViewHolder) current.getTag();
		if (size > 1) {
			holder.pagerNumber.setText(position + 1 + "/" + size);
			if (position == 0) {
				holder.left.setVisibility(View.GONE);
				holder.pagerNumber.setVisibility(View.VISIBLE);
				holder.right.setVisibility(View.VISIBLE);
			} else if (position == size - 1) {
				holder.right.setVisibility(View.GONE);
				holder.left.setVisibility(View.VISIBLE);
				holder.pagerNumber.setVisibility(View.VISIBLE);
			} else {
				holder.right.setVisibility(View.VISIBLE);
				holder.left.setVisibility(View.VISIBLE);
				holder.pagerNumber.setVisibility(View.VISIBLE);
			}
		} else {
			holder.pagerNumber.setVisibility(View.GONE);
			holder.left.setVisibility(View.GONE);
			holder.right.setVisibility(View.GONE);
		}
		return current;
	}
	/**
	 * Inflates a fresh page for one item and wires its loading, retry, annotations and click
	 * handling; the ViewHolder becomes the root view's tag.
	 */
	private View getView(ImageInfo info, int index) {
		View current = mInflater.inflate(R.layout.image_pager_item, null);
		ViewHolder mViewHolder = new ViewHolder();
		mViewHolder.imageLayout = (RelativeLayout) current
				.findViewById(R.id.image_pager_item_image_layout);
		mViewHolder.imageView = (ImageView) current
				.findViewById(R.id.image_pager_item_image);
		mViewHolder.annotationContainer = (RelativeLayout) current
				.findViewById(R.id.image_pager_item_image_annotation_container);
		mViewHolder.pagerNumber = (TextView) current
				.findViewById(R.id.image_pager_item_page_number);
		mViewHolder.left = (ImageView) current
				.findViewById(R.id.image_pager_item_left);
		mViewHolder.right = (ImageView) current
				.findViewById(R.id.image_pager_item_right);
		mViewHolder.close = (ImageView) current
				.findViewById(R.id.image_pager_item_close);
		mViewHolder.close.setVisibility(View.GONE);

		mViewHolder.emptyLayout = (RelativeLayout) current
				.findViewById(R.id.empty_view_latyou);
		mViewHolder.failedLayout = (RelativeLayout) current
				.findViewById(R.id.image_pager_item_image_failed_view);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mViewHolder.imageLayout
				.getLayoutParams();
		int width = mWidth;
		int height;
		// Scale maps image pixels to screen pixels: a 1080x1620 image on a 720 px screen gives
		// scale 0.667 and a displayed height of 1080.
		float scale = mWidth * 1.0f / info.width;
		height = (int) (info.height * scale);
		lp.width = width;
		lp.height = height;
		mViewHolder.imageLayout.setLayoutParams(lp);
		// The target size goes in the image view's plain tag and the loading/failed layouts under
		// R.id.image_load_view_tag, so both tags sit on the same view.
		ImageTag tag = new ImageTag();
		tag.width = width;
		tag.height = height;
		mViewHolder.imageView.setTag(tag);

		// The loading layout is shown and the failed layout hidden before the load request starts.
		mViewHolder.emptyLayout.setVisibility(View.VISIBLE);
		mViewHolder.failedLayout.setVisibility(View.GONE);

		ImageLoadTag loadTag = new ImageLoadTag();
		loadTag.emptyLayout = mViewHolder.emptyLayout;
		loadTag.failedLayout = mViewHolder.failedLayout;
		mViewHolder.imageView.setTag(R.id.image_load_view_tag, loadTag);
		ImageLoader.getImageLoader().displayForImageView(mViewHolder.imageView,
				info.url);

		// The retry data is kept on the failed layout itself, so the shared click listener can
		// recover the right image view and URL from the clicked view.
		ImageReloadTag reloadTag = new ImageReloadTag();
		reloadTag.emptyLayout = mViewHolder.emptyLayout;
		reloadTag.imageView = mViewHolder.imageView;
		reloadTag.url = info.url;
		mViewHolder.failedLayout.setTag(reloadTag);
		mViewHolder.failedLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A retry hides the failed layout, shows the loading layout again and repeats the
				// same load request.
				ImageReloadTag tagReload = (ImageReloadTag) v.getTag();
				v.setVisibility(View.GONE);
				tagReload.emptyLayout.setVisibility(View.VISIBLE);
				ImageLoader.getImageLoader().displayForImageView(
						tagReload.imageView, tagReload.url);
			}
		});

		if (info.notes != null && info.notes.size() > 0) {
			int size = info.notes.size();
			for (int i = 0; i < size; i++) {
				Note note = info.notes.get(i);
				// The icon resource depends on the note's color, and the decoded bitmap is used
				// only by the last size fallback below.
				int id = ColorUtil.getAnnotationIconIDWithNoteColor(note.color);
				Bitmap bit = BitmapFactory.decodeResource(
						mContext.getResources(), id);
				RelativeLayout.LayoutParams imgpar = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Margins are proportions of the displayed image size, so a leftProportion of 0.5
				// on a 720 px wide image gives a 360 px left margin.
				imgpar.leftMargin = (int) (width * note.leftProportion);
				imgpar.topMargin = (int) (height * note.topProportion);
				// The icon size is taken first from the precomputed note size, then recomputed
				// from the screen size, and last from the bitmap's own size divided by scale.
				if (mNoteWidth > 0 && mNoteHeight > 0) {
					imgpar.width = mNoteWidth;
					imgpar.height = mNoteHeight;
				} else {
					if (mWidth > 0 && mHeight > 0) {
						imgpar.width = (int) (mWidth * NOTE_WIDTH);
						imgpar.height = (int) (mHeight * NOTE_HEIGHT);
					} else {
						imgpar.width = (int) (bit.getWidth() / scale);
						imgpar.height = (int) (bit.getHeight() / scale);
					}
				}
				ImageView img = new ImageView(mContext);
				mViewHolder.annotationContainer.addView(img);
				img.setLayoutParams(imgpar);
				img.setImageResource(id);
				// The note text travels as the icon's tag; the popup reads it through v.getTag().
				img.setTag(note.note);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A new PopMenu is made on each tap but shows the shared mMenuView, so
						// every popup shows the text of the last tapped note.
						mPopText = new PopMenu(v);
						mPopText.setMenuView(mMenuView);
						((TextView) mMenuView).setText(v.getTag() + "");
						mPopText.setGravity(PopMenu.LEFT);
						mPopText.show();
					}
				});
			}
		}
		// The id and index stored here are what the page click listener reads back from the root
		// view's tag.
		mViewHolder.imageId = info.ImageID;
		mViewHolder.index = index;
		current.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Detail mode passes every URL in the list with this page's index and returns
				// early, so the network check and DetailActivity below are skipped.
				if (mIsDetailViewFrom) {
					String[] urls = new String[mInfos.size()];
					for (int i = 0; i < mInfos.size(); i++) {
						urls[i] = mInfos.get(i).url;
					}
					ViewHolder holder = (ViewHolder) v.getTag();
					ImageDetailActivity
							.launch(mContext, v, urls, holder.index);
					return;
				}
				// Without network the tap does nothing; otherwise the listener gets mChange before
				// DetailActivity starts with request code 3.
				if (Util.checkNetWork(mContext)) {
					int imgId = ((ViewHolder) v.getTag()).imageId;
					Intent intent = new Intent(mContext, DetailActivity.class);
					intent.putExtra("id", imgId);
					intent.putExtra("name", mUserName);
					intent.putExtra("index", ((ViewHolder) v.getTag()).index);
					if (mListener != null) {
						mListener.setSelImageInfo(mChange);
					}
					mContext.startActivityForResult(intent, 3);
				}
			}
		});
		// The tag is set last; getView(int) reads it right after this method returns to set the
		// page number and arrows.
		current.setTag(mViewHolder);
		return current;
	}

	/**
	 * Holds the views of one page, plus the image id and the page index that the click listener
	 * uses.
	 */
	public class ViewHolder {
		public RelativeLayout imageLayout;
		public RelativeLayout annotationContainer;
		public RelativeLayout emptyLayout;
		public RelativeLayout failedLayout;
		public ImageView imageView;
		public TextView pagerNumber;
		public ImageView right;
		public ImageView left;
		public ImageView close;
		public int imageId;
		//当前页的索引
		public int index;
	}

	/**
	 * Target display size of a page's image, stored as the image view's plain tag.
	 */
	public class ImageTag {
		public int width;
		public int height;
	}

	/**
	 * Loading and failed layouts of a page, stored on the image view under
	 * R.id.image_load_view_tag.
	 */
	public class ImageLoadTag {
		public RelativeLayout emptyLayout;
		public RelativeLayout failedLayout;
	}

	/**
	 * Everything a retry tap needs to repeat a page's image load, stored as the failed layout's
	 * tag.
	 */
	public class ImageReloadTag {
		public RelativeLayout emptyLayout;
		public ImageView imageView;
		public String url;
	}
}
