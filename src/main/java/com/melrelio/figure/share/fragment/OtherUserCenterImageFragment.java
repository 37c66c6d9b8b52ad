/*
 * Shows a paged list of the images published by the user whose id arrives in the fragment
 * arguments, with a panel that holds a progress bar and a message in place of the list until data
 * arrives or fails. onViewCreated sets up the adapter and either starts the first request or shows
 * mList kept from an earlier view. The scroll listener records the visible window in onScroll and,
 * when scrolling stops at the end, raises mPage, shows the footer and calls getImages. getImages
 * fetches page mPage of 10; a non-empty answer raises mNextPage, while an empty one, a failure or
 * an unparsable body clears mCanScroll and stops further paging. Tapping a row opens
 * DetailActivity with that image's id and the name given through setUserName.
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

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.DetailActivity;
import com.melrelio.figure.share.adapter.MyImageAdapter;
import com.melrelio.figure.share.bean.UserPublishImage;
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

public class OtherUserCenterImageFragment extends Fragment {

	private String TAG = "OtherUserCenterImageFragment";
	private ListView mListView;
	private RelativeLayout mEmptyView;

	private TextView mEmptyText;
	private ProgressBar mProgress;
	private MyImageAdapter mAdapter;
	private List<UserPublishImage> mList;
	/**
	 * mPage is the page last requested; mNextPage is one more than the number of pages that
	 * returned items. Both start at 1, so the gap is 0. Page 1 with items makes mNextPage 2, a gap
	 * of 1, which allows page 2. Requesting it sets mPage to 2, and the gap stays 0 until that
	 * answer brings items.
	 */
	private int mPage = 1;
	private int mNextPage = 1;
	// 切换是否能滑动
	private boolean mCanScroll = true;
	private View mFootView;
	private String mUserId;
	private String mUserName = "";

	/**
	 * onScroll stores these because onScrollStateChanged does not receive them.
	 */
	private int mListViewVisibleItemCount;
	private int mListViewFirstVisibleItem;
	private int mListViewTotalItemCount;
	/**
	 * 滑动监听，到底部时加载下一页
	 */
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Example: first visible 5, visible 5, total 10 gives 10 >= 10, so the end is reached;
			// the gap check keeps a second request from starting while one is still pending.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& (mListViewFirstVisibleItem + mListViewVisibleItemCount >= mListViewTotalItemCount)
					&& mCanScroll && mNextPage - mPage == 1) {
				mPage++;
				// The footer serves as the loading row; getImages' callbacks remove it for pages
				// after the first.
				mListView.addFooterView(mFootView);
				getImages();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			mListViewFirstVisibleItem = firstVisibleItem;
			mListViewVisibleItemCount = visibleItemCount;
			mListViewTotalItemCount = totalItemCount;
		}
	};
	/**
	 * 进入详情页面
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A position at or past the adapter count is the loading footer.
			if (position >= mAdapter.getCount()) {
				return;
			}
			startActivity(new Intent(getActivity(), DetailActivity.class)
					.putExtra("id", mAdapter.getItem(position).ImageId)
					.putExtra("name", mUserName));
		}

	};

	/**
	 * The id is stored under "userid", the key onCreateView reads back with "" as the default.
	 */
	public static OtherUserCenterImageFragment getOtherUserCenterImageFragment(
			String userId) {
		OtherUserCenterImageFragment fragment = new OtherUserCenterImageFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userid", userId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Sent to the detail page as the "name" extra; until this is called, "" is sent.
	 */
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
		// getArguments() is used without a null check, so the fragment must be built through the
		// factory above.
		mUserId = getArguments().getString("userid", "");
		View v = inflater.inflate(R.layout.other_user_center_fragment, null);
		initView(v);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new MyImageAdapter(getActivity());
		mAdapter.setIsCollection(false);
		// 设置是不是自己
		mAdapter.setIsSelf(true);
		mFootView = Util.getFooterView(getActivity());
		// The footer is added before setAdapter and removed after it, which lets the scroll
		// listener add and remove it later on older ListView versions.
		mListView.addFooterView(mFootView);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mScrollListener);
		// mList is a field, so it outlives a recreated view, and its items are shown again without
		// a new request.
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
		mListView = (ListView) v
				.findViewById(R.id.other_user_center_fragment_list);
		mEmptyView = (RelativeLayout) v
				.findViewById(R.id.other_user_center_fragment_empty_view_latyou);
		mProgress = (ProgressBar) v
				.findViewById(R.id.other_user_center_fragment_empty_view_progress);
		mEmptyText = (TextView) v
				.findViewById(R.id.other_user_center_fragment_empty_view_text);
	}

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

	protected void showEmptyErrorText(String text) {
		mEmptyView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mEmptyText.setVisibility(View.VISIBLE);
		mEmptyText.setText(text);

	}

	/**
	 * 网络请求获取上传的图片信息
	 */
	private void getImages() {
		HttpUtil http = new HttpUtil(getActivity());
		// The template takes the user id, a fixed 1, the page number and a page size of 10.
		String url = String.format(Url.getUrl("api/Image/ImageInfos/%s/%d/%d/%d"),
				mUserId, 1, mPage, 10);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				// A failed first page leaves only the error text; a later page just drops its
				// footer and keeps the rows already shown.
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
				if (mPage > 1) {
					mListView.removeFooterView(mFootView);
				}
				// A literal "null" or "[]" body means no more items, so paging stops, and on the
				// first page the "no data" text is shown instead.
				if (!"null".equals(responseInfo.result)
						&& !"[]".equals(responseInfo.result)) {
					mNextPage++;
					Gson gson = new Gson();
					List<UserPublishImage> list;
					try {
						list = gson.fromJson(
								responseInfo.result,
								new TypeToken<List<UserPublishImage>>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						// A body that is not such a list is handled like a failed request.
						onFailure(new HttpException(e.getMessage(), e), e.getMessage());
						return;
					}
					// Page 1 replaces mList; later pages append to it and notify the adapter.
					if (mPage == 1) {
						mList = list;
						mAdapter.setData(mList);
					} else {
						mList.addAll(list);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					mCanScroll = false;
					if (mPage == 1) {
						showEmptyErrorText("没有数据！");
					}
				}
			}
		});
	}
}
