/*
 * Shows the profile page of the user whose id arrives in the launching intent's "id" extra.
 * initView binds the views, builds the three-page pager adapter for that id, and picks "my" or
 * "other" wording by comparing the id with the logged-in user's id. The three radio buttons act as
 * tabs: onCheckedChanged keeps mSelBtn in step with the checked one and moves the pager to the
 * matching page. getUserInfo then fetches the profile asynchronously and fills the head image,
 * name and subject, and hands the name on to the adapter.
 */
package com.melrelio.figure.share.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.OtherCenterPagerAdapter;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.ImageLoader;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.widget.CircularImage;
import com.melrelio.figure.share.widget.CustomViewPager;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class OtherUserCenterActivity extends BaseFragmentActivity implements CompoundButton.OnCheckedChangeListener {
    private CircularImage mHead;
    private TextView mUserNameText;
    private TextView mDepartment;
    private RadioButton mImage;
    private RadioButton mCollection;
    private RadioButton mComments;
    private CustomViewPager mPager;
    private OtherCenterPagerAdapter mAdapter;
    /**
     * Tab button currently treated as selected; initView starts it at the image tab, which matches
     * the pager's first page.
     */
    private RadioButton mSelBtn;
    /**
     * Parsed profile, set only in getUserInfo's success callback, so it stays null until a
     * non-"null" response arrives.
     */
    private LoginUser mUser;
    private String mUserId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_user_center_view);
        // The caller must supply a String "id" extra; without it mUserId is null and the equals
        // call in initView throws.
        mUserId = getIntent().getExtras().getString("id");
        initView();
        getUserInfo();
    }
    
    private void initView() {
        // mName and mLeftBtn are not declared here, so they come from BaseFragmentActivity; they
        // act as the title text and back button.
        mName.setTextColor(getResources().getColor(R.color.red_text_color));
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mHead = (CircularImage) findViewById(R.id.other_user_center_view_head);
        mUserNameText = (TextView) findViewById(R.id.other_user_center_view_username);
        mDepartment = (TextView) findViewById(R.id.other_user_center_view_department);
        mImage = (RadioButton) findViewById(R.id.other_user_center_view_image);
        mCollection = (RadioButton) findViewById(R.id.other_user_center_view_collection);
        mComments = (RadioButton) findViewById(R.id.other_user_center_view_comments);
        mPager = (CustomViewPager) findViewById(R.id.other_user_center_view_pager);
        mSelBtn = mImage;
        
        mImage.setOnCheckedChangeListener(this);
        mCollection.setOnCheckedChangeListener(this);
        mComments.setOnCheckedChangeListener(this);
        
        // The adapter is built with the viewed user's id before any profile data exists; the name
        // reaches it later through setUserName.
        mAdapter = new OtherCenterPagerAdapter(getSupportFragmentManager(), mUserId);
        mPager.setAdapter(mAdapter);
        
        // Viewing one's own id switches the title and the three tab labels to the "my" strings;
        // any other id uses the plain ones.
        if (mUserId.equals(CmtApplication.getUserId(this))) {
            mName.setText(R.string.other_user_center_view_title_my_text);
            
            mImage.setText(R.string.other_user_center_view_image_my_text);
            mCollection.setText(R.string.other_user_center_view_collection_my_text);
            mComments.setText(R.string.other_user_center_view_comments_my_text);
        } else {
            mName.setText(R.string.other_user_center_view_title_text);
            
            mImage.setText(R.string.other_user_center_view_image_text);
            mCollection.setText(R.string.other_user_center_view_collection_text);
            mComments.setText(R.string.other_user_center_view_comments_text);
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the old button fires this listener again for that button while mSelBtn still
        // points at it, so the guard turns that nested call into a no-op; reassigning mSelBtn
        // before unchecking would break this. isChecked is not consulted.
        if (mSelBtn != buttonView) {
            mSelBtn.setChecked(false);
            mSelBtn = (RadioButton) buttonView;
            // Tabs map to pager positions image 0, collection 1, comments 2.
            if (mSelBtn == mImage) {
                mPager.setCurrentItem(0);
            } else if (mSelBtn == mCollection) {
                mPager.setCurrentItem(1);
            } else if (mSelBtn == mComments) {
                mPager.setCurrentItem(2);
            }
        }
    }
    
    /**
     * 
     * @Title: getUserInfo
     * @Description: 获取用户信息
     * @param:
     * @return: void
     * @throws
     */
    private void getUserInfo() {
        HttpUtil http = new HttpUtil(this);
        // GET to the UserInfo endpoint with the id as the last path segment, e.g.
        // ".../api/Account/UserInfo/42" for id "42".
        http.send(HttpRequest.HttpMethod.GET, Url.getUrl("api/Account/UserInfo") + "/" + mUserId,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        arg0.printStackTrace();
                    }
                    
                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        // A body of the literal text "null" means no user, and every view keeps
                        // its layout defaults; on failure only the stack trace is printed.
                        if (!arg0.result.equals("null")) {
                            Gson gson = new Gson();
                            mUser = gson.fromJson(arg0.result, LoginUser.class);
                            // 解析数据
                            if (!TextUtils.isEmpty(mUser.HeadUrl)) {
                                ImageLoader.getImageLoader().display(mHead, mUser.HeadUrl);
                            }
                            
                            // Empty values and the text "NULL" in any case both clear the label
                            // instead of showing it.
                            if (!TextUtils.isEmpty(mUser.UserName) && !"NULL".equalsIgnoreCase(mUser.UserName)) {
                                mUserNameText.setText(mUser.UserName);
                            } else {
                                mUserNameText.setText("");
                            }
                            
                            if (!TextUtils.isEmpty(mUser.Subject) && !"NULL".equalsIgnoreCase(mUser.Subject)) {
                                mDepartment.setText(mUser.Subject);
                            } else {
                                mDepartment.setText("");
                            }
                            
                            // The adapter gets UserName exactly as parsed, without the
                            // empty/"NULL" filtering applied to the label.
                            mAdapter.setUserName(mUser.UserName);
                        }
                    }
                });
    }
}
