/*
 * Shows another user's collected images as a list that loads more pages as it is scrolled, fetched
 * from the server for the user id stored in the fragment arguments. onViewCreated sets up the
 * adapter and list, then either starts the first request or shows a list kept from an earlier
 * view. Scrolling to the bottom while idle raises mPage and calls getImages again. Its callback
 * appends the parsed page, advances mNextPage and switches between the loading, content and
 * message views. mCanScroll turns false once a page comes back empty or a request fails, and
 * nothing here sets it back to true.
 */
package com.melrelio.figure.share.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.DetailActivity;
import com.melrelio.figure.share.adapter.MyImageAdapter;
import com.melrelio.figure.share.bean.UserPublishImage;
import com.melrelio.figure.share.util.CustomToast;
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

public class OtherUserCenterCollectionFragment extends Fragment {

	private String TAG = "OtherUserCenterCollectionFragment";
	private String mUserId;
	private String mUserName;
	
	/**
	 * mPage is the page last requested. mNextPage rises by one for each page that arrives with
	 * items, so the two differ by exactly one only when the latest request has finished with data.
	 */
	private int mPage = 1;
	private int mNextPage = 1;
	
	private List<UserPublishImage> mList;
	private ListView mListView;
	private RelativeLayout mEmptyView;
	private ProgressBar mProgress;
	private TextView mEmptyText;
	private MyImageAdapter mAdapter;
	private boolean mCanScroll = true;
	private View mFootView;

	/**
	 * Filled in by onScroll, because onScrollStateChanged receives no positions of its own.
	 */
	private int mListViewFirstVisibleItem;
	private int mListViewTotalItemCount;
	private int mListViewVisibleItemCount;
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		// Trace: the counters start at 1 and 1, and the first page arrives, making mNextPage 2. At
		// the bottom and idle, the difference is 1, so mPage becomes 2 and a request goes out.
		// Until it returns the difference is 0, so further scroll stops cannot request the same
		// page twice.
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// load the next page when scrolled to the end and the previous page has arrived
			if (scrollState == SCROLL_STATE_IDLE 
					&& (mListViewFirstVisibleItem + mListViewVisibleItemCount) >= 
					mListViewTotalItemCount
					&& mCanScroll
					&& mNextPage - mPage == 1) {
				mPage++;
				// The footer is the loading row. The callback removes it when the page arrives or
				// fails.
				mListView.addFooterView(mFootView);
				getImages();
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
	 * The user id travels in the argument bundle, which Android hands back when it re-creates the
	 * fragment.
	 */
	public static OtherUserCenterCollectionFragment getOtherUserCenterCollectionFragment(String userId) {
		OtherUserCenterCollectionFragment fragment = new OtherUserCenterCollectionFragment();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A missing "userid" argument becomes an empty string, and that string still goes into the
		// request URL.
		mUserId = getArguments().getString("userid", "");
		View v = inflater.inflate(R.layout.other_user_center_fragment, null);
		initView(v);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new MyImageAdapter(getActivity());
		mAdapter.setIsCollection(true);
		mFootView = Util.getFooterView(getActivity());
		// The footer is added before setAdapter and then removed. On older Android versions a
		// ListView accepts footers only if one was added before the adapter was set, and the
		// scroll listener adds the footer again later.
		mListView.addFooterView(mFootView);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mScrollListener);
		// mList outlives a destroyed view while the fragment itself lives on. A rebuilt view
		// therefore shows the earlier items without a new request.
		if (mList == null) {
			showEmptyView();
			getImages();
		} else {
			showContentView();
			mAdapter.setData(mList);
		}
		mListView.removeFooterView(mFootView);
		mListView.setOnItemClickListener(mItemClickListener);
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
	 * Message state: the same as loading, but with the spinner hidden and the given text shown.
	 */
	protected void showEmptyErrorText(String text) {
		mEmptyView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mEmptyText.setVisibility(View.VISIBLE);
		mEmptyText.setText(text);
	}

	private void getImages() {
		HttpUtil http = new HttpUtil(getActivity());
		String url = String.format(Url.getUrl("api/Image/ImageInfos/%s/%d/%d/%d"),
				mUserId, 2, mPage, 10);
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				// A failed first page replaces the whole screen with an error. A failed later page
				// only drops the footer and keeps the items already shown. Either way, paging
				// stops.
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
				// Only pages requested by the scroll listener have a footer to remove, because
				// onViewCreated already removed the first one.
				if (mPage > 1) {
					mListView.removeFooterView(mFootView);
				}
				// A body of "null" or "[]" means there are no more items. Paging stops, and on the
				// first page the spinner gives way to a no-data message.
				if ((!"null".equals(responseInfo.result)) && !"[]".equals(responseInfo.result)) {
					// This is raised before parsing. If parsing fails, the counters stay one
					// apart, but onFailure clears mCanScroll, so no further page is requested.
					mNextPage++;
					Gson gson = new Gson();
					List<UserPublishImage> tList;
					try {
						tList = gson.fromJson(
								responseInfo.result,
								new TypeToken<List<UserPublishImage>>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						// A body that is not such a list is handled like a failed request.
						onFailure(new HttpException(e.getMessage(), e), e.getMessage());
						return;
					}
					// The first page becomes mList and is handed to the adapter. Later pages are
					// appended to mList and the adapter is told to redraw.
					if (mPage == 1) {
						mList = tList;
						mAdapter.setData(mList);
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
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A position equal to the item count is the footer row. Only real rows open
			// DetailActivity, with the image id and creator name.
			if (position < mAdapter.getCount()) {
				startActivity(new Intent(getActivity(), DetailActivity.class).putExtra(
						"id", mAdapter.getItem(position).ImageId).putExtra("name",
								mAdapter.getItem(position).CreatorName));
			} else {
				CustomToast.showToast(getActivity(), "系统出错！", Toast.LENGTH_LONG);
			}

		}
	};
}
