/*
 * Shows the dictation preference screen defined in the iat_setting XML.
 */
package com.melrelio.figure.share.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.melrelio.figure.share.R;

/**
 * 语音听写设置，保存在 keda_setting 中，由 KeDaIatUtil 读取
 */
public class IatSettings extends PreferenceActivity {
	private static final String PREFER_NAME = "keda_setting";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.iat_settings_title_text);
		// Must come before addPreferencesFromResource so the preferences read and write the
		// keda_setting file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(PREFER_NAME);
		addPreferencesFromResource(R.xml.iat_setting);
	}
}
