/*
 * Lists the comments tied to a user id as a list that loads more pages while scrolling, fetched
 * ten at a time from the server. onViewCreated picks the adapter mode by comparing the id with the
 * signed-in user, then either starts the first request or shows a list kept from an earlier view.
 * An idle scroll at the bottom raises mPage and calls getComments. Its callback appends the parsed
 * page, advances mNextPage and switches between the loading, content and message views. An empty
 * page or a failure clears mCanScroll, which ends paging for the fragment's life.
 */
package com.melrelio.figure.share.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.MyCommentsAdapter;
import com.melrelio.figure.share.bean.CommentInfo;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class OtherUserCenterCommentsFragment extends Fragment {

	private String TAG = "OtherUserCenterCommentsFragment";
	private String mUserId;
	private String mUserName;
	
	/**
	 * mPage is the page last requested, and mNextPage counts pages that came back with items. A
	 * difference of one means the last request is done and more may exist.
	 */
	private int mPage = 1;
	private int mNextPage = 1;
	
	private List<CommentInfo> mList;
	private ListView mListView;
	private RelativeLayout mEmptyView;
	private ProgressBar mProgress;
	private TextView mEmptyText;
	private MyCommentsAdapter mAdapter;
	private boolean mCanScroll = true;
	private View mFootView;

	/**
	 * Cached by onScroll, because onScrollStateChanged gets no positions itself.
	 */
	private int mListViewFirstVisibleItem;
	private int mListViewTotalItemCount;
	private int mListViewVisibleItemCount;
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		// Example: first visible 4, visible 6 and total 10 give 4 + 6 >= 10, so the bottom is
		// reached. With 2 and 2 the difference is 0, a request is still pending, and nothing
		// happens.
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// load the next page when scrolled to the end and the previous page has arrived
			if (scrollState == SCROLL_STATE_IDLE
					&& (mListViewFirstVisibleItem + mListViewVisibleItemCount) >= mListViewTotalItemCount
					&& mCanScroll
					&& mNextPage - mPage == 1) {
				mPage++;
				mListView.addFooterView(mFootView);
				getComments();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mListViewFirstVisibleItem = firstVisibleItem;
			mListViewVisibleItemCount = visibleItemCount;
			mListViewTotalItemCount = totalItemCount;
		}
	};

	/**
	 * The id is put into the arguments so a re-created fragment reads it back in onCreateView.
	 */
	public static OtherUserCenterCommentsFragment getOtherUserCenterCommentsFragment(String userId) {
		OtherUserCenterCommentsFragment fragment = new OtherUserCenterCommentsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userid", userId);
		fragment.setArguments(bundle);
		return fragment;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An absent id turns into an empty string, which is then used both in the URL and in the
		// ownership check below.
		mUserId = getArguments().getString("userid", "");
		View v = inflater.inflate(R.layout.other_user_center_fragment, null);
		initView(v);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Transparent divider and selector, so rows show no separator line and no pressed
		// highlight.
		mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
		mListView.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
		// The adapter gets false when this id is the signed-in user's own and true otherwise.
		if (mUserId.equals(CmtApplication.getUserId(getActivity()))) {
			mAdapter = new MyCommentsAdapter(getActivity(),false);
		} else {
			mAdapter = new MyCommentsAdapter(getActivity(),true);
		}
		mAdapter.setCenterIsMine();
		mFootView = Util.getFooterView(getActivity());
		// The footer is added before setAdapter and removed once setup ends. On older Android
		// versions this lets the scroll listener add footers after the adapter is set.
		mListView.addFooterView(mFootView);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mScrollListener);
		// A kept mList means the fragment survived and only its view was rebuilt, so the old
		// comments are shown without fetching again.
		if (mList == null) {
			showEmptyView();
			getComments();
		} else {
			showContentView();
			mAdapter.setList(mList);
		}
		mListView.removeFooterView(mFootView);
		mEmptyView.setBackgroundResource(R.color.home_gray_color);
	}
	
	private void initView(View v) {
		mListView = (ListView) v.findViewById(R.id.other_user_center_fragment_list);
		mEmptyView = (RelativeLayout) v.findViewById(R.id.other_user_center_fragment_empty_view_latyou);
		mProgress = (ProgressBar) v.findViewById(R.id.other_user_center_fragment_empty_view_progress);
		mEmptyText = (TextView) v.findViewById(R.id.other_user_center_fragment_empty_view_text);
	}
	
	/**
	 * Loading state: the list is hidden and the spinner and text show.
	 */
	protected void showEmptyView() {
		mEmptyView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mEmptyText.setVisibility(View.VISIBLE);
	}

	protected void showContentView() {
		mEmptyView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Message state: the list is hidden, the spinner is off and the given text is shown.
	 */
	protected void showEmptyErrorText(String text) {
		mEmptyView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mEmptyText.setVisibility(View.VISIBLE);
		mEmptyText.setText(text);
	}

	private void getComments() {
		// mPage is pageIndex, counted from 1, with a fixed pageSize of 10.
		String url = String.format(Url.getUrl("api/Image/Comments/%s?pageIndex=%d&pageSize=%d"), mUserId,
				mPage, 10);
		HttpUtil http = new HttpUtil(getActivity());
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				// The first page shows the error on the whole screen. A later page just drops the
				// loading footer and keeps the comments already shown.
				if (mPage == 1) {
					showEmptyErrorText("数据错误！");
					mCanScroll = false;
				} else {
					mListView.removeFooterView(mFootView);
					mCanScroll = false;
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogOut.d(TAG, responseInfo.result);
				if (mPage == 1 || mList != null) {
					showContentView();
				}
				// Only pages loaded by scrolling carry a footer, because the one added during
				// setup was already removed.
				if (mPage > 1) {
					mListView.removeFooterView(mFootView);
				}
				// "null" or "[]" marks the end. Paging stops, and if nothing was loaded yet the
				// no-data message replaces the spinner.
				if ((!"null".equals(responseInfo.result)) && !"[]".equals(responseInfo.result)) {
					// This counts the page before parsing. A parse failure leaves the counters one
					// apart, but onFailure clears mCanScroll, so scrolling requests nothing more.
					mNextPage++;
					Gson gson = new Gson();
					List<CommentInfo> tList;
					try {
						tList = gson.fromJson(responseInfo.result,
								new TypeToken<List<CommentInfo>>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						// A body that is not such a list is handled like a failed request.
						onFailure(new HttpException(e.getMessage(), e), e.getMessage());
						return;
					}
					// Page 1 sets mList and hands it to the adapter. Later pages extend mList and
					// then notify the adapter.
					if (mPage == 1) {
						mList = tList;
						mAdapter.setList(mList);
					} else {
						mList.addAll(tList);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					mCanScroll = false;
					if (mPage == 1) {
						showEmptyErrorText("没有数据！");
					}
				}
			}
		};
		http.send(HttpRequest.HttpMethod.GET, url, callback);
	}
}
