/*
 * Supplies a ListView as the refreshable view and decides when a pull may begin.
 */
package com.melrelio.figure.share.widget.pullrefreshlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新的 ListView。布局里给本控件的列表属性（分割线、选择器等）都交给内部的 ListView。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// Passing this control's attrs lets the inner list read the list attributes set in the
		// layout.
		ListView list = new ListView(context, attrs);
		// 布局里的 id 属于外层控件，内部列表换用自己的 id，避免 findViewById 和状态保存时重名
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		// An empty list counts as being at the top. Otherwise the first row must be showing and
		// its top must not have scrolled above the list's top padding.
		if (list.getChildCount() == 0) {
			return true;
		}
		View first = list.getChildAt(0);
		return list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop();
	}
}
