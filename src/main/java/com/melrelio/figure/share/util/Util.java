/*
 * Collects app-wide helpers: network and login checks that send the user elsewhere when they fail,
 * the version name, a list footer view, and conversion of server records into local Information
 * and ImageInfo objects. It also handles the soft keyboard, color state lists and file size text.
 * The conversion methods unpack the server's packed strings for size, annotation positions and
 * annotation texts, and pair positions with texts by index.
 */
package com.melrelio.figure.share.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aviary.android.feather.annotation.Note;
import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.LoginActivity;
import com.melrelio.figure.share.bean.ImageInfo;
import com.melrelio.figure.share.bean.Information;
import com.melrelio.figure.share.bean.PublishImage;
import com.melrelio.figure.share.bean.UploadImageInfo;
import com.melrelio.figure.share.widget.NetWorkSettingsDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Util {

	/**
	 * 是否有可用网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Any network type of 0 or more counts as connected; a negative value means none.
		return DevicesUtil.getNetWorkType(context) >= 0;
	}

	/**
	 * 检查网络，没有网络时弹出网络设置对话框
	 */
	public static boolean checkNetWork(Context context) {
		if (isNetworkAvailable(context)) {
			return true;
		}
		// Shows the shared network settings dialog and returns false so the caller stops.
		NetWorkSettingsDialog.getInstance().show(false);
		return false;
	}

	/**
	 * 检查是否已登录，未登录时打开登录页面
	 */
	public static boolean checkLoginStateAndToLoginView(Context context) {
		// A non-empty stored user id counts as logged in.
		if (!TextUtils.isEmpty(CmtApplication.getUserId(context))) {
			return true;
		}
		context.startActivity(new Intent(context, LoginActivity.class));
		return false;
	}

	/**
	 * 软件版本名称
	 */
	public static String getSoftwareVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An unknown package gives an empty string, not null.
			return "";
		}
	}

	/**
	 * 列表底部“正在加载”视图，每次返回新的视图
	 */
	public static View getFooterView(Context context) {
		// 10dp converted to pixels; e.g. density 2 gives 20px.
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		layout.addView(progress);
		TextView text = new TextView(context);
		text.setPadding(padding, 0, 0, 0);
		text.setText(R.string.list_footer_loading_text);
		layout.addView(text);
		return layout;
	}

	/**
	 * 服务器返回的图片列表转换为本地数据（与 DetailActivity.setData 相同的对应关系）
	 */
	public static List<Information> serverInformation2Local(List<PublishImage> list) {
		List<Information> infos = new ArrayList<Information>();
		// Null input gives an empty list, never null.
		if (list == null) {
			return infos;
		}
		for (PublishImage image : list) {
			Information info = new Information();
			info.id = image.ImageId;
			info.imageList = serverImageInfo2Local(image.ImageDetails);
			info.userId = image.CreatorId;
			info.userName = image.CreatorName;
			info.imageIntroduce = image.Description;
			info.keyWords = new ArrayList<String>();
			// Labels are joined by colons; e.g. "a:b" gives two keywords.
			String[] keys = image.Labels.split(":");
			for (String s : keys) {
				info.keyWords.add(s);
			}
			info.praiseNumber = image.GoodCount;
			// The flag fields are compared with a constant string, not parsed.
			info.isPraise = Constants.HAS_FAVORITE_OR_GOOD.equals(image.HasGood);
			info.collectionNumber = image.FavoriteCount;
			info.isCollection = Constants.HAS_FAVORITE_OR_GOOD.equals(image.HasFavorite);
			info.replyNumber = image.CommentCount;
			infos.add(info);
		}
		return infos;
	}

	/**
	 * 服务器返回的图片信息转换为本地数据，是 ImageEditEndActivity.copyImageInfoToUploadImageInfo 的逆过程：
	 * Size 为“宽:高”；AnnotationCoordinate 为以“:”分隔的“左@上@颜色序号”；Annotation 为以“$^#&”分隔的标注内容。
	 */
	public static List<ImageInfo> serverImageInfo2Local(List<UploadImageInfo> list) {
		List<ImageInfo> infos = new ArrayList<ImageInfo>();
		if (list == null) {
			return infos;
		}
		for (UploadImageInfo upload : list) {
			ImageInfo info = new ImageInfo();
			info.id = upload.Id;
			info.ImageID = upload.ImageId;
			info.url = upload.ImageUrl;
			info.thumbnail = upload.Thumbnail;
			if (!TextUtils.isEmpty(upload.Size)) {
				String[] size = upload.Size.split(":");
				// A size such as "600:400" gives width 600 and height 400; a value that does not
				// split into exactly two parts leaves both unset.
				if (size.length == 2) {
					info.width = Integer.parseInt(size[0].trim());
					info.height = Integer.parseInt(size[1].trim());
				}
			}
			if (!TextUtils.isEmpty(upload.AnnotationCoordinate)) {
				String[] coordinates = upload.AnnotationCoordinate.split(":");
				// The -1 limit keeps trailing empty texts, so a note with no text still lines up
				// with its position.
				String[] texts = upload.Annotation == null ? new String[0]
						: upload.Annotation.split("\\$\\^#&", -1);
				info.notes = new ArrayList<Note>();
				for (int i = 0; i < coordinates.length; i++) {
					String[] values = coordinates[i].split("@");
					Note note = new Note();
					note.leftProportion = Float.parseFloat(values[0]);
					note.topProportion = Float.parseFloat(values[1]);
					note.color = ColorUtil.getColorFromIndex(Integer.parseInt(values[2]));
					// A position without a matching text gets an empty note.
					note.note = i < texts.length ? texts[i] : "";
					info.notes.add(note);
				}
			}
			infos.add(info);
		}
		return infos;
	}

	/**
	 * 触摸点是否在当前获得焦点的输入框之外（是则应隐藏软键盘）
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int right = left + v.getWidth();
			int bottom = top + v.getHeight();
			float x = event.getX();
			float y = event.getY();
			// A point exactly on the field's border counts as outside.
			return !(x > left && x < right && y > top && y < bottom);
		}
		return false;
	}

	/**
	 * 隐藏输入框的软键盘
	 */
	public static void hideSoftKeypad(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * 文字颜色：按下、获得焦点、不可用、默认四种状态
	 */
	public static ColorStateList createColorStateList(int normal, int pressed, int focused, int unable) {
		int[][] states = new int[4][];
		// ColorStateList uses the first row that matches, so the empty last row is the default;
		// pressed wins over focused when both apply, and the third row applies only when the view
		// is disabled.
		states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
		states[1] = new int[] { android.R.attr.state_focused, android.R.attr.state_enabled };
		states[2] = new int[] { -android.R.attr.state_enabled };
		states[3] = new int[] {};
		int[] colors = new int[] { pressed, focused, unable, normal };
		return new ColorStateList(states, colors);
	}

	/**
	 * 文件大小转换为显示文字，0 字节为“0 KB”
	 */
	public static String fileSizeToString(long size) {
		DecimalFormat df = new DecimalFormat("#.##");
		// Anything under 1 MB is shown in KB, with up to two decimals; e.g. 1536 bytes gives "1.5
		// KB" and 3145728 gives "3 MB".
		double kb = size / 1024.0;
		if (kb < 1024) {
			return df.format(kb) + " KB";
		}
		double mb = kb / 1024;
		if (mb < 1024) {
			return df.format(mb) + " MB";
		}
		return df.format(mb / 1024) + " GB";
	}
}
