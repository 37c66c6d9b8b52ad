/*
 * Settings screen that shows the cache folder's size and the app version, and routes row taps to
 * feedback, about, voice settings, the store page, an update check or cache clearing. The size is
 * measured once when the views are built. Clearing runs the image loader's disk-cache clear in a
 * background task behind a loading dialog, then writes "0 KB" to the label. That label text
 * doubles as state, so a later clear tap only shows a no-cache toast.
 */
package com.melrelio.figure.share.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.util.Cache;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.ImageLoader;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.LoadingDialog;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import org.apache.commons.io.FileUtils;

/**
 * 
 * @Title: SettingsActivity.java
 * @Description: 设置界面
 */
public class SettingsActivity extends BaseActivity implements OnClickListener {

	private RelativeLayout mClear;
	private RelativeLayout mFeedback;
	private RelativeLayout mUpdate;
	private RelativeLayout mAbout;
	private RelativeLayout mVote;
	private RelativeLayout mVoiceSettings;
	private ImageView mVoiceSettingsLine;
	private TextView mCatchText;
	private long mCachSize;
	private LoadingDialog mLoadingDialog;
	private TextView mVersionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_view);
		initView();
	}

	private void initView() {
		mClear = (RelativeLayout) findViewById(R.id.settings_view_clear);
		mFeedback = (RelativeLayout) findViewById(R.id.settings_view_feedback);
		mUpdate = (RelativeLayout) findViewById(R.id.settings_view_update);
		mAbout = (RelativeLayout) findViewById(R.id.settings_view_about);
		mVote = (RelativeLayout) findViewById(R.id.settings_view_vote);
		mCatchText = (TextView) findViewById(R.id.settings_view_cache_size);
		mVersionText = (TextView) findViewById(R.id.settings_view_version);
		mVoiceSettings = (RelativeLayout) findViewById(R.id.settings_view_voice_settings);
		mVoiceSettingsLine = (ImageView)findViewById(R.id.settings_view_voice_settings_line);
		mName.setText(R.string.setting_text);
		mName.setTextColor(getResources().getColor(R.color.red_text_color));

		mClear.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
		mUpdate.setOnClickListener(this);
		mAbout.setOnClickListener(this);
		mVote.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
		mVoiceSettings.setOnClickListener(this);

		// The byte count of the whole cache folder is measured once here and formatted by
		// Util.fileSizeToString for display.
		mCachSize = FileUtils.sizeOfDirectory(CmtApplication
				.getCacheFileDir(this));
		mCatchText.setText(Util.fileSizeToString(mCachSize));
		mVersionText.setText(Util.getSoftwareVersionName(this));
		// The voice-settings row and its divider become visible only when the debug-voice flag in
		// Cache is set; otherwise the layout's own visibility stays.
		if(Cache.getDebugVoice(this)){
			mVoiceSettings.setVisibility(View.VISIBLE);
			mVoiceSettingsLine.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_view_clear:
			// Compared with the same "0 KB" literal that onPostExecute writes, so this check
			// depends on that exact string.
			if (mCatchText.getText().toString().equals("0 KB")) {
				CustomToast.showToast(this, "没有缓存！", Toast.LENGTH_LONG);
			} else {
				// Created lazily and then reused, so the dialog exists when clearCache's
				// onPostExecute dismisses it.
				if (mLoadingDialog == null) {
					mLoadingDialog = new LoadingDialog(this);
				}
				mLoadingDialog.showLoadingDialog();
				clearCache();
			}
			break;
		case R.id.settings_view_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.settings_view_update:
			if (!Util.isNetworkAvailable(this)) {
				CustomToast.showToast(this, "没有检测到网络，请您先设置您的网络再进行更新检查！",
						Toast.LENGTH_LONG);
			} else {
				// The listener is registered before forceUpdate so the result reaches it. Only a
				// non-null response without an update gets a toast here; other outcomes are left
				// to the update agent.
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					@Override
					public void onUpdateReturned(int status,
							UpdateResponse response) {
						if (response != null && !response.hasUpdate) {
							CustomToast.showToast(SettingsActivity.this,
									"没有检测到更新！", Toast.LENGTH_LONG);
						}
					}
				});
				UmengUpdateAgent.forceUpdate(this);
			}
			break;
		case R.id.settings_view_voice_settings:
			startActivity(new Intent(this,IatSettings.class));
			break;
		case R.id.settings_view_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.settings_view_vote:
			// Builds a market: URI from this app's package name to open its store page.
			Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(marketIntent);
			break;
		case R.id.title_left_btn:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 清除缓存
	 */
	private void clearCache() {
		new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Runs on the UI thread after clearing; the label and mCachSize are set to zero
				// without measuring the folder again.
				mCatchText.setText("0 KB");
				mCachSize = 0;
				mLoadingDialog.dismissLoadingDialog();
				CustomToast.showToast(SettingsActivity.this, "缓存已清理！",
						Toast.LENGTH_LONG);
			}

			@Override
			protected String doInBackground(String... params) {
				// The disk work happens here, off the UI thread, and returns nothing that
				// onPostExecute reads.
				ImageLoader.getImageLoader().clearDiskCache();
				return null;
			}
		}.execute("");
	}
}
