/*
 * Shows a loading dialog that outside touches cannot close. The dialog is built on the first show
 * and discarded on dismiss, so the next show builds a fresh one. Exceptions in showing or
 * dismissing are printed, not thrown.
 */
package com.melrelio.figure.share.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.melrelio.figure.share.R;

public class LoadingDialog {
	private Dialog mDialog;
	private Context mContext;
	private TextView mText;

	public LoadingDialog(Context context) {
		mContext = context;
	}

	public void showLoadingDialog() {
		try {
			if (null == mDialog) {
				mDialog = new Dialog(mContext, R.style.notitle_dialog);
				mDialog.setContentView(R.layout.loading_dialog);
				// mText is assigned only here, so setText needs showLoadingDialog to have run
				// first.
				mText = (TextView) mDialog
						.findViewById(R.id.mm_progress_dialog_msg);
				mDialog.setCanceledOnTouchOutside(false);
			}
			mDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismissLoadingDialog() {
		try {
			if (null != mDialog && mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setText(String src) {
		// Null or empty input falls back to a fixed placeholder message.
		if (!TextUtils.isEmpty(src)) {
			mText.setText(src);
		} else {
			mText.setText("请稍候...");
		}
	}

}
