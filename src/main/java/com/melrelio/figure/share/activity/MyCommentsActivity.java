/*
 * Shows the signed-in user's comments as a paged list of 10 per request, starting with page 1 when
 * the screen is created. Scrolling to the bottom while idle asks for the next page, with a loading
 * footer shown. The request callbacks and the scroll listener share mPage, mNextPage and
 * mCanScroll, which allow one request at a time and stop paging after an error or an empty page.
 * Loading runs only from onCreate and from scrolling, so coming back to the screen does not reload
 * it. The title's right button toggles the adapter's delete mode.
 */
package com.melrelio.figure.share.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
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

public class MyCommentsActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "MyCommentsActivity";

    private ListView mListView;
    private View mFootView;
    private TextView mTitleRightBtnText;
    private MyCommentsAdapter mAdapter;

    /**
     * Page of the request in flight or last sent. A reply for page 1 becomes the whole list, and a
     * reply for a later page is added to it.
     */
    private int mPage = 1;
    /**
     * One past the last page that returned data. For example, after page 1 returns data, mPage is
     * 1 and mNextPage is 2, so one scroll may ask for page 2; while that request runs the
     * difference is 0 and further scrolls send nothing.
     */
    private int mNextPage = 1;

    /**
     * Cleared on a failed request, an unparsable reply or an empty page. Nothing sets it back, so
     * paging stays off for the rest of the activity's life.
     */
    private boolean mCanScroll = true;

    /**
     * Last values from onScroll, read when scrolling stops to see whether the end of the list is
     * visible.
     */
    private int mListViewFirstVisibleItem;
    private int mListViewVisibleItemCount;
    private int mListViewTotalItemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_view);
        initTitle();
        initView();
        showEmptyView();
        // The first load is sent once the views exist, so the callbacks can switch from the empty
        // view to the list.
        getComments();
    }

    private void initTitle() {
        mLeftBtn.setOnClickListener(this);

        RelativeLayout title_right_btn = (RelativeLayout) findViewById(R.id.title_right_btn);
        title_right_btn.setVisibility(View.VISIBLE);
        title_right_btn.setOnClickListener(this);
        ImageView title_right_btn_img = (ImageView) findViewById(R.id.title_right_btn_img);

        mTitleRightBtnText = (TextView) findViewById(R.id.title_right_btn_text);
        mTitleRightBtnText.setVisibility(View.VISIBLE);
        mTitleRightBtnText.setText(R.string.edit_text);
        mTitleRightBtnText.setTextColor(getResources().getColor(R.color.red_text_color));

        title_right_btn_img.setVisibility(View.GONE);

        mName.setText(R.string.my_comments_view_title_text);
        mName.setTextColor(getResources().getColor(R.color.red_text_color));
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.my_view_list);
        // The divider, cache color hint and selector are all transparent, so the list itself draws
        // no separators or press highlight.
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
        mListView.setCacheColorHint(getResources().getColor(R.color.transparent));
        mListView.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
        mFootView = Util.getFooterView(this);
        // The footer is added before setAdapter and removed right after, so the ListView is set up
        // to take it again while a later page loads.
        mListView.addFooterView(mFootView);
        mAdapter = new MyCommentsAdapter(this);
        // Puts the adapter in its own-comments mode before it is attached.
        mAdapter.setCenterIsMine();
        mListView.setAdapter(mAdapter);
        mListView.removeFooterView(mFootView);
        mListView.setOnScrollListener(mScrollListener);

        mEmptyView.setBackgroundResource(R.color.home_gray_color);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_btn:
                finish();
                break;
            case R.id.title_right_btn:
                // invertDeleteMode returns the delete mode it now holds, and the button text
                // follows it.
                boolean inEditMode = mAdapter.invertDeleteMode();
                if (inEditMode)
                    mTitleRightBtnText.setText(R.string.complete_text);
                else
                    mTitleRightBtnText.setText(R.string.edit_text);
                break;
            default:
                break;
        }
    }

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Acts only when scrolling stops with the last row on screen; for example, first 3 +
            // visible 7 >= total 10.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && mListViewFirstVisibleItem + mListViewVisibleItemCount >= mListViewTotalItemCount) {
                // The footer is shown before mPage moves on, and the callbacks remove it again for
                // any page after the first.
                if (mCanScroll && mNextPage - mPage == 1) {
                    mListView.addFooterView(mFootView);
                    mPage++;
                    getComments();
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

    private void getComments() {
        // The user id goes in the path, and the page index and a page size of 10 go in the query.
        String url = Url.getUrl("api/Image/Comments/%s?pageIndex=%d&pageSize=%d");
        url = String.format(url, CmtApplication.getUserId(this), mPage, 10);

        HttpUtil http = new HttpUtil(this);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException exception, String error) {
                exception.printStackTrace();
                // A page 1 error replaces the screen with error text. A later-page error only
                // drops the footer, and both cases stop paging.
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
                // Page 1 leaves the empty view for the list, and later pages drop the footer that
                // the scroll listener added.
                if (mPage == 1) {
                    showContentView();
                } else {
                    mListView.removeFooterView(mFootView);
                }

                // Only these two exact bodies mean there are no more comments; any other body is
                // parsed as a list.
                if (!"null".equals(responseInfo.result) && !"[]".equals(responseInfo.result)) {
                    // Raised before parsing, so a body that fails to parse still moves mNextPage,
                    // but onFailure then stops paging.
                    mNextPage++;
                    Gson gson = new Gson();
                    List<CommentInfo> list;
                    try {
                        list = gson.fromJson(responseInfo.result,
                                new TypeToken<List<CommentInfo>>() {
                                }.getType());
                    } catch (JsonSyntaxException e) {
                        // A body that is not such a list is handled like a failed request.
                        onFailure(new HttpException(e.getMessage(), e), e.getMessage());
                        return;
                    }
                    // setList replaces the rows for page 1, and addList appends the rows of a
                    // later page.
                    if (mPage == 1) {
                        mAdapter.setList(list);
                    } else {
                        mAdapter.addList(list);
                    }
                } else {
                    // An empty reply ends paging. Only page 1 shows the no-data text; later pages
                    // keep the comments already shown.
                    mCanScroll = false;
                    if (mPage == 1) {
                        showEmptyErrorText("没有数据！");
                    }
                }
            }
        });
    }
}
