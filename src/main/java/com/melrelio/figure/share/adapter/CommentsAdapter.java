/*
 * Shows the comments on one image and handles the actions on each row: opening the author's
 * profile, praising, replying and reporting. setList supplies the list, and addNewComment and
 * addList then grow it, so setList must be called before either of them. getView binds each row
 * and stores the row's CommentInfo as the tag of every clickable view, so the single onClick can
 * tell which comment was tapped. praise posts to the server and, on a "true" reply, updates the
 * comment's flag and count and the tapped view directly. Replies go to the ReplyUserListener given
 * in the constructor, together with the comment id.
 */
package com.melrelio.figure.share.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.OtherUserCenterActivity;
import com.melrelio.figure.share.activity.ReportActivit;
import com.melrelio.figure.share.bean.CommentInfo;
import com.melrelio.figure.share.interfaces.ReplyUserListener;
import com.melrelio.figure.share.util.Constants;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.ImageLoader;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.CircularImage;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class CommentsAdapter extends BaseAdapter implements View.OnClickListener{
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Null until setList is called; getItem, addNewComment and addList use it without a null
	 * check.
	 */
	private List<CommentInfo> mInfos;
	/**
	 * Image id sent with every praise request, fixed for the adapter's lifetime.
	 */
	private int mImageId;
	private ReplyUserListener mListener;
	/**
	 * Format templates whose two %s slots take a user name and then the comment body.
	 */
	private String mHtmlAtUser="<font color=\"#cd2525\">回复@</font><font color=\"#808080\">%s</font><font color=\"#cd2525\">：</font><font color=\"#515151\">%s</font>";
	private String mHtmlUser="<font color=\"#cd2525\">%s：</font><font color=\"#515151\">%s</font>";
	
	
	public CommentsAdapter(Context context,ReplyUserListener listener,int imageId){
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mListener = listener;
		this.mImageId = imageId;
	}
	
	public void setList(List<CommentInfo> infos){
		this.mInfos = infos;
		notifyDataSetChanged();
	}
	
	public void addNewComment(CommentInfo info){
		// Puts the new comment at the top of the list.
		mInfos.add(0,info);
		notifyDataSetChanged();
	
	}
	
	public void addList(List<CommentInfo> infos){
		mInfos.addAll(infos);
		notifyDataSetChanged();
	
	}
	
	@Override
	public int getCount() {
		return mInfos == null ? 0 : mInfos.size();
	}

	@Override
	public CommentInfo getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentInfo item = getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comments_item, null);
			holder = new ViewHolder();	

			holder.head = (CircularImage) convertView.findViewById(R.id.comments_item_head);
			holder.name = (TextView) convertView.findViewById(R.id.comments_item_name);
			holder.comment = (TextView) convertView.findViewById(R.id.comments_item_comment);
			holder.praise = (TextView) convertView.findViewById(R.id.comments_item_praise);
			holder.reply = (TextView) convertView.findViewById(R.id.comments_item_reply);
			holder.report = (TextView) convertView.findViewById(R.id.comments_item_report);
			holder.time = (TextView) convertView.findViewById(R.id.comments_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String user_name=item.CreatorName;
		// A comment counts as a reply only when it has a positive ToCommentId and a non-empty
		// ToUserName; otherwise the name gets a trailing colon and the body is shown as is.
		if(item.ToCommentId >0 && !TextUtils.isEmpty(item.ToUserName)){
			holder.name.setText(user_name);
			holder.comment.setText(Html.fromHtml(String.format(mHtmlAtUser,item.ToUserName,item.Body)));
			// The text that stays is the comment_reply_text resource filled with ToUserName and
			// Body.
			holder.comment.setText(String.format(mContext
					.getResources().getString(R.string.comment_reply_text),
					item.ToUserName,item.Body));
		}else{
			holder.name.setText(user_name+"：");
			holder.comment.setText(item.Body);
		}
		
		if(!TextUtils.isEmpty(item.CreatorHeadUrl)){
			ImageLoader.getImageLoader().display(holder.head, item.CreatorHeadUrl);
		}else{
			holder.head.setImageResource(R.drawable.icon_head_def);
		}
		
		// Tags and listeners are reset on every bind, because a recycled row would otherwise point
		// at the comment it showed before.
		holder.head.setTag(item);
		holder.head.setOnClickListener(this);
		
		holder.name.setTag(item);
		holder.name.setOnClickListener(this);

		//根据data的状态设置赞的状态
		Drawable drawable = null;
		// The praised state is read from HasGood; the icon's bounds are set by hand because
		// setCompoundDrawables does not size the drawable itself.
		if (Constants.HAS_FAVORITE_OR_GOOD.equals(item.HasGood)) {	
			drawable = mContext.getResources().getDrawable(R.drawable.icon_praise_small_sel);
		} else  {
	
			drawable = mContext.getResources().getDrawable(R.drawable.icon_praise_small_def);
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		holder.praise.setCompoundDrawables(drawable, null, null, null);
		holder.praise.setTag(item);
		holder.praise.setText(""+item.GoodCount);
		holder.praise.setOnClickListener(this);
		

		holder.report.setTag(item);
		holder.report.setOnClickListener(this);
		holder.reply.setTag(item);
		holder.reply.setOnClickListener(this);
		// An empty CreatorTime shows a fixed text; otherwise only the part before the first space
		// is kept, so "A B" shows as "A".
		if(TextUtils.isEmpty(item.CreatorTime)){
			holder.time.setText("刚刚");
		}else{
			holder.time.setText(item.CreatorTime.split(" ")[0]);
		}
		return convertView;
	}
	
	
	@Override
	public void onClick(View v) {
		final CommentInfo info=(CommentInfo)v.getTag();
		switch(v.getId()){
		case R.id.comments_item_head:
		case R.id.comments_item_name:
			// A creator whose name equals the deleted-user placeholder string gets a toast instead
			// of a profile page.
			if(info.CreatorName.equals(mContext.getResources().getString(R.string.delete_user_def_name_only_text))) {
				CustomToast.showToast(mContext, "该用户已被删除！", Toast.LENGTH_LONG);
				return;
			}
			mContext.startActivity(new Intent(mContext, OtherUserCenterActivity.class).putExtra("id", info.CreatorID));
			break;
		case R.id.comments_item_praise:
			// Praise, reply and report all require login; nothing happens here when
			// checkLoginStateAndToLoginView returns false.
			if (Util.checkLoginStateAndToLoginView(mContext)) {
				praise(v);
			}
			break;
		case R.id.comments_item_reply:
			if (Util.checkLoginStateAndToLoginView(mContext)) {
				mListener.replyUser(info.CreatorID,info.CreatorName,info.Id);
			}
			break;
		case R.id.comments_item_report:
			if (Util.checkLoginStateAndToLoginView(mContext)) {
				mContext.startActivity(new Intent(mContext, ReportActivit.class).putExtra("image_id", info.ImageId).putExtra("comment_id", info.Id));
			}
		
			break;
		}
	}
	
	private void praise(final View v) {
		final CommentInfo item = (CommentInfo) v.getTag();
		// Already praised comments return here, so this row never un-praises a comment and praise
		// below is sent as 1.
		if(Constants.HAS_FAVORITE_OR_GOOD.equals(item.HasGood)){
			return;
		}

		HttpUtil http = new HttpUtil(mContext);
		int praise = 0;

		if (Constants.HAS_FAVORITE_OR_GOOD.equals(item.HasGood)) {
			praise = 0;
		} else {
			praise = 1;
		}
		
		// The URL carries the praise flag, the current user id, mImageId and the comment id, in
		// that order.
		String url = String.format(Url.getUrl("api/Image/Praise/%d/%s?imageId=%d&commentId=%d"), praise, CmtApplication.getUserId(mContext), mImageId,item.Id);
		http.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception,
					String errInfo) {
				exception.printStackTrace();
			}
			@Override
			public void onSuccess(ResponseInfo<String> rt) {
				// Only a body of exactly "true" counts as success; failures are only logged and
				// leave the row as it was.
				if ("true".equals(rt.result)) {
					// Toggles HasGood, then moves GoodCount by one in the same direction, so 4
					// becomes 5 after a first praise, and redraws v, the view that was tapped.
					item.HasGood = Constants.HAS_FAVORITE_OR_GOOD.equals(item.HasGood)
							? Constants.UN_FAVORITE_OR_GOOD : Constants.HAS_FAVORITE_OR_GOOD;
					
					Drawable drawable = null;
					if (Constants.HAS_FAVORITE_OR_GOOD.equals(item.HasGood)) {
						drawable = mContext.getResources().getDrawable(R.drawable.icon_praise_small_sel);
						item.GoodCount += 1;
					} else {
						drawable = mContext.getResources().getDrawable(R.drawable.icon_praise_small_def);
						item.GoodCount -= 1;
					}
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					((TextView)v).setCompoundDrawables(drawable, null, null, null);
					((TextView)v).setText(""+item.GoodCount);
				}
			}
		});
	}


	public class ViewHolder {
		public CircularImage head;
		public TextView name;
		public TextView comment;
		public TextView praise;
		public TextView reply;
		public TextView report;
		public TextView time;
	}

}
