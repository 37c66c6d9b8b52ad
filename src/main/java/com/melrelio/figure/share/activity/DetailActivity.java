/*
 * Shows one shared image post (its pictures, author, keywords, like, favorite and comment counts,
 * and a paged comment list) and lets a logged-in user like, favorite, share, comment or reply.
 * onCreate reads the image id, start index and reply flag, builds the list header and input bar,
 * registers for login and logout broadcasts and calls initData, whose response fills mDetail and
 * mInfo through setData. Later actions update mInfo and the header views in place. Comment paging
 * is run by the scroll listener through mPage, mNextPage and mIsCanGetComment. A reply is set up
 * by replyUser and guarded by the text watcher and selection listener through mIsReplyUser and the
 * prefix fields. Leaving through the title button or the back key hands the like, favorite and
 * reply state back to the caller.
 */
package com.melrelio.figure.share.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.CommentsAdapter;
import com.melrelio.figure.share.adapter.ImagePagerAdapter;
import com.melrelio.figure.share.bean.CommentInfo;
import com.melrelio.figure.share.bean.DetailInfo;
import com.melrelio.figure.share.bean.ImageInfo;
import com.melrelio.figure.share.bean.Information;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.interfaces.OnSelectionChangeListener;
import com.melrelio.figure.share.interfaces.ReplyUserListener;
import com.melrelio.figure.share.util.Cache;
import com.melrelio.figure.share.util.Constants;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.ThirdPlatformTool;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.DetailEditText;
import com.melrelio.figure.share.widget.LoadingDialog;
import com.melrelio.figure.share.widget.NetWorkSettingsDialog;
import com.melrelio.figure.share.widget.autochangelinelayout.KeywordContainer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class DetailActivity extends BaseActivity implements View.OnClickListener, ReplyUserListener{

	private ViewPager mPager;
	private TextView mUserName;
	private TextView mImageInfo;
	private KeywordContainer mKeywords;
	private TextView mPraise;
	private TextView mReply;
	private TextView mCollection;
	private Button mShare;
	private ListView mCommentsList;
	private CommentsAdapter mAdapter;
	private Button mSend;
	private DetailEditText mInput;
	/**
	 * True only while the input holds sendable text; the text watcher flips it together with the
	 * send button image, and the send click does nothing while it is false.
	 */
	private boolean mIsCanSend = false;
	/**
	 * Taken from the "reply" extra; when set and comments arrive, setData scrolls the list to
	 * position 1, the first comment just below the header.
	 */
	private boolean mIsInitShowReply = false;
	/**
	 * Reply mode set by replyUser: while true, the input is expected to start with mReplyPrefix,
	 * whose length is kept in mReplyPrefixLength.
	 */
	private boolean mIsReplyUser = false;
	private int mReplyPrefixLength = 0;
	private String mReplyPrefix = "";
	/**
	 * Raised around the watcher's own setText calls so that those rewrites can be told apart from
	 * user edits.
	 */
	private boolean mIsChanged = false;
	private int mImageId;
	private DetailInfo mDetail;
	private Information mInfo;
	private List<CommentInfo> mComments;
	private int mIndex;
	private RelativeLayout mInputLayout;
	private LoadingDialog mLoadingDialog;
	private LoginSuccesReceiver mReceiver;
	private View mFootView;
	private CommentInfo mReplyUserInfo;
	/**
	 * mPage is the comment page last requested and mNextPage is one past the last page loaded;
	 * paging asks for more only when they differ by exactly 1, so at most one request is in
	 * flight.
	 */
	private int mPage = 1;
	private int mNextPage = 1;
	private boolean mIsCanGetComment = true;
	/**
	 * Last values reported by onScroll, read when scrolling stops to decide whether the end of the
	 * list is showing.
	 */
	private int mListViewFirstVisibleItem;
	private int mListViewVisibleItemCount;
	private int mListViewTotalItemCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_view);
		// Without extras, mImageId stays 0 and no reply scroll is requested; the extras are read
		// before initView because the adapter is built with mImageId.
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			mImageId = extras.getInt("id");
			mIndex = extras.getInt("index");
			if (extras.containsKey("reply")) {
				mIsInitShowReply = extras.getBoolean("reply");
			} else {
				mIsInitShowReply = false;
			}
		}
		// initView must run before registReceiver, since the receiver shows or hides mInputLayout,
		// which initView looks up.
		initView();
		mName.setTextColor(getResources().getColor(R.color.red_text_color));
		registReceiver();
		showEmptyView();
		initData();
		mLoadingDialog = new LoadingDialog(this);
	}

	private void initView() {
		mCommentsList = (ListView) findViewById(R.id.detail_view_list);
		View mHeader = getLayoutInflater().inflate(R.layout.info_item, null);
		initHeadView(mHeader);
		mCommentsList.addHeaderView(mHeader);
		mAdapter = new CommentsAdapter(this, this, mImageId);
		// On older Android versions a footer has to be added before setAdapter for the list to
		// accept footers later, so it is added and removed at once; the scroll listener re-adds it
		// while a page loads.
		mFootView = Util.getFooterView(this);
		mCommentsList.addFooterView(mFootView);
		mCommentsList.setAdapter(mAdapter);
		mCommentsList.removeFooterView(mFootView);
		mSend = (Button) findViewById(R.id.detail_view_send);
		mInput = (DetailEditText) findViewById(R.id.detail_view_input);
		mInput.addTextChangedListener(mWatcher);
		mInput.setSelectionChangeListener(mSelectionListener);
		mSend.setBackgroundResource(R.drawable.icon_send_noword);
		mSend.setOnClickListener(this);
		mCommentsList.setOnScrollListener(mScrollListener);
		mLeftBtn.setOnClickListener(this);
		mInputLayout = (RelativeLayout) findViewById(R.id.detail_view_input_layout);
		String userId = CmtApplication.getUserId(this);
		
		//未登录的时候隐藏底部的评论输入区
		if (TextUtils.isEmpty(userId)) {
			mInputLayout.setVisibility(View.GONE);
		}
	}
	
	private void initHeadView(View v) {
		mPager = (ViewPager) v.findViewById(R.id.info_item_pager);
		mUserName = (TextView) v.findViewById(R.id.info_item_username);
		mImageInfo = (TextView) v.findViewById(R.id.info_item_img_info);
		mKeywords = (KeywordContainer) v.findViewById(R.id.info_item_img_info_keywords);
		mPraise = (TextView) v.findViewById(R.id.info_item_praise);
		mReply = (TextView) v.findViewById(R.id.info_item_reply);
		mCollection = (TextView) v.findViewById(R.id.info_item_collection);
		mShare = (Button) v.findViewById(R.id.info_item_share);
		v.findViewById(R.id.info_item_bottom_line).setVisibility(View.GONE);
	}
	
	/**
	 * Scales every image to the screen width and returns the tallest result, so the pager fits the
	 * largest picture; e.g. width 1080 and a 540x400 image give rate 2.0 and height 800. A null or
	 * empty list or a zero width gives 0, and setData then keeps the layout height.
	 */
	private int getPagerHeight(List<ImageInfo> list) {
		int maxHeight = 0;
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		if (width > 0 && list != null && list.size() > 0) {
			float tempRate;
			int tempHeight;
			for (ImageInfo img : list) {
				tempRate = width * 1.0f / img.width;
				tempHeight = (int)(img.height * tempRate);
				if (maxHeight < tempHeight) {
					maxHeight = tempHeight;
				}
			}
		}
		return maxHeight;
	}
	
	
	/**
	 * Both actions go to one receiver, which onDestroy unregisters.
	 */
	private void registReceiver() {
		mReceiver = new LoginSuccesReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.melrelio.figure.share.LOGIN");
		iFilter.addAction("com.melrelio.figure.share.UNLOGIN");
		registerReceiver(mReceiver, iFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Loads the image details together with the first page of comments; the response drives
	 * setData and the first step of paging.
	 */
	private void initData() {
		HttpUtil http = new HttpUtil(this);
		// Cache expiry 0 makes each load hit the server, so a reload after login or logout picks
		// up the new user's like and favorite state.
		http.configCurrentHttpCacheExpiry(0);
		String url = Url.getUrl("api/Image/ImageInfoById/%d?userId=%s&CommentpageSize=%d");
		// The placeholders are the image id, the current user id (empty when logged out) and a
		// comment page size of 10, the same size getComment uses.
		url = String.format(url, mImageId, CmtApplication.getUserId(this), 10);
		LogOut.d(url);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				arg0.printStackTrace();
				showEmptyErrorText("数据错误！");
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				LogOut.d(arg0.result);
				Gson gson = new Gson();
				mDetail = gson.fromJson(arg0.result, DetailInfo.class);
				// Both the comment and image lists must be present; mNextPage going from 1 to 2
				// marks page 1 as loaded, so the first scroll to the end asks for page 2.
				if (mDetail != null && mDetail.CommentDtos != null && mDetail.ImageDetails != null) {
					setData();
					showContentView();
					mNextPage++;
				} else {
					showEmptyErrorText("没有数据！");
					// A failed parse or missing lists also stops comment paging.
					mIsCanGetComment = false;
				}
			}
		});
	}

	/**
	 * Copies the server detail into mInfo, which the buttons and the result extras later read and
	 * change, then binds every header view and hands the first comment page to the adapter.
	 */
	private void setData() {
		mInfo = new Information();
		mInfo.id = mDetail.ImageId;
		mInfo.imageList = Util.serverImageInfo2Local(mDetail.ImageDetails);
		mInfo.userId = mDetail.CreatorId;
		mInfo.userName = mDetail.CreatorName;
		mInfo.imageIntroduce = mDetail.Description;
		mInfo.keyWords = new ArrayList<String>();
		// Labels arrive joined by ':', e.g. "a:b" becomes the keywords "a" and "b".
		String[] keys = mDetail.Labels.split(":");
		for (String s : keys) {
			mInfo.keyWords.add(s);
		}
		mInfo.praiseNumber = mDetail.GoodCount;
		mInfo.isPraise = Constants.HAS_FAVORITE_OR_GOOD.equals(mDetail.HasGood);
		mInfo.collectionNumber = mDetail.FavoriteCount;
		mInfo.isCollection = Constants.HAS_FAVORITE_OR_GOOD.equals(mDetail.HasFavorite);
		mInfo.replyNumber = mDetail.CommentCount;
		mComments = mDetail.CommentDtos;
		
		mUserName.setText(mInfo.userName+"：");
		mUserName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A creator shown under the deleted-user name gets a toast instead of opening the
				// user page.
				if (mInfo.userName.equals(getResources().getString(R.string.delete_user_def_name_only_text))) {
					CustomToast.showToast(DetailActivity.this, "该用户已被删除！", Toast.LENGTH_LONG);
				} else {
					startActivity(new Intent(DetailActivity.this, OtherUserCenterActivity.class).putExtra("id", mInfo.userId));
				}
			}
		});
		mName.setText(mInfo.userName);
		mKeywords.setKeywordViewFactory(new KeyViewFactory());
		mKeywords.setKeywords(mInfo.keyWords);
		mKeywords.setOnClickKeywordListener(new KeywordContainer.OnClickKeywordListener() {
			
			@Override
			public void onClickKeyword(int position, String text) {
				startActivity(new Intent(DetailActivity.this, FigureListActivity.class).putExtra("key", text));
			}
		});
		
		int imageHeight = getPagerHeight(mInfo.imageList);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPager.getLayoutParams();
		// A computed height of 0 leaves the pager's layout height unchanged; the margins are
		// applied either way.
		if (imageHeight > 0) {
			params.height = imageHeight;
		}
		int margin = getResources().getDimensionPixelOffset(R.dimen.one_dp) * 3;
		params.leftMargin = margin;
		params.rightMargin = margin;
		params.topMargin = margin;
		params.bottomMargin = margin;
		mPager.setLayoutParams(params);
		mPager.setAdapter(new ImagePagerAdapter(this, mInfo.imageList, "", null, null).setIsDetailFrom());
		// mIndex picks the picture to open first; 0 is the pager's default, so it is only set when
		// larger.
		if (mIndex > 0) {
			mPager.setCurrentItem(mIndex);
		}
		if (!TextUtils.isEmpty(mInfo.imageIntroduce)) {
			mImageInfo.setText(mInfo.imageIntroduce);
		}
		
		mShare.setOnClickListener(this);
		
		Drawable d;
		if (mInfo.isPraise) {
			d = getResources().getDrawable(R.drawable.icon_praise_sel);
			mPraise.setTextColor(getResources().getColor(R.color.red_text_color));
		} else {
			d = getResources().getDrawable(R.drawable.icon_praise_def);
			mPraise.setTextColor(getResources().getColor(R.color.home_bl_text_color));
		}
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		mPraise.setCompoundDrawables(d, null, null, null);
		mPraise.setText(mInfo.praiseNumber + "");
		mPraise.setOnClickListener(this);
		mReply.setText(mInfo.replyNumber + "");
		mReply.setOnClickListener(this);
		if (mInfo.isCollection) {
			d = getResources().getDrawable(R.drawable.icon_collection_sel);
			mCollection.setTextColor(getResources().getColor(R.color.red_text_color));
		} else {
			d = getResources().getDrawable(R.drawable.icon_collection_def);
			mCollection.setTextColor(getResources().getColor(R.color.home_bl_text_color));
		}
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		mCollection.setCompoundDrawables(d, null, null, null);
		mCollection.setText(mInfo.collectionNumber+"");
		mCollection.setOnClickListener(this);
		mAdapter.setList(mComments);
		// Position 1 skips the header view at position 0.
		if (mComments != null && mComments.size() > 0 && mIsInitShowReply) {
			mCommentsList.setSelection(1);
		}
		// An empty first page means nothing more to load, so paging is switched off.
		if (mComments == null || mComments.size() <= 0) {
			mIsCanGetComment = false;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_view_send:	//评论 
			// Not logged in opens the login screen; the send only goes ahead when the input holds
			// text.
			String userId = CmtApplication.getUserId(this);
			if (TextUtils.isEmpty(userId)) {
				startActivity(new Intent(this, LoginActivity.class));
			} else if (mIsCanSend) {
				CommentInfo comm = null;
				// A reply reuses the object built in replyUser with the target comment while its
				// prefix stands; otherwise the comment goes to the image creator.
				if (mReplyUserInfo != null && mIsReplyUser) {
					comm = mReplyUserInfo;
				} else {
					comm = new CommentInfo();
					comm.ImageId = mImageId;
					LoginUser user = Cache.getLoginUser(getApplicationContext());
					comm.CreatorName = user.UserName;
					comm.CreatorHeadUrl = user.HeadUrl;
					comm.ToUserId = mDetail.CreatorId;
					comm.ToUserName = mDetail.CreatorName;
				}
				// The creator id is set for both branches, and the shown reply prefix is cut from
				// the body before sending.
				comm.CreatorID = userId;
				comm.Body = removeSendCommentName(mInput.getText().toString());
				// A body of only spaces counts as empty.
				if (TextUtils.isEmpty(comm.Body.trim())) {
					CustomToast.showToast(this, "回复内容不能为空！", Toast.LENGTH_LONG);
				} else {
					if (!Util.isNetworkAvailable(this)) {
						NetWorkSettingsDialog.getInstance().show(false);
					} else {
						mLoadingDialog.showLoadingDialog();
						sendComment(comm);
					}
				}
			}
			break;
		case R.id.info_item_praise:
			// Liking and favoriting run only when the login check returns true; the reply count
			// button only performs that check.
			if (Util.checkLoginStateAndToLoginView(this)) {
				praise();
			}
			break;
		case R.id.info_item_reply:
			Util.checkLoginStateAndToLoginView(this);
			break;
		case R.id.info_item_collection:
			if (Util.checkLoginStateAndToLoginView(this)) {
				collection();
			}
			break;
		case R.id.info_item_share:
			if (mInfo != null) {
				ThirdPlatformTool share = new ThirdPlatformTool(this);
				String url = "http://www.share-site.example/";
				// The share link is the first image's URL when there is one, otherwise the fixed
				// site address.
				if (mInfo.imageList.size() > 0 && !TextUtils.isEmpty(mInfo.imageList.get(0).url)) {
					url = mInfo.imageList.get(0).url;
				}
				share.setShareContent(mInfo.id, url);
				share.share();
			}
			break;
		// Hands the current like, favorite and reply values back as the result, the same as
		// onKeyDown does for the back key.
		case R.id.title_left_btn:
			if (mInfo != null) {
				Intent intent = getIntent();
				intent.putExtra("praise", mInfo.isPraise);
				intent.putExtra("collection", mInfo.isCollection);
				intent.putExtra("reply", mInfo.replyNumber);
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		}
	}

	/**
	 * Sends a like request only while the image is not liked; state is then 1, and the URL carries
	 * state, user id, image id and a comment id of 0.
	 */
	private void praise() {
		if (!mInfo.isPraise) {
			HttpUtil http = new HttpUtil(this);
			String url = Url.getUrl("api/Image/Praise/%d/%s?imageId=%d&commentId=%d");
			int state = 0;
			if (!mInfo.isPraise) {
				state = 1;
			}
			url = String.format(url, state, CmtApplication.getUserId(this), mInfo.id, 0);
			http.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					arg0.printStackTrace();
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					// Only a body of exactly "true" counts as success; the flag is toggled and the
					// count follows it, e.g. 5 becomes 6 when liked.
					if ("true".equals(arg0.result)) {
						mInfo.isPraise = !mInfo.isPraise;
						Drawable d;
						if (mInfo.isPraise) {
							d = getResources().getDrawable(R.drawable.icon_praise_sel);
							mInfo.praiseNumber++;
							mPraise.setTextColor(getResources().getColor(R.color.red_text_color));
						} else {
							d = getResources().getDrawable(R.drawable.icon_praise_def);
							mInfo.praiseNumber--;
							mPraise.setTextColor(getResources().getColor(R.color.home_bl_text_color));
						}
						d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
						mPraise.setCompoundDrawables(d, null, null, null);
						mPraise.setText(mInfo.praiseNumber +"");
					}
				}
			});
		}
	}
	
	/**
	 * Favoriting is refused for the user's own post; otherwise it is requested with state 1 for
	 * the current user and image.
	 */
	private void collection() {
		if (!mInfo.isCollection) {
			if (mInfo.userId.equals(CmtApplication.getUserId(this))) {
				CustomToast.showToast(this, "不支持收藏自己发布的内容！", Toast.LENGTH_LONG);
			} else {
				HttpUtil http = new HttpUtil(this);
				String url = Url.getUrl("api/Image/Favorite/%d/%s/%d/");
				int state = 0;
				if (!mInfo.isCollection) {
					state = 1;
				}
				url = String.format(url, state, CmtApplication.getUserId(this), mInfo.id);
				RequestParams params = Url.getParams();
				try {
					params.setBodyEntity(new StringEntity("   "));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				http.send(HttpRequest.HttpMethod.POST, url+"111", new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						arg0.printStackTrace();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// As with likes, only a "true" body updates the flag, icon, color and
						// count.
						if ("true".equals(arg0.result)) {
							mInfo.isCollection = !mInfo.isCollection;
							Drawable d;
							if (mInfo.isCollection) {
								d = getResources().getDrawable(R.drawable.icon_collection_sel);
								mCollection.setTextColor(getResources().getColor(R.color.red_text_color));
								mInfo.collectionNumber++;
							} else {
								d = getResources().getDrawable(R.drawable.icon_collection_def);
								mInfo.collectionNumber--;
								mCollection.setTextColor(getResources().getColor(R.color.home_bl_text_color));
							}
							d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
							mCollection.setCompoundDrawables(d, null, null, null);
							mCollection.setText(mInfo.collectionNumber+"");
						}
					}
				});
			}
		}
	}

	/**
	 * Keeps the caret out of the reply prefix; e.g. with a prefix of 7 characters, tapping at
	 * position 3 moves the caret to 7. A selection ending at 0 is left alone.
	 */
	private OnSelectionChangeListener mSelectionListener = new OnSelectionChangeListener() {
		
		@Override
		public void onSelectionChange(int selStart, int selEnd) {
			if (selEnd > 0) {
				if (mIsReplyUser && selEnd < mReplyPrefixLength) {
					mInput.setSelection(mReplyPrefixLength);
				}
			}
		}
	};
	
	/**
	 * Keeps the send button and reply mode in step with the input text.
	 */
	private TextWatcher mWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if (mIsChanged) {
				return;
			}
		}
		
		// Three cases: text shorter than the prefix (part of it deleted) is treated as empty and
		// cleared, a changed prefix ends reply mode, and otherwise only the send state follows
		// whether the text is empty.
		@Override
		public void afterTextChanged(Editable s) {
			boolean isEmpty = TextUtils.isEmpty(s.toString());
			boolean isNeedSetText = false;
			boolean isNeedDelName = false;
			if (mIsReplyUser && s.toString().length() < mReplyPrefixLength) {
				isEmpty = true;
				isNeedSetText = true;
			} else if (mIsReplyUser && !s.toString().substring(0, mReplyPrefixLength).equals(mReplyPrefix)) {
				isNeedDelName = true;
				mIsReplyUser = false;
				mReplyPrefix = "";
				mReplyUserInfo.ToUserId = "";
				mReplyUserInfo.ToUserName = "";
				mReplyUserInfo.ToCommentId = 0;
			}
			if (!isEmpty && !mIsCanSend) {
				mIsCanSend = true;
				mSend.setBackgroundResource(R.drawable.btn_send);
			} else if (isEmpty && mIsCanSend) {
				mIsCanSend = false;
				mSend.setBackgroundResource(R.drawable.icon_send_noword);
				mReplyUserInfo = null;
				mIsReplyUser = false;
				mReplyPrefixLength = 0;
				mReplyPrefix = "";
			}
			// Each setText here fires this watcher again with the new text, which then updates the
			// send state.
			if (isNeedSetText) {
				mIsChanged = true;
				mInput.setText("");
				mIsChanged = false;
				mInput.invalidate();
			} else if (isNeedDelName) {
				mIsChanged = true;
				// Drops the first mReplyPrefixLength - 1 characters of the edited text; e.g. with
				// a 7-character prefix and 10 characters of text, the last 4 remain.
				mInput.setText(s.toString().substring(mReplyPrefixLength - 1));
				mReplyPrefixLength = 0;
				mIsChanged = false;
				mInput.invalidate();
			}
		}
	};

	/**
	 * Posts the comment as a UTF-8 JSON body to api/Comment/Add and hides the loading dialog on
	 * either outcome.
	 */
	private void sendComment(final CommentInfo info) {
		HttpUtil http = new HttpUtil(this);
		RequestParams params = Url.getParams();
		Gson gson = new Gson();
		String data = gson.toJson(info);
		try {
			params.setBodyEntity(new StringEntity(data, "utf-8"));
			http.send(HttpRequest.HttpMethod.POST, Url.getUrl("api/Comment/Add"), params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					arg0.printStackTrace();
					mLoadingDialog.dismissLoadingDialog();
					CustomToast.showToast(DetailActivity.this, "发送失败！", Toast.LENGTH_LONG);
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					LogOut.d(arg0.result);
					mLoadingDialog.dismissLoadingDialog();
					// A body of exactly "null" means the server stored nothing.
					if("null".equals(arg0.result)){
						CustomToast.showToast(DetailActivity.this, "发送失败！", Toast.LENGTH_LONG);
					}else{
						Gson gson = new Gson();
						CommentInfo comment = gson.fromJson(arg0.result, CommentInfo.class);
						// Clearing the input runs the watcher, which resets the send button and
						// any reply mode; the new comment then appears at the top and the list
						// scrolls to it.
						mInput.setText("");
						mAdapter.addNewComment(comment);
						mCommentsList.setSelection(1);
						// Both counters rise by one so that the header text and the result extras
						// agree.
						mDetail.CommentCount++;
						mInfo.replyNumber++;
						mReply.setText(mDetail.CommentCount+"");
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * In reply mode, cuts everything up to and including the first full-width colon, e.g. the
	 * prefix plus "hi" becomes "hi". Without a colon, indexOf gives -1 and the whole text is kept.
	 */
	private String removeSendCommentName(String comment) {
		if (mIsReplyUser) {
			int index = comment.indexOf("：");
			comment = comment.substring(index+1);
		}
		return comment;
	}
	
	@Override
	public void replyUser(String userId, String userName, int commentId) {
		// Emptying first lets the watcher clear any earlier reply state before the new one is
		// built.
		mInput.setText("");
		mReplyUserInfo = null;
		mReplyUserInfo = new CommentInfo();
		mReplyUserInfo.ImageId = mImageId;
		mReplyUserInfo.ToUserId = userId;
		mReplyUserInfo.ToUserName = userName;
		mReplyUserInfo.ToCommentId = commentId;
		String me = Cache.getLoginUserName(this);
		mReplyUserInfo.CreatorName = me;
		// The reply prefix has the form "<me> 回复@<user>："; for me "A" and user "B" it is "A
		// 回复@B：", 7 characters, which is stored as mReplyPrefixLength.
		String reply = me +" 回复@"+userName+"：";
		mReplyPrefix = reply;
		mInput.setText(reply);
		mReplyPrefixLength = reply.length();
		// mIsReplyUser is set only after the prefix is in place, so the watcher pass from
		// setText(reply) just enables sending and does not check the new prefix against itself.
		mInput.setSelection(mInput.getText().toString().length());
		mIsReplyUser = true;
	}
	
	/**
	 * On a press it asks Util whether the focused view's keyboard should close, hides it if so and
	 * dispatches normally; other events go straight to the window and then to onTouchEvent.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) { 
			View v = getCurrentFocus(); 
			if (Util.isShouldHideInput(v, ev)) {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(im != null){
					im.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} 
			}
			return super.dispatchTouchEvent(ev);
		} 
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**使用SSO授权必须添加如下代码 */
		UMSocialService mController = UMServiceFactory.getUMSocialService("com.melrelio.login");
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mInfo != null) {
				Intent intent = getIntent();
				intent.putExtra("praise", mInfo.isPraise);
				intent.putExtra("collection", mInfo.isCollection);
				intent.putExtra("reply", mInfo.replyNumber);
				setResult(RESULT_OK, intent);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Gives the keyword container a fresh TextView from keyword_item for each keyword.
	 */
	public class KeyViewFactory implements KeywordContainer.KeywordViewFactory {

		@Override
		public TextView makeKeywordView() {
			return (TextView) getLayoutInflater().inflate(R.layout.keyword_item, null);
		}
		
	}
	
	/**
	 * Reloads the whole page on login or logout, because the details and comments are fetched with
	 * the user id; it also shows or hides the input bar to match.
	 */
	public class LoginSuccesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.melrelio.figure.share.LOGIN")) {
				mInputLayout.setVisibility(View.VISIBLE);
				// Paging goes back to page 1 so the reload starts from the top.
				mPage = 1;
				mNextPage = 1;
				mIsCanGetComment = true;
				showEmptyView();
				initData();
			} else if (intent.getAction().equals("com.melrelio.figure.share.UNLOGIN")) {
				mInputLayout.setVisibility(View.GONE);
				mPage = 1;
				mNextPage = 1;
				mIsCanGetComment = true;
				showEmptyView();
				initData();
			}
		}
		
	}
	
	/**
	 * Fetches the next comment page once scrolling stops with the list's last item in view.
	 */
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (mListViewFirstVisibleItem + mListViewVisibleItemCount >= mListViewTotalItemCount) {
					if (mIsCanGetComment) {
						// A difference of 1 means the last request finished; raising mPage makes
						// it 0 and blocks further requests until the response changes mNextPage or
						// mPage. E.g. after initData, mPage 1 and mNextPage 2 lead to a request
						// for page 2.
						int sub = mNextPage - mPage;
						if (sub == 1) {
							mPage++;
							mCommentsList.addFooterView(mFootView);
							getComment();
						}
					}
				}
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
	 * Requests page mPage with a page size of 10 and appends the result to the adapter; the
	 * loading footer is removed in both callbacks.
	 */
	private void getComment() {
		if (mIsCanGetComment) {
			HttpUtil http = new HttpUtil(this);
			String url = Url.getUrl("api/Comment/CommentList/%d?pageIndex=%d&pageSize=%d&userId=%s");
			url = String.format(url, mImageId, mPage, 10, CmtApplication.getUserId(this));
			LogOut.d(url);
			http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					arg0.printStackTrace();
					mCommentsList.removeFooterView(mFootView);
					// The page was not loaded, so the next scroll to the end asks for it again.
					mPage--;
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					LogOut.d(arg0.result);
					mCommentsList.removeFooterView(mFootView);
					// A body of "{}", "null" or "[]" means there are no more pages, and paging
					// stops for good until a login broadcast resets it.
					if (!"{}".equals(arg0.result) && !"null".equals(arg0.result) && !"[]".equals(arg0.result)) {
						mNextPage++;
						Gson gson = new Gson();
						List<CommentInfo> list = gson.fromJson(arg0.result, new TypeToken<List<CommentInfo>>(){}.getType());
						mAdapter.addList(list);
					} else {
						mIsCanGetComment = false;
					}
				}
			});
		}
	}

}
