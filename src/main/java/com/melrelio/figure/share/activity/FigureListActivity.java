/*
 * Shows a paged list of images for a key taken from the launching intent, or for a code when the
 * intent also carries one. onCreate reads the extras, registers a login/logout receiver and
 * fetches page 1. After that, three things trigger loads: the scroll listener asks for the next
 * page when the list rests at its end, and pull-to-refresh and the broadcasts reset paging and
 * reload page 1. Both fetch methods share mPage, mNextPage and mCanScroll and turn the server's
 * PublishImage list into the Information list shown by the adapter. onActivityResult passes
 * detail-screen results to the adapter and forwards social sign-in callbacks.
 */
package com.melrelio.figure.share.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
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
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

public class FigureListActivity extends BaseActivity {

	private ListView mList;

	private PullToRefreshListView mPullListView;

	private HomeFragmentAdapter mAdapter;

	private List<Information> mInfos;

	private List<PublishImage> mInfoList;

	/**
	 * Page index sent to the server, starting at 1; the scroll listener raises it before each
	 * next-page request.
	 */
	private int mPage = 1;

	/**
	 * Raised once for each response that holds items; a next page is only requested while it is
	 * exactly one ahead of mPage.
	 */
	private int mNextPage = 1;

	private LoginReceiver mReceiver;

	private String mKey;

	private String mCode;

	private View mFootView;

	/**
	 * Cleared when a request fails or returns no items, which stops scroll paging until a refresh
	 * or broadcast sets it again.
	 */
	private boolean mCanScroll = true;

	/**
	 * Last values reported by onScroll, read in onScrollStateChanged to tell whether the list is
	 * at its end.
	 */
	private int mListViewTotalItemCount;

	private int mListViewFirstVisibleItem;

	private int mListViewVisibleItemCount;

	/**
	 * Request code that onActivityResult matches to read a detail screen's result.
	 */
	private static final int DETAIL = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_fragment);

		initView();

		// The launching intent must carry extras; the key is used both as the query term and as
		// the title text.
		mKey = getIntent().getExtras().getString("key");
		if(getIntent().getExtras().containsKey("code")){
			mCode = getIntent().getExtras().getString("code");
		}
		mAdapter.setViewKey(mKey);
		mName.setText(mKey);
		mName.setTextColor(getResources().getColor(R.color.red_text_color));

		registReceiver();

		// Without a network only the error text is shown, and nothing loads until a
		// pull-to-refresh.
		if (Util.isNetworkAvailable(this)) {
			showEmptyView();

			// A non-empty code selects the by-code endpoint instead of the by-key one.
			if(TextUtils.isEmpty(mCode)){
				getImageList();
			}else{
				getImageListByCode();
			}
		} else {
			showEmptyErrorText("没有检测到网络连接，请连接网络！");
		}
	}

	private void initView() {
		mPullListView = (PullToRefreshListView) findViewById(R.id.home_fragment_list);
		mPullListView.setOnRefreshListener(refreshListener);
		mList = mPullListView.getRefreshableView();
		mInfos = new ArrayList<Information>();

		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		mAdapter = new HomeFragmentAdapter(this, width);
		mFootView = Util.getFooterView(this);

		// Adding the footer before setAdapter and removing it again lets the scroll listener add
		// it later; older Android versions accept addFooterView only before an adapter is set.
		mList.addFooterView(mFootView);
		mList.setAdapter(mAdapter);
		mList.setOnScrollListener(mScrollListener);

		mLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mList.removeFooterView(mFootView);

		mList.setDivider(new ColorDrawable(getResources().getColor(
				R.color.white)));
		// Dividers are white and 14 times the one_dp dimension tall.
		mList.setDividerHeight(getResources().getDimensionPixelSize(
				R.dimen.one_dp) * 14);

	}

	private void registReceiver() {
		// The receiver object is reused if it already exists; each call still registers it again.
		if (mReceiver == null) {

			mReceiver = new LoginReceiver();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melrelio.figure.share.LOGIN");
		filter.addAction("com.melrelio.figure.share.UNLOGIN");
		registerReceiver(mReceiver, filter);

	}

	public class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.melrelio.figure.share.LOGIN")
					|| intent.getAction().equals("com.melrelio.figure.share.UNLOGIN")) {
				// Paging is reset and both lists are dropped, so the page-1 response rebuilds them
				// from scratch.
				mPage = 1;
				mNextPage = 1;
				mCanScroll = true;

				mInfoList = null;
				mInfos = null;

				showEmptyView();
				if(TextUtils.isEmpty(mCode)){
					getImageList();
				}else{
					getImageListByCode();
				}
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			// Balances the registration made in onCreate.
			unregisterReceiver(mReceiver);
		}
	}

	private void getImageList() {

		// The key is URI-encoded and the page size is fixed at 10; for mPage 2 the query reads
		// pageIndex=2&pageSize=10.
		String url = String.format(Url.getUrl("api/Image/ImageListByKey/%s?pageIndex=%d&pageSize=%d&userId=%s"), Uri.encode(mKey),
				mPage, 10, CmtApplication.getUserId(this));
		HttpUtil http = new HttpUtil(this);

		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {

						// isRefresh records whether this response ends a pull-to-refresh; in that
						// case the shown list stays and no empty-state error replaces it.
						boolean isRefresh = false;
						if (mPullListView.isRefreshing()) {

							mPullListView.onRefreshComplete();
							isRefresh = true;
						}

						// A failed first load shows the error view; any other failure removes the
						// loading footer. Either way paging stops.
						if (mPage == 1 && !isRefresh) {
							showEmptyErrorText("数据错误！");
							mCanScroll = false;
						} else {
							mList.removeFooterView(mFootView);
							mCanScroll = false;
						}

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						boolean isRefresh = false;
						if (mPullListView.isRefreshing()) {
							mPullListView.onRefreshComplete();
							isRefresh = true;
						}

						// Page 1 swaps the empty view for the content; later pages only drop the
						// loading footer.
						if (mPage == 1) {
							showContentView();
						} else {
							mList.removeFooterView(mFootView);
						}

						// A body of "[]" or "null" means there are no more items.
						if (!"[]".equals(responseInfo.result)
								&& !"null".equals(responseInfo.result)) {

							// After page 1 succeeds, mNextPage is 2 and mPage is 1, so the next
							// scroll to the end may request page 2.
							mNextPage++;
							Gson gson = new Gson();
							// Page 1 replaces both lists and hands the new one to the adapter;
							// later pages append to both lists and notify the adapter.
							if (mPage == 1) {

								mInfoList = gson.fromJson(responseInfo.result,
										new TypeToken<List<PublishImage>>() {
										}.getType());

								mInfos = Util.serverInformation2Local(mInfoList);

								if (mAdapter != null) {
									mAdapter.SetList(mInfos);
								}
							} else {
								List<PublishImage> list = gson.fromJson(
										responseInfo.result,
										new TypeToken<List<PublishImage>>() {
										}.getType());

								mInfoList.addAll(list);
								List<Information> infos = Util
										.serverInformation2Local(list);
								mInfos.addAll(infos);

								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
							}
						} else {
							mCanScroll = false;

							// An empty first page shows the no-data text unless it came from a
							// refresh.
							if (mPage == 1 && !isRefresh) {
								showEmptyErrorText("没有数据！");
							}
						}

					}
				});
	}

	/**
	 * Follows the same flow as getImageList but queries the by-code endpoint with mCode.
	 */
	private void getImageListByCode() {

		String url = String.format(
				Url.getUrl("api/Image/ImageListByCode/%s?pageIndex=%d&pageSize=%d&userId=%s"), mCode,
				mPage, 10, CmtApplication.getUserId(this));
		HttpUtil http = new HttpUtil(this);

		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {

						boolean isRefresh = false;
						if (mPullListView.isRefreshing()) {

							mPullListView.onRefreshComplete();
							isRefresh = true;
						}

						if (mPage == 1 && !isRefresh) {
							showEmptyErrorText("数据错误！");
							mCanScroll = false;
						} else {
							mList.removeFooterView(mFootView);
							mCanScroll = false;
						}

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Writes the raw response to the debug log.
						LogOut.d(responseInfo.result);
						boolean isRefresh = false;
						if (mPullListView.isRefreshing()) {
							mPullListView.onRefreshComplete();
							isRefresh = true;
						}

						if (mPage == 1) {
							showContentView();
						} else {
							mList.removeFooterView(mFootView);
						}

						if (!"[]".equals(responseInfo.result)
								&& !"null".equals(responseInfo.result)) {

							mNextPage++;
							Gson gson = new Gson();
							if (mPage == 1) {

								mInfoList = gson.fromJson(responseInfo.result,
										new TypeToken<List<PublishImage>>() {
										}.getType());

								mInfos = Util.serverInformation2Local(mInfoList);

								if (mAdapter != null) {
									mAdapter.SetList(mInfos);
								}
							} else {
								List<PublishImage> list = gson.fromJson(
										responseInfo.result,
										new TypeToken<List<PublishImage>>() {
										}.getType());

								mInfoList.addAll(list);
								List<Information> infos = Util
										.serverInformation2Local(list);
								mInfos.addAll(infos);

								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
							}
						} else {
							mCanScroll = false;

							if (mPage == 1 && !isRefresh) {
								showEmptyErrorText("没有数据！");
							}
						}

					}
				});

	}

	private PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {

		@Override
		public void onRefreshHead() {

			// Without a network the settings dialog is shown and the refresh indicator is closed
			// after 200 ms.
			if (!Util.isNetworkAvailable(FigureListActivity.this)) {
				NetWorkSettingsDialog.getInstance().show(false);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						mPullListView.onRefreshComplete();

					}
				}, 200);

			} else {

				// Paging is reset but the current lists are kept, so they stay visible until the
				// page-1 response replaces them.
				mPage = 1;
				mNextPage = 1;
				mCanScroll = true;

				if(TextUtils.isEmpty(mCode)){
					getImageList();
				}else{
					getImageListByCode();
				}
			}

		}

		@Override
		public void onRefreshFoot() {

		}
	};

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// The count includes the footer while it is attached. With first visible 5 and 6
				// visible items against a total of 11, the list counts as being at its end.
				if (mListViewFirstVisibleItem + mListViewVisibleItemCount >= mListViewTotalItemCount) {
					// The gap of one holds only after the previous page returned items, so a
					// second request is not sent while one is pending.
					if (mCanScroll && mNextPage - mPage == 1) {
						if (!Util
								.isNetworkAvailable(FigureListActivity.this)) {
							NetWorkSettingsDialog.getInstance().show(false);
						} else {

							// The page is raised before the fetch so the request uses it, and the
							// footer shows loading until the callback removes it.
							mPage++;
							if(TextUtils.isEmpty(mCode)){
								getImageList();
							}else{
								getImageListByCode();
							}

							mList.addFooterView(mFootView);

						}
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			default:
				break;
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen's praise, collection and reply-count extras go to the adapter.
		if (resultCode == RESULT_OK && requestCode == DETAIL) {

			boolean isPraise = data.getBooleanExtra("praise", false);
			boolean isCollection = data.getBooleanExtra("collection", false);
			int replyNumber = data.getIntExtra("reply", 0);
			mAdapter.changeInfo(isPraise, isCollection, replyNumber);
		}

		// Every result, whatever its code, is offered to the social service's sign-in handler for
		// that request code; nothing more happens when none is registered.
		UMSocialService mController = UMServiceFactory
				.getUMSocialService("com.melrelio.login");
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

}
