/*
 * Checks the debug entry on the login screen. Signing in with a fixed debug user name and password
 * opens DebugActivity instead of logging in. The address saved there then decides which server the
 * app calls. Two ReplacementServer instances are involved: an account exists only on the second
 * one, so a successful login proves the app followed the saved address.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.util.Cache;
import com.melrelio.figure.share.util.Url;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** Job 27: the debug login opens DebugActivity; the address saved there is where the app goes from then on. */
public class DebugActivityTest extends AppTestBase {

	@Test
	public void debugLoginOpensServerSettingAndTheSavedAddressIsUsed() throws Exception {
		ReplacementServer first = server;
		// A second server whose address differs from the one the tests normally use.
		ReplacementServer other = ReplacementServer.start(0);
		try {
			// server is swapped only around register, so "elsewhere" is created while the field
			// points at the second instance. It is restored before any activity starts.
			server = other;
			register("elsewhere", "13900000027", "secret27");
			server = first;

			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) login.findViewById(R.id.login_view_username)).setText("d@d.d");
			((EditText) login.findViewById(R.id.login_view_password)).setText("debug");
			// These credentials open DebugActivity rather than logging in; the assertion below
			// checks the started class.
			login.findViewById(R.id.login_view_login).performClick();
			Intent opened = shadowOf(login).getNextStartedActivity();
			assertEquals(DebugActivity.class.getName(), opened.getComponent().getClassName());

			DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, opened).setup().get();
			EditText input = (EditText) debug.findViewById(R.id.debug_view_server);
			// The field is pre-filled with the address currently in use.
			assertEquals(first.baseUrl(), input.getText().toString());
			// Saving a blank field keeps the previous address, as the assertion against
			// Cache.getDebugServer after the finish shows.
			input.setText("");
			debug.findViewById(R.id.title_right_btn).performClick();
			assertTrue(debug.isFinishing());
			assertEquals(first.baseUrl(), Cache.getDebugServer(app));

			// The first instance has finished, so a fresh one is built from the same Intent.
			debug = Robolectric.buildActivity(DebugActivity.class, opened).setup().get();
			((EditText) debug.findViewById(R.id.debug_view_server)).setText(other.baseUrl());
			debug.findViewById(R.id.title_right_btn).performClick();
			assertTrue(debug.isFinishing());
			// Url.getUrl now prefixes paths with the second server's base, e.g. other.baseUrl()
			// followed by "api/Subjects".
			assertEquals(other.baseUrl() + "api/Subjects", Url.getUrl("api/Subjects"));

			login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) login.findViewById(R.id.login_view_username)).setText("elsewhere");
			((EditText) login.findViewById(R.id.login_view_password)).setText("secret27");
			login.findViewById(R.id.login_view_login).performClick();
			// The login toast can only read success if the request reached the second server,
			// where the account lives.
			waitUntil("the login on the saved server", () -> "登录成功！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Runs even when an assertion fails, so later tests get the usual server back and the
			// extra one is stopped.
			server = first;
			other.stop();
		}
	}
}
