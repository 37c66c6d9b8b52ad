/*
 * Each string gets one centred TextView row inside a vertical LinearLayout that this ScrollView
 * holds. select is the one place that restyles every row and records the index. It then posts a
 * scroll that centres the chosen row.
 */
package com.melrelio.figure.share.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 竖直的文字选择列表（如科室选择）。每项一行，选中项加深加粗并滚动到可见区域中部；
 * 点击某一项即选中它。设置新列表后默认选中第一项。
 */
public class WheelView extends ScrollView {

	private static final int COLOR_NORMAL = 0xFF999999;
	private static final int COLOR_SELECTED = 0xFF333333;

	private final LinearLayout mContainer;
	private List<String> mItems = new ArrayList<String>();
	/**
	 * Indexes both mItems and the container's children, which match one to one; -1 means nothing
	 * is selected.
	 */
	private int mSelectedIndex = -1;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setItems(List<String> items) {
		// The caller's list is kept as it is, so later edits to it change what getSeletedItem
		// returns but not the rows already built.
		mItems = items;
		mContainer.removeAllViews();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		for (int i = 0; i < mItems.size(); i++) {
			TextView item = new TextView(getContext());
			item.setText(mItems.get(i));
			item.setGravity(Gravity.CENTER);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			item.setPadding(0, padding, 0, padding);
			// Copied into a final so that each click listener keeps its own row index.
			final int index = i;
			item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					select(index);
				}
			});
			mContainer.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		select(mItems.isEmpty() ? -1 : 0);
	}

	public List<String> getItems() {
		return mItems;
	}

	/**
	 * 没有条目时返回 null。
	 */
	public String getSeletedItem() {
		return mSelectedIndex >= 0 ? mItems.get(mSelectedIndex) : null;
	}

	/**
	 * 选中与 item 相同的那一项；列表里没有时保持原来的选中项。
	 */
	public void setSeletion(String item) {
		// indexOf compares with equals, so when strings repeat the first match wins.
		int index = mItems.indexOf(item);
		if (index >= 0) {
			select(index);
		}
	}

	private void select(int index) {
		mSelectedIndex = index;
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			TextView item = (TextView) mContainer.getChildAt(i);
			boolean selected = i == index;
			item.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
			item.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		}
		// 布局完成后才知道各项的位置，所以滚动放到下一轮消息里做
		post(new Runnable() {

			@Override
			public void run() {
				// mSelectedIndex is read when the task runs, so after several quick selects every
				// posted scroll goes to the latest row. With -1, getChildAt returns null and
				// nothing scrolls.
				View item = mContainer.getChildAt(mSelectedIndex);
				if (item != null) {
					// Puts the row's centre at the view's centre: top 200, height 40 and view
					// height 300 give 200 + 20 - 150 = 70.
					smoothScrollTo(0, item.getTop() + item.getHeight() / 2 - getHeight() / 2);
				}
			}
		});
	}
}
