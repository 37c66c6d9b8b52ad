/*
 * Supplies a list with one text row per entry of the invitation_items string array, which is read
 * once when the adapter is built.
 */
package com.melrelio.figure.share.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrelio.figure.share.R;

/**
 * 邀请好友列表，条目来自资源 invitation_items
 */
public class InvitationAdapter extends BaseAdapter {

	private String[] mItems;
	private LayoutInflater mInflater;

	public InvitationAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mItems = context.getResources().getStringArray(R.array.invitation_items);
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public String getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list passes one in, and inflates a new row only when none
		// exists.
		if (convertView == null) {
			// invitation_item 的根是 TextView
			convertView = mInflater.inflate(R.layout.invitation_item, parent, false);
		}
		((TextView) convertView).setText(getItem(position));
		return convertView;
	}
}
