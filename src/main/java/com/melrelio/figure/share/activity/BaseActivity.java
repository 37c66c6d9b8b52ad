/*
 * Wraps every subclass layout inside a shared frame that holds a title bar, a content container
 * and an empty/loading panel, and exposes those views through protected fields. A subclass must
 * call setContentView with its layout id first, because that call fills the fields. Only after
 * that may it use hideTitle, showEmptyView, showContentView or showEmptyErrorText, which switch
 * visibility between the content and the empty panel. Resume and pause are also reported to the
 * analytics agent.
 */
package com.melrelio.figure.share.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.widget.progress.CircularProgress;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	private View mTitleView;
	protected RelativeLayout mLeftBtn;
	protected TextView mName;
	protected RelativeLayout mEmptyView;
	protected View mContentView;
	protected CircularProgress mProgress;
	protected TextView mEmptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated without a parent, so the content view gets layout params only when it is added
		// to the RelativeLayout container below.
		View baseView = getLayoutInflater().inflate(R.layout.base_view, null);
		// 获取container布局
		RelativeLayout baseLayout = (RelativeLayout) baseView
				.findViewById(R.id.base_view_container);
		// With an id of zero or less no content is added and mContentView stays unset, which the
		// show methods below rely on.
		if (layoutResID > 0) {
			// 给content赋值
			mContentView = getLayoutInflater().inflate(layoutResID, null);
			// 将content添加到container布局中
			baseLayout.addView(mContentView);
			LayoutParams params = (LayoutParams) mContentView.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			params.height = LayoutParams.MATCH_PARENT;
			mContentView.setLayoutParams(params);
		}

		// 将baseView设置成content view
		setContentView(baseView);

		// Calling the View overload above is what installs the frame, so the ids looked up from
		// here on exist only after it.
		mTitleView = findViewById(R.id.base_view_title_layout);
		mName = (TextView) findViewById(R.id.title_name);
		LayoutParams params = (LayoutParams) mName.getLayoutParams();
		// The title text is capped at 60% of the display width; for example, a 1080 px display
		// gives 648 px.
		params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6f);
		mName.setLayoutParams(params);
		mLeftBtn = (RelativeLayout) findViewById(R.id.title_left_btn);
		mEmptyView = (RelativeLayout) baseLayout.findViewById(R.id.base_view_empty);
		mEmptyView.setVisibility(View.GONE);
		mProgress = (CircularProgress) baseLayout.findViewById(R.id.empty_view_progress);
		mEmptyText = (TextView) baseLayout.findViewById(R.id.empty_view_text);
	}

	protected void hideTitle() {
		mTitleView.setVisibility(View.GONE);
	}

	protected void showEmptyView() {
		mEmptyView.setVisibility(View.VISIBLE);
		mContentView.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mEmptyText.setVisibility(View.VISIBLE);
	}

	protected void showContentView() {
		mEmptyView.setVisibility(View.GONE);
		mContentView.setVisibility(View.VISIBLE);
	}

	protected void showEmptyErrorText(String text) {
		mEmptyView.setVisibility(View.VISIBLE);
		mContentView.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mEmptyText.setVisibility(View.VISIBLE);
		mEmptyText.setText(text);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
