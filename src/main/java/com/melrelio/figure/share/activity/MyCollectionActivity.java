/*
 * Shows the signed-in user's collected images as a paged list, loading 10 items per request from
 * the image-info endpoint with list type 2. onResume starts each load at page 1, and scrolling to
 * the bottom while idle asks for the next page, with a footer shown while that request runs. The
 * request callbacks share mPage, mNextPage and mCanScroll with the scroll listener: a page with
 * data raises mNextPage so one more page may be asked for, and an error or an empty page stops
 * paging. The title's right button toggles the adapter's edit mode, and tapping a row opens
 * DetailActivity.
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

public class MyCollectionActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    private ListView mListView;
    private View mFootView;

    private TextView mTitleRightBtnText;
    private MyImageAdapter mAdapter;

    /**
     * Page of the request in flight or last sent. A reply for page 1 becomes the whole list, and a
     * reply for a later page is appended.
     */
    private int mPage = 1;
    /**
     * One past the last page that came back with data, and paging is allowed only while mNextPage
     * - mPage == 1. For example, after page 1 returns data, mPage is 1 and mNextPage is 2, so a
     * scroll asks for page 2 and mPage becomes 2; until that reply the difference is 0, so further
     * scrolls send nothing.
     */
    private int mNextPage = 1;

    /**
     * Cleared on any failure or empty page, so paging stops until onResume reloads from page 1.
     */
    private boolean mCanScroll = true;

    /**
     * Last values from onScroll, kept so onScrollStateChanged can tell whether the end of the list
     * is on screen when scrolling stops.
     */
    private int mListViewFirstVisibleItem;
    private int mListViewVisibleItemCount;
    private int mListViewTotalItemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTitle and initView look up their views, and the screen
        // shows the empty view until a reply arrives.
        setContentView(R.layout.my_view);
        initTitle();
        initView();
        showEmptyView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate also reloads whenever the user returns to this
        // screen, from page 1, so the response replaces the adapter data.
        mPage = 1;
        mNextPage = 1;
        mCanScroll = true;
        getImageList();
    }

    private void initTitle() {
        mLeftBtn.setOnClickListener(this);

        // The right title button is shown as text only, with the edit label and its image hidden.
        RelativeLayout title_right_btn = (RelativeLayout) findViewById(R.id.title_right_btn);
        title_right_btn.setVisibility(View.VISIBLE);
        title_right_btn.setOnClickListener(this);
        ImageView title_right_btn_img = (ImageView) findViewById(R.id.title_right_btn_img);

        mTitleRightBtnText = (TextView) findViewById(R.id.title_right_btn_text);
        mTitleRightBtnText.setVisibility(View.VISIBLE);
        mTitleRightBtnText.setText(R.string.edit_text);
        mTitleRightBtnText.setTextColor(getResources().getColor(R.color.red_text_color));

        title_right_btn_img.setVisibility(View.GONE);

        mName.setText(R.string.my_collection_view_title_text);
        mName.setTextColor(getResources().getColor(R.color.red_text_color));
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.my_view_list);
        mFootView = Util.getFooterView(this);
        // The footer is added before setAdapter and removed right after, so the ListView is set up
        // to take the footer again while a later page loads; while it is shown, click positions
        // include it.
        mListView.addFooterView(mFootView);
        mAdapter = new MyImageAdapter(this);
        // Flags the adapter as showing the collection before it is attached.
        mAdapter.setIsCollection(true);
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

    /**
     * Created along with the activity, so it is already set when initView registers it.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Acts only when scrolling stops with the last row on screen; for example, first 2 +
            // visible 8 >= total 10.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && mListViewFirstVisibleItem + mListViewVisibleItemCount >= mListViewTotalItemCount) {
                if (mCanScroll && mNextPage - mPage == 1) {
                    // The footer is shown before mPage moves on, and the callbacks remove it for
                    // any page after the first.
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
            // Passes the row item's image id and its creator's name.
            startActivity(new Intent(MyCollectionActivity.this, DetailActivity.class)
                    .putExtra("id", mAdapter.getItem(position).ImageId)
                    .putExtra("name", mAdapter.getItem(position).CreatorName));
        }
    };

    private void getImageList() {
        // A new HttpUtil is made for each request, and the callback reads mPage as it stands when
        // the reply arrives.
        HttpUtil http = new HttpUtil(this);
        String baseUrl = "api/Image/ImageInfos/%s/%d/%d/%d";
        // userId、1自己图片/2我的收藏图片,pageNo,pageSize
        String url = String.format(Url.getUrl(baseUrl), CmtApplication.getUserId(this), 2, mPage, 10);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException exception, String error) {
                exception.printStackTrace();
                // On page 1 the error text replaces the list; on later pages only the footer goes
                // and the rows already shown stay.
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

                // Only these two exact bodies mean there are no more items; any other body is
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
                    // setData replaces the rows, as on every onResume reload; appendData adds to
                    // them.
                    if (mPage == 1) {
                        mAdapter.setData(list);
                    } else {
                        mAdapter.appendData(list);
                    }
                } else {
                    // An empty reply ends paging. Only page 1 shows the no-data text; later pages
                    // keep what is already loaded.
                    mCanScroll = false;
                    if (mPage == 1) {
                        showEmptyErrorText("没有数据！");
                    }
                }
            }
        });
    }
}
