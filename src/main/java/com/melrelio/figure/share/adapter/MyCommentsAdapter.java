/*
 * Lists one user's comments, each row showing either a comment on an image or a reply to another
 * comment, chosen by ToCommentId. setList hands over the backing list and addList grows it.
 * getView reads the flags set by the constructor and setters on every bind. A row's delete icon
 * asks the server to remove that comment and, on a "true" reply, drops the entry from the same
 * list and redraws. Tapping the image or reply area opens DetailActivity for the related image.
 */
package com.melrelio.figure.share.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.DetailActivity;
import com.melrelio.figure.share.bean.CommentInfo;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.ImageLoader;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.widget.CircularImage;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class MyCommentsAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * String.format fills this with a lead-in phrase, the target user's name in its own colour and
	 * a closing phrase, and Html.fromHtml then parses the result.
	 */
	private String mHtml = "<font color=\"#000000\">%s</font><font color=\"#cd2525\">%s</font><font color=\"#000000\">%s</font>";
	private List<CommentInfo> mList;
	private LayoutInflater mInflater;
	private Context mContext;
	private boolean mIsCanDelete = false;
	private boolean mIsMineCenter = false;
	/**
	 * Set only through the two-argument constructor; it chooses the third-person wording over the
	 * first-person one.
	 */
	private boolean mIsOtherUser =false;

	public MyCommentsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public MyCommentsAdapter(Context context,boolean isOtherUser){
		this(context);
		mIsOtherUser = isOtherUser;
	}
	
	/**
	 * This flag hides the head when a row is first inflated, so call this before any rows exist.
	 * Recycled rows keep the state they were built with. Heads are loaded only without it.
	 */
	public void setCenterIsMine() {
		mIsMineCenter = true;
	}

	/**
	 * Returns the new state. The redraw updates the delete icon on every visible row.
	 */
	public boolean invertDeleteMode() {
		mIsCanDelete = !mIsCanDelete;
		this.notifyDataSetChanged();
		return mIsCanDelete;
	}

	public void setList(List<CommentInfo> list) {
		mList = list;
		this.notifyDataSetChanged();
	}

	public void addList(List<CommentInfo> list) {
		if (list != null) {
			mList.addAll(list);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public CommentInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		CommentInfo entity = getItem(position);

		// Child views are looked up once per inflated row and kept in a ViewHolder on its tag, so
		// recycled rows reuse that holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_comments_item, null);
			holder = new ViewHolder();
			holder.head = (CircularImage) convertView
					.findViewById(R.id.my_comments_item_head);
			holder.content = (TextView) convertView
					.findViewById(R.id.my_comments_item_content);
			holder.delete = (ImageView) convertView
					.findViewById(R.id.my_comments_item_close);
			holder.time = (TextView) convertView
					.findViewById(R.id.my_comments_item_time);
			holder.comment = (TextView) convertView
					.findViewById(R.id.my_comments_item_comment);

			holder.commentLayout = (RelativeLayout) convertView
					.findViewById(R.id.my_comments_item_from);
			holder.replyLayout = (RelativeLayout) convertView
					.findViewById(R.id.my_comments_item_from_user);

			holder.commentImage = (ImageView) convertView
					.findViewById(R.id.my_image_item_image);
			holder.commentContent = (TextView) convertView
					.findViewById(R.id.my_image_item_describe);
			holder.replyContent = (TextView) convertView
					.findViewById(R.id.my_comments_item_from_user_comment);
			convertView.setTag(holder);

			// mIVArrow is looked up only here, so it stays null in holders built without this
			// flag.
			if (mIsMineCenter) {
				holder.mIVArrow = (ImageView) convertView
						.findViewById(R.id.up_arrow_indicator);
				holder.head.setVisibility(View.GONE);
				holder.mIVArrow.setVisibility(View.GONE);
			}

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind so invertDeleteMode's redraw reaches recycled rows; INVISIBLE keeps
		// the icon's space in the layout.
		if (mIsCanDelete) {
			holder.delete.setVisibility(View.VISIBLE);
		} else {
			holder.delete.setVisibility(View.INVISIBLE);
		}
		// The click reads the position back from this tag, so a recycled row deletes the item it
		// currently shows.
		holder.delete.setTag(position);
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyCommentsAdapter.this.delete((Integer) v.getTag());
			}
		});

		if (!mIsMineCenter && !TextUtils.isEmpty(entity.CreatorHeadUrl)) {
			ImageLoader.getImageLoader().display(holder.head,
					entity.CreatorHeadUrl);
		}
		holder.time.setText(entity.CreatorTime);
		holder.comment.setText(entity.Body);

		// A ToCommentId of zero or less marks a comment on an image, and a positive value marks a
		// reply to a comment. Each branch shows its own layout and hides the other.
		if (entity.ToCommentId <= 0) {
			holder.replyLayout.setVisibility(View.GONE);
			holder.commentLayout.setVisibility(View.VISIBLE);

			// Names over six characters are cut to six plus "...". An eight-character name keeps
			// only its first six, while a six-character name is shown whole.
			String showName = entity.ToUserName;
			if (!TextUtils.isEmpty(entity.ToUserName)
					&& entity.ToUserName.length() > 6) {
				showName = entity.ToUserName.substring(0, 6) + "...";
			}

			if (mIsOtherUser) {
				holder.content
						.setText(Html.fromHtml(String.format(mHtml, "Ta评论了",
								showName, "的图片")));
			} else {
				holder.content
						.setText(Html.fromHtml(String.format(mHtml, "我评论了",
								showName, "的图片")));
			}
			ImageLoader.getImageLoader().display(holder.commentImage,
					entity.Thumbnail);
			// An empty Description is treated as a removed image: a placeholder is shown and the
			// listener is cleared, so the row cannot open the detail page.
			if (!TextUtils.isEmpty(entity.Description)) {
				holder.commentContent.setText(entity.Description);
				holder.commentLayout.setTag(entity);
				holder.commentLayout.setOnClickListener(this);
			} else {
				holder.commentContent.setText(" 该图片已删除！");
				holder.commentLayout.setOnClickListener(null);
			}
		} else {
			holder.replyLayout.setVisibility(View.VISIBLE);
			holder.commentLayout.setVisibility(View.GONE);
			String showName = entity.ToUserName;
			if (!TextUtils.isEmpty(entity.ToUserName)
					&& entity.ToUserName.length() > 6) {
				showName = entity.ToUserName.substring(0, 6) + "...";
			}

			if (mIsOtherUser) {
				holder.content.setText(Html.fromHtml(String.format(mHtml, "Ta回复了",
						showName, "的评论")));
			} else {
				holder.content.setText(Html.fromHtml(String.format(mHtml, "我回复了",
						showName, "的评论")));
			}
			// The reply area stays clickable even with the placeholder; onClick decides from the
			// image id and thumbnail whether to open anything.
			if (TextUtils.isEmpty(entity.ToCommentBody)) {
				holder.replyContent.setText(" 该评论已删除！");
			} else {
				holder.replyContent.setText(entity.ToCommentBody);
			}
			holder.replyLayout.setOnClickListener(this);
			holder.replyLayout.setTag(entity);
		}
		return convertView;
	}

	/**
	 * Sends a GET to the comment delete endpoint with the comment's Id appended. The entity is
	 * fetched before sending, so the success handler removes that object even if positions have
	 * shifted meanwhile. Failures are only printed.
	 */
	private void delete(final int position) {
		final HttpUtil http = new HttpUtil(mContext);
		final CommentInfo entity = getItem(position);
		http.send(
				HttpRequest.HttpMethod.GET,
				Url.getUrl("api/Comment/Delete/") + entity.Id,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						exception.printStackTrace();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogOut.d(responseInfo.result);
						// Only a body of exactly "true" removes the entry; any other answer leaves
						// the list unchanged.
						if ("true".equals(responseInfo.result)) {
							mList.remove(entity);
							MyCommentsAdapter.this.notifyDataSetChanged();
						}
					}
				});
	}

	public class ViewHolder {
		public CircularImage head;
		public TextView content;
		public ImageView delete;
		public TextView time;
		public TextView comment;
		public RelativeLayout commentLayout;
		public RelativeLayout replyLayout;
		public ImageView commentImage;
		public TextView commentContent;
		public TextView replyContent;
		public ImageView mIVArrow;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_comments_item_from:
		case R.id.my_comments_item_from_user:
			CommentInfo entity = (CommentInfo) v.getTag();
			// The detail page opens only for a positive ImageId with a non-empty Thumbnail;
			// otherwise the tap does nothing.
			if (entity.ImageId > 0
					&& !TextUtils.isEmpty(entity.Thumbnail)) {
				Intent intent = new Intent(mContext, DetailActivity.class);
				intent.putExtra("id", entity.ImageId);
				intent.putExtra("name", entity.ToUserName);
				// Marks taps from the reply area; taps on the image area leave this extra out.
				if (v.getId() == R.id.my_comments_item_from_user) {
					intent.putExtra("reply", true);
				}
				mContext.startActivity(intent);
			}
			break;
		}

	}

}
