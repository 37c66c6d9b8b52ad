/*
 * Checks the user tab of MainActivity before and after a login. While logged out, a click on the
 * tab starts LoginActivity. After a login and server calls that set the department and head
 * picture, a second MainActivity opens the tab without starting anything. It then shows the name,
 * phone and department, keeps the subject and head URL in the cached login user, and at last
 * displays a bitmap as wide as the 37 passed to upload.
 */
package com.melrelio.figure.share.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.LoginActivity;
import com.melrelio.figure.share.activity.MainActivity;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.Cache;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 17: the user tab asks for a login, then shows name, phone, department and head from Account/UserInfo. */
public class UserFragmentTest extends AppTestBase {

	@Test
	public void userTabOpensLoginWhenLoggedOutThenShowsTheUser() throws Exception {
		// setup() runs create, start and resume, so the tab view exists and reacts to
		// performClick.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_view_tab_user).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		LoginUser user = loginAs("centre", "13800000017", "secret17");
		// department and head set earlier on another device
		http("GET", "api/Account/UpdateUser/" + user.Id + "?userName=&subject=%E9%AA%A8%E7%A7%91&email=", null);
		// Both replies are used without their first two characters: the upload reply becomes the
		// file name in the EditUserImage path, and the edit reply becomes the head URL the cache
		// must hold.
		String file = upload("api/Account/UploadUserImage", 37, 23).substring(2);
		String head = http("GET", "api/Account/EditUserImage/" + user.Id + "/" + file, null).substring(2);

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_view_tab_user).performClick();
		// Once a user is logged in, the tab click starts no activity, so the queue of started
		// intents is empty.
		assertNull(shadowOf(main).getNextStartedActivity());
		TextView name = (TextView) main.findViewById(R.id.user_fragment_username);
		// Only the name is awaited. Phone and department are read straight after it, so the same
		// update must already have filled them.
		waitUntil("the user info", () -> "centre".equals(name.getText().toString()));
		assertEquals("13800000017", ((TextView) main.findViewById(R.id.user_fragment_phone_num)).getText().toString());
		assertEquals("骨科", ((TextView) main.findViewById(R.id.user_fragment_department)).getText().toString());
		assertEquals("骨科", Cache.getLoginUser(app).Subject);
		assertEquals(head, Cache.getLoginUser(app).HeadUrl);
		ImageView headView = (ImageView) main.findViewById(R.id.user_fragment_head);
		// Polls until the view holds a BitmapDrawable 37 pixels wide. Any other drawable, or none,
		// keeps the wait going.
		waitUntil("the head picture", () -> {
			Drawable d = headView.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 37;
		});
	}
}
