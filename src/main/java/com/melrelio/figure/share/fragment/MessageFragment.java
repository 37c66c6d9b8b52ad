/*
 * Shows the user's messages as a paged, pull-to-refresh list loaded ten per page. It tracks pages
 * the same way: mPage is the page asked for, mNextPage moves one ahead when a non-empty page
 * arrives, and the scroll listener asks for more only when the two differ by one. Optional "width"
 * and "height" arguments resize the list before use. The loaded messages and paging state are
 * cleared in onDestroyView, so each new view reloads from page 1.
 */
package com.melrelio.figure.share.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.MessageAdapter;
import com.melrelio.figure.share.bean.Message;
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

public class MessageFragment extends BaseFragment{

	private PullToRefreshListView mPullListView;
	private ListView mListView;
	/**
	 * Loaded messages; null means nothing has arrived for this view, which onSuccess uses to
	 * choose between showing the content view and removing the footer.
	 */
	private List<Message> mList;
	/**
	 * 列表脚布局
	 */
	private View mFootView;
	
	/**
	 * Last values from onScroll, read when scrolling stops to tell whether the last row is in
	 * view.
	 */
	private int mListViewFirstVisibleItem;
	private int mListViewVisibleItemCount;
	private int mListViewTotalItemCount;
	private boolean mCanScroll = true;
	private MessageAdapter mAdapter;
	private int mPage = 1;
	private int mNextPage = 1;
	
	  @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected View onCreateChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.message_fragment, null);
    	mPullListView = (PullToRefreshListView) view.findViewById(R.id.message_fragment_list);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	setWidthAndHeight();
    	mPullListView.setOnRefreshListener(refreshListener);
    	mListView = mPullListView.getRefreshableView();
    
    	// one_dp is read as a float dimension and truncated to whole pixels, giving a 1dp line
    	// between rows.
    	mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.user_line_color)));
    	mListView.setDividerHeight((int) getResources().getDimension(R.dimen.one_dp));
    	mAdapter = new MessageAdapter(getActivity());
    	// The footer is added before setAdapter because older ListView versions accept footers
    	// only before an adapter is set; it is removed at once and re-added only while a next page
    	// loads.
    	mFootView = Util.getFooterView(getActivity());
    	mListView.addFooterView(mFootView);
    	mListView.setAdapter(mAdapter);
    	mListView.removeFooterView(mFootView);
    	mListView.setOnScrollListener(mScrollListener);
    	// mList is null on a first or recreated view, so page 1 is fetched if online; otherwise
    	// the offline message is shown.
    	if (mList == null) {
    		if (Util.isNetworkAvailable(getActivity())) {
				showEmptyView(true, true, "");
				getMessage();
			} else {
				showEmptyView(false, true, "没有检测到网络连接，请连接网络！");
			}
		} else {
			mAdapter.setList(mList);
		}
    	
    }
    
    /**
     * Applies positive "width" and "height" arguments as the list's size; missing keys read as 0
     * and leave the size unchanged. The params are cast to LinearLayout.LayoutParams, so the
     * list's parent must be a LinearLayout; new MATCH_PARENT params are set when none exist.
     */
    private void setWidthAndHeight() {
    	Bundle args = getArguments();
    	if(args != null) {

	        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPullListView.getLayoutParams();
	        if(params == null) {
	        	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        	mPullListView.setLayoutParams(params);
	        }
    		int height = args.getInt("height");
    		int width = args.getInt("width");
	        if (height > 0) {
				params.height = height;
			}
	        if (width > 0) {
	        	params.width = width;
			}
    	}
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Clearing the list and paging state makes the next onViewCreated load from page 1 again.
    	mList = null;
    	mPage = 1;
    	mNextPage = 1;
    	mCanScroll = true;
    }
    
	/**
	 * Creates the fragment with the given flag stored under the argument key "show".
	 */
	public static MessageFragment getMessageFragment( boolean ishowBaseView){
    	MessageFragment messageFragment = new MessageFragment();
        Bundle bundle = new Bundle();
		bundle.putBoolean("show", ishowBaseView);
		messageFragment.setArguments(bundle);
        return messageFragment;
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
			
			// Resetting mPage makes a reply still pending for a later page fail the page check in
			// getMessage() and be dropped.
			mPage = 1;
			mNextPage = 1;
			mCanScroll = true;
			mListView.removeFooterView(mFootView);
			getMessage();
			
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
				// has not ended; mNextPage - mPage == 1 means the previous page has arrived, so a
				// pending request blocks another.
				if ((mListViewFirstVisibleItem + mListViewVisibleItemCount >= mListViewTotalItemCount) && mCanScroll) {
					if (mNextPage - mPage == 1) {
						if (!Util.isNetworkAvailable(getActivity())) {
							NetWorkSettingsDialog.getInstance().show(false);
							return;
						}
						mPage++;
						mListView.addFooterView(mFootView);
						getMessage();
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
	
	private void getMessage() {
		// A reply is used only while mPage still asks for its page; a pull refresh drops a next
		// page that is still on its way.
		final int page = mPage;
		// User id goes in the path; page index and a page size of ten go in the query.
		String messageListUrl = Url.getUrl("api/Message/MessageList/%s?pageIndex=%d&pageSize=%d");
		messageListUrl = String.format(messageListUrl, CmtApplication.getUserId(getActivity()), mPage, 10);
		HttpUtil httpUtil = new HttpUtil(getActivity());
		httpUtil.send(HttpRequest.HttpMethod.GET, messageListUrl, new RequestCallBack<String>() {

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
						showEmptyView(false, true, "数据错误！");
					}
				} else {
					// A later page only loses its loading footer; either way the failure stops
					// paging until a refresh.
					mListView.removeFooterView(mFootView);
				}
				mCanScroll = false;
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogOut.d(responseInfo.result);
				if (page != mPage) {
					return;
				}
				boolean isRefresh = false;
				if (mPullListView.isRefreshing()) {
					mPullListView.onRefreshComplete();
					isRefresh = true;
				}
				// mList stays null until the first non-empty page arrives for this view, so until
				// then a reply swaps the loading view for the list; afterwards only the footer is
				// removed.
				if (mList == null) {
					showContentView();
				} else {
					mListView.removeFooterView(mFootView);
				}
				// A body of exactly "[]" or "null" counts as no more data.
				if (!"[]".equals(responseInfo.result) && !"null".equals(responseInfo.result)) {
					// Moving mNextPage one ahead of mPage lets the scroll listener ask for the
					// next page; e.g. page 1 arrives, mNextPage goes from 1 to 2, and 2 - 1 == 1
					// allows page 2.
					mNextPage++;
					Gson gson = new Gson();
					List<Message> list = gson.fromJson(responseInfo.result, new TypeToken<List<Message>>(){}.getType());
					// Page 1 replaces the whole list, which is how a refresh discards older
					// messages; later pages are appended and the adapter notified.
					if (mPage == 1) {
						mList = list;
						mAdapter.setList(mList);
					} else {
						mList.addAll(list);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					// An empty page ends paging; on page 1 it also shows the no-data view unless
					// this was a refresh.
					mCanScroll = false;
					if (mPage == 1) {
						if (!isRefresh) {
							showEmptyView(false, true, "没有数据！");
						}
					}
				}
			}
		});
	}
}
