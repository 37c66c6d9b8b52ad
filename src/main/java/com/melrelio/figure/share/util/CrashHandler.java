/*
 * Catches uncaught exceptions for the whole process and builds a report of stack traces plus app
 * and device details. LogOut.DEBUG decides whether the report goes to the analytics service or is
 * appended to a log file on external storage. Call init once with a Context before any crash: it
 * stores the Context that collectDeviceInfo reads and keeps the earlier default handler to pass
 * crashes on to. The crash text travels from the crashing thread to the report thread in the
 * mStringBuffer and message fields.
 */
package com.melrelio.figure.share.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";

	// 系统默认的 UncaughtException 处理类
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	// CrashHandler 实例
	private static CrashHandler INSTANCE;
	// 程序的 Context 对象
	private Context mContext;

	/**
	 * Both fields are written by handleException before the report thread starts, then read by
	 * HttpSend or saveLogFile on that thread.
	 */
	private StringBuffer mStringBuffer;
	private String message;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;

	}

	/**
	 * 初始化，注册 Context 对象， 获取系统默认的 UncaughtException 处理器，设置该 CrashHandler
	 * 为程序的默认处理器
	 * 
	 */
	public void init(Context ctx) {
		mContext = ctx;
		// Saved before this handler is installed, so uncaughtException can still pass the crash
		// on. It is null when no default handler was set.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * uncaughtException 回调函数
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false for every input, once the reporting thread has had its
		// time. A previously installed default handler therefore always receives the crash. The
		// sleep-and-kill branch runs only when there was none.
		if (!handleException(ex) && mDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			// 退出程序
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	/**
	 * 收集错误信息，并在后台线程中上报或保存到日志文件.
	 * 
	 * @param ex
	 * @return 始终返回 false.
	 */

	private boolean handleException(Throwable ex) {

		if (ex == null) {
			return false;
		}

		mStringBuffer = getCrashInfo(ex);
		message = ex.getMessage();
		Thread report = new Thread() {
			@Override
			public void run() {
				// The report thread prepares a Looper before reporting, so code on it that needs
				// one can run. loop() then blocks, so the thread does not end by itself.
				Looper.prepare();
				if (!LogOut.DEBUG) {
					HttpSend();
				} else {
					saveLogFile();
				}
				Looper.loop();
			}
		};
		report.start();
		try {
			// The default handler ends the process at once, so the report gets its 3 seconds
			// first. The thread stays in loop(), so this always waits the full time.
			report.join(3000);
		} catch (InterruptedException e) {
		}
		return false;
	}

	/**
	 * Returns true when the log directory already exists or mkdirs creates it. Returns false when
	 * storage is not mounted or creation fails.
	 */
	private boolean mkDir() {
		if (sdCardStatus()) {
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ DIR);
			if (!file.exists()) {
				return file.mkdirs();
			}
		} else {
			return false;
		}

		return true;
	}

	private static final String DIR = "/Cmt/Log/";

	/**
	 * The report is the exception message, a CRLF, then the traces and device details. With a null
	 * message it starts with the CRLF.
	 */
	private void HttpSend() {
		String errorInfo = "";
		if (message != null) {
			errorInfo += message;
		}
		if (mStringBuffer != null) {
			errorInfo += "\r\n" + mStringBuffer.toString();
		}
		MobclickAgent.reportError(mContext, errorInfo);
	}

	private boolean sdCardStatus() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns null for a null path, and an empty list when listFiles gives null, as for a missing
	 * directory. Subdirectories are skipped, not walked.
	 */
	private ArrayList<String> getFileDir(String strPath) {
		if (strPath == null) {
			return null;
		}
		ArrayList<String> al_strFile = new ArrayList<String>();
		File f = new File(strPath);
		File[] files = f.listFiles();// 列出所有文件
		if (files != null) {
			al_strFile.clear();
			// 将所有文件存入list中
			for (File ff : files) {
				if (ff.isDirectory()) {
					continue;
				}
				al_strFile.add(ff.getPath());
			}
		}
		return al_strFile;
	}

	public ArrayList<String> getLogFile() {
		if (!sdCardStatus()) {
			return null;
		} else {
			return getFileDir(Environment.getExternalStorageDirectory()
					+ DIR);
		}
	}

	private void saveLogFile() {
		// Names have one-second resolution and the stream opens in append mode, so two crashes
		// within the same second share one file.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		String fileName = "crash_" + formatter.format(new Date()) + ".log";
		if (!mkDir()) {
			return;
		}
		File logFile = new File(Environment.getExternalStorageDirectory()
				+ DIR, fileName);

		try {
			FileOutputStream fos = new FileOutputStream(logFile, true);
			// The message and trace are written back to back with no separator, in the platform
			// default charset.
			if (message != null) {
				fos.write(message.getBytes());
			}
			if (mStringBuffer != null) {
				fos.write(mStringBuffer.toString().getBytes());
			}
			fos.flush();
			fos.close();
		} catch (Exception e) {
			LogOut.i("SaveLog", e.getMessage());
		}
	}

	private StringBuffer collectDeviceInfo() {
		StringBuffer sb = new StringBuffer();
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				sb.append("\n" + "版本:" + versionName);
				sb.append("\n" + "版本号:" + versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the returned buffer is empty and the Build fields are
			// never read.
			LogOut.e(TAG,
					"an error occured when collect package info", e);
			return sb;
		}
		sb.append("\n" + "系统版本:" + Build.VERSION.RELEASE);
		// Reads every static field of Build by reflection. The first field that throws, such as
		// one holding null, stops the loop, so later fields are left out.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				sb.append("\n" + field.getName() + ":"
						+ field.get(null).toString());
			} catch (Exception e) {
				LogOut.e(TAG,
						"an error occured when collect crash info", e);
				break;
			}
		}
		return sb;
	}

	private StringBuffer getCrashInfo(Throwable ex) {
		StringBuffer sb = new StringBuffer();

		Writer info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		ex.printStackTrace(printWriter);

		// After the main trace, each cause in the chain is printed in turn until getCause returns
		// null.
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = info.toString();

		sb.append(result);

		StringBuffer buffer = collectDeviceInfo();
		if (buffer != null) {
			sb.append("\n");
			sb.append("\n");
			sb.append(buffer);
		}
		return sb;
	}
}
