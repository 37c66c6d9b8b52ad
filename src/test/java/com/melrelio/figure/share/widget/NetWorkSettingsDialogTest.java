/*
 * With ConnectivityManager reporting no active network, typing in MainActivity's search input
 * sends a request, and the network settings dialog appears. Cancel only dismisses it: the process
 * is not killed and no activity starts. The next keystroke shows the same dialog object again, and
 * set dismisses it and starts the wireless settings screen in a new task.
 */
package com.melrelio.figure.share.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Job 28: a request without a connection shows the network settings dialog; cancel closes it, set opens the settings. */
public class NetWorkSettingsDialogTest extends AppTestBase {

	@Test
	public void aRequestWithoutNetworkShowsTheDialogAndItsButtonsWork() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// A null active network is how the Robolectric shadow reports no connection to code that
		// asks getActiveNetworkInfo.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.findViewById(R.id.title_right_btn).performClick();
		EditText input = (EditText) main.findViewById(R.id.search_view_input);

		input.setText("骨");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.network_settings_dialog_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		input.setText("骨科");
		// The same Dialog instance shows again, so the dialog is reused across requests rather
		// than rebuilt.
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.network_settings_dialog_set).performClick();
		assertFalse(dialog.isShowing());
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
		// The intent is recorded on the application, and the test expects it to carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
