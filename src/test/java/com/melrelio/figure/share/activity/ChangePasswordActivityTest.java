/*
 * Drives ChangePasswordActivity under Robolectric against the test server and checks the result
 * both on screen and on the server. The first test reaches the screen from UserSettingActivity and
 * submits a series of field combinations, each judged by the toast it produces. It then asks the
 * server's login endpoint which password now works. submit fills the three fields, clicks, and
 * waits for a new toast, so each assertion reads only the message from that submit.
 */
package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** Job 16: changing the password from the user settings. */
public class ChangePasswordActivityTest extends AppTestBase {

	@Test
	public void changesThePasswordFromUserSettings() throws Exception {
		LoginUser user = loginAs("changer", "13800000016", "oldpass1");
		UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		settings.findViewById(R.id.user_setting_view_change_password).performClick();
		// getNextStartedActivity hands back the Intent the settings click started, and the
		// activity under test is built from that Intent, so it gets exactly the extras the
		// settings screen sends.
		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChangePasswordActivity.class.getName(), opened.getComponent().getClassName());
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, opened).setup().get();

		// The order matters. Every refused submit leaves the stored password as oldpass1, so each
		// later case still starts from it. The wrong-old-password case has to come before the
		// successful change, because after the change oldpass1 is no longer the old password.
		assertEquals("旧密码不能为空！", submit(change, "", "newpass2", "newpass2"));
		assertEquals("新密码不能为空！", submit(change, "oldpass1", "", ""));
		// A three-letter password and an eight-character one containing an underscore are both
		// refused with the same password_error_text.
		assertEquals(app.getString(R.string.password_error_text), submit(change, "oldpass1", "new", "new"));
		assertEquals(app.getString(R.string.password_error_text), submit(change, "oldpass1", "new_pass", "new_pass"));
		assertEquals(app.getString(R.string.confirm_password_error_text), submit(change, "oldpass1", "newpass2", "newpass3"));
		assertEquals("原始密码与新密码一致！", submit(change, "oldpass1", "oldpass1", "oldpass1"));
		assertEquals("修改失败，请检查旧密码！", submit(change, "wrongpw1", "newpass2", "newpass2"));
		assertEquals("修改成功！", submit(change, "oldpass1", "newpass2", "newpass2"));
		// Only the successful submit is followed by an isFinishing check; the refused ones leave
		// the activity open for the next attempt.
		assertTrue(change.isFinishing());

		// A refused login still parses into a LoginUser, but one whose Id is null; a null Id
		// therefore shows that oldpass1 stopped working.
		assertNull(login("oldpass1").Id);
		assertEquals(user.Id, login("newpass2").Id);
	}

	@Test
	public void anOldPasswordWithReservedCharactersIsChanged() throws Exception {
		// '#' and '?' carry special meaning in a URL. This old password checks that it still
		// matches on the server when sent from the screen.
		LoginUser user = loginAs("changer", "13800000026", "old#pass?1");
		// Built with no Intent at all, unlike the first test, so the screen must work without
		// extras from the settings screen.
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		assertEquals("修改成功！", submit(change, "old#pass?1", "newpass2", "newpass2"));
		assertEquals(user.Id, login("newpass2").Id);
	}

	@Test
	public void thirdPartyAccountsHaveNoPasswordToChange() throws Exception {
		// The account comes from the ELogin endpoint with an external QQ identity rather than a
		// user name and password.
		LoginUser qq = new Gson().fromJson(http("POST", "api/Account/ELogin",
				"{\"ExternalType\":\"QQ\",\"ExternalUserId\":\"qq_1\",\"UserName\":\"qqer\"}"), LoginUser.class);
		CmtApplication.SaveLoginUser(app, qq);
		UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		settings.findViewById(R.id.user_setting_view_change_password).performClick();
		// A null next activity means the change-password row opened nothing for this account.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	private LoginUser login(String password) throws Exception {
		// The password goes straight into the URL path after the fixed user name "changer", so the
		// server sees it as a path segment.
		return new Gson().fromJson(http("GET", "api/Account/Login/changer/" + password, null), LoginUser.class);
	}

	private static String submit(ChangePasswordActivity change, String old, String password, String confirm) {
		((EditText) change.findViewById(R.id.change_password_view_old_password)).setText(old);
		((EditText) change.findViewById(R.id.change_password_password)).setText(password);
		((EditText) change.findViewById(R.id.change_password_view_confirm_password)).setText(confirm);
		// New toasts are detected by count rather than by text. Two submits in a row can show the
		// same text, such as password_error_text twice, and comparing the latest text would then
		// pass before the second toast appears.
		int shown = ShadowToast.shownToastCount();
		change.findViewById(R.id.change_password_view_submit).performClick();
		waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}
}
