/*
 * Shows a user's published or favourited images as rows with a thumbnail, a description and a
 * trailing button. setIsCollection picks which delete request is sent, and setIsSelf picks how the
 * description is drawn. invertEditMode turns the trailing arrow into a delete button. A tap on
 * that button in edit mode sends the matching request and, when the server answers "true", removes
 * the entry from the backing list and redraws.
 */
package com.melrelio.figure.share.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.UserPublishImage;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.ImageLoader;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.Url;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class MyImageAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater mInflater;
	private List<UserPublishImage> mDatas;
	private Context mContext;
	/**
	 * These fragments colour the creator name and the description differently when the rows belong
	 * to someone else.
	 */
	private String mHtmlUser = "<font color=\"#cc2724\">";
	private String mHtmlInfo = "<font color=\"#616161\">";
	private String mHtmlEnd = "</font>";
	private boolean mIsEditMode = false;
	private int mArrowImgResId = R.drawable.icon_right_mark;
	private int mDelImgResId = R.drawable.icon_image_delete;
	private boolean mIsCollection;
	private boolean mIsSelf = false;

	public MyImageAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	/**
	 * Only flips the flag; visible rows keep their old button until getView next runs for them.
	 */
	public boolean invertEditMode() {
		mIsEditMode = !mIsEditMode;
		return mIsEditMode;
	}

	public void setIsCollection(boolean isCollection) {
		mIsCollection = isCollection;
	}

	public void setIsSelf(boolean isSelf) {
		mIsSelf = isSelf;
	}

	public void setData(List<UserPublishImage> datas) {
		mDatas = datas;
		this.notifyDataSetChanged();
	}

	/**
	 * With no list yet, the given list itself becomes the backing list, and later appends add to
	 * it. Otherwise a null or empty list leaves the data unchanged but still triggers a redraw.
	 */
	public void appendData(List<UserPublishImage> datas) {
		if (mDatas == null) {
			mDatas = datas;
		} else if (datas != null && datas.size() > 0) {
			mDatas.addAll(datas);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Empties the list in place without notifying, so the shown rows stay until the next redraw.
	 */
	public void clearData() {
		if (mDatas != null) {
			mDatas.clear();
		}
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public UserPublishImage getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		UserPublishImage entity = getItem(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_image_item, null);
			holder = new ViewHolder();
			holder.mCollection = (ImageView) convertView
					.findViewById(R.id.my_image_item_collection_icon);
			holder.mIcon = (ImageView) convertView
					.findViewById(R.id.my_image_item_image);
			holder.mDesc = (TextView) convertView
					.findViewById(R.id.my_image_item_describe);
			holder.mEditButton = (ImageView) convertView
					.findViewById(R.id.my_image_item_edit);
			// The listener is attached once at inflation; onClick decides what a tap does from the
			// edit flag and the position tag.
			holder.mEditButton.setOnClickListener(this);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (mIsCollection) {
			holder.mCollection.setVisibility(View.VISIBLE);
		} else {
			holder.mCollection.setVisibility(View.GONE);
		}

		ImageLoader.getImageLoader().display(holder.mIcon,
				entity.ThumbnailPath, R.drawable.image_load_failed, true);

		// The user's own images show only the description. Other rows show "name:" followed by the
		// description, each part in its own colour.
		if (mIsSelf) {
			holder.mDesc.setText(entity.Description);
		} else {
			holder.mDesc.setText(Html.fromHtml(mHtmlUser + entity.CreatorName
					+ ":" + mHtmlEnd + mHtmlInfo + entity.Description
					+ mHtmlEnd));
		}

		// In edit mode the button shows the delete icon, accepts clicks and carries the row's
		// position. Outside it the button shows the arrow and is disabled, and onClick ignores it
		// anyway.
		if (mIsEditMode) {
			holder.mEditButton.setImageResource(mDelImgResId);
			holder.mEditButton.setEnabled(true);
			holder.mEditButton.setClickable(true);
			holder.mEditButton.setTag(position);
		} else {
			holder.mEditButton.setImageResource(mArrowImgResId);
			holder.mEditButton.setEnabled(false);
			holder.mEditButton.setClickable(false);
		}
		return convertView;
	}

	static class ViewHolder {
		public ImageView mCollection;
		public ImageView mIcon;
		public TextView mDesc;
		public ImageView mEditButton;
	}

	@Override
	public void onClick(View v) {
		if (mIsEditMode) {
			int position = (Integer) v.getTag();

			if (mIsCollection) {
				deleteCollection(position);
			} else {
				deleteImage(position);
			}
		}
	}

	/**
	 * Requests deletion of the image by ImageId. The entity is fetched before sending, so the
	 * success handler removes that object even if positions have shifted; a failure shows a toast.
	 */
	private void deleteImage(final int position) {

		HttpUtil http = new HttpUtil(mContext);
		final UserPublishImage entity = getItem(position);
		http.send(HttpRequest.HttpMethod.GET, Url.getUrl("api/Image/Delete/")
				+ entity.ImageId, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				exception.printStackTrace();
				CustomToast.showToast(mContext, "删除失败！", Toast.LENGTH_LONG);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogOut.d("" + responseInfo.result);
				if (responseInfo.result.equals("true")) {
					mDatas.remove(entity);
					MyImageAdapter.this.notifyDataSetChanged();
				}
			}
		});

	}

	private void deleteCollection(final int position) {
		final UserPublishImage entity = getItem(position);
		HttpUtil http = new HttpUtil(mContext);
		// Url.getUrl resolves the path pattern before String.format fills it with 0, the current
		// user's id and the image id. A fixed suffix is then appended to the POST URL.
		String url = String.format(Url.getUrl("api/Image/Favorite/%d/%s/%d/"), 0,
				CmtApplication.getUserId(mContext), entity.ImageId);
		http.send(HttpRequest.HttpMethod.POST, url + "111",
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						exception.printStackTrace();
						CustomToast.showToast(mContext, "删除失败！", Toast.LENGTH_LONG);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogOut.d(responseInfo.result);
						// The entry is removed only when the body is exactly "true"; a failure
						// shows the same toast as image deletion.
						if ("true".equals(responseInfo.result)) {
							mDatas.remove(entity);
							MyImageAdapter.this.notifyDataSetChanged();
						}
					}
				});
	}

}
