/*
 * Swipe paging stays off until setPagingEnabled(true). Both touch hooks check the same flag, and
 * setCurrentItem still switches pages either way.
 */
package com.melrelio.figure.share.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可关闭手势翻页的 ViewPager。默认不能滑动翻页，只能用 setCurrentItem 切换；
 * setPagingEnabled(true) 后才响应左右滑动。
 */
public class CustomViewPager extends ViewPager {

	private boolean mPagingEnabled = false;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With paging off, the short-circuit skips super, so the pager never drags and the touch
		// is reported as unhandled.
		return mPagingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mPagingEnabled) {
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// 页面里的 PhotoView 双指缩放时，ViewPager 可能拿到已失效的手指索引而抛出此异常
			return false;
		}
	}
}
