/*
 * Puts CrashHandler in front of a recording default handler and lets a thread die with an
 * IllegalStateException caused by a NumberFormatException. The recorder must get the same
 * exception, and by the time it runs the crash log must already hold the version line. The log is
 * then checked for its folder, its timestamped name, the message, both exception classes and the
 * system version. logText is shared by the recorder and the assertions, and finally restores the
 * earlier default handler so other tests keep it.
 */
package com.melrelio.figure.share.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.melrelio.figure.share.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 29: an uncaught exception is written to a crash log (debug build) and then handed on to the earlier
 * handler, which ends the process.
 */
public class CrashHandlerTest extends AppTestBase {

	/** The one crash log the handler lists, or "" while there is none. */
	private static String logText() {
		// An empty list gives "", so the recorder can call this safely before any log exists. A
		// read error fails the test as an AssertionError.
		List<String> logs = CrashHandler.getInstance().getLogFile();
		try {
			return logs.isEmpty() ? "" : new String(Files.readAllBytes(new File(logs.get(0)).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void anUncaughtExceptionIsLoggedAndPassedOn() throws Exception {
		// Marks storage as mounted so the log can be written under the external storage directory,
		// where the test later looks for it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<Throwable>();
		List<String> loggedBefore = new ArrayList<String>();
		// The recorder reads the log at the moment it is called. A version line in that text shows
		// the log was written before the exception was handed on.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			loggedBefore.add(logText());
			passedOn.add(e);
		});
		try {
			// installed over the handler there was, as CmtApplication does at start
			CrashHandler.getInstance().init(app);
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("图片解析失败", new NumberFormatException("x"));
			});
			crashing.start();
			// The JVM runs the uncaught-exception handler on the dying thread before it ends, so
			// once join returns, passedOn and loggedBefore are filled.
			crashing.join();
			assertEquals("图片解析失败", passedOn.get(0).getMessage());
			assertTrue("logged before it is passed on", loggedBefore.get(0).contains("系统版本:"));

			File log = new File(CrashHandler.getInstance().getLogFile().get(0));
			assertEquals(new File(Environment.getExternalStorageDirectory(), "Cmt/Log"), log.getParentFile());
			// The name is the date, then an underscore, then the time with dots between hour,
			// minute and second.
			assertTrue(log.getName(), log.getName().matches("crash_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.log"));
			String text = logText();
			// The message runs straight into the first line of the stack trace, with no separator
			// between them.
			assertTrue(text, text.startsWith("图片解析失败java.lang.IllegalStateException: 图片解析失败"));
			assertTrue(text, text.contains("java.lang.NumberFormatException: x"));
			assertTrue(text, text.contains("\n系统版本:" + android.os.Build.VERSION.RELEASE));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
