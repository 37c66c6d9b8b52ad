/*
 * Shows a titled screen with the installed version name, and the title bar's left button closes
 * it.
 */
package com.melrelio.figure.share.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.util.Util;

/**
 * 关于：应用名称和版本
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_view);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mName.setText(R.string.about_title_text);
		mName.setTextColor(getResources().getColor(R.color.red_text_color));
		TextView version = (TextView) findViewById(R.id.about_view_version);
		// The version name comes from the package info, and an empty string is shown if that
		// lookup fails.
		version.setText(getString(R.string.about_version_text, Util.getSoftwareVersionName(this)));
	}
}
