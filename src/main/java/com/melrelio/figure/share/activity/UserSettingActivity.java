/*
 * Shows the logged-in user's profile (avatar, user name, email, department) and lets the user edit
 * it, change the password or log out. onCreate loads the cached user, fills the views through
 * initView and starts fetching the department list. For the avatar, a bottom popup offers camera
 * or album. The camera path writes a photo to strImgPath, crops that file in place, then uploads
 * it. The album path asks the picker for a square crop, then decodes, compresses, saves and
 * uploads the image. The upload takes two requests: upLoadHead posts the file and expects
 * "0:<url>", then uploadHeadUrl registers that url and stores it in Cache. Text edits all go
 * through changeUserInfo, which sends one field to UpdateUser and, on "true", updates the views,
 * mUser and Cache.
 */
package com.melrelio.figure.share.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.AddKey;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.Cache;
import com.melrelio.figure.share.util.Constants;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.ImageLoader;
import com.melrelio.figure.share.util.ImageUtil;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.StringUtil;
import com.melrelio.figure.share.util.ThirdPlatformTool;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.CircularImage;
import com.melrelio.figure.share.widget.LoadingDialog;
import com.melrelio.figure.share.widget.NetWorkSettingsDialog;
import com.melrelio.figure.share.widget.PopMenu;
import com.melrelio.figure.share.widget.WheelView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserSettingActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Request codes that onActivityResult dispatches on; they must stay distinct from each other.
	 */
	private final int CAMERA_RESQUEST = 2;
	private final int CAMERA_RESQUEST_BACK=3;
	private final int PHOTO_ALBUM = 4;
	private PopMenu mPopMenu;
	private RelativeLayout mHead;
	private RelativeLayout mUserName;
	private TextView mUserNameText;
	private TextView mPhoneNumber;
	private RelativeLayout mEmailLayout;
	private TextView mEmailText;
	private RelativeLayout mDepartmentLayout;
	private TextView mDepartmentText;
	private RelativeLayout mChangePassword;
	private Button mLogOut;
	private ImageView mSina;
	private ImageView mQQ;
	private TextView mChangePasswordText;
	private Button mCamera;
	private Button mPhoto;
	private Button mCancel;
	private CircularImage mHeadImage;

	/**
	 * Snapshot of the cached user taken in onCreate. initView reads it, and changeUserInfo
	 * overwrites its name, email and subject after a successful update.
	 */
	private LoginUser mUser;
	private PopMenu mChangeNameOrEmail;
	private PopMenu mChangeDepartment;
	private EditText mChangeNameOrEmailInput;
	private TextView mChangeNameOrEmailName;
	private TextView mChangeNameOrEmailSubmit;
	/**
	 * Stays null until getDepartment's request succeeds, and holds whatever Gson parsed from the
	 * response body.
	 */
	private List<AddKey> mDepartmets;
	private WheelView mChangeDepartmentWheelView;
	private LoadingDialog mLoadingDialog;
	/**
	 * Absolute path of the image file that fromPhoto or startActionCamera chose before launching
	 * the external activity. onActivityResult reads it back, so it is also kept in the instance
	 * state.
	 */
	private String strImgPath;
	/**
	 * Width and height in pixels asked of the crop activities, together with a 1:1 aspect ratio,
	 * so the crop comes back as a 200x200 square.
	 */
	private final int CROP = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_setting_view);
		// Must run before initView, which reads mUser's fields to fill the screen.
		mUser = Cache.getLoginUser(this);
		// Restores the pending image path in case the activity was recreated while the camera or
		// picker was in front.
		if (savedInstanceState != null) {
			strImgPath = savedInstanceState.getString("strImgPath");
		}
		initView();
		getDepartment();
		// Created here so it exists before any submit handler calls showLoadingDialog.
		mLoadingDialog = new LoadingDialog(this);
	}

	private void initView() {
		mName.setText(R.string.user_setting_title_text);
		mName.setTextColor(getResources().getColor(R.color.red_text_color));

		mHead = (RelativeLayout) findViewById(R.id.user_setting_view_set_head);
		mHead.setOnClickListener(this);
		mUserName = (RelativeLayout) findViewById(R.id.user_setting_view_set_username);
		mUserNameText = (TextView) findViewById(R.id.user_setting_view_user_name);
		mPhoneNumber = (TextView) findViewById(R.id.user_setting_view_phone_number);
		mEmailLayout = (RelativeLayout) findViewById(R.id.user_setting_view_login_email);
		mEmailText = (TextView) findViewById(R.id.user_setting_view_email_name);
		mDepartmentLayout = (RelativeLayout) findViewById(R.id.user_setting_view_department);
		mDepartmentText = (TextView) findViewById(R.id.user_setting_view_department_name);
		mChangePassword = (RelativeLayout) findViewById(R.id.user_setting_view_change_password);
		mLogOut = (Button) findViewById(R.id.user_setting_view_logout);
		mSina = (ImageView) findViewById(R.id.user_setting_view_third_sina);
		mQQ = (ImageView) findViewById(R.id.user_setting_view_third_qq);
		mChangePasswordText = (TextView) findViewById(R.id.user_setting_view_change_password_text);
		mHeadImage = (CircularImage) findViewById(R.id.user_setting_view_head);
		// The remote avatar is loaded only when a URL is cached; otherwise the layout's default
		// image stays.
		if (!TextUtils.isEmpty(mUser.HeadUrl)) {
			ImageLoader.getImageLoader().display(mHeadImage, mUser.HeadUrl,
					R.drawable.icon_head_def, true);
		}
		mUserNameText.setText(mUser.UserName);
		mPhoneNumber.setText(mUser.PhoneNumber);
		mEmailText.setText(mUser.Email);
		mDepartmentText.setText(mUser.Subject);
		// For the two third-party login types, only that platform's icon is switched and the
		// password row is grayed out and gets no listener. Only other accounts can open
		// ChangePasswordActivity.
		if (Constants.SINA_WEIBO.equals(mUser.ExternalType)) {
			mSina.setImageResource(R.drawable.icon_third_sina_login);
			mChangePasswordText.setTextColor(getResources()
					.getColor(R.color.gray));
			mChangePassword.setClickable(false);
		} else if (Constants.QQ.equals(mUser.ExternalType)) {
			mQQ.setImageResource(R.drawable.icon_third_qq_login);
			mChangePasswordText.setTextColor(getResources()
					.getColor(R.color.gray));
			mChangePassword.setClickable(false);
		} else {
			mSina.setImageResource(R.drawable.icon_third_sina_unlogin);
			mQQ.setImageResource(R.drawable.icon_third_qq_un);
			mChangePasswordText.setTextColor(getResources().getColor(
					R.color.black));
			mChangePassword.setClickable(true);
			mChangePassword.setOnClickListener(this);
		}

		mUserName.setOnClickListener(this);
		mEmailLayout.setOnClickListener(this);
		mDepartmentLayout.setOnClickListener(this);
		mLogOut.setOnClickListener(this);
		
		// The title's left button ends the screen with the same result as the hardware back key.
		mLeftBtn.setOnClickListener(this);
	}
	
	/**
	 * Builds the camera/album/cancel popup on first use and reuses it afterwards. Its three
	 * buttons are routed to this activity's onClick.
	 */
	private void showMenu() {
		if (mPopMenu == null) {
			mPopMenu = new PopMenu(mHead);
			mPopMenu.setGravity(PopMenu.BUTTOM);
			View v = getLayoutInflater().inflate(R.layout.get_image_popup_view,
					null);
			mPopMenu.setMenuView(v);
			mCamera = (Button) v.findViewById(R.id.get_image_popup_view_camera);
			mPhoto = (Button) v.findViewById(R.id.get_image_popup_view_photo);
			mCancel = (Button) v.findViewById(R.id.get_image_popup_view_cancel);
			mCamera.setOnClickListener(this);
			mPhoto.setOnClickListener(this);
			mCancel.setOnClickListener(this);
		}
		mPopMenu.show();
	}
	
	/**
	 * Back reports RESULT_OK with change_user=true and logout=false so the caller can refresh the
	 * profile. Every other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent intent = getIntent();
			intent.putExtra("change_user", true);
			intent.putExtra("logout", false);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_image_popup_view_camera:
			// The popup is dismissed after the camera is launched. For the album button, fromPhoto
			// does the dismissing itself.
			startActionCamera(null);
	        if(mPopMenu != null){
	        	mPopMenu.dismiss();
	        }
			break;
		case R.id.get_image_popup_view_photo:
			fromPhoto();
			break;
		case R.id.get_image_popup_view_cancel:
			// Cancel can only be clicked after showMenu has built mPopMenu, so mPopMenu is set
			// here.
			mPopMenu.dismiss();
			break;

		case R.id.title_left_btn:
			Intent intentLeft = getIntent();
			intentLeft.putExtra("change_user", true);
			intentLeft.putExtra("logout", false);
			setResult(RESULT_OK, intentLeft);
			finish();
			break;
		case R.id.user_setting_view_set_head:
			showMenu();
			break;
		// change user name
		case R.id.user_setting_view_set_username:
			showChangeNameOrEmailPop(0);
			break;
		// change email
		case R.id.user_setting_view_login_email:
			showChangeNameOrEmailPop(1);
			break;
		// change department
		case R.id.user_setting_view_department:
			showChangeDepartmentPop();
			break;
		case R.id.user_setting_view_change_password:
			startActivity(new Intent(this, ChangePasswordActivity.class));
			break;
		// Logging out always goes through a confirmation dialog first.
		case R.id.user_setting_view_logout:
			userLogoutByConfirm();
		default:
			break;
		}
	}
	
	
	/**
	 * Builds a cancelable dialog: the positive button runs userLogout and the negative button only
	 * closes the dialog.
	 */
	private void userLogoutByConfirm()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.prompt_dialog_title));
		builder.setMessage(getResources().getString(R.string.user_logout_prompt_content));
		builder.setCancelable(true);
		builder.setPositiveButton(getResources().getString(R.string.ok_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						userLogout();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	private void userLogout()
	{
		// Clears the saved login user before anything else. A Sina-type account is also logged out
		// of that platform through ThirdPlatformTool.
		CmtApplication.SaveLoginUser(getApplicationContext(), null);
		// 如果是第三方登陆则unLogin
		if (Constants.SINA_WEIBO.equals(mUser.ExternalType)) {
			new ThirdPlatformTool(this).unLogin(SHARE_MEDIA.SINA);
		} else if (Constants.QQ.equals(mUser.ExternalType)) {
		}
		
		// The result flags here are the reverse of the back path: change_user=false and
		// logout=true.
		Intent intent = getIntent();
		intent.putExtra("change_user", false);
		intent.putExtra("logout", true);
		setResult(RESULT_OK, intent);
		
		// 退出登陆后，发送广播给应用的相关页面
		Intent intentBroadcast = new Intent();
		// Other screens that register for this action string hear about the logout and can update
		// themselves.
		intentBroadcast.setAction("com.melrelio.figure.share.UNLOGIN");
		sendBroadcast(intentBroadcast);
		
		finish();
		
	}

	/**
	 * Picks a target file named with a 14-digit second-resolution timestamp plus ".png" under the
	 * ImageShare folder, creating the folder if needed. Two picks within the same second map to
	 * the same file name.
	 */
	private void fromPhoto() {
		this.strImgPath = Environment.getExternalStorageDirectory().toString()
				+ "/ImageShare/";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = dateFormat.format(new Date()) + ".png";
		File out = new File(this.strImgPath);
		if (!out.exists()) {
			out.mkdirs();
		}
		out = new File(this.strImgPath, fileName);
		// From here on, strImgPath holds the full file path rather than the folder.
		this.strImgPath += fileName;// 该照片的绝对路径
		// Handed to the picker as its crop output, so the cropped image can land in this file even
		// when no data Uri comes back.
		Uri uri = Uri.fromFile(out);
		startActionPickCrop(uri);
		if(mPopMenu != null)
        {
        	mPopMenu.dismiss();
        }
	}

	/**
	 * Builds a timestamped file path the same way as fromPhoto but under a different folder, and
	 * asks the camera to write the full photo there.
	 */
	private void startActionCamera(Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		this.strImgPath = Environment.getExternalStorageDirectory().toString()
				+ "/CONSDCGMPIC/";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = dateFormat.format(new Date()) + ".png";
		File out = new File(this.strImgPath);
		if (!out.exists()) {
			out.mkdirs();
		}
		out = new File(this.strImgPath, fileName);
		this.strImgPath += fileName;// 该照片的绝对路径
		Uri uri = Uri.fromFile(out);
		// With EXTRA_OUTPUT set, the photo is written to the file, so the result is later read
		// through strImgPath rather than from the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		startActivityForResult(intent, this.CAMERA_RESQUEST);
	}

	/**
	 * Opens an image picker with crop extras that ask for a 1:1 crop of CROP x CROP pixels written
	 * to output. The result comes back under PHOTO_ALBUM.
	 */
	private void startActionPickCrop(Uri output) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra("output", output);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 放大比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP);
		intent.putExtra("outputY", CROP);
		startActivityForResult(intent, PHOTO_ALBUM);
	}

	/**
	 * Runs the system crop action on data and writes the result to output. The camera path passes
	 * the same Uri for both, so the photo is cropped in place; the result comes back under
	 * CAMERA_RESQUEST_BACK.
	 */
	private void startActionCrop(Uri data, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("output", output);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 放大比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP);
		intent.putExtra("outputY", CROP);
		startActivityForResult(intent, CAMERA_RESQUEST_BACK);
	}

	/**
	 * Only RESULT_OK is handled, so a cancelled camera, picker or crop leaves the avatar
	 * unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == PHOTO_ALBUM) {  //PHOTO_ALBUM
				if (data != null) {
					// If the picker returned a content Uri, the image is decoded from it.
					// Otherwise the code falls back to the file that the output extra may have
					// written at strImgPath.
					Uri uri = data.getData();
					if(uri != null){
						ContentResolver cr = this.getContentResolver();
						/* 将Bitmap设定到ImageView */
						BitmapFactory.Options options = new BitmapFactory.Options();
						// The first pass reads only the image's dimensions, without allocating
						// pixels.
						options.inJustDecodeBounds = true;

						// The sample size is the larger of ceil(height/50) and ceil(width/50). For
						// example, a 400x300 image gives 6 and 8, so the result is 8; a 40x30
						// image gives 1 for both and decodes at full size. Android's decoder may
						// round the value down to a power of two.
						int sampleSize = 1;
						float imagew = 50;
						float imageh = 50;
						try {
							// 判断图片大小
							InputStream in = cr.openInputStream(uri);
							BitmapFactory.decodeStream(in, null, options);
							in.close();
							float realImageWidth = options.outWidth;
							float realImageHeight = options.outHeight;
							sampleSize = (int) Math.ceil(realImageHeight / imageh);
							int widthRatio = (int) Math.ceil(realImageWidth / imagew);
							if (sampleSize > 1 || widthRatio > 1) {
								if (sampleSize > widthRatio) {
									sampleSize = sampleSize;
								} else {
									sampleSize = widthRatio;
								}
							}
							// The second pass decodes the pixels. The stream is reopened because
							// the first pass consumed and closed it.
							options.inJustDecodeBounds = false;
							options.inSampleSize = sampleSize;
							/* 把ContentProvider中的相片路径转换为Bitmap实例 */
							in = cr.openInputStream(uri);
							Bitmap bm = BitmapFactory.decodeStream(in, null, options);
							in.close();
							// If the stream cannot be decoded into a bitmap, the method returns
							// quietly without a toast or upload.
							if (bm == null) {
								return;
							}
	
							/* 将Bitmap显示在ImageView中 */
							Bitmap bm1 = ImageUtil.comp(bm);
	
							mHeadImage.setImageBitmap(bm1);
							String path = Environment.getExternalStorageDirectory()
									.toString() + "/ImageShare/";
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyyMMddHHmmss");
							String fileName = dateFormat.format(new Date()) + ".png";// 照片另存为的路径
	
							try {
								ImageUtil.saveImageToSD(path + fileName, bm1, 100);
								upLoadHead(path + fileName);
							} catch (IOException e) {
								e.printStackTrace();
								CustomToast.showToast(UserSettingActivity.this, "上传头像失败！", Toast.LENGTH_LONG);
							}
							if (!bm.isRecycled()) {
								bm.recycle();
							}
							
						} catch (IOException e) {
							// Errors from opening or closing either stream are only logged.
							Log.e("Exception", e.getMessage(), e);
						}
					}else if(strImgPath != null && !strImgPath.equals("")){
						Bitmap bm = ImageUtil.getBitmapByPath(strImgPath);
						if(bm != null){
							mHeadImage.setImageBitmap(bm);
							upLoadHead(strImgPath);
						}
					}
				}
			} else if (requestCode == CAMERA_RESQUEST) {
				// The camera has written the photo to strImgPath; it is passed straight to the
				// crop activity, which overwrites it with the cropped version.
				File file = new File(this.strImgPath);  
				Uri uri = Uri.fromFile(file);
				this.startActionCrop(uri, uri);
			}else if(requestCode == CAMERA_RESQUEST_BACK){
				// After cropping, the file at strImgPath is shown and uploaded. Nothing happens if
				// it cannot be decoded.
				if(strImgPath != null && !strImgPath.equals("")){
					Bitmap bm = ImageUtil.getBitmapByPath(strImgPath);
					if(bm != null){
						mHeadImage.setImageBitmap(bm);
						upLoadHead(strImgPath);
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending image path across recreation; onCreate reads it back.
		outState.putString("strImgPath", strImgPath);
	}

	/**
	 * The popup is built once and reused. Each call relabels the title, stores the kind (0 or 1)
	 * in the submit view's tag, prefills the input with the value currently shown and puts the
	 * caret at the end. The submit listener is replaced on every call.
	 */
	private void showChangeNameOrEmailPop(int what) {
		// name == 0 email === 1
		if (mChangeNameOrEmail == null) {
			// All popups anchor on mHead and open full width at the bottom.
			mChangeNameOrEmail = new PopMenu(mHead);
			View v = getLayoutInflater().inflate(
					R.layout.change_username_or_email_popup, null);
			mChangeNameOrEmailName = (TextView) v
					.findViewById(R.id.change_username_or_email_popup_name);
			mChangeNameOrEmailInput = (EditText) v
					.findViewById(R.id.change_username_or_email_popup_input);
			mChangeNameOrEmailSubmit = (TextView) v
					.findViewById(R.id.change_username_or_email_popup_submit);
			ImageView close = (ImageView) v
					.findViewById(R.id.change_username_or_email_popup_close);
			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closing discards the typed text and hides the keyboard before dismissing.
					mChangeNameOrEmailInput.setText("");
					Util.hideSoftKeypad(UserSettingActivity.this,
							mChangeNameOrEmailInput);
					mChangeNameOrEmail.dismiss();
				}
			});
			mChangeNameOrEmail.setMenuView(v);
			mChangeNameOrEmail.setGravity(PopMenu.BUTTOM);
		}
		if (what == 0) {
			mChangeNameOrEmailName.setText(R.string.username_change_text);
			// The submit handler reads this tag back with an Integer cast to tell a name edit from
			// an email edit.
			mChangeNameOrEmailSubmit.setTag(0);
			mChangeNameOrEmailInput.setText(mUserNameText.getText().toString());
		} else {
			mChangeNameOrEmailName.setText(R.string.email_change_text);
			mChangeNameOrEmailSubmit.setTag(1);
			mChangeNameOrEmailInput.setText(mEmailText.getText().toString());
		}
		mChangeNameOrEmailInput.setSelection(mChangeNameOrEmailInput.getText()
				.toString().length());
		// The submit handler checks the network, validates the input, shows the loading dialog and
		// sends the update. Note that changeUserInfo uses 1 for a name and 2 for an email, not the
		// popup's 0 and 1.
		mChangeNameOrEmailSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When offline, the network settings dialog is shown and the popup stays open with
				// its text.
				if (!Util.isNetworkAvailable(UserSettingActivity.this)) {
					NetWorkSettingsDialog.getInstance().show(false);
					return;
				}
				int type = (Integer) v.getTag();
				String info = mChangeNameOrEmailInput.getText().toString();
				if (type == 0) {
					// isRightUserName shows its own error toast, so a failed check simply returns.
					if (!isRightUserName(info)) {
						return;
					}
					mLoadingDialog.showLoadingDialog();
					changeUserInfo(1, info, mUser.Email, mUser.Subject);
				} else {
					if (!StringUtil.isRightMailAddr(info)) {
						CustomToast.showToast(UserSettingActivity.this,
								R.string.email_error_text, Toast.LENGTH_LONG);
						return;
					}
					mLoadingDialog.showLoadingDialog();
					changeUserInfo(2, mUser.UserName, info, mUser.Subject);
				}
				// The popup is cleared and dismissed right after the request is sent. The outcome
				// is reported later by changeUserInfo's toast.
				mChangeNameOrEmailInput.setText("");
				Util.hideSoftKeypad(UserSettingActivity.this,
						mChangeNameOrEmailInput);
				mChangeNameOrEmail.dismiss();

			}
		});
		mChangeNameOrEmail.show();
	}

	/**
	 * The popup is built once. Its wheel is filled from mDepartmets if they are loaded; otherwise
	 * another fetch starts, and its callback fills the wheel because mChangeDepartment is set by
	 * then.
	 */
	private void showChangeDepartmentPop() {
		if (mChangeDepartment == null) {
			mChangeDepartment = new PopMenu(mHead);
			View v = getLayoutInflater().inflate(R.layout.change_department_popup, null);
			mChangeDepartment.setMenuView(v);
			mChangeDepartment.setGravity(PopMenu.BUTTOM);
			mChangeDepartmentWheelView = (WheelView) v
					.findViewById(R.id.change_department_popup_whellview);
			ImageView close = (ImageView) v
					.findViewById(R.id.change_department_popup_close);
			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mChangeDepartment.dismiss();
				}
			});
			TextView submit = (TextView) v
					.findViewById(R.id.change_department_popup_submit);
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Util.isNetworkAvailable(UserSettingActivity.this)) {
						NetWorkSettingsDialog.getInstance().show(false);
						return;
					}
					// The selected department's name, not its key, is what changeUserInfo sends.
					String department = mChangeDepartmentWheelView.getSeletedItem();
					mLoadingDialog.showLoadingDialog();
					changeUserInfo(3, mUser.UserName, mUser.Email, department);
					mChangeDepartment.dismiss();
				}
			});
			if (mDepartmets != null) {
				List<String> list = new ArrayList<String>();
				for (AddKey key : mDepartmets) {
					list.add(key.Name);
				}
				mChangeDepartmentWheelView.setItems(list);
			} else {
				getDepartment();
			}
		}
		// The current subject is preselected only when the wheel has items; right after a fresh
		// fetch starts, the list may still be empty.
		if (mChangeDepartmentWheelView.getItems().size() > 0) {
			mChangeDepartmentWheelView.setSeletion(mUser.Subject);
		}
		mChangeDepartment.show();
	}

	/**
	 * Sends a GET to api/Subjects and parses the JSON body into a list of AddKey. A failed request
	 * is only logged, leaving mDepartmets unchanged.
	 */
	private void getDepartment() {
		HttpUtil http = new HttpUtil(this);
		http.send(HttpRequest.HttpMethod.GET, Url.getUrl("api/Subjects"),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						arg0.printStackTrace();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						Gson gson = new Gson();
						mDepartmets = gson.fromJson(arg0.result,
								new TypeToken<List<AddKey>>() {
								}.getType());
						// The wheel is filled only when the popup already exists. If parsing gave
						// null, the popup is discarded and set to null, so the next open rebuilds
						// it and fetches again.
						if (mChangeDepartment != null) {
							if (mDepartmets != null) {
								List<String> list = new ArrayList<String>();
								for (AddKey key : mDepartmets) {
									list.add(key.Name);
								}
								mChangeDepartmentWheelView.setItems(list);
							} else {
								mChangeDepartment.dismiss();
								mChangeDepartment = null;
								CustomToast.showToast(UserSettingActivity.this, "没有获取到科室！", Toast.LENGTH_LONG);
							}
						}
					}
				});
	}
	
	/**
	 * Posts the file as a multipart body part named after its file name. The server's reply is
	 * stripped of double quotes and read as "code:rest".
	 */
	private void upLoadHead(String path)
	{
		HttpUtil http = new HttpUtil(this);
		RequestParams params = new RequestParams();
		final File file = new File(path);
		params.addBodyParameter(file.getName(), file);
		http.send(HttpRequest.HttpMethod.POST, Url.getUrl("api/Account/UploadUserImage/"),
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						arg0.printStackTrace();
						CustomToast.showToast(UserSettingActivity.this, "上传头像失败！", Toast.LENGTH_LONG);
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						LogOut.d(arg0.result);
						//格式如：0:头像Url
						String res = arg0.result.replaceAll("\"","");
						String[] src = res.split(":");
						// Code "0" means success. The url is taken with substring after the first
						// colon rather than from src[1], so a url that itself contains colons
						// survives: "0:a:b" splits into three parts but yields "a:b". On success
						// the local file is deleted.
						if(src.length > 1 && src[0].equals("0")){
							uploadHeadUrl(res.substring(res.indexOf(":") + 1));
							File f = new File(path);
							if(f.exists()){
								f.delete();
							}
						}else if(src.length>1 && !TextUtils.isEmpty(src[1])){
							CustomToast.showToast(UserSettingActivity.this, src[1], Toast.LENGTH_LONG);
						}else{
							CustomToast.showToast(UserSettingActivity.this, "上传头像失败！", Toast.LENGTH_LONG);
						}
					}
				});
	}
	
	/**
	 * Registers the uploaded image url for the user through a GET with the user id and url placed
	 * into the path. When the reply starts with code "0", the text after the first colon is stored
	 * as the cached head url.
	 */
	private void uploadHeadUrl(String url)
	{
		HttpUtil http = new HttpUtil(this);
		String u = String.format(Url.getUrl("api/Account/EditUserImage/%s/%s"), mUser.Id, url);
		http.send(HttpRequest.HttpMethod.GET,u, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				arg0.printStackTrace();
				CustomToast.showToast(UserSettingActivity.this, "上传头像失败！", Toast.LENGTH_LONG);
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				LogOut.d(arg0.result);
				String res = arg0.result.replaceAll("\"","");
				String[] src = res.split(":");
				if(src.length > 0 && src[0].equals("0")){
					int start = res.indexOf(":");
					String head = res.substring(start+1);
					Cache.setHeadUrl(UserSettingActivity.this, head);
				}else if(src.length>1 && !TextUtils.isEmpty(src[1])){
					CustomToast.showToast(UserSettingActivity.this, src[1], Toast.LENGTH_LONG);
				}else{
					CustomToast.showToast(UserSettingActivity.this, "上传头像失败！", Toast.LENGTH_LONG);
				}
			}
		});
	}

	/**
	 * what picks the single field to send (1 name, 2 email, 3 department), and the other two query
	 * values are empty strings. Callers pass the unchanged fields from mUser, because a success
	 * writes all three into mUser and Cache.
	 */
	private void changeUserInfo(final int what, final String name,
			final String email, final String department) {
		HttpUtil http = new HttpUtil(this);
		String url = "";
		if (what == 1) {
			url = String.format(
					Url.getUrl("api/Account/UpdateUser/%s?userName=%s&subject=%s&email=%s"),
					CmtApplication.getUserId(this), name, "", "");
		} else if (what == 2) {
			url = String.format(
					Url.getUrl("api/Account/UpdateUser/%s?userName=%s&subject=%s&email=%s"),
					CmtApplication.getUserId(this), "", "", email);
		} else if (what == 3) {
			url = String.format(
					Url.getUrl("api/Account/UpdateUser/%s?userName=%s&subject=%s&email=%s"),
					CmtApplication.getUserId(this), "", department, "");
		}
		LogOut.d(url);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				arg0.printStackTrace();
				// The loading dialog is dismissed on both failure and success, so it never stays
				// on screen after a reply.
				mLoadingDialog.dismissLoadingDialog();
				CustomToast.showToast(UserSettingActivity.this, "修改失败!", Toast.LENGTH_LONG);
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				mLoadingDialog.dismissLoadingDialog();
				// Only a body of exactly "true" counts as success. Any other body shows a
				// duplicate-name toast for kind 1, a duplicate-email toast for kind 2, and a
				// generic failure otherwise.
				if (arg0.result.equals("true")) {
					if (what == 1) {
						mUserNameText.setText(name);
					} else if (what == 2) {
						mEmailText.setText(email);
					} else if (what == 3) {
						mDepartmentText.setText(department);
					}
					CustomToast.showToast(UserSettingActivity.this, "修改成功!", Toast.LENGTH_LONG);
					mUser.UserName = name;
					mUser.Email = email;
					mUser.Subject = department;
					Cache.changeUserInfo(UserSettingActivity.this, name,
							department, email);
				} else {
					if (what == 1) {
						CustomToast.showToast(UserSettingActivity.this,
								"修改失败，用户名已经存在！", Toast.LENGTH_LONG);
					} else if (what == 2) {
						CustomToast.showToast(UserSettingActivity.this,
								"修改失败，邮箱已经存在！", Toast.LENGTH_LONG);
					} else {
						CustomToast.showToast(UserSettingActivity.this, "修改失败!",
								Toast.LENGTH_LONG);
					}
				}
			}
		});
	}

	private boolean isRightUserName(String name) {
		String chineseRegex = "[\\u4E00-\\u9FA5\\uF900-\\uFA2D]";
		String wordRegex = "[\\w]";
		int countH = 0;
		int countE = 0;
		// 转换为char数组
		char[] arrChar = name.toCharArray();
		// 建立个string数组
		String[] arrStr = new String[arrChar.length];
		// Splits the name into one-character strings so that each one can be matched alone against
		// the regexes. Java's \w covers ASCII letters, digits and underscore, so "ab-c" is
		// rejected at the '-'.
		for (int i = 0; i < arrChar.length; i++) {
			arrStr[i] = String.valueOf(arrChar[i]);
		}
		for (String i : arrStr) {
			if (i.matches(chineseRegex))
				countH++;
			else if (i.matches(wordRegex))
				countE++;
			else {
				CustomToast.showToast(this, R.string.user_name_error_text, Toast.LENGTH_LONG);
				return false;
			}
		}
		// Chinese characters in the two CJK ranges of chineseRegex weigh 2 and word characters
		// weigh 1, and the total must lie in 4..16. For example "张三" scores 4 and passes, "abc"
		// scores 3 and fails, and 8 CJK characters score exactly 16. An empty name scores 0 and is
		// rejected with the same toast.
		if (countH * 2 + countE >= 4 && countH * 2 + countE <= 16) {
			return true;
		} else {
			CustomToast.showToast(this, R.string.user_name_error_text, Toast.LENGTH_LONG);
			return false;
		}
	}
}
