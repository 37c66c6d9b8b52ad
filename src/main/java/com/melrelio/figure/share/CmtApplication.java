/*
 * Sets up the process and holds shared login state. onCreate registers the speech SDK with the app
 * id before super.onCreate, then loads server address settings, installs the crash handler,
 * configures the image loader and initializes the network-settings dialog. Static members cache
 * the logged-in user id, filled lazily from Cache, and hold the current third-party login tool for
 * the life of the process.
 */
package com.melrelio.figure.share;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.Cache;
import com.melrelio.figure.share.util.CrashHandler;
import com.melrelio.figure.share.util.ThirdPlatformTool;
import com.melrelio.figure.share.util.Url;
import com.melrelio.figure.share.widget.NetWorkSettingsDialog;
import com.iflytek.cloud.SpeechUtility;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class CmtApplication extends Application {

	/**
	 * Empty means not yet loaded or logged out; getUserId asks Cache again on every call while it
	 * stays empty.
	 */
	private static String UserId = "";

	@Override
	public void onCreate() {
		// 请勿在“=”与appid之间添加任何空字符或者转义符
		SpeechUtility.createUtility(CmtApplication.this, "appid=" + getString(R.string.keda_app_id));

		super.onCreate();
		Url.init(getApplicationContext());// 服务器地址读取调试设置
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		initImageLoader(getApplicationContext());
		NetWorkSettingsDialog.getInstance().init(getApplicationContext());// 初始化设置
	}

	public static void initImageLoader(Context context) {
		// Loader threads run at NORM_PRIORITY - 2, which is 3; memory keeps one size per image,
		// disk files get MD5 names, and LIFO loads the newest request first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(500 * 1024 * 1024) // 500 MiB
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	public static String getUserId(Context context) {
		if (TextUtils.isEmpty(UserId)) {
			UserId = Cache.getLoginUserId(context);
		}
		return UserId;
	}

	/**
	 * A null context does nothing; a null user clears both the cached id and the stored login,
	 * otherwise both are updated together.
	 */
	public static void SaveLoginUser(Context context, LoginUser user) {
		if (context != null) {
			if (user == null) {
				CmtApplication.UserId = "";
				Cache.cleareLoginUser(context);
			} else {
				CmtApplication.UserId = user.Id;
				Cache.saveLogin(context, user);
			}

		}
	}

	/**
	 * 获取图片缓存文件目录
	 */
	public static File getCacheFileDir(Context context) {
		return StorageUtils.getCacheDirectory(context);
	}

	/**
	 * 管理第三方登录工具
	 */
	private static ThirdPlatformTool mLoginThirdTool = null;

	/**
	 * Static slot shared by callers; getThirdTool returns null until a tool is set.
	 */
	public static void setThirdTool(ThirdPlatformTool tool) {
		mLoginThirdTool = tool;
	}

	public static ThirdPlatformTool getThirdTool() {
		return mLoginThirdTool;
	}

}
