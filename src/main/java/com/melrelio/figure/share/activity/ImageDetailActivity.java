/*
 * Shows a swipeable full-screen pager of images whose URLs arrive as a string array extra. Callers
 * use the static launch method, which packs the URLs and a starting index into the intent and
 * picks an entry animation. onCreate reads both extras back, hands the array to ImageDetailAdapter
 * and jumps to the index.
 */
package com.melrelio.figure.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.ImageDetailAdapter;
import com.melrelio.figure.share.widget.CustomViewPager;

public class ImageDetailActivity extends BaseActivity {
	
	private CustomViewPager mViewPager;
	private ImageDetailAdapter mAdapter;
	private static final String EXTRA_IMAGE = "image_url";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail);
		
		mViewPager = (CustomViewPager)findViewById(R.id.image_detail_pager);
		mViewPager.setPagingEnabled(true);
		hideTitle();
		// Expects the extras written by launch; if the intent has no extras at all, getExtras
		// returns null and this line throws.
		mAdapter = new ImageDetailAdapter(this, getIntent().getExtras().getStringArray(EXTRA_IMAGE));
		int index = getIntent().getExtras().getInt("index");
		mViewPager.setAdapter(mAdapter);
		// Index 0 is already the pager's first page, so only a positive index needs a jump.
		if (index > 0) {
			mViewPager.setCurrentItem(index);
		}
	}
	
	public static void launch(Activity activity, View transitionView,
			final String[] url, final int index) {
		ActivityOptionsCompat options;
		// On Lollipop and later the extra key also serves as the shared-element transition name.
		// Older versions instead scale the new window up from the centre of the tapped view,
		// starting at zero size.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			options = ActivityOptionsCompat.makeSceneTransitionAnimation(
					activity, transitionView, EXTRA_IMAGE);
		} else {
			options = ActivityOptionsCompat
					.makeScaleUpAnimation(transitionView,
							transitionView.getWidth() / 2,
							transitionView.getHeight() / 2, 0, 0);
		}
		Intent intent = new Intent(activity, ImageDetailActivity.class);
		intent.putExtra(EXTRA_IMAGE, url);
		intent.putExtra("index", index);
		ActivityCompat.startActivity(activity, intent, options.toBundle());
	}
}
