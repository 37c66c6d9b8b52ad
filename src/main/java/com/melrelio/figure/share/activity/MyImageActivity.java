/*
 * Shows the signed-in user's own published images as a paged list, fetching 10 per request from
 * the image-info endpoint with list type 1 and starting at page 1 in onCreate. The scroll listener
 * asks for the next page when scrolling stops at the bottom. The callbacks update mPage, mNextPage
 * and mCanScroll so that only one page request runs at a time and paging stops after an error or
 * an empty reply. The title's right button toggles the adapter's edit mode, and tapping a row
 * opens DetailActivity with the logged-in user's name.
 */
package com.melrelio.figure.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.MyImageAdapter;
import com.melrelio.figure.share.bean.UserPublishImage;
import com.melrelio.figure.share.util.Cache;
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

public class MyImageActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    private ListView mListView;
    private View mFootView;

    private TextView mTitleRightBtnText;
    private MyImageAdapter mAdapter;

    /**
     * Page of the request in flight or last sent. Page 1 replaces the adapter data, and later
     * pages append to it.
     */
    private int mPage = 1;
    /**
     * One past the last page that returned data. For example, after page 1 returns data, mPage is
     * 1 and mNextPage is 2, so a scroll may request page 2; until that reply arrives the
     * difference is 0, so no second request goes out.
     */
    private int mNextPage = 1;

    /**
     * Cleared by a failed request, an unparsable reply or an empty page. Nothing here sets it
     * back, so no more pages load after that.
     */
    private boolean mCanScroll = true;

    /**
     * Last values from onScroll, read when scrolling stops to see whether the last row is visible.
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

        // The first page is requested once the views exist, so the callbacks can switch from the
        // empty view to the list.
        getImageList();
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

        mName.setText(R.string.my_image_view_title_text);
        mName.setTextColor(getResources().getColor(R.color.red_text_color));
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.my_view_list);
        mFootView = Util.getFooterView(this);
        // The footer is added before setAdapter and removed right after, so the ListView is set up
        // to take it again while a later page loads.
        mListView.addFooterView(mFootView);
        mAdapter = new MyImageAdapter(this);
        // Flags the adapter as showing the user's own images and not the collection, before it is
        // attached.
        mAdapter.setIsSelf(true);
        mAdapter.setIsCollection(false);
        mListView.setAdapter(mAdapter);
        mListView.removeFooterView(mFootView);
        mListView.setOnScrollListener(mScrollListener);
        mListView.setOnItemClickListener(mItemClickListener);

        mEmptyView.setBackgroundResource(R.color.home_gray_color);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_btn:
                finish();
                break;
            case R.id.title_right_btn:
                // invertEditMode returns the mode it switched to; notifyDataSetChanged redraws the
                // rows for that mode, and the button label follows it.
                boolean inEditMode = mAdapter.invertEditMode();
                mAdapter.notifyDataSetChanged();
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
            // Acts only when scrolling stops with the last row visible; for example, first 4 +
            // visible 6 >= total 10.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && mListViewFirstVisibleItem + mListViewVisibleItemCount >= mListViewTotalItemCount) {
                // The footer appears before mPage moves on, and the callbacks remove it for any
                // page after the first.
                if (mCanScroll && mNextPage - mPage == 1) {
                    mListView.addFooterView(mFootView);
                    mPage++;
                    getImageList();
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

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A position at or past the adapter count is the loading footer.
            if (position >= mAdapter.getCount()) {
                return;
            }
            // The name passed is the cached login name, the same for every row; only the image id
            // comes from the item.
            startActivity(new Intent(MyImageActivity.this, DetailActivity.class)
                    .putExtra("id", mAdapter.getItem(position).ImageId)
                    .putExtra("name", Cache.getLoginUserName(MyImageActivity.this)));
        }
    };

    private void getImageList() {
        HttpUtil http = new HttpUtil(this);
        // Sets this request's HTTP cache expiry to 0 before sending.
        http.configCurrentHttpCacheExpiry(0);
        String baseUrl = "api/Image/ImageInfos/%s/%d/%d/%d";
        // userId、1自己图片/2我的收藏图片,pageNo,pageSize
        String url = String.format(Url.getUrl(baseUrl), CmtApplication.getUserId(this), 1, mPage, 10);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException exception, String error) {
                exception.printStackTrace();
                // A page 1 error replaces the screen with error text. A later-page error only
                // removes the footer, and both cases stop paging.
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

                // Only these two exact bodies mean there are no more images; any other body is
                // parsed as a list.
                if (!"null".equals(responseInfo.result) && !"[]".equals(responseInfo.result)) {
                    // Raised before parsing, so a body that fails to parse still moves mNextPage,
                    // but onFailure then stops paging.
                    mNextPage++;
                    Gson gson = new Gson();
                    List<UserPublishImage> list;
                    try {
                        list = gson.fromJson(responseInfo.result,
                                new TypeToken<List<UserPublishImage>>() {
                                }.getType());
                    } catch (JsonSyntaxException e) {
                        // A body that is not such a list is handled like a failed request.
                        onFailure(new HttpException(e.getMessage(), e), e.getMessage());
                        return;
                    }
                    // setData replaces the rows for page 1, and appendData adds the rows of a
                    // later page.
                    if (mPage == 1) {
                        mAdapter.setData(list);
                    } else {
                        mAdapter.appendData(list);
                    }
                } else {
                    // An empty reply ends paging. Only page 1 shows the no-data text; later pages
                    // keep the images already shown.
                    mCanScroll = false;
                    if (mPage == 1) {
                        showEmptyErrorText("没有数据！");
                    }
                }
            }
        });
    }
}
