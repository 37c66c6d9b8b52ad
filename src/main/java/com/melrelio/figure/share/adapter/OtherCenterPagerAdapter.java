/*
 * Backs a three-page pager for another user's center, with one fragment per page, each built from
 * the user id given at construction. The display name can arrive before or after the fragments
 * exist. setUserName pushes it into whichever fragments are cached, and fragments created or
 * restored later receive it in getItem or instantiateItem.
 */
package com.melrelio.figure.share.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.melrelio.figure.share.fragment.OtherUserCenterCollectionFragment;
import com.melrelio.figure.share.fragment.OtherUserCenterCommentsFragment;
import com.melrelio.figure.share.fragment.OtherUserCenterImageFragment;

/**
 * Three fixed tabs for one user: images, collections, comments. Each fragment is created once, or
 * restored by the fragment manager, and cached here, so later getItem calls return the same
 * instance.
 */
public class OtherCenterPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Holds the last position passed to getItem, which the pager calls only when it must create
	 * that page's fragment.
	 */
	private int mCur = 0;
	private OtherUserCenterImageFragment mImageFragment;
	private OtherUserCenterCollectionFragment mCollectionFragment;
	private OtherUserCenterCommentsFragment mCommentsFragment;
	private String mUserName;
	private String mUserId;

	public OtherCenterPagerAdapter(FragmentManager fm,String userId) {
		super(fm);
		mUserId = userId;
	}
	
	public void setUserName(String name){
		mUserName = name;
		if (mImageFragment != null) {
			mImageFragment.setUserName(mUserName);
		}
		if (mCollectionFragment != null) {
			mCollectionFragment.setUserName(mUserName);
		}
		if (mCommentsFragment != null) {
			mCommentsFragment.setUserName(mUserName);
		}
	}

	@Override
	public Fragment getItem(int position) {
		mCur = position;
		if (position == 0) {
			if (mImageFragment == null) {
				mImageFragment =OtherUserCenterImageFragment.getOtherUserCenterImageFragment(mUserId);
				// The name is passed on only once it is known; when it is empty here, a later
				// setUserName delivers it.
				if(!TextUtils.isEmpty(mUserName)){
					mImageFragment.setUserName(mUserName);
				}
			}
			return mImageFragment;
		}

		if (position == 1) {
			if (mCollectionFragment == null) {
				mCollectionFragment = OtherUserCenterCollectionFragment.getOtherUserCenterCollectionFragment(mUserId);
				if(!TextUtils.isEmpty(mUserName)){
					mCollectionFragment.setUserName(mUserName);
				}
			}
			return mCollectionFragment;
		}

		if (position == 2) {
			if (mCommentsFragment == null) {
				mCommentsFragment = OtherUserCenterCommentsFragment.getOtherUserCenterCommentsFragment(mUserId);
				if(!TextUtils.isEmpty(mUserName)){
					mCommentsFragment.setUserName(mUserName);
				}
			}
			return mCommentsFragment;
		}
		// Positions outside 0 to 2 yield null; getCount limits the pager to those three.
		return null;
	}

	/**
	 * After the activity is recreated the fragment manager hands back the restored fragments
	 * without calling getItem, so they are cached here too and given the name.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		if (fragment instanceof OtherUserCenterImageFragment) {
			mImageFragment = (OtherUserCenterImageFragment) fragment;
		} else if (fragment instanceof OtherUserCenterCollectionFragment) {
			mCollectionFragment = (OtherUserCenterCollectionFragment) fragment;
		} else if (fragment instanceof OtherUserCenterCommentsFragment) {
			mCommentsFragment = (OtherUserCenterCommentsFragment) fragment;
		}
		// Re-sends the name to every cached fragment, not just the one returned here.
		if (!TextUtils.isEmpty(mUserName)) {
			setUserName(mUserName);
		}
		return fragment;
	}

	public int getCur() {
		return mCur;
	}

	@Override
	public int getCount() {
		return 3;
	}

	/**
	 * Delegates to the superclass, which uses the position as the id; the fragment manager builds
	 * each page's fragment tag from it.
	 */
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

}
