/*
 * Shows a list of departments as rows of fixed, screen-scaled height, each with its name over an
 * image loaded from the item's ImgUrl. The row height is computed once from the display width when
 * the adapter is built, and setList swaps in the data and refreshes the list.
 */
package com.melrelio.figure.share.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.AddKey;
import com.melrelio.figure.share.util.ImageLoader;

import java.util.List;

@SuppressLint("NewApi")
public class DepartmentAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<AddKey> mKeys;
	private Activity mContext;
	private int mHeight;
	private int mWidth;
	
	public DepartmentAdapter(Activity context ){
		this.mInflater = LayoutInflater.from(context);
		
		WindowManager wm = context.getWindowManager(); 
		int width = wm.getDefaultDisplay().getWidth(); 
		// Scales a row 185 high in a 640-wide design to the screen width. At width 1080, scale is
		// 1.6875 and the height is 312.
		float scale = width/640f;
		mHeight = (int) (185*scale); 
		this.mContext = context;
	}
	
	public void setList(List<AddKey> keys){
		this.mKeys = keys;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mKeys == null ? 0 : mKeys.size();
	}

	@Override
	public AddKey getItem(int position) {
		// Has no null check, so it relies on being called only for positions below getCount, which
		// is zero until setList supplies a list.
		return mKeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AddKey item = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.department_item, null);
			holder = new ViewHolder();	
			
			holder.name = (TextView) convertView.findViewById(R.id.department_item_name);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.department_item_layout);
			

			// The height is applied only when a row is inflated; recycled rows keep the params
			// they were given then.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.layout.getLayoutParams();
			params.height = mHeight;
			holder.layout.setLayoutParams(params);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(item.Name);
		
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable,
		// which is why the class suppresses the NewApi lint warning; clearing first keeps a
		// recycled row from showing the previous item's background.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			holder.layout.setBackground(null);
		}else{
			holder.layout.setBackgroundDrawable(null);
		}
		
		ImageLoader.getImageLoader().display(holder.layout, item.ImgUrl);
		
		return convertView;
	}
	
	public class ViewHolder {
		public TextView name;
		public RelativeLayout layout;
	}

}
