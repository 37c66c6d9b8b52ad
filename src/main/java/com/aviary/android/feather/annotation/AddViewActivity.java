/*
 * Lets the user place text notes on an image named by the launching intent's data Uri, then passes
 * the image's path, size and notes on. onCreate builds the views, adds the NotePanel's view to the
 * container and starts an async download. Only after onDownloadComplete loads the bitmap into the
 * panel and sets mIsImageDownloadComplete do the reset, next and add-note buttons act. Adding a
 * note, or tapping one, opens a bottom PopMenu whose publish button writes the text into
 * mEditNoteView. On next, mInfo is either broadcast (when opened with is_from_edit) or sent to
 * ImageEditEndActivity.
 */
package com.aviary.android.feather.annotation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.async_tasks.DownloadImageAsyncTask;
import com.aviary.android.feather.common.utils.SystemUtils;
import com.aviary.android.feather.library.content.ToolEntry;
import com.aviary.android.feather.library.filters.FilterLoaderFactory;
import com.aviary.android.feather.library.services.IAviaryController;
import com.aviary.android.feather.library.services.drag.DragLayer;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.ImageEditEndActivity;
import com.melrelio.figure.share.bean.ImageInfo;
import com.melrelio.figure.share.util.Constants;
import com.melrelio.figure.share.util.CustomToast;
import com.melrelio.figure.share.util.LogOut;
import com.melrelio.figure.share.widget.PopMenu;

import java.util.List;

/**
 * Passed as the first argument to NotePanel; most controller methods are empty or return null,
 * while getActiveTool and getBaseActivity return the sticker tool entry and this activity.
 */
public class AddViewActivity extends Activity implements IAviaryController,
		DownloadImageAsyncTask.OnImageDownloadListener, View.OnClickListener {

	private NotePanel mNotePanel;// 标注管理类
	private TextView mBtn; // 添加标注按钮
	private TextView mBtnVoiceNote;
	private RelativeLayout mLoadingView;
	private RelativeLayout mContainer; // 存放笔记的容器
	private ToolEntry mToolEntry;
	/**
	 * False at start, on download start and on error; set true only once the panel holds the
	 * bitmap, and it gates the reset, next and add-note buttons.
	 */
	private boolean mIsImageDownloadComplete = false; // 标识图片是否下载完成

	/**
	 * Non-null while a download is pending; onDownloadComplete clears it, and onDownloadError uses
	 * it to tell a first failure from a retry's failure.
	 */
	private DownloadImageAsyncTask mDownloadTask;// 图片下载器

	/**
	 * Collects url, width, height and notes, and is sent whole as the "info" extra on next.
	 */
	private ImageInfo mInfo;

	private Button mRightBtn; // 下一步按钮（右边）
	private ImageView mBack; // 返回按钮(左边)
	private Button mCancel; // 取消（重置）按钮（右边）
	private boolean mIsFromEdit; // 是否来自进入编辑

	/**
	 * Target of the publish button: a new sticker from the add button, or a tapped note from
	 * mNoteClickListener.
	 */
	private NoteDrawableHighlightView mEditNoteView;// 当前正在编辑笔记对象

	private PopMenu mPopMenu;// 笔记编辑窗口

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.note_view);
		mInfo = new ImageInfo();
		initView();

		// Read after initView has already started the download; it is consulted only when next is
		// tapped.
		mIsFromEdit = getIntent().getBooleanExtra("is_from_edit", false);// 是否来自编辑

	}

	private void initView() {
		mLoadingView = (RelativeLayout) findViewById(R.id.note_view_image_loading_view); // 加载中提示
		mContainer = (RelativeLayout) findViewById(R.id.note_view_drawing_view_container);// 容器

		mBtnVoiceNote = (TextView) findViewById(R.id.button_voice_note);
		mBtn = (TextView) findViewById(R.id.button_note);// 添加标注按钮

		mRightBtn = (Button) findViewById(R.id.image_edit_title_next); // 下一步
		mBack = (ImageView) findViewById(R.id.image_edit_title_back); // 返回
		mCancel = (Button) findViewById(R.id.image_edit_title_cancel); // 取消

		mBtn.setOnClickListener(this);
		mBtnVoiceNote.setOnClickListener(this);
		mRightBtn.setOnClickListener(this); // 下一步
		mBack.setOnClickListener(this);// 返回
		mCancel.setOnClickListener(this); // 取消（重置）

		mCancel.setText(R.string.reset_text); // 重置

		// 初始化标注类和相关参数
		mToolEntry = new ToolEntry(FilterLoaderFactory.Filters.STICKERS, R.drawable.aviary_tool_ic_stickers, R.string.note);
		mNotePanel = new NotePanel(this, mToolEntry);
		// The listener is set before the panel's view is inflated and added, so taps on notes
		// reach mNoteClickListener.
		mNotePanel.setOnNoteClickListener(mNoteClickListener);

		View drawing_child = mNotePanel.getContentView(LayoutInflater.from(this));
		drawing_child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mContainer.addView(drawing_child);

		loadImage(); // 加载图片
	}

	private void loadImage() {
		// Precondition: the launching intent must carry a data Uri, since it is dereferenced
		// without a check.
		Uri data = getIntent().getData();
		// handle Uri from google
		if (SystemUtils.isIceCreamSandwich()) {
			if (data.toString().startsWith("content://com.android.gallery3d.provider")) {
				data = Uri.parse(data.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
			}
		}
		// Stores only the path of the possibly rewritten Uri, not the whole Uri.
		mInfo.url = data.getPath();
		mDownloadTask = new DownloadImageAsyncTask(data, 0);
		// The listener is attached before execute so every callback reaches this activity.
		mDownloadTask.setOnLoadListener(this);
		mDownloadTask.execute(getBaseContext());
	}

	@Override
	public void cancel() {
	}

	@Override
	public ToolEntry getActiveTool() {
		return mToolEntry;
	}

	@Override
	public Activity getBaseActivity() {
		return this;
	}

	@Override
	public Matrix getCurrentImageViewMatrix() {
		return null;
	}

	@Override
	public DragLayer getDragLayer() {
		return null;
	}

	@Override
	public <T> T getService(Class<T> serviceClass) {
		return null;
	}

	@Override
	public void restoreToolbarTitle() {
	}

	@Override
	public void setPanelApplyStatusEnabled(boolean enabled) {
	}

	@Override
	public void setToolbarTitle(int resId) {
	}

	@Override
	public void setToolbarTitle(CharSequence text) {
	}

	@Override
	public void onDownloadStart() {
		mIsImageDownloadComplete = false;

	}

	@Override
	public void onDownloadComplete(Bitmap result, ImageSizes sizes, Object tag) {
		mDownloadTask = null;
		// result is used without a null check, so a completed download must deliver a bitmap.
		mLoadingView.setVisibility(View.GONE);

		mInfo.width = result.getWidth();
		mInfo.height = result.getHeight();

		mNotePanel.onCreate(result, null); // 开始装载图片
		mNotePanel.onActivate(); // 启动标注功能
		// Set last, so the buttons stay inert until onCreate and onActivate have run on the panel.
		mIsImageDownloadComplete = true;
	}

	@Override
	public void onDownloadError(String error) {
		mIsImageDownloadComplete = false;
		// The first error loads the image again with a new task and clears the field. A second
		// error then falls through to the failure toast.
		if (mDownloadTask != null) {
			loadImage();
			mDownloadTask = null;
		} else {
			mLoadingView.setVisibility(View.GONE);
			CustomToast.showToast(this, "图片获取失败！", Toast.LENGTH_LONG);

			// Logs the stored path and the error text together.
			LogOut.e("onDownloadError", mInfo.url + "\r\n" + error);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_edit_title_back:
			// 返回
			this.finish();
			break;
		case R.id.image_edit_title_cancel:
			// 重置
			if (mIsImageDownloadComplete) {
				mNotePanel.resetBitmap(); // 重置
			}
			break;
		case R.id.image_edit_title_next:
			// 下一步
			if (mIsImageDownloadComplete) {
				// Any note with empty text aborts with a toast and leaves the screen open; a null
				// list skips the check and is stored as null.
				List<Note> notes = mNotePanel.onApplyAll(); // 收集所有标注
				if (null != notes) {
					for (int i = 0; i < notes.size(); i++) {
						if (TextUtils.isEmpty(notes.get(i).note)) {
							CustomToast.showToast(this, "您还有注释没有添加文字，请添加后再继续！", Toast.LENGTH_LONG);
							return;
						}
					}
				}
				mInfo.notes = notes;

				// Both branches finish this activity after handing mInfo on.
				if (mIsFromEdit) {
					Intent intent = new Intent(Constants.IMAGE_EDIT_ACTION);
					intent.putExtra("info", mInfo);
					sendBroadcast(intent);
				} else {
					Intent intent = new Intent(AddViewActivity.this, ImageEditEndActivity.class);
					intent.putExtra("info", mInfo);
					startActivity(intent);
				}
				this.finish();
			}
			break;
		case R.id.button_voice_note:
			// 语音添加
			Toast.makeText(getBaseActivity(), "等待追加语音功能", Toast.LENGTH_LONG).show();
			break;
		case R.id.button_note:
			// 添加文字

			if (mIsImageDownloadComplete) {
				// The new sticker becomes the edit target and the popup opens with empty input.
				mEditNoteView = mNotePanel.loadSticker();
				showPopMenu("");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 编辑窗口显示时屏蔽返回键
		if (mPopMenu != null && mPopMenu.isShowing()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showPopMenu(String text) {
		// A new PopMenu, anchored on the back button, replaces mPopMenu on each call.
		mPopMenu = new PopMenu(mBack);

		View menuView = getLayoutInflater().inflate(R.layout.note_addnote_popup_view, null);
		mPopMenu.setMenuView(menuView);
		mPopMenu.setGravity(PopMenu.BUTTOM);
		mPopMenu.setOutSideClose(false);

		ImageView close = (ImageView) menuView.findViewById(R.id.note_addnote_popup_view_close);
		close.setVisibility(View.GONE);
		TextView publish = (TextView) menuView.findViewById(R.id.note_addnote_popup_view_publish);
		EditText input = (EditText) menuView.findViewById(R.id.note_addnote_popup_view_input);

		// Prefills the input with an existing note's text when editing a tapped note.
		if (!TextUtils.isEmpty(text)) {
			input.setText(text);
		}
		// The input is stored as the publish button's tag so the click handler can fetch it
		// through v.getTag().
		publish.setTag(input);

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
			}
		});

		publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no edit target, publish only dismisses the popup.
				if (mEditNoteView != null) {
					String text = ((EditText) v.getTag()).getText().toString();
					// 只含空白字符时清空输入
					if (TextUtils.isEmpty(text.trim())) {
						text = "";
						((EditText) v.getTag()).setText(text);
					}

					if (TextUtils.isEmpty(text)) {
						Toast.makeText(AddViewActivity.this, "注释内容不能为空！", Toast.LENGTH_LONG).show();
						return;
					} else if (text.length() > 30) {
						Toast.makeText(AddViewActivity.this, "注释内容不能超过30个字！", Toast.LENGTH_LONG).show();
						return;
					}
					// The popup is dismissed only after valid text has been set.
					mEditNoteView.setNote(text);

				}
				mPopMenu.dismiss();

			}
		});
		mPopMenu.show();
	}

	/**
	 * Tapping an existing note makes it the edit target and reopens the popup with its current
	 * text.
	 */
	private NoteDrawableHighlightView.OnNoteClickListener mNoteClickListener = new NoteDrawableHighlightView.OnNoteClickListener() {

		@Override
		public void onNote(NoteDrawableHighlightView note) {
			mEditNoteView = note;
			showPopMenu(note.getNote());
		}
	};

}
