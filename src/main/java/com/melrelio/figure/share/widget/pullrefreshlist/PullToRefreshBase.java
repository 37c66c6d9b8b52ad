/*
 * A touch is intercepted only after the finger moves down past the touch slop while isReadyForPull
 * holds. From then on, onTouchEvent turns the pull, divided by FRICTION, into the header's height
 * and text. Letting go at or beyond mHeaderHeight sets mRefreshing, pins the header at that height
 * and calls onRefreshHead. No drag can start again until onRefreshComplete collapses the header.
 * All header changes go through setHeaderHeight.
 */
package com.melrelio.figure.share.widget.pullrefreshlist;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新容器：竖直的 LinearLayout，上面是提示头，下面是可刷新的视图 T。
 * 视图 T 已在顶部时继续下拉会拉出提示头，拉过阈值松手即进入刷新状态并回调
 * {@link OnRefreshListener#onRefreshHead()}；数据取回后调用 {@link #onRefreshComplete()} 收起提示头。
 * 加载下一页由调用方自己的滚动监听负责，这里不占用可刷新视图的监听。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		/** 下拉刷新 */
		void onRefreshHead();

		/** 上拉加载更多 */
		void onRefreshFoot();
	}

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新…";

	/** 手指移动距离与提示头拉出高度之比 */
	private static final float FRICTION = 2f;

	private final TextView mHeader;
	private final T mRefreshableView;
	/**
	 * 60 dp: both the pull needed to start a refresh and the header height kept while refreshing.
	 */
	private final int mHeaderHeight;
	private final int mTouchSlop;

	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing = false;
	private boolean mIsBeingDragged = false;
	/**
	 * The Y the pull is measured from. It is moved to where the drag begins, so the slop distance
	 * is not counted.
	 */
	private float mInitialY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mHeader.setTextColor(0xFF999999);
		mHeader.setText(TEXT_PULL);
		mHeader.setVisibility(GONE);
		// Starts at height 0 and GONE; only setHeaderHeight changes its height.
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		// Called from this constructor, so a subclass's own field initialisers have not run yet
		// when it executes.
		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 lets the list take whatever room the header leaves.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		// 布局里的内边距同时交给了可刷新视图，外层不再重复留白
		setPadding(0, 0, 0, 0);
	}

	/**
	 * 创建可刷新的视图，attrs 为本控件在布局中的属性。
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * 可刷新视图是否已滚到最顶端（此时下拉才拉出提示头）。
	 */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only downward moves count; an upward or purely sideways move leaves the touch with
			// the child.
			if (!mIsBeingDragged && ev.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
				mInitialY = ev.getY();
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mIsBeingDragged) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Upward moves clamp to 0. Example: a finger 240 px below the start gives a 120 px
			// header, which at 2 px per dp reaches the 120 px threshold and shows the release
			// text.
			int pull = (int) (Math.max(0, ev.getY() - mInitialY) / FRICTION);
			setHeaderHeight(pull);
			mHeader.setText(pull >= mHeaderHeight ? TEXT_RELEASE : TEXT_PULL);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			// A cancel, or an up short of the threshold, only collapses the header.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && mHeader.getLayoutParams().height >= mHeaderHeight) {
				mRefreshing = true;
				setHeaderHeight(mHeaderHeight);
				mHeader.setText(TEXT_REFRESHING);
				mOnRefreshListener.onRefreshHead();
			} else {
				setHeaderHeight(0);
			}
			break;
		}
		return true;
	}

	private void setHeaderHeight(int height) {
		if (height <= 0) {
			mHeader.setText(TEXT_PULL);
		}
		mHeader.setVisibility(height > 0 ? VISIBLE : GONE);
		mHeader.getLayoutParams().height = height;
		mHeader.requestLayout();
	}
}
