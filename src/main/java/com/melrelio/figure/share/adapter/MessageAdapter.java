/*
 * Shows a list of Message items and routes taps on them to other screens. getView reuses row views
 * through a ViewHolder, maps msg.Type to a layout mode that setShow applies through visibility,
 * and then fills in text and images. The adapter is itself the click listener for the avatar, name
 * and linked-image areas. onClick reads the row's Message from the tapped view's tag and opens a
 * user page or image detail, or shows a toast when the user or image has been deleted.
 */
package com.melrelio.figure.share.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.DetailActivity;
import com.melrelio.figure.share.activity.OtherUserCenterActivity;
import com.melrelio.figure.share.bean.Message;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.ImageLoader;
import com.melrelio.figure.share.widget.CircularImage;

import java.util.List;

public class MessageAdapter extends BaseAdapter implements View.OnClickListener{

	private LayoutInflater mInflater;
	private List<Message> mList;
	private Context mContext;
	
	public MessageAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
	}
	
	/**
	 * Keeps the given list reference, not a copy, and refreshes the rows.
	 */
	public void setList(List<Message> list){
		this.mList = list;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Message getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	/**
	 * Layout modes for setShow, separate from msg.Type. Types 1 and 9 map to system, 2 and 3 to
	 * praise/collection, 4 and 6 to comment-image, and 5 to comment-user.
	 */
	private final int MESSAGE_SYSTEM = 1;
	private final int MESSAGE_PRAISE_AND_COLLECTION = 2;
	private final int MESSAGE_COMMENT_IMAGE = 3;
	private final int MESSAGE_COMMENT_USER = 4;
	private final int MEESAGE_PRAISE_COMMNET = 5;
	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		Message msg = getItem(position);
		ViewHolder holder;
		if(view == null){
			view = mInflater.inflate(R.layout.message_item, null);
			holder = new ViewHolder();
			holder.mHead = (CircularImage) view.findViewById(R.id.message_item_head);
			holder.mAppName = (TextView) view.findViewById(R.id.message_item_appname);
			holder.mCommentsNameLayout = (LinearLayout) view.findViewById(R.id.message_item_comment_name_layout);
			holder.mCommentName = (TextView) view.findViewById(R.id.message_item_name);
			holder.mDoWhat = (TextView) view.findViewById(R.id.message_item_do_what);
			holder.mSystemMessage = (TextView) view.findViewById(R.id.message_item_system_msg);
			holder.mCommentsLayout = (RelativeLayout) view.findViewById(R.id.message_item_comments_layout);
			holder.mCommentContent = (TextView) view.findViewById(R.id.message_item_comment);
			holder.mCommentContentLine = (ImageView) view.findViewById(R.id.message_item_comment_line);
			holder.mFromLayout = (RelativeLayout) view.findViewById(R.id.message_item_from);
			holder.mFromImage = (ImageView) view.findViewById(R.id.message_item_image);
			holder.mFromIntroduce = (TextView) view.findViewById(R.id.message_item_describe);
			holder.mUserCommentLayout = (RelativeLayout) view.findViewById(R.id.message_item_from_user);
			holder.mUserCommentContent = (TextView) view.findViewById(R.id.message_item_from_user_comment);
			holder.mTime = (TextView) view.findViewById(R.id.message_item_time);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		
		// Keeps the text before the first "T", so "yyyy-MM-ddThh:mm:ss" shows as "yyyy-MM-dd". A
		// value with no "T" is shown whole.
		String sTime = msg.CreatorTime.split("T")[0];
		holder.mTime.setText(sTime);
		if(msg.Type == 1 || msg.Type == 9){
			holder.mHead.setImageResource(R.drawable.icon_system_message);
			// The listener is cleared because a reused row may still carry one from an earlier
			// user message.
			holder.mHead.setOnClickListener(null);
		}else{
			// The default avatar is set first, so a reused row does not show the previous user's
			// picture while loading or when the URL is empty.
			holder.mHead.setImageResource(R.drawable.icon_head_def);
			if(!TextUtils.isEmpty(msg.UserHeadUrl)){
				ImageLoader.getImageLoader().display(holder.mHead, msg.UserHeadUrl);
			}
			holder.mCommentName.setText(msg.FromUserName);
			holder.mCommentName.setTag(msg);
			holder.mCommentName.setOnClickListener(this);
			holder.mHead.setTag(msg);
			holder.mHead.setOnClickListener(this);
		}
		// Tags are set on every bind so that onClick reads this row's message, not the one the
		// reused view last showed.
		holder.mFromLayout.setTag(msg);
		holder.mUserCommentLayout.setTag(msg);
		holder.mFromLayout.setOnClickListener(this);
		holder.mUserCommentLayout.setOnClickListener(this);
		switch (msg.Type) {
		case 1:
		case 9:
			setShow(MESSAGE_SYSTEM,holder);
			holder.mSystemMessage.setText(msg.Body);
			break;
		case 2:
		case 3:
			setShow(MESSAGE_PRAISE_AND_COLLECTION,holder);
			holder.mDoWhat.setText(msg.Body);
			ImageLoader.getImageLoader().display(holder.mFromImage, msg.ThumbnailPath);
			// An empty description means the image is gone, so a fixed deleted-image notice
			// replaces it.
			if(!TextUtils.isEmpty(msg.Description)){
				holder.mFromIntroduce.setText(msg.Description);
			}else{
				holder.mFromIntroduce.setText("该图片已被删除！");
			}
			break;
		case 4:
			setShow(MESSAGE_COMMENT_IMAGE,holder);
			holder.mDoWhat.setText(msg.Body);
			holder.mCommentContent.setText(msg.CommentBody);
			ImageLoader.getImageLoader().display(holder.mFromImage, msg.ThumbnailPath);
			if(!TextUtils.isEmpty(msg.Description)){
				holder.mFromIntroduce.setText(msg.Description);
			}else{
				holder.mFromIntroduce.setText("该图片已被删除！");
			}
			break;
		case 5:
			setShow(MESSAGE_COMMENT_USER,holder);
			holder.mDoWhat.setText(msg.Body);
			// Type 5 shows both the comment and the comment it replies to. Each falls back to a
			// deleted-comment notice when empty.
			if(TextUtils.isEmpty(msg.CommentBody)){
				holder.mCommentContent.setText("该评论已被删除！");
			}else{
				holder.mCommentContent.setText(msg.CommentBody);
			}
			
			if(TextUtils.isEmpty(msg.ToCommentBody)){
				holder.mUserCommentContent.setText("该评论已被删除！");
			}else{
				holder.mUserCommentContent.setText(msg.ToCommentBody);
			}
			break;
		case 6:
			setShow(MESSAGE_COMMENT_IMAGE,holder);
			holder.mDoWhat.setText(msg.Body);
			holder.mCommentContent.setText(msg.CommentBody);
			ImageLoader.getImageLoader().display(holder.mFromImage, msg.ThumbnailPath);
			if(!TextUtils.isEmpty(msg.Description)){
				holder.mFromIntroduce.setText(msg.Description);
			}else{
				holder.mFromIntroduce.setText("该图片已被删除！");
			}
			break;
		}
		return view;
	}
	
	/**
	 * Sets visibility for each section in every mode so that a reused row drops the previous
	 * mode's layout. System mode hides mCommentsLayout as a whole, which is why it leaves that
	 * layout's inner views untouched.
	 */
	private void setShow(int type,ViewHolder holder){
		switch (type) {
		case MESSAGE_SYSTEM:
			holder.mAppName.setVisibility(View.VISIBLE);
			holder.mCommentsNameLayout.setVisibility(View.GONE);
			holder.mSystemMessage.setVisibility(View.VISIBLE);
			holder.mCommentsLayout.setVisibility(View.GONE);
			break;
		case MESSAGE_PRAISE_AND_COLLECTION:
			holder.mAppName.setVisibility(View.GONE);
			holder.mCommentsNameLayout.setVisibility(View.VISIBLE);
			holder.mSystemMessage.setVisibility(View.GONE);
			holder.mCommentsLayout.setVisibility(View.VISIBLE);
			holder.mCommentContent.setVisibility(View.GONE);
			holder.mCommentContentLine.setVisibility(View.GONE);
			holder.mFromLayout.setVisibility(View.VISIBLE);
			holder.mUserCommentLayout.setVisibility(View.GONE);
			break;
		case MESSAGE_COMMENT_IMAGE:
			holder.mAppName.setVisibility(View.GONE);
			holder.mCommentsNameLayout.setVisibility(View.VISIBLE);
			holder.mSystemMessage.setVisibility(View.GONE);
			holder.mCommentsLayout.setVisibility(View.VISIBLE);
			holder.mCommentContent.setVisibility(View.VISIBLE);
			holder.mCommentContentLine.setVisibility(View.VISIBLE);
			holder.mFromLayout.setVisibility(View.VISIBLE);
			holder.mUserCommentLayout.setVisibility(View.GONE);
			break;
		case MESSAGE_COMMENT_USER:
			holder.mAppName.setVisibility(View.GONE);
			holder.mCommentsNameLayout.setVisibility(View.VISIBLE);
			holder.mSystemMessage.setVisibility(View.GONE);
			holder.mCommentsLayout.setVisibility(View.VISIBLE);
			holder.mCommentContent.setVisibility(View.VISIBLE);
			holder.mCommentContentLine.setVisibility(View.VISIBLE);
			holder.mFromLayout.setVisibility(View.GONE);
			holder.mUserCommentLayout.setVisibility(View.VISIBLE);
			break;
		case MEESAGE_PRAISE_COMMNET:
			holder.mAppName.setVisibility(View.GONE);
			holder.mCommentsNameLayout.setVisibility(View.VISIBLE);
			holder.mSystemMessage.setVisibility(View.GONE);
			holder.mCommentsLayout.setVisibility(View.VISIBLE);
			holder.mCommentContent.setVisibility(View.GONE);
			holder.mCommentContentLine.setVisibility(View.GONE);
			holder.mFromLayout.setVisibility(View.GONE);
			holder.mUserCommentLayout.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		Message msg = (Message) v.getTag();
		switch (v.getId()) {
		case R.id.message_item_head:
		case R.id.message_item_name:
			// A name equal to the placeholder resource string marks a deleted user, so a toast
			// appears instead of the profile screen.
			if(msg.FromUserName.equals(mContext.getResources().getString(R.string.delete_user_def_name_only_text))){
				CustomToast.showToast(mContext, "该用户已被删除！", Toast.LENGTH_LONG);
			}else{
				mContext.startActivity(new Intent(mContext,OtherUserCenterActivity.class).putExtra("id", msg.FromUserId));
			}
			break;
		case R.id.message_item_from:
		case R.id.message_item_from_user:
			// The image counts as present only with a positive ImageId and a non-empty thumbnail
			// path. The "reply" extra is added only when the user-comment area was tapped.
			if(msg.ImageId > 0 && !TextUtils.isEmpty(msg.ThumbnailPath)){
				Intent it = new Intent(mContext,DetailActivity.class);
				it.putExtra("id", msg.ImageId);
				it.putExtra("name",msg.ToUserName);
				if(v.getId() == R.id.message_item_from_user)
					it.putExtra("reply", true);
				mContext.startActivity(it);
			}else{
				CustomToast.showToast(mContext, "该图片已被删除！", Toast.LENGTH_LONG);
			}
			break;
		}
	}
	
	/**
	 * Caches one row's child views so getView skips findViewById when a row is reused.
	 */
	public class ViewHolder{
		public CircularImage mHead;
		public TextView mAppName;
		public LinearLayout mCommentsNameLayout;
		public TextView mCommentName;
		public TextView mDoWhat;
		public TextView mSystemMessage;
		public RelativeLayout mCommentsLayout;
		public TextView mCommentContent;
		public ImageView mCommentContentLine;
		public RelativeLayout mFromLayout;
		public ImageView mFromImage;
		public TextView mFromIntroduce;
		public RelativeLayout mUserCommentLayout;
		public TextView mUserCommentContent;
		public TextView mTime;
	}
}
