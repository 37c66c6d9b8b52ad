/*
 * Collects up to ten annotated images plus keywords and a description, then publishes them to the
 * server. Images reach the pager adapter from three places: the launching intent's "info" extra,
 * an ACTION_REQUEST_EDIT result, and IMAGE_EDIT_ACTION broadcasts. Camera shots and gallery picks
 * go through startFeather into CmtFeatherActivity. Publishing uploads the images one at a time.
 * Each success appends to mUploadList and starts the next upload, and once the list size equals
 * the adapter count the combined PublishImage is posted. Subject keywords are fetched into
 * mKeyAdapter, and the right-side popup menu shows them.
 */
package com.melrelio.figure.share.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.CmtFeatherActivity;
import com.aviary.android.feather.annotation.Note;
import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.AddKeyWordAdapter;
import com.melrelio.figure.share.adapter.ImageShowPagerAdapter;
import com.melrelio.figure.share.bean.AddKey;
import com.melrelio.figure.share.bean.ImageInfo;
import com.melrelio.figure.share.bean.PublishImage;
import com.melrelio.figure.share.bean.UploadImageInfo;
import com.melrelio.figure.share.keda.KeDaIatUtil;
import com.melrelio.figure.share.util.Cache;
import com.melrelio.figure.share.util.ColorUtil;
import com.melrelio.figure.share.util.Constants;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.HttpUtil;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.util.Util;
import com.melrelio.figure.share.widget.LoadingDialog;
import com.melrelio.figure.share.widget.NetWorkSettingsDialog;
import com.melrelio.figure.share.widget.PopMenu;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class ImageEditEndActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = "ImageEditEndActivity";
	private ViewPager mPager;
	private TextView mName;
	private ImageView mAddNew;
	private ImageView mVoic;
	private EditText mInput;
	private TextView mAddKeyWord;
	private TextView mKeyWord;
	private LinearLayout mBottomLayout;

	private ImageShowPagerAdapter mAdapter;
	/**
	 * Set once, in the first global layout pass in onCreate, and zero until then.
	 */
	private int mPagerHeight;
	private int mPagerWidth;

	/**
	 * Shares the value 1 with CAMERA without clashing, because this is a dialog id while CAMERA is
	 * an activity request code.
	 */
	private static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
	private static final int BACK_DIALOG = 3;
	private static final int CAMERA = 1;
	private static final int CHOOSE_IMAGE_FROM = 2;
	private static final String FOLDER_NAME = "aviary";
	/**
	 * Folder from createFolders, where getNextFileName builds the editor's output file names.
	 */
	private File mGalleryFolder;

	private static final int ACTION_REQUEST_GALLERY = 99;
	private static final int ACTION_REQUEST_EDIT = 98;
	/**
	 * Holds the capture directory first and then the full file path. It is saved in
	 * onSaveInstanceState and restored in onCreate, so the camera result can still find the file
	 * if the activity was recreated while the camera ran.
	 */
	private String mCameraImagePath;
	private static final int ACTION_REQUEST_FEATHER = 100;

	private static final String API_SECRET = "YOUR_AVIARY_API_SECRET";
	private String mOutputFilePath;

	private UpdateEditReceiver mReceiver;

	private RelativeLayout mRightBtn;
	private PopMenu mMenu;
	private ListView mMenuListView;
	private Button mMenuAdd;
	private EditText mMenuEdit;
	private AddKeyWordAdapter mKeyAdapter;
	private PopMenu mUploadPrompt;

	/**
	 * True only after the subjects request returned a non-empty list. The keyword button and
	 * publish() check it to choose between fetching again and opening the menu.
	 */
	private boolean mIsDownloadKeys = false;
	private List<AddKey> mKeys;
	private PublishImage mPublishImages;
	/**
	 * Server responses for images already uploaded, in adapter order. Its size is the index of the
	 * next image to upload. It is not cleared on failure, so a later publish resumes from the
	 * first image not yet sent.
	 */
	private List<UploadImageInfo> mUploadList;

	private LoadingDialog mDialog;

	private KeDaIatUtil mKeDaUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.image_edit_end_view);
		// Brings back the camera target path after recreation so onActivityResult can open the
		// captured file.
		if (savedInstanceState != null) {
			mCameraImagePath = savedInstanceState.getString("camera_image_path");
		}
		initTitle();
		initView();
		initPopMenu();
		regist();

		// Must exist before any click can reach publish(), which reads its size.
		mUploadList = new ArrayList<UploadImageInfo>();
		mPublishImages = new PublishImage();
		mGalleryFolder = createFolders();

		// The pager height depends on the measured content and bottom bar, so it is computed only
		// after layout. The listener removes itself on the first call so this runs once.
		mBottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						mBottomLayout.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						int contentY = getWindow().findViewById(
								android.R.id.content).getHeight();
						int bottomY = mBottomLayout.getHeight();
						// Whatever is left between the title bar and the bottom bar. For example,
						// content 1800 minus bottom 300 minus a 150 title gives a 1350 pixel
						// pager.
						mPagerHeight = contentY
								- bottomY
								- getResources().getDimensionPixelSize(
										R.dimen.title_height);

						mPagerWidth = getWindowManager().getDefaultDisplay()
								.getWidth();
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPager
								.getLayoutParams();
						params.height = mPagerHeight;
						mPager.setLayoutParams(params);
						// Tells the adapter the display area before any image is added, so the
						// first image is laid out for the real pager size.
						mAdapter.setShowRect(mPagerWidth, mPagerHeight);

						// The launching image is added here, after setShowRect, rather than in
						// initView.
						Bundle bl = getIntent().getExtras();
						if (bl != null && bl.containsKey("info")) {
							ImageInfo info = (ImageInfo) bl
									.getSerializable("info");
							mAdapter.addView(info);
						}

						// The Cache flag is set when the guide is dismissed, so the guide appears
						// only until the user has closed it once.
						if (!Cache.getIsShowImageEditGuide(ImageEditEndActivity.this)) {
							showGuideDialog();
						}
					}
				});
		
		// Bound to mInput. The voice button calls start on it and onDestroy releases it.
		mKeDaUtil = new KeDaIatUtil(this, mInput);
		// Prefetches subjects silently. With false, neither the menu nor an error toast is shown
		// on the result.
		getDepartment(false);
	}

	

	private void initView() {
		mPager = (ViewPager) findViewById(R.id.image_edit_end_view_pager);
		mName = (TextView) findViewById(R.id.image_edit_end_view_name);
		mAddNew = (ImageView) findViewById(R.id.image_edit_end_view_add_img);
		mVoic = (ImageView) findViewById(R.id.image_edit_end_view_add_voic);
		mInput = (EditText) findViewById(R.id.image_edit_end_view_input);
		mAddKeyWord = (TextView) findViewById(R.id.image_edit_end_view_add_keywords);
		mKeyWord = (TextView) findViewById(R.id.image_edit_end_view_keywords);
		mBottomLayout = (LinearLayout) findViewById(R.id.image_edit_end_view_bottom_layout);

		// 讯飞语音使用，如果要去掉，在这里做处理
		mVoic.setVisibility(View.VISIBLE);
		mName.setText(Cache.getLoginUserName(this));
		mKeyWord.setSelected(true);

		mAddNew.setOnClickListener(this);
		mVoic.setOnClickListener(this);
		mAddKeyWord.setOnClickListener(this);

		// The adapter is given the pager itself as well as being set on it.
		mAdapter = new ImageShowPagerAdapter(this, mPager);
		mPager.setAdapter(mAdapter);
	}

	/**
	 * The left button leads through onClick to the back confirmation dialog. The right button
	 * shows the text "complete" and triggers publishing. Its colour state list switches between
	 * the normal and the selected colour.
	 */
	private void initTitle() {
		mLeftBtn.setOnClickListener(this);
		mRightBtn = (RelativeLayout) findViewById(R.id.title_right_btn);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setOnClickListener(this);

		findViewById(R.id.title_right_btn_img).setVisibility(View.GONE);
		TextView text = (TextView) findViewById(R.id.title_right_btn_text);
		int norColor = getResources().getColor(R.color.title_text_color);
		int selColor = getResources().getColor(
				R.color.login_view_forget_text_color);
		text.setTextColor(Util.createColorStateList(norColor, selColor,
				selColor, norColor));
		text.setVisibility(View.VISIBLE);
		text.setText(R.string.complete_text);
	}

	/**
	 * Builds the keyword popup once; the null check makes repeated calls harmless. The popup holds
	 * the subject and custom keyword list plus a field and button for adding a custom keyword.
	 */
	private void initPopMenu() {
		if (mMenu == null) {
			mMenu = new PopMenu(findViewById(R.id.image_edit_end_view_root));
			View view = getLayoutInflater().inflate(
					R.layout.keyword_add_popup_view, null);
			mMenu.setMenuView(view);
			mMenu.setGravity(PopMenu.RIGHT_SCREEN);
			mMenuListView = (ListView) view
					.findViewById(R.id.keyword_add_popup_view_list);
			mMenuEdit = (EditText) view
					.findViewById(R.id.keyword_add_popup_view_add_input);
			mMenuAdd = (Button) view
					.findViewById(R.id.keyword_add_popup_view_add_btn);

			mMenuListView.setOnItemClickListener(itemClickListener);

			mKeyAdapter = new AddKeyWordAdapter(this);
			mMenuListView.setAdapter(mKeyAdapter);
			mMenuAdd.setOnClickListener(this);
			mMenuEdit.addTextChangedListener(mAddKeyWordListener);
		}
	}

	/**
	 * Built on first use and anchored to the right title button. Its OK button goes through
	 * onClick, which stores the confirmation in Cache and publishes, so the prompt appears only
	 * until it has been confirmed.
	 */
	private void showUploadPrompt() {
		if (mUploadPrompt == null) {
			mUploadPrompt = new PopMenu(mRightBtn);
			View v = getLayoutInflater().inflate(R.layout.upload_prompt_popup,
					null);
			mUploadPrompt.setMenuView(v);
			mUploadPrompt.setGravity(PopMenu.RIGHT);
			v.findViewById(R.id.upload_prompt_pupup_ok).setOnClickListener(this);
		}

		mUploadPrompt.show();
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the pair must stay balanced or
	 * unregisterReceiver will fail.
	 */
	private void regist() {
		if (mReceiver == null) {
			mReceiver = new UpdateEditReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.IMAGE_EDIT_ACTION);
		// 只接收持有签名级权限的发送者（本应用的标注页）发来的编辑结果
		this.registerReceiver(mReceiver, filter, "com.melrelio.figure.share.permission.IMAGE_EDIT", null);
	}

	/*
	 * 关键词输入框中去掉新输入的末尾空格
	 */
	private boolean mIsInput = false;
	/**
	 * Raised around each programmatic setText. The nested watcher callback that setText fires then
	 * skips trimming instead of recursing.
	 */
	private boolean mIsChanged = false;
	private TextWatcher mAddKeyWordListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			LogOut.d("onTextChanged:" + s + ":" + start + ":" + before + ":"
					+ count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			LogOut.d("beforeTextChanged:" + s + ":" + start + ":" + count + ":"
					+ after);
			// after is the number of new characters replacing the changed range, so a positive
			// value means text was typed or pasted.
			mIsInput = after > 0;
			if (mIsChanged) {

			}

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!mIsInput) {
				return;
			}

			// Skips the trim while this watcher is itself rewriting the field.
			if (!mIsChanged) {
				int len = s.toString().length();
				// A field holding only one character that is a space is cleared outright.
				if (len - 1 <= 0 && s.charAt(len - 1) == ' ') {
					mIsChanged = true;
					mMenuEdit.setText("");
					mIsChanged = false;
				} else if (s.charAt(len - 1) == ' ') {
					mIsChanged = true;
					mMenuEdit.setText(s.toString().subSequence(0, len - 1));
					// The cursor is placed back at the end of the trimmed text so typing can
					// continue there.
					mMenuEdit.setSelection(mMenuEdit.getText().toString()
							.length());
					mIsChanged = false;
				}
			}
			// Cleared so the next edit is judged afresh by beforeTextChanged.
			mIsInput = false;
		}
	};

	/**
	 * Keys with a non-empty Code count as subject keys, and at most three may be selected. Tapping
	 * an unselected subject key while three are selected shows a toast. Selected keys and custom
	 * keys always go through to setView, so a key can still be deselected. The keyword line is
	 * then rebuilt as HTML from getSelKeys.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int number = mKeyAdapter.getSelDepartmentNumber();
			boolean isDepartment = !TextUtils.isEmpty(mKeyAdapter
					.getItem(position).Code);
			if (!mKeyAdapter.getItem(position).isSel && number == 3
					&& isDepartment) {
				CustomToast
						.showToast(
								ImageEditEndActivity.this,
								"科室关键字最多只支持3个，如果需要继续添加，请试试自定义关键字",
								Toast.LENGTH_LONG);
			} else {
				mKeyAdapter.setView(view, position);
				mKeyWord.setText(Html.fromHtml(mKeyAdapter.getSelKeys()));
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the voice helper before the receiver registered in regist is removed.
		mKeDaUtil.onDestroy();
		this.unregisterReceiver(mReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("camera_image_path", mCameraImagePath);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			// The title back button and the hardware back key both lead to the same confirmation
			// dialog.
			showDialog(BACK_DIALOG);
			break;
		case R.id.image_edit_end_view_add_img:
			// Ten images is the limit; the choice dialog opens only below it.
			if (mAdapter.getCount() >= 10) {
				CustomToast
						.showToast(this, "最多支持上传10张图片！",
								Toast.LENGTH_LONG);
			} else {
				showDialog(CHOOSE_IMAGE_FROM);
			}
			break;
		case R.id.image_edit_end_view_add_voic:
			mKeDaUtil.start();
			break;
		case R.id.image_edit_end_view_add_keywords:
			// Retries the subjects download when the onCreate prefetch failed or returned nothing,
			// and shows the menu once it succeeds.
			if (!mIsDownloadKeys) {
				getDepartment(true);
			} else {
				mMenu.show();
			}
			break;
		case R.id.keyword_add_popup_view_add_btn:
			String key = mMenuEdit.getText().toString();
			if (!TextUtils.isEmpty(key)) {
				// Custom keywords must be 2 to 8 characters long. Either failure shows a toast and
				// leaves the text in the field.
				if (key.length() < 2) {
					CustomToast.showToast(this, "关键词最少需要输入2个字！",
							Toast.LENGTH_LONG);
					break;
				}
				if (key.length() > 8) {
					CustomToast.showToast(this, "关键词最大支持8个字！",
							Toast.LENGTH_LONG);
					break;
				}

				// A false result from addKey is reported as a duplicate.
				boolean isOk = mKeyAdapter.addKey(key);
				if (isOk) {
					// Scrolls the menu to its last row and refreshes the selected-keyword line.
					mMenuListView.setSelection(mKeyAdapter.getCount() - 1);
					mKeyWord.setText(Html.fromHtml(mKeyAdapter.getSelKeys()));
					mMenuEdit.setText("");
					// 保存到服务器
					addSearchKey(key);
				} else {
					CustomToast.showToast(this, "关键词重复，请重新输入！",
							Toast.LENGTH_LONG);
				}
			}

			break;

		case R.id.upload_prompt_pupup_ok:
			// Stored before publishing so that later taps on the title button publish without the
			// prompt.
			Cache.setUploadPopState(this, true);
			mUploadPrompt.dismiss();
			publish();
			break;

		case R.id.title_right_btn:
			if (!Cache.getUploadPopState(this)) {
				showUploadPrompt();
			} else {
				publish();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Managed dialogs: the platform calls this once per id and reuses the result on later
	 * showDialog calls, so each dialog is built only once.
	 */
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case EXTERNAL_STORAGE_UNAVAILABLE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.external_storage_na_title)
					.setMessage(R.string.external_storage_na_message).create();
			break;
		case CHOOSE_IMAGE_FROM:
			dialog = new Dialog(this, R.style.notitle_dialog);

			dialog.setContentView(R.layout.image_from_choose_dialog);

			Button camera = (Button) dialog
					.findViewById(R.id.image_from_choose_dialog_camera);
			Button photo = (Button) dialog
					.findViewById(R.id.image_from_choose_dialog_photo);
			// Each button carries its own dialog in its tag so the shared-style listeners can
			// dismiss it before launching the camera or the gallery.
			camera.setTag(dialog);
			photo.setTag(dialog);
			camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Dialog) v.getTag()).dismiss();
					startActionCamera();
				}
			});
			photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Dialog) v.getTag()).dismiss();
					pickFromGallery();
				}
			});
			break;
		case BACK_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.feather_confirm)
					.setMessage(R.string.exit_edit_message)
					.setPositiveButton(R.string.ok_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Confirming deletes the local file of every image in the
									// adapter before finishing, so abandoned images don't stay on
									// storage.
									int size = mAdapter.getCount();
									if (mAdapter != null && size > 0) {
										for (int i = 0; i < size; i++) {
											File file = new File(mAdapter
													.getInfoItem(i).url);
											if (file.exists()) {
												file.delete();
											}
										}
									}
									ImageEditEndActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.cancel_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Builds a target under the external storage "ImageShare" folder, creating the folder if
	 * needed. The file name is a fourteen-digit timestamp plus ".png". The camera is told to write
	 * the photo there through EXTRA_OUTPUT.
	 */
	private void startActionCamera() {

		Intent imageCaptureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		mCameraImagePath = Environment.getExternalStorageDirectory()
				.toString() + "/ImageShare/";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = formatter.format(new Date()) + ".png";

		File out = new File(mCameraImagePath);
		if (!out.exists())
			out.mkdirs();

		File out1 = new File(mCameraImagePath, fileName);
		// The full path replaces the directory so onActivityResult can open the captured file.
		mCameraImagePath = mCameraImagePath + fileName;
		Uri uri = Uri.fromFile(out1);
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(imageCaptureIntent, CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored. ACTION_REQUEST_FEATHER is not handled here, so
		// editor results reach the pager only through the receiver or an ACTION_REQUEST_EDIT
		// result.
		if (resultCode == RESULT_OK) {
			if (requestCode == ACTION_REQUEST_GALLERY && data != null) {
				Uri uri = data.getData();
				startFeather(uri);
			} else if (requestCode == CAMERA) {
				File out = new File(mCameraImagePath);
				Uri uri = Uri.fromFile(out);
				startFeather(uri);
				mCameraImagePath = "";
			} else if (requestCode == ACTION_REQUEST_EDIT && data != null) {
				Bundle bl = data.getExtras();
				if (bl != null && bl.containsKey("info")) {
					ImageInfo info = (ImageInfo) bl.getSerializable("info");
					mAdapter.addView(info);
				}
			}
		}
	}

	/**
	 * 创建存放编辑后图片的文件夹
	 */
	private File createFolders() {
		// Prefers the public Pictures directory from FROYO on. When that is null, or the "aviary"
		// subfolder can't be created, it falls back to the storage root.
		File baseDir;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			baseDir = Environment.getExternalStorageDirectory();
		} else {
			baseDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}
		File aviaryFolder;
		if (baseDir == null)
			aviaryFolder = Environment.getExternalStorageDirectory();
		else {
			aviaryFolder = new File(baseDir, FOLDER_NAME);
			if (!aviaryFolder.exists()) {
				if (!aviaryFolder.mkdirs()) {
					aviaryFolder = Environment.getExternalStorageDirectory();
				}
			}
		}
		return aviaryFolder;
	}

	/**
	 * Names files "aviary_" plus the current milliseconds plus ".jpg". It returns null if the
	 * folder is missing, and startFeather then shows a failure alert.
	 */
	private File getNextFileName() {
		if (mGalleryFolder != null) {
			if (mGalleryFolder.exists()) {
				return new File(mGalleryFolder, FOLDER_NAME + "_"
						+ System.currentTimeMillis() + ".jpg");
			}
		}
		return null;
	}

	private void startFeather(Uri uri) {
		// The editor writes to external storage, so unmounted storage stops here with a dialog.
		if (!isExternalStorageAvilable()) {
			showDialog(EXTERNAL_STORAGE_UNAVAILABLE);
		} else {
			File file = getNextFileName();
			if (file != null) {
				mOutputFilePath = file.getAbsolutePath();
				// start feather
				// start the aviary image filter activity
				Intent newIntent = new Intent(this,
						CmtFeatherActivity.class);
				newIntent.setData(uri);

				// required
				newIntent.putExtra("extra-api-key-secret", API_SECRET);
				newIntent
						.putExtra("output", Uri.parse("file://"
								+ mOutputFilePath));
				newIntent.putExtra("output-format",
						Bitmap.CompressFormat.JPEG.name());
				newIntent.putExtra("output-quality", 90);
				newIntent.putExtra("white-label", true);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int max_size = Math.max(metrics.widthPixels, metrics.heightPixels);
				// The largest screen side divided by 1.2 caps the edited size. For example, a
				// 1080x1920 screen gives 1600.
				max_size = (int)(max_size / 1.2f);
				newIntent.putExtra("max-image-size", max_size);
				// The editor is asked to save even when nothing was changed.
				newIntent.putExtra("save-on-no-changes", true);

				newIntent.putExtra("is_from_edit", true);

				startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
			} else {
				new AlertDialog.Builder(this)
						.setTitle(android.R.string.dialog_alert_title)
						.setMessage("Failed to create a new File").show();
			}
		}
	}

	private boolean isExternalStorageAvilable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so read-only or shared storage returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	private void pickFromGallery() {
		// Any image type is accepted, and the chooser lets the user pick which app supplies it.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		Intent chooser = Intent.createChooser(intent, "选择图片");
		startActivityForResult(chooser, ACTION_REQUEST_GALLERY);
	}

	/**
	 * Sends one file as a multipart POST, with the file name as the part name. Each success calls
	 * this method again for the next adapter item, so uploads run strictly one after another. A
	 * failure dismisses the loading dialog and keeps mUploadList, so the next publish resumes at
	 * this image.
	 */
	public void upLoadImage(String path) {
		RequestParams params = new RequestParams();
		File f = new File(path);
		params.addBodyParameter(f.getName(), f);

		HttpUtil http = new HttpUtil(this);
		http.setTimeout(20);
		http.send(HttpRequest.HttpMethod.POST,
				Url.getUrl("api/Image/UploadImage"), params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						arg0.printStackTrace();
						LogOut.d(TAG, "HTTP Failure : " + arg1);
						mDialog.dismissLoadingDialog();
						CustomToast.showToast(ImageEditEndActivity.this, "图片上传失败！",
								Toast.LENGTH_LONG);
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						LogOut.d(TAG, "HTTP onSuccess : " + arg0.result);
						try {
							Gson gson = new Gson();
							UploadImageInfo info = gson.fromJson(arg0.result,
									UploadImageInfo.class);
							// The item index is read before the add, so it matches the image that
							// was just uploaded.
							copyImageInfoToUploadImageInfo(info,
									mAdapter.getInfoItem(mUploadList.size()));
							mUploadList.add(info);
							if (isCanPublish()) {
								mDialog.setText("");
								uploadPutlishInfo();
							} else {
								// The counter is one-based. After the first success, the size is 1
								// and the text announces image 2.
								mDialog.setText("正在上传第" + (mUploadList.size() + 1)
										+ "张图片...");
								upLoadImage(mAdapter.getInfoItem(
										mUploadList.size()).url);
							}
						} catch (Exception e) {
							mDialog.dismissLoadingDialog();
							CustomToast.showToast(ImageEditEndActivity.this,
									R.string.data_parse_error_text,
									Toast.LENGTH_LONG);
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Checks the network, fills mPublishImages and validates it: a subject key must be selected,
	 * and the description must be non-empty and at most 300 characters. Only then does it show the
	 * loading dialog and start or resume the upload chain.
	 */
	private void publish() {
		if (!Util.isNetworkAvailable(this)) {
			NetWorkSettingsDialog.getInstance().show(false);
			return;
		}

		setPublishInfo();
		// An empty SubjectCode means no subject key is selected, so the keyword menu is opened, or
		// fetched first.
		if (TextUtils.isEmpty(mPublishImages.SubjectCode)) {
			CustomToast.showToast(this, R.string.lable_error_text,
					Toast.LENGTH_LONG);
			if (!mIsDownloadKeys) {
				getDepartment(true);
			} else {
				mMenu.show();
			}
			return;
		}

		if (TextUtils.isEmpty(mPublishImages.Description)) {
			CustomToast.showToast(this,
					R.string.upload_description_error_text,
					Toast.LENGTH_LONG);
			return;
		}
		
		if(mPublishImages.Description.length() > 300) {
			CustomToast.showToast(this,
					R.string.upload_description_large_error_text,
					Toast.LENGTH_LONG);
			return;
		}

		if (mDialog == null) {
			mDialog = new LoadingDialog(this);
		}
		mDialog.showLoadingDialog();

		int size = mAdapter.getCount();
		if (size > 0) {
			if (mUploadList.size() < size) {
				mDialog.setText("正在上传第" + (mUploadList.size() + 1) + "张图片...");
				upLoadImage(mAdapter.getInfoItem(mUploadList.size()).url);
			} else if (mUploadList.size() == size) {
				mDialog.setText("");
				uploadPutlishInfo();
			}
		}
	}

	/**
	 * Attaches the upload results and posts the whole PublishImage as a UTF-8 JSON body. The
	 * server's reply "0" means failure. Any other reply is read as the new image id, which opens
	 * DetailActivity at index 0, and this screen then finishes.
	 */
	private void uploadPutlishInfo() {
		mPublishImages.ImageDetails = mUploadList;
		RequestParams params = Url.getParams();
		Gson gson = new Gson();
		String json = gson.toJson(mPublishImages);
		LogOut.d(TAG, "HttpReponse : " + json);
		try {
			HttpUtil http = new HttpUtil(this);
			http.setTimeout(20);
			// Building the StringEntity is what can throw UnsupportedEncodingException.
			params.setBodyEntity(new StringEntity(json, "utf-8"));
			http.send(HttpRequest.HttpMethod.POST,
					Url.getUrl("api/Image/Add"), params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							arg0.printStackTrace();
							LogOut.d(TAG, "uploadPutlishInfo" + " HTTP Failure : " + arg1);
							CustomToast.showToast(
									ImageEditEndActivity.this,
									"网络问题，发布失败！",
									Toast.LENGTH_LONG);
							mDialog.dismissLoadingDialog();
						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							LogOut.d(TAG, "uploadPutlishInfo"
									+ " HTTP onSuccess : " + arg0.result);
							if (!"0".equals(arg0.result)) {
								//删除本地文件
								int size = mAdapter.getCount();
								for (int i = 0; i < size; i++) {
									File file = new File(mAdapter.getInfoItem(i).url);
									if (file.exists()) {
										file.delete();
									}
								}
								
								CustomToast.showToast(
										ImageEditEndActivity.this, "发布成功！",
										Toast.LENGTH_LONG);
								mDialog.dismissLoadingDialog();
								int imageId = Integer.valueOf(arg0.result);
								Intent intent = new Intent(ImageEditEndActivity.this,
										DetailActivity.class);
								intent.putExtra("id", imageId);
								intent.putExtra("index", 0);
								startActivity(intent);
								finish();
							} else {
								CustomToast.showToast(
										ImageEditEndActivity.this, "发布失败！",
										Toast.LENGTH_LONG);
								mDialog.dismissLoadingDialog();
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			CustomToast.showToast(this, "编码问题，发布失败！",
					Toast.LENGTH_LONG);
			mDialog.dismissLoadingDialog();
		}
	}

	/**
	 * Labels joins the names of all selected keys with ":", so selecting "A" then "B" gives "A:B".
	 * SubjectCode comes from the selected subject keys. A description that is only whitespace
	 * becomes empty and the input is cleared.
	 */
	private void setPublishInfo() {
		mPublishImages.Labels = "";
		int size = mKeyAdapter.getCount();
		for (int i = 0; i < size; i++) {
			AddKey key = mKeyAdapter.getItem(i);
			if (key.isSel) {
				if (TextUtils.isEmpty(mPublishImages.Labels)) {
					mPublishImages.Labels = key.Name;
				} else {
					mPublishImages.Labels = mPublishImages.Labels + ":"
							+ key.Name;
				}
			}
		}
		mPublishImages.SubjectCode = mKeyAdapter.getSelDepartmentCode();
		mPublishImages.CreatorId = CmtApplication.getUserId(this);
		if (!TextUtils.isEmpty(mInput.getText().toString().trim())) {
			mPublishImages.Description = mInput.getText().toString();
		} else {
			mPublishImages.Description = "";
			mInput.setText("");
		}
	}

	private void copyImageInfoToUploadImageInfo(UploadImageInfo info,
			ImageInfo imgInfo) {
		if (info != null && imgInfo != null) {
			info.Size = imgInfo.width + ":" + imgInfo.height;
			if (imgInfo.notes != null) {
				int size = imgInfo.notes.size();
				for (int i = 0; i < size; i++) {
					Note note = imgInfo.notes.get(i);
					if (i == 0) {
						info.AnnotationCoordinate = note.leftProportion + "@"
								+ note.topProportion + "@"
								+ ColorUtil.getIndexFromColor(note.color);
						info.Annotation = "" + note.note;
					} else {
						info.AnnotationCoordinate = info.AnnotationCoordinate
								+ ":" + note.leftProportion + "@"
								+ note.topProportion + "@"
								+ ColorUtil.getIndexFromColor(note.color);
						info.Annotation = info.Annotation + "$^#&" + note.note;
					}
				}
			}
		}
	}

	/**
	 * True when every adapter image has an upload result.
	 */
	private boolean isCanPublish() {
		return mUploadList.size() == mAdapter.getCount();
	}

	/**
	 * Fetches the subject list and hands it to mKeyAdapter even when parsing yields null. The flag
	 * is set only for a non-empty list. isShowPop chooses between opening the menu and showing an
	 * error toast; on the silent prefetch neither happens. A network failure is only logged, so
	 * the flag stays false and the next keyword tap retries.
	 */
	private void getDepartment(final boolean isShowPop) {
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
						mKeys = gson.fromJson(arg0.result,
								new TypeToken<List<AddKey>>() {
								}.getType());
						mKeyAdapter.setKeys(mKeys);
						if (mKeys != null && mKeys.size() > 0) {
							mIsDownloadKeys = true;
						}
						if (mIsDownloadKeys && isShowPop) {
							mMenu.show();
						} else if (!mIsDownloadKeys && isShowPop) {
							CustomToast
									.showToast(ImageEditEndActivity.this,
											"网络问题，关键词下载失败！",
											Toast.LENGTH_LONG);
						}
					}
				});
	}

	/**
	 * The user id and the URL-encoded key fill the two path segments. The result is only logged,
	 * so a failed save does not affect the local list.
	 */
	private void addSearchKey(String key) {
		HttpUtil http = new HttpUtil(this);
		String url = String.format(
				Url.getUrl("api/Label/Add/%s/%s"),
				CmtApplication.getUserId(this), Uri.encode(key));
		http.send(HttpRequest.HttpMethod.POST, url,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						arg0.printStackTrace();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						LogOut.d(arg0.result);
					}
				});
	}

	/**
	 * Adds each broadcast image to the pager and jumps to it as the last page.
	 */
	public class UpdateEditReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constants.IMAGE_EDIT_ACTION)) {
				Bundle bl = intent.getExtras();
				if (bl != null && bl.containsKey("info")) {
					ImageInfo info = (ImageInfo) bl.getSerializable("info");
					mAdapter.addView(info);
					mPager.setCurrentItem(mAdapter.getCount() - 1);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and asks for confirmation; other keys go to the default
		// handling.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(BACK_DIALOG);
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On touch down the soft keyboard is hidden when Util.isShouldHideInput approves for the
		// focused view. The event then takes the normal dispatch path.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (Util.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// Other events go to the window first and then to onTouchEvent, like the base dispatch but
		// without onUserInteraction.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	
	/**
	 * Tapping anywhere on the guide dismisses it, and the dismiss listener records this in Cache.
	 * Exceptions while building or showing it are only printed.
	 */
	private void showGuideDialog() {
		try {
			final Dialog dialog = new Dialog(this, R.style.notitle_dialog);
			View v = getLayoutInflater().inflate(R.layout.image_edit_guide_view, null);
			dialog.setContentView(v);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					Cache.setIsShowImageEditGuide(ImageEditEndActivity.this);
				}
			});
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
