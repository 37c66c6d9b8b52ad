/*
 * Tags are made by the factory in setKeywords. onMeasure and onLayout then run the same
 * left-to-right wrapping walk: onMeasure to find the total size, onLayout to place each child. The
 * two loops must keep the same wrap rule and spacing, or children would be placed differently from
 * the size that was measured.
 */
package com.melrelio.figure.share.widget.autochangelinelayout;

import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 关键字标签容器：子视图从左到右排列，一行放不下就换到下一行，标签之间留固定间距。
 */
public class KeywordContainer extends ViewGroup {

	/** 生成一个关键字标签视图 */
	public interface KeywordViewFactory {
		TextView makeKeywordView();
	}

	public interface OnClickKeywordListener {
		void onClickKeyword(int position, String keyword);
	}

	/**
	 * 5 dp, used both between tags on a row and between rows.
	 */
	private final int mSpacing;
	private KeywordViewFactory mKeywordViewFactory;
	private OnClickKeywordListener mOnClickKeywordListener;

	public KeywordContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
	}

	public void setKeywordViewFactory(KeywordViewFactory factory) {
		mKeywordViewFactory = factory;
	}

	public void setOnClickKeywordListener(OnClickKeywordListener listener) {
		mOnClickKeywordListener = listener;
	}

	/**
	 * 用工厂为每个关键字生成一个标签，替换原有的全部标签。需先设置工厂。
	 */
	public void setKeywords(List<String> keywords) {
		removeAllViews();
		for (int i = 0; i < keywords.size(); i++) {
			// The index in the given list, handed to the listener along with the text.
			final int position = i;
			final String keyword = keywords.get(i);
			TextView view = mKeywordViewFactory.makeKeywordView();
			view.setText(keyword);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 监听器在 setKeywords 之后才设置，所以点击时再取
					mOnClickKeywordListener.onClickKeyword(position, keyword);
				}
			});
			addView(view);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit the wrap test can never pass, so every tag stays on one row.
		int maxRight = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingRight();

		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		int usedRight = x;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// A tag at the start of a row never wraps, so a tag wider than the row gets a row to
			// itself and overflows. Example with 100 px available, no padding and 40 px tags: the
			// first ends at 40, the second at 85, and the third would end at 130, so it wraps.
			if (x > getPaddingLeft() && x + child.getMeasuredWidth() > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + mSpacing;
				lineHeight = 0;
			}
			x += child.getMeasuredWidth();
			// Recorded before the spacing is added, so the gap after the last tag does not count
			// toward the width.
			usedRight = Math.max(usedRight, x);
			x += mSpacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		int width = resolveSize(usedRight + getPaddingRight(), widthMeasureSpec);
		// Height is the last row's top plus its tallest child; an empty container measures to its
		// padding alone.
		int height = resolveSize(y + lineHeight + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x > getPaddingLeft() && x + child.getMeasuredWidth() > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + mSpacing;
				lineHeight = 0;
			}
			// Children keep their measured size; only their positions are worked out here.
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + mSpacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
	}
}
