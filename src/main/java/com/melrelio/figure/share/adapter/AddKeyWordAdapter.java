/*
 * Backs a list of keyword tags that the user can toggle on and off, and turns the selected ones
 * into display or query strings. Keys come in through setKeys, or one at a time through addKey,
 * which rejects a name already present. getView styles each row by its isSel flag, and setView
 * flips that flag and restyles the tapped row in place. getSelKeys, getSelDepartmentCode and
 * getSelDepartmentNumber all read the same list and isSel flags, so they reflect every toggle made
 * so far.
 */
package com.melrelio.figure.share.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.AddKey;

import java.util.ArrayList;
import java.util.List;

public class AddKeyWordAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<AddKey> mList;
	private Context mContext;
	public AddKeyWordAdapter(Context context){
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so an attached list view only
	 * redraws on its next refresh.
	 */
	public void setKeys(List<AddKey> mList) {
		this.mList = mList;
	}


	//添加关键字 返回true添加成功 false 没添加 重复
	public boolean addKey(String name){
		boolean flag=true;
		// Creates the list on first use so a key can be added before setKeys was ever called.
		if(null==mList){
			mList=new ArrayList<AddKey>();
		}
		if(!isAddKeyRepeat(name)){
			// A new key starts selected and goes to the end of the list; a duplicate name leaves
			// the list unchanged and makes the method return false.
			AddKey addkey = new AddKey();
			addkey.Name=name;
			addkey.isSel=true;
			mList.add(addkey);
			notifyDataSetChanged();
		}else{
			flag=false;
		}
		return flag;
	}
	
	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public AddKey getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AddKey key = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.keyword_add_popup_item, null);
			holder = new ViewHolder();

			holder.text = (TextView) convertView
					.findViewById(R.id.keyword_add_popup_item_text);		
			holder.icon = (ImageView) convertView.findViewById(R.id.keyword_add_popup_item_img);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.text.setText(key.Name);
		
		if(key.isSel){
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.add_keyword_sel_color));
			holder.icon.setImageResource(R.drawable.icon_keyword_reduce);
			holder.text.setTextColor(mContext.getResources().getColor(R.color.white));
		}else{
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
			holder.icon.setImageResource(R.drawable.icon_keyword_add);
			holder.text.setTextColor(mContext.getResources().getColor(R.color.black));
		}

		return convertView;
	}
	
	/**
	 * Flips the row's isSel and restyles the given view at once, without notifyDataSetChanged;
	 * convertView must be a row built by getView so that its tag holds a ViewHolder.
	 */
	public void setView(View convertView ,int position){
		AddKey key = getItem(position);
		ViewHolder holder;
		holder = (ViewHolder) convertView.getTag();
		if(key.isSel){
			key.isSel=false;
		}else{
			key.isSel=true;
		}
		
		if(key.isSel){
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.add_keyword_sel_color));
			holder.icon.setImageResource(R.drawable.icon_keyword_reduce);
			holder.text.setTextColor(mContext.getResources().getColor(R.color.white));
		}else{
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
			holder.icon.setImageResource(R.drawable.icon_keyword_add);
			holder.text.setTextColor(mContext.getResources().getColor(R.color.black));
		}
	
	}

	public class ViewHolder {
		public TextView text;
		public ImageView icon;
	}

	/**
	 * Joins the names of selected keys into an HTML string, each wrapped in a font tag of keyColor
	 * and separated by " | " in lineColor. With keys A (selected), B (not) and C (selected), the
	 * result is A's tag, the separator tag, then C's tag; with none selected it is empty.
	 */
	public String getSelKeys() {
		String keys="";
		int size=getCount();
		String keyColor="#cd2525";
		String lineColor="#919191";
		String htmlKey="<font color=\""+keyColor+"\">";
		String htmlLine="<font color=\""+lineColor+"\">";
		String htmlEnd="</font>";
		for (int i = 0; i < size; i++) {
			AddKey key = mList.get(i);
			if(key.isSel) {
				// The separator goes before every selected key except the first, because keys is
				// still empty at that point.
				if(!TextUtils.isEmpty(keys))  keys+=htmlLine+" | "+htmlEnd;
				keys+=htmlKey+key.Name+htmlEnd;
			}
		
		}
		return keys;
	}
	
	/*
	 * 返回画天地 选中标签  科室代码 如果没选择科室，则返回空
	 */
	public String getSelDepartmentCode() {
		String codes="";
		int size=getCount();
		
		for (int i = 0; i < size; i++) {
			AddKey key = mList.get(i);
			// Keys without a Code are skipped even when selected, so selecting only such keys
			// yields an empty string; selected codes "3" and "7" give "3,7".
			if(key.isSel && !TextUtils.isEmpty(key.Code)){
			
				if(TextUtils.isEmpty(codes)){
					codes=key.Code;
				}else{
					codes+=","+key.Code;	
				}
			}
		}
		return codes;
	}
	
	/*
	 * 返回画天地 选中标签  科室代码个数
	 */
	public int getSelDepartmentNumber() {
		// Counts the same keys that getSelDepartmentCode joins, so the result equals the number of
		// comma-separated codes it returns.
		int number=0;
		int size=getCount();
		for (int i = 0; i < size; i++) {
			AddKey key = mList.get(i);
			if(key.isSel && !TextUtils.isEmpty(key.Code)){
				number++;
			}
		}
		return number;
	}

	//判断添加标签是否重复
		public boolean isAddKeyRepeat(String name){
				// Compares names with equals, so the match is exact and case-sensitive; a null or
				// empty list never reports a repeat.
				boolean flag=false;
					if(null!=mList && mList.size()>0 )
					for(AddKey addKey:mList){
						if(addKey.Name.equals(name)){
							flag=true;
							break;
						}
					}
				return flag;
			}
}
