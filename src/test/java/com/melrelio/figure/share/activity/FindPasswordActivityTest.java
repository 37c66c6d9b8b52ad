/*
 * Tests password recovery, starting from LoginActivity's forget link and going through
 * FindPasswordActivity. The SMS code is read back from the test server through smsCode. Refused
 * steps are checked by the toast each click shows. After the reset, the old password is tried
 * through the login API and the new one through the same LoginActivity, whose success saves the
 * user's id in CmtApplication.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.CmtApplication;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.LoginUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 15: a new password through an SMS code, and it logs in. */
public class FindPasswordActivityTest extends AppTestBase {

	@Test
	public void resetsThePasswordWithAnSmsCodeAndTheNewOneLogsIn() throws Exception {
		LoginUser user = register("forgetful", "13800000015", "oldpass1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_view_forget_text).performClick();
		Intent opened = shadowOf(login).getNextStartedActivity();
		assertEquals(FindPasswordActivity.class.getName(), opened.getComponent().getClassName());
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, opened).setup().get();

		type(find, R.id.find_password_view_number, "13800000099");
		// An unregistered number is refused with a toast, and the code button stays clickable.
		assertEquals("该手机号未注册", click(find, R.id.find_password_view_get_validation));
		assertTrue(find.findViewById(R.id.find_password_view_get_validation).isClickable());
		type(find, R.id.find_password_view_number, "13800000015");
		find.findViewById(R.id.find_password_view_get_validation).performClick();
		// The code request is asynchronous, so the test waits for the server to record a code for
		// the number.
		waitUntil("the SMS code", () -> server.smsCode("13800000015") != null);
		// Once a code is sent, the button stops being clickable.
		assertFalse(find.findViewById(R.id.find_password_view_get_validation).isClickable());

		type(find, R.id.find_password_view_password, "newpass2");
		type(find, R.id.find_password_view_confirm_password, "newpass2");
		// The passwords match but the code field is empty, which gives verify_sms_code_error_text.
		assertEquals(app.getString(R.string.verify_sms_code_error_text), click(find, R.id.find_password_view_submit));
		type(find, R.id.find_password_view_validation, "abc");
		// A wrong code is refused with its own message.
		assertEquals("验证码错误", click(find, R.id.find_password_view_submit));
		type(find, R.id.find_password_view_validation, server.smsCode("13800000015"));
		type(find, R.id.find_password_view_confirm_password, "newpass3");
		// With the right code in place, a mismatched confirmation still gets
		// confirm_password_error_text.
		assertEquals(app.getString(R.string.confirm_password_error_text), click(find, R.id.find_password_view_submit));
		type(find, R.id.find_password_view_confirm_password, "newpass2");
		assertEquals("找回密码成功！", click(find, R.id.find_password_view_submit));
		// Only the successful reset finishes the activity.
		assertTrue(find.isFinishing());

		LoginUser old = new Gson().fromJson(http("GET", "api/Account/Login/forgetful/oldpass1", null), LoginUser.class);
		// A refused login parses into a LoginUser with a null Id, so the old password no longer
		// works.
		assertEquals(null, old.Id);
		((EditText) login.findViewById(R.id.login_view_username)).setText("forgetful");
		((EditText) login.findViewById(R.id.login_view_password)).setText("newpass2");
		login.findViewById(R.id.login_view_login).performClick();
		// The LoginActivity built at the start is reused; its finishing marks the login as
		// successful.
		waitUntil("the login with the new password", login::isFinishing);
		assertEquals(user.Id, CmtApplication.getUserId(app));
	}

	private static void type(FindPasswordActivity find, int id, String text) {
		((EditText) find.findViewById(id)).setText(text);
	}

	/** Clicks and returns the toast the click leads to. */
	private static String click(FindPasswordActivity find, int id) {
		// The count is taken before the click so that only a toast raised by this click ends the
		// wait.
		int shown = ShadowToast.shownToastCount();
		find.findViewById(id).performClick();
		waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}
}
