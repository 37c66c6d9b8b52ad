/*
 * Shows search keywords as plain text rows, replacing the whole list and redrawing on each setKeys
 * call.
 */
package com.melrelio.figure.share.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrelio.figure.share.R;

import java.util.List;

public class SearchKeyAdapter extends BaseAdapter {

	private List<String> mKeys = null;
	private LayoutInflater mInflater;

	public SearchKeyAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setKeys(List<String> keys) {
		mKeys = keys;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mKeys == null ? 0 : mKeys.size();
	}

	@Override
	public String getItem(int position) {
		return mKeys == null ? null : mKeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = getItem(position);
		if (convertView == null) {
			// The layout's root must itself be a TextView, because the row is cast to TextView
			// directly. Recycled rows only get new text.
			convertView = mInflater.inflate(R.layout.search_key_item, null);
		}
		((TextView) convertView).setText(name);
		return convertView;
	}

}
