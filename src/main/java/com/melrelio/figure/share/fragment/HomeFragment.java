/*
 * Shows a paged, pull-to-refresh list of published images, fetched ten per page from the
 * image-list endpoint. onViewCreated sets up the list, footer, adapter and listeners, then either
 * starts the first request or reuses the mInfos kept from an earlier view. getImages() requests
 * page mPage, converts the PublishImage reply into Information items, and either replaces the list
 * (page 1) or appends to it. The request callbacks, the scroll listener and the refresh listener
 * share mPage, mNextPage and mCanScroll. A new page is asked for only after the previous one has
 * arrived, and an empty or failed reply stops paging until a pull refresh resets them.
 */
package com.melrelio.figure.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.HomeFragmentAdapter;
import com.melrelio.figure.share.bean.Information;
import com.melrelio.figure.share.bean.PublishImage;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.NetWorkSettingsDialog;
import com.melrelio.figure.share.widget.pullrefreshlist.PullToRefreshBase;
import com.melrelio.figure.share.widget.pullrefreshlist.PullToRefreshListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

/**
 * 主页
 */
public class HomeFragment extends BaseFragment {

	private final String TAG = "HomeFragment";

	/**
	 * 当前页数
	 */
	private int mPage = 1;
	/**
	 * 用来记录下一页，以免得到数据之前就滑动列表导致的多次获取数据的问题
	 */
	private int mNextPage = 1;
	/**
	 * 是否可以继续向下拉，
	 */
	private boolean mCanScroll = true;
	/**
	 * Raw server items for every loaded page, kept in step with mInfos: page 1 replaces it and
	 * later pages are appended.
	 */
	private List<PublishImage> mInfoList;
	private View mView;
	private PullToRefreshListView mPullListView;
	private ListView mList;
	private View mFootView;
	private HomeFragmentAdapter mAdapter;

	/**
	 * Last values reported by onScroll, read by onScrollStateChanged when scrolling stops to tell
	 * whether the last row is in view.
	 */
	private int mListViewFirstVisibleItem;
	private int mListViewVisibleItemCount;
	private int mListViewTotalItemCount;
	/**
	 * Adapter items for every loaded page; when it is non-null as the view is created again,
	 * onViewCreated reuses it instead of fetching.
	 */
	private List<Information> mInfos;

	public HomeFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View onCreateChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.home_fragment, null);
		mPullListView = (PullToRefreshListView) mView.findViewById(R.id.home_fragment_list);
		return mView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Screen width in pixels, passed to the adapter.
		WindowManager wm = getActivity().getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();

		mPullListView.setOnRefreshListener(refreshListener);
		mList = mPullListView.getRefreshableView();
		mList.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
		// one_dp is a pixel size, so this leaves a 24dp transparent gap between rows.
		mList.setDividerHeight(24 * getResources().getDimensionPixelSize(R.dimen.one_dp));
		mAdapter = new HomeFragmentAdapter(getActivity(), width);
		// The footer is added before setAdapter because older ListView versions accept footers
		// only before an adapter is set; it is removed at the end so it shows only while a next
		// page loads.
		mFootView = Util.getFooterView(getActivity());
		mList.addFooterView(mFootView);
		mList.setAdapter(mAdapter);
		mList.setOnScrollListener(mScrollListener);
		// First view: fetch page 1 if online, otherwise show the offline message; a recreated view
		// just hands the kept list to the new adapter.
		if (mInfos == null) {

			if (Util.isNetworkAvailable(getActivity())) {
				showEmptyView(true, true, "");
				getImages();
			} else {
				showEmptyView(false, true, "没有检测到网络连接，请连接网络！");
			}
		} else {
			mAdapter.SetList(mInfos);
		}
		mList.removeFooterView(mFootView);
	}



	/**
	 * Creates the fragment with the given flag stored under the argument key "show".
	 */
	public static HomeFragment getHomeFragment(boolean ishowBaseView) {
		HomeFragment homeFragment = new HomeFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("show", ishowBaseView);
		homeFragment.setArguments(bundle);
		return homeFragment;
	}

	private void getImages() {
		// A reply is used only while mPage still asks for its page; a pull refresh drops a next
		// page that is still on its way.
		final int page = mPage;
		String userId = CmtApplication.getUserId(getActivity());
		// The format takes page index, page size (always 10 here) and user id, in that order.
		String imageListUrl = Url.getUrl("api/Image/ImageList?pageIndex=%d&pageSize=%d&userId=%s");
		imageListUrl = String.format(imageListUrl, mPage, 10, userId);
		HttpUtil httpUtil = new HttpUtil(getActivity());
		httpUtil.send(HttpRequest.HttpMethod.GET, imageListUrl, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				if (page != mPage) {
					return;
				}
				boolean isRefresh = false;
				// A running pull refresh is closed here, and isRefresh keeps the empty view from
				// covering a list the user was refreshing.
				if (mPullListView.isRefreshing()) {
					mPullListView.onRefreshComplete();
					isRefresh = true;
				}
				if (mPage == 1) {
					if (!isRefresh) {
						showEmptyView(false, true, "获取数据失败！");
					}
				}
				// A failure stops paging; only a pull refresh sets mCanScroll back to true.
				mList.removeFooterView(mFootView);
				mCanScroll = false;
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogOut.d(TAG, responseInfo.result);
				if (page != mPage) {
					return;
				}
				boolean isRefresh = false;
				if (mPullListView.isRefreshing()) {
					mPullListView.onRefreshComplete();
					isRefresh = true;
				}

				// Page 1 swaps the loading view for the list; later pages only drop the loading
				// footer.
				if (mPage == 1) {
					showContentView();
				} else {
					mList.removeFooterView(mFootView);
				}
				// A body of exactly "[]" or "null" counts as no more data.
				if (!"[]".equals(responseInfo.result) && !"null".equals(responseInfo.result)) {
					// Moving mNextPage one ahead of mPage is what lets the scroll listener ask for
					// another page; e.g. page 1 arrives, mNextPage goes from 1 to 2, and 2 - 1 ==
					// 1 allows page 2.
					mNextPage++;
					Gson gson = new Gson();
					if (mPage == 1) {
						mInfoList = gson.fromJson(responseInfo.result, new TypeToken<List<PublishImage>>() {
						}.getType());
						mInfos = Util.serverInformation2Local(mInfoList);
						if (mAdapter != null) {
							mAdapter.SetList(mInfos);
						}

					} else {

						// Later pages are appended to both lists and the adapter is only notified.
						List<PublishImage> lists = gson.fromJson(responseInfo.result, new TypeToken<List<PublishImage>>() {
						}.getType());
						mInfoList.addAll(lists);
						List<Information> infos = Util.serverInformation2Local(lists);
						mInfos.addAll(infos);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}

				} else {
					if (mPage == 1) {
						if (!isRefresh) {
							showEmptyView(false, true, "没有数据！");
						}
					}
					// An empty page ends paging, so later scrolls to the bottom request nothing.
					mCanScroll = false;
				}
			}
		});
	}
	
	/**
	 * Resets paging and reloads page 1. With no attached activity, the request uses the given
	 * context and only updates mInfoList, mInfos and any existing adapter. With an activity, it
	 * takes the normal path with empty-view handling.
	 */
	public void getImages(Context context){
		mPage = 1;
		mNextPage = 1;
		mCanScroll = true;
		if (getActivity() == null) {
			String userId = CmtApplication.getUserId(context);
			String imageListUrl = Url.getUrl("api/Image/ImageList?pageIndex=%d&pageSize=%d&userId=%s");
			imageListUrl = String.format(imageListUrl, mPage, 10, userId);
			HttpUtil httpUtil = new HttpUtil(context);
			httpUtil.send(HttpRequest.HttpMethod.GET, imageListUrl, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					error.printStackTrace();

				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					LogOut.d(TAG, responseInfo.result);

					if (!"[]".equals(responseInfo.result) && !"null".equals(responseInfo.result)) {
						mNextPage++;
						Gson gson = new Gson();
						mInfoList = gson.fromJson(responseInfo.result, new TypeToken<List<PublishImage>>() {
						}.getType());
						mInfos = Util.serverInformation2Local(mInfoList);
						if (mAdapter != null) {
							mAdapter.SetList(mInfos);
							mAdapter.notifyDataSetChanged();
						}

					}
				}
			});
		} else {
			if (Util.isNetworkAvailable(getActivity())) {
				showEmptyView(true, true, "");
				getImages();
			} else {
				showEmptyView(false, true, "没有检测到网络连接，请连接网络！");
			}
		}
	}

	private PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {

		@Override
		public void onRefreshHead() {
			// With no network, the dialog is shown and the pull indicator is closed 200 ms later
			// through a Handler rather than at once.
			if (!Util.isNetworkAvailable(getActivity())) {
				NetWorkSettingsDialog.getInstance().show(false);
				final Handler handler = new Handler();
				Runnable run = new Runnable() {
					@Override
					public void run() {
						mPullListView.onRefreshComplete();
					}
				};
				handler.postDelayed(run, 200);
				return;
			}

			// Resetting mPage makes any reply still pending for a later page fail the page check
			// in getImages() and be dropped.
			mPage = 1;
			mNextPage = 1;
			mCanScroll = true;
			mList.removeFooterView(mFootView);
			getImages();
		}

		@Override
		public void onRefreshFoot() {

		}
	};

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
				// Loads more only when scrolling has stopped with the last row in view and paging
				// has not ended; e.g. first 5, visible 5, total 10 gives 10 >= 10. While a request
				// is pending, mNextPage equals mPage, so repeated stops do not request the same
				// page twice.
				if ((mListViewFirstVisibleItem + mListViewVisibleItemCount >= mListViewTotalItemCount) && mCanScroll) {
					if (mNextPage - mPage == 1) {
						if (!Util.isNetworkAvailable(getActivity())) {
							NetWorkSettingsDialog.getInstance().show(false);
							return;
						}
						// mPage moves first so that getImages() builds the URL for the new page
						// and its callback captures that page.
						mPage++;
						mList.addFooterView(mFootView);
						getImages();
					}
				}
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
	 * Forwards changed praise, collection and reply counts to the adapter; does nothing before the
	 * view has been created.
	 */
	public void setChange(boolean isPraise, boolean isCollection, int replyNumber) {
		if (mAdapter != null) {
			mAdapter.changeInfo(isPraise, isCollection, replyNumber);
		}
	}

}
