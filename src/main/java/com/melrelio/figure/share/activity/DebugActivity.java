/*
 * A debug settings screen that stores a server address and a voice flag in Cache. The address
 * field is prefilled from the saved value or a built-in default. The confirm button in the title
 * bar saves a non-empty entry before closing. The voice option stays hidden until the field's text
 * contains voice, and its checkbox writes every change straight to Cache.
 */
package com.melrelio.figure.share.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.util.Cache;

public class DebugActivity extends BaseActivity implements OnClickListener {
	private EditText mServerInput;
	private CheckBox mVoiceCheckbox;
	private RelativeLayout mVoiceLayout;
	/**
	 * Set once the voice row is shown and never reset, so the row stays visible even if the text
	 * is edited afterwards.
	 */
	private boolean mVoiceIsShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_view);
		initTitle();
		initView();
		// The setText below runs after initView, so the watcher fires on it: a saved address that
		// contains voice reveals the row at once.
		String server = Cache.getDebugServer(this);
		if (TextUtils.isEmpty(server)) {
			mServerInput.setText("http://203.0.113.1/");
		} else {
			mServerInput.setText(server);
		}
	}

	private void initView() {
		mServerInput = (EditText) findViewById(R.id.debug_view_server);
		mServerInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The match is case-sensitive, so Voice does not count.
				if (!mVoiceIsShow && s.toString().contains("voice")) {
					mVoiceLayout.setVisibility(View.VISIBLE);
					mVoiceIsShow = true;
				}
			}
		});
		mVoiceLayout = (RelativeLayout) findViewById(R.id.debug_view_voice);
		mVoiceCheckbox = (CheckBox) findViewById(R.id.debug_view_voice_checkbox);
		// The saved state is restored before the listener is attached, so restoring it does not
		// write back to Cache.
		mVoiceCheckbox.setChecked(Cache.getDebugVoice(this));
		mVoiceLayout.setVisibility(View.GONE);
		mVoiceCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Cache.saveDebugVoice(DebugActivity.this, isChecked);
			}
		});
	}

	private void initTitle() {
		// 左边按钮
		mLeftBtn.setOnClickListener(this);
		// 右边按钮
		RelativeLayout rightBtn = (RelativeLayout) findViewById(R.id.title_right_btn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
		ImageView rightImage = (ImageView) findViewById(R.id.title_right_btn_img);
		TextView mTitleRightBtnText = (TextView) findViewById(R.id.title_right_btn_text);
		mTitleRightBtnText.setVisibility(View.VISIBLE);
		mTitleRightBtnText.setText(R.string.ok_text);
		mTitleRightBtnText.setTextColor(getResources().getColor(R.color.red_text_color));
		rightImage.setVisibility(View.GONE);
		mName.setText("调试设置");
		mName.setTextColor(getResources().getColor(R.color.red_text_color));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		case R.id.title_right_btn:
			String server = mServerInput.getText().toString();
			// An empty field leaves the saved address unchanged, but the screen still closes.
			if (!TextUtils.isEmpty(server)) {
				Cache.saveDebug(this, server);
			}
			finish();
			break;
		}
	}
}
