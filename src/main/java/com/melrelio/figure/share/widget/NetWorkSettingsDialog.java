/*
 * Process-wide singleton dialog offering to open the wireless settings screen or to cancel. init
 * must run before show, dismiss or setOnDismissListener, because it creates the Dialog they all
 * use, and each further init call builds a new one. The flag passed to show decides whether either
 * button ends the app's own process after dismissing.
 */
package com.melrelio.figure.share.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.melrelio.figure.share.R;

public class NetWorkSettingsDialog {

	private Dialog mDialog;
	private static NetWorkSettingsDialog INSTANCE;
	private Context mContext;

	/**
	 * Static and overwritten by every show call, so the button handlers act on the latest show's
	 * choice.
	 */
	private static boolean mIsKill = false;
	
	private DialogInterface.OnDismissListener mListener;
	private NetWorkSettingsDialog() {
	}

	public void init(Context context) {
		mContext = context;
		mDialog = new Dialog(context, R.style.notitle_dialog);
		mDialog.setContentView(R.layout.network_settings_dialog);
		Button btnCancel = (Button) mDialog
				.findViewById(R.id.network_settings_dialog_cancel);
		Button btnOk = (Button) mDialog
				.findViewById(R.id.network_settings_dialog_set);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if(mIsKill){
					Process.killProcess(Process.myPid());
				}
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				// NEW_TASK is needed because mContext need not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				dismiss();
				if(mIsKill){
					Process.killProcess(Process.myPid());
				}
			}
		});
	}

	/**
	 * Lazy creation without synchronization; the instance has no Dialog until init is called.
	 */
	public static NetWorkSettingsDialog getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NetWorkSettingsDialog();
		}
		return INSTANCE;
	}

	public void show(boolean isKillProcess) {
		mIsKill = isKillProcess;
		if (!mDialog.isShowing()) {
			// The system alert window type lets the dialog appear without an Activity window,
			// which requires the system alert window permission.
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
			mDialog.show();
		}
	}

	public void dismiss() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener l){
		mDialog.setOnDismissListener(l);
	}
	
	
}
