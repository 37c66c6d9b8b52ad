/*
 * Shows the service terms web page under a titled bar whose left button closes the screen; the
 * address comes from Constants, and loading starts as soon as the screen is created.
 */
package com.melrelio.figure.share.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.util.Constants;

/**
 * 服务条款页面
 */
public class ServiceTermsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_terms_view);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mName.setText(R.string.service_terms_title_text);
		mName.setTextColor(getResources().getColor(R.color.red_text_color));
		WebView web = (WebView) findViewById(R.id.service_terms_view_web);
		// 页面内的链接仍在本页面中打开
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(Constants.TERMS_URL);
	}
}
