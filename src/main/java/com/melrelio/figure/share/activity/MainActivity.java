/*
 * Hosts four tab fragments under a shared title bar and starts the publish flow. Tabs are added on
 * first use and after that only hidden or shown, one transaction per switch. The title bar's
 * search button and the back key act on the current tab's search panel. Publishing checks login,
 * lets the user take or pick a photo, and both paths meet in startFeather, which sends the image
 * to the editor. A broadcast receiver, alive for the activity's lifetime, reloads the home and
 * user tabs when login state changes.
 */
package com.melrelio.figure.share.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.aviary.android.feather.CmtFeatherActivity;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.fragment.BaseFragment;
import com.melrelio.figure.share.fragment.DepartmentFragment;
import com.melrelio.figure.share.fragment.HomeFragment;
import com.melrelio.figure.share.fragment.MessageFragment;
import com.melrelio.figure.share.fragment.UserFragment;
import com.melrelio.figure.share.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 主界面（启动页）：首页、科室、消息、我的四个标签，标题栏的搜索按钮，底部栏的发布入口。
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Request codes; onActivityResult tells camera, gallery and detail results apart by these.
	 */
	private static final int CAMERA = 1;
	private static final int DETAIL = 3; // ImagePagerAdapter 打开详情的请求码
	private static final int ACTION_REQUEST_GALLERY = 99;
	private static final int ACTION_REQUEST_FEATHER = 100;
	private static final String API_SECRET = "YOUR_AVIARY_API_SECRET";
	/**
	 * Subfolder of the pictures directory that receives edited images, also used as the file name
	 * prefix.
	 */
	private static final String FOLDER_NAME = "aviary";

	/**
	 * Title texts, indexed the same way as mFragments and mTabs.
	 */
	private static final int[] TAB_TEXTS = { R.string.main_tab_home, R.string.main_tab_department,
			R.string.main_tab_message, R.string.main_tab_user };

	private HomeFragment mHome;
	private UserFragment mUser;
	private BaseFragment[] mFragments;
	private TextView[] mTabs;
	/**
	 * -1 means no tab is shown yet, so the first showTab has nothing to hide.
	 */
	private int mCurrent = -1;

	/**
	 * Set before the camera starts; the camera result is read from this path, not from the
	 * returned intent.
	 */
	private String mCameraImagePath;
	private LoginReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_view);

		mLeftBtn.setVisibility(View.GONE);
		View search = findViewById(R.id.title_right_btn);
		search.setVisibility(View.VISIBLE);
		search.setOnClickListener(this);
		((TextView) findViewById(R.id.title_right_btn_text)).setText(R.string.main_search);

		mHome = HomeFragment.getHomeFragment(true);
		mUser = UserFragment.getUserFragment(true);
		mFragments = new BaseFragment[] { mHome, DepartmentFragment.getDepartmentFragment(true),
				MessageFragment.getMessageFragment(true), mUser };
		mTabs = new TextView[] { (TextView) findViewById(R.id.main_view_tab_home),
				(TextView) findViewById(R.id.main_view_tab_department),
				(TextView) findViewById(R.id.main_view_tab_message),
				(TextView) findViewById(R.id.main_view_tab_user) };
		for (TextView tab : mTabs) {
			tab.setOnClickListener(this);
		}
		findViewById(R.id.main_view_publish).setOnClickListener(this);

		showTab(0);

		mReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melrelio.figure.share.LOGIN");
		filter.addAction("com.melrelio.figure.share.UNLOGIN");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * 显示第 index 个标签的 Fragment：第一次显示时才添加（“我的”未登录时会打开登录页），之后只切换显示/隐藏。
	 */
	private void showTab(int index) {
		// Selecting the tab already shown does nothing.
		if (index == mCurrent) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mCurrent >= 0) {
			ft.hide(mFragments[mCurrent]);
		}
		// Each fragment is added only once, which keeps its state; later switches only change
		// visibility.
		if (mFragments[index].isAdded()) {
			ft.show(mFragments[index]);
		} else {
			ft.add(R.id.main_view_content, mFragments[index]);
		}
		// commitNow applies the change at once, so mCurrent and the title set below match the
		// screen when the method returns.
		ft.commitNow();
		mCurrent = index;

		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setTextColor(getResources().getColor(
					i == index ? R.color.red_text_color : R.color.home_bl_text_color));
		}
		mName.setText(TAB_TEXTS[index]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_view_tab_home:
			showTab(0);
			break;
		case R.id.main_view_tab_department:
			showTab(1);
			break;
		case R.id.main_view_tab_message:
			showTab(2);
			break;
		case R.id.main_view_tab_user:
			showTab(3);
			break;
		case R.id.title_right_btn:
			// The fragment handles its own search panel; onKeyDown makes this same call when the
			// panel is already visible.
			mFragments[mCurrent].showSearchView();
			break;
		case R.id.main_view_publish:
			// When the user is not logged in, the helper opens the login screen and returns false,
			// so no dialog appears.
			if (Util.checkLoginStateAndToLoginView(this)) {
				showChooseImageDialog();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先关闭打开的搜索面板。面板是否打开按面板本身是否显示来判断（与 showSearchView 相同）：
		// showContentView() 收起面板时不清 isShowSearchView()。
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& mFragments[mCurrent].getView().findViewById(R.id.search_viewe_layout).isShown()) {
			mFragments[mCurrent].showSearchView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 选择图片来源：拍照或相册
	 */
	private void showChooseImageDialog() {
		final Dialog dialog = new Dialog(this, R.style.notitle_dialog);
		dialog.setContentView(R.layout.image_from_choose_dialog);
		dialog.findViewById(R.id.image_from_choose_dialog_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActionCamera();
			}
		});
		dialog.findViewById(R.id.image_from_choose_dialog_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				pickFromGallery();
			}
		});
		dialog.show();
	}

	private void startActionCamera() {
		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File folder = new File(Environment.getExternalStorageDirectory(), "ImageShare");
		if (!folder.exists())
			folder.mkdirs();
		// Names the file by the current time, to the second, in yyyyMMddHHmmss form.
		File out = new File(folder, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png");
		mCameraImagePath = out.getAbsolutePath();
		// With EXTRA_OUTPUT the camera writes the full image to this file instead of returning it
		// in the result.
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		startActivityForResult(imageCaptureIntent, CAMERA);
	}

	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "选择图片"), ACTION_REQUEST_GALLERY);
	}

	/**
	 * 把图片交给编辑器；编辑器保存后打开标注页（AddViewActivity），标注完成后进入发布页（ImageEditEndActivity）。
	 */
	private void startFeather(Uri uri) {
		// Without mounted external storage the editor has nowhere to write, so only a dialog is
		// shown.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			new AlertDialog.Builder(this).setTitle(R.string.external_storage_na_title)
					.setMessage(R.string.external_storage_na_message).show();
			return;
		}
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				FOLDER_NAME);
		// Falls back to the storage root when the folder cannot be created.
		if (!folder.exists() && !folder.mkdirs()) {
			folder = Environment.getExternalStorageDirectory();
		}
		// Milliseconds in the name keep each edited output distinct.
		File output = new File(folder, FOLDER_NAME + "_" + System.currentTimeMillis() + ".jpg");

		Intent intent = new Intent(this, CmtFeatherActivity.class);
		intent.setData(uri);
		intent.putExtra("extra-api-key-secret", API_SECRET);
		intent.putExtra("output", Uri.fromFile(output));
		intent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
		intent.putExtra("output-quality", 90);
		intent.putExtra("white-label", true);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The longer screen side divided by 1.2; e.g. a 1920x1080 screen gives 1600.
		intent.putExtra("max-image-size", (int) (Math.max(metrics.widthPixels, metrics.heightPixels) / 1.2f));
		intent.putExtra("save-on-no-changes", true);
		startActivityForResult(intent, ACTION_REQUEST_FEATHER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == DETAIL && data != null) {
			// 详情页返回赞、收藏和回复数，更新首页列表中打开的那一条
			mHome.setChange(data.getBooleanExtra("praise", false), data.getBooleanExtra("collection", false),
					data.getIntExtra("reply", 0));
		} else if (requestCode == ACTION_REQUEST_GALLERY && data != null) {
			startFeather(data.getData());
		} else if (requestCode == CAMERA) {
			startFeather(Uri.fromFile(new File(mCameraImagePath)));
		}
	}

	/**
	 * 登录或退出登录后重新加载首页和“我的”。
	 */
	public class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Home is always reloaded; the user tab only once it has been added, since showTab
			// adds tabs on first use.
			mHome.getImages(MainActivity.this);
			if (mUser.isAdded()) {
				mUser.refresh();
			}
		}
	}
}
