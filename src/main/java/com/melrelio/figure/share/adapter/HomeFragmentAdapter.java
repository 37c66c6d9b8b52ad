/*
 * Binds a feed of Information records to list rows, each with an image pager, keyword tags, user
 * name, introduction and praise, reply, collection and share controls. getView reuses rows through
 * ViewHolder, sets the pager height to fit the tallest scaled image, and gives each row's
 * ImagePagerAdapter a ChangeHolder plus this adapter as its ImageInfoChangeListener. Share,
 * praise, reply and collection clicks all go to one onClick, which recovers the record from the
 * view tag. Praise and collection send POST requests and, on a "true" reply, change the record and
 * the clicked TextView in place without notifyDataSetChanged. setSelImageInfo stores one row's
 * ChangeHolder, and changeInfo later applies new praise, collection and reply state to that row.
 */
package com.melrelio.figure.share.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.DetailActivity;
import com.melrelio.figure.share.activity.FigureListActivity;
import com.melrelio.figure.share.activity.OtherUserCenterActivity;
import com.melrelio.figure.share.bean.ImageInfo;
import com.melrelio.figure.share.bean.Information;
import com.melrelio.figure.share.interfaces.ImageInfoChangeListener;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.ThirdPlatformTool;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.autochangelinelayout.KeywordContainer;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class HomeFragmentAdapter extends BaseAdapter implements View.OnClickListener, ImageInfoChangeListener {
	private Activity mContext;
	private LayoutInflater mInflater;
	private List<Information> mList;
	private int mImageWidth;
	/**
	 * Compared with a clicked keyword; the empty default keeps equals from running on null.
	 */
	private String mKey = "";
	public HomeFragmentAdapter(Activity context,int width) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mImageWidth = width;
	}
	
	public void setViewKey(String key){
		mKey = key;
	}
	
	/**
	 * Keeps the caller's list reference; addList appends into this same list, so it needs an
	 * earlier SetList with a list that supports addAll.
	 */
	public void SetList(List<Information> list){
		mList = list;
		notifyDataSetChanged();
	}
	
	public void addList(List<Information> list){
		mList.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With no list set the adapter reports zero rows, so getView is never reached.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Information getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Information info = getItem(position);
		ViewHolder holder = null;
		// Inflates and caches child views only for new rows; recycled rows reuse the holder stored
		// as the view tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.info_item, null);
			holder = new ViewHolder();
			holder.pager = (ViewPager) convertView.findViewById(R.id.info_item_pager);
			holder.keywords = (KeywordContainer)convertView.findViewById(R.id.info_item_img_info_keywords);
			holder.name = (TextView) convertView.findViewById(R.id.info_item_username);
			holder.introduce = (TextView) convertView.findViewById(R.id.info_item_img_info);
			holder.praise = (TextView) convertView.findViewById(R.id.info_item_praise);
			holder.reply = (TextView) convertView.findViewById(R.id.info_item_reply);
			holder.collection = (TextView) convertView.findViewById(R.id.info_item_collection);
			holder.share = (Button) convertView.findViewById(R.id.info_item_share);			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The user id travels as the name view's tag so the click listener below can read it back
		// when opening that user's page.
		holder.name.setTag(info.userId);
		holder.name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = ((TextView)v).getText().toString();
				String def = mContext.getResources().getString(R.string.delete_user_def_name_text);
				// When the row text matches the deleted-user placeholder resource, a toast is
				// shown instead of opening a profile.
				if(name.equals(def)){
					CustomToast.showToast(mContext, "该用户已被删除！", Toast.LENGTH_LONG);
				}else{
					mContext.startActivity(new Intent(mContext, OtherUserCenterActivity.class).putExtra("id", (String)v.getTag()));
				}
			}
		});
		
		//添加标签
		holder.keywords.setKeywordViewFactory(new KeyViewFactory());
		// The keywords are reset on every bind because a recycled row still holds the previous
		// record's tags.
		holder.keywords.setKeywords(info.keyWords);
		holder.keywords.setOnClickKeywordListener(new KeywordContainer.OnClickKeywordListener(){
			@Override
			public void onClickKeyword(int position, String keyword) {
				// Clicking the keyword this list was opened with shows a toast rather than opening
				// the same list again.
				if(mKey.equals(keyword)){
					CustomToast.showToast(mContext, "当前就是“"+keyword+"“", Toast.LENGTH_LONG);
				}else{
					mContext.startActivity(new Intent(mContext, FigureListActivity.class).putExtra("key", keyword));
				}
			}
		});
		
		//设置高度
		int height = getPagerHeight(info.imageList);
		// A result of 0 leaves the pager's layout params untouched, so a recycled row keeps the
		// height from its earlier bind.
		if(height > 0){
			// The cast requires the pager's parent in info_item to be a LinearLayout.
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) holder.pager.getLayoutParams();
			layout.height = height;
			holder.pager.setLayoutParams(layout);
		}
		//设置图片
		ChangeHolder changeHolder = new ChangeHolder();
		changeHolder.position = position;
		changeHolder.praise = holder.praise;
		changeHolder.collection = holder.collection;
		changeHolder.reply = holder.reply;
		holder.pager.setAdapter(new ImagePagerAdapter(mContext, info.imageList,info.userName,changeHolder,this));
		//设置名称、介绍、赞、回复、收藏和分享
		if(!TextUtils.isEmpty(info.userName)){
			holder.name.setText(info.userName+"：");
		}else{
			holder.name.setText("");
		}
		if(!TextUtils.isEmpty(info.imageIntroduce)){
			holder.introduce.setText(info.imageIntroduce);
		}else{
			holder.introduce.setText("");
		}
		// share, praise, reply and collection each carry the Information record as their tag,
		// which the shared onClick reads back.
		holder.share.setTag(info);
		holder.share.setOnClickListener(this);
		Drawable leftDrawable = null;
		if(info.isPraise){
			leftDrawable = mContext.getResources().getDrawable(R.drawable.icon_praise_sel);
			holder.praise.setTextColor(mContext.getResources().getColor(R.color.red_text_color));
		}else{
			leftDrawable = mContext.getResources().getDrawable(R.drawable.icon_praise_def);
			holder.praise.setTextColor(mContext.getResources().getColor(R.color.home_bl_text_color));
		}
		// setCompoundDrawables draws nothing for a drawable without bounds, so they are set to its
		// minimum size first.
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		holder.praise.setCompoundDrawables(leftDrawable, null, null, null);
		holder.praise.setTag(info);
		holder.praise.setText(""+info.praiseNumber);
		holder.praise.setOnClickListener(this);
		holder.reply.setText(""+info.replyNumber);
		holder.reply.setOnClickListener(this);
		holder.reply.setTag(info);
		if(info.isCollection){
			leftDrawable = mContext.getResources().getDrawable(R.drawable.icon_collection_sel);
			holder.collection.setTextColor(mContext.getResources().getColor(R.color.red_text_color));
		}else{
			leftDrawable = mContext.getResources().getDrawable(R.drawable.icon_collection_def);
			holder.collection.setTextColor(mContext.getResources().getColor(R.color.home_bl_text_color));
		}
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		holder.collection.setCompoundDrawables(leftDrawable, null, null, null);
		holder.collection.setText(""+info.collectionNumber);
		holder.collection.setTag(info);
		holder.collection.setOnClickListener(this);
		return convertView;
	}
	
	/**
	 * Returns the height of the tallest image once each is scaled to mImageWidth; e.g. width 720
	 * and images 360x480 and 720x400 give 960 and 400, so 960. It returns 0 when the width is
	 * unset or the list is null or empty.
	 */
	private int getPagerHeight(List<ImageInfo> imageList){
		int height = 0;
		if(mImageWidth > 0 && imageList != null && imageList.size() > 0){
			for (ImageInfo info : imageList) {
				float scale = (1.0f * mImageWidth) / info.width;
				int tmpHeight = (int)(info.height * scale);
				if(height < tmpHeight){
					height = tmpHeight;
				}
			}
		}
		return height;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the clicked child view, since one listener serves four controls
		// in every row.
		switch (v.getId()) {
		case R.id.info_item_share:
			ThirdPlatformTool tool = new ThirdPlatformTool(mContext);
			Information info = (Information) v.getTag();
			String url = "http://www.share-site.example/";
			// The share link falls back to the default site address unless the first image has a
			// non-empty url.
			if(info.imageList.size() > 0 && !TextUtils.isEmpty(info.imageList.get(0).url)){
				url = info.imageList.get(0).url;
			}
			tool.setShareContent(info.id,url);
			tool.share();
			break;
		case R.id.info_item_praise:
			// praise runs only when the login check returns true.
			if(Util.checkLoginStateAndToLoginView(mContext)){
				praise(v);
			}			
			break;
		case R.id.info_item_reply:
			Intent intent = new Intent(mContext, DetailActivity.class);
			// Opens the detail screen with the reply flag set, passing the record's id and author
			// name.
			intent.putExtra("id", ((Information)v.getTag()).id);
			intent.putExtra("reply", true);
			intent.putExtra("name", ((Information)v.getTag()).userName);
			mContext.startActivity(intent);
			break;
		case R.id.info_item_collection:
			if( Util.checkLoginStateAndToLoginView(mContext)){
				collection(v);
			}
			break;
		}
	}
	
	private void praise(View v){
		
		final Information info = (Information)v.getTag();
		// Already-praised items stop here, so the flag computed below is 1 whenever a request is
		// sent.
		if(info.isPraise){
			return;
		}
		final View view = v;
		HttpUtil http = new HttpUtil(mContext);
		int flag = info.isPraise ? 0 : 1;
		String url = Url.getUrl("api/Image/Praise/%d/%s?imageId=%d&commentId=%d");
		// Fills the template with flag, current user id, image id and a comment id of 0.
		url = String.format(url,flag,CmtApplication.getUserId(mContext),info.id,0);
		http.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				arg0.printStackTrace();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				// Only a literal "true" body changes anything; any other body, or a failed
				// request, leaves the record and view as they were.
				if("true".equals(arg0.result)){
					// The change goes into the shared Information object, so a later getView bind
					// shows the same state.
					info.isPraise = !info.isPraise;
					Drawable drawable = null;
					if(info.isPraise){
						drawable = mContext.getResources().getDrawable(R.drawable.icon_praise_sel);
						info.praiseNumber++;
						((TextView)view).setTextColor(mContext.getResources().getColor(R.color.red_text_color));
					}else{
						drawable = mContext.getResources().getDrawable(R.drawable.icon_praise_def);
						info.praiseNumber--;
						((TextView)view).setTextColor(mContext.getResources().getColor(R.color.home_bl_text_color));
					}
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					((TextView)view).setCompoundDrawables(drawable, null, null, null);
					((TextView)view).setText(""+info.praiseNumber);
				}
			}
		});
	}
	
	private void collection(View v){
		final Information info = (Information)v.getTag();
		if(!info.isCollection){
			// A user cannot collect their own post; the ids are compared as strings.
			if(info.userId.equals(CmtApplication.getUserId(mContext))){
				CustomToast.showToast(mContext, "不支持收藏自己发布的内容！", Toast.LENGTH_LONG);
			}else{
				final View view = v;
				HttpUtil http = new HttpUtil(mContext);
				int flag = info.isCollection ? 0 : 1;
				String url = Url.getUrl("api/Image/Favorite/%d/%s/%d/");
				url = String.format(url,flag,CmtApplication.getUserId(mContext),info.id);
				http.send(HttpRequest.HttpMethod.POST, url+"111", new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						arg0.printStackTrace();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if("true".equals(arg0.result)){
							info.isCollection = !info.isCollection;
							Drawable drawable = null;
							if(info.isCollection){
								drawable = mContext.getResources().getDrawable(R.drawable.icon_collection_sel);
								info.collectionNumber++;
								((TextView)view).setTextColor(mContext.getResources().getColor(R.color.red_text_color));
							}else{
								drawable = mContext.getResources().getDrawable(R.drawable.icon_collection_def);
								info.collectionNumber--;
								((TextView)view).setTextColor(mContext.getResources().getColor(R.color.home_bl_text_color));
							}
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							((TextView)view).setCompoundDrawables(drawable, null, null, null);
							((TextView)view).setText(""+info.collectionNumber);
						}
					}
				});
			}
		}
	}
	

	/**
	 * The row most recently reported by an image pager; changeInfo acts only on this row and does
	 * nothing while it is null.
	 */
	private ChangeHolder mChange;
	@Override
	public void setSelImageInfo(ChangeHolder holder) {
		mChange = holder;
	}
	
	
	/**
	 * Applies only the values that differ from the stored record. For example, a stored isPraise
	 * false with praise true sets it, raises praiseNumber from 5 to 6 and shows the selected icon
	 * and red text. The reply count is replaced only when it is positive and differs.
	 */
	public void changeInfo(boolean praise,boolean collection,int reply){
		if(mChange != null){
			Information info = getItem(mChange.position);
			Drawable drawable = null;
			if(info.isPraise != praise){
				// info and mList.get(mChange.position) are the same object, so writing through
				// either changes the record that later binds read.
				mList.get(mChange.position).isPraise = praise;
				if(praise){
					drawable = mContext.getResources().getDrawable(R.drawable.icon_praise_sel);
					mList.get(mChange.position).praiseNumber++;
					mChange.praise.setTextColor(mContext.getResources().getColor(R.color.red_text_color));
				}else{
					drawable = mContext.getResources().getDrawable(R.drawable.icon_praise_def);
					mList.get(mChange.position).praiseNumber--;
					mChange.praise.setTextColor(mContext.getResources().getColor(R.color.home_bl_text_color));
				}
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				mChange.praise.setCompoundDrawables(drawable, null, null, null);
				mChange.praise.setText(""+mList.get(mChange.position).praiseNumber);
			}
			if(info.isCollection != collection){
				mList.get(mChange.position).isCollection = collection;
				if(collection){
					drawable = mContext.getResources().getDrawable(R.drawable.icon_collection_sel);
					mList.get(mChange.position).collectionNumber++;
					mChange.collection.setTextColor(mContext.getResources().getColor(R.color.red_text_color));
				}else{
					drawable = mContext.getResources().getDrawable(R.drawable.icon_collection_def);
					mList.get(mChange.position).collectionNumber--;
					mChange.collection.setTextColor(mContext.getResources().getColor(R.color.home_bl_text_color));
				}
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				mChange.collection.setCompoundDrawables(drawable, null, null, null);
				mChange.collection.setText(""+mList.get(mChange.position).collectionNumber);
			}
			if(info.replyNumber != reply && reply > 0){
				mList.get(mChange.position).replyNumber = reply;
				mChange.reply.setText(""+reply);
			}
		}
	}
	
	/**
	 * Per-row cache of child views, stored as the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder{
		public ViewPager pager;
		public KeywordContainer keywords;
		public TextView name;
		public TextView introduce;
		public TextView praise;
		public TextView reply;
		public TextView collection;
		public Button share;
	}
	
	/**
	 * Position plus the counter views of one bind, letting changeInfo update a visible row without
	 * rebinding the list.
	 */
	public class ChangeHolder{
		public int position;
		public TextView praise;
		public TextView reply;
		public TextView collection;
	}
	
	/**
	 * Inflates each keyword tag view from the keyword_item layout for the KeywordContainer.
	 */
	public class KeyViewFactory implements KeywordContainer.KeywordViewFactory {

        @Override
        public TextView makeKeywordView() {
            return (TextView) mInflater.inflate(R.layout.keyword_item, null);
        }
    }
}
