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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Job 17: the user tab asks for a login, then shows name, phone, department and head from Account/UserInfo. */
public class UserFragmentTest extends AppTestBase {

	@Test
	public void userTabOpensLoginWhenLoggedOutThenShowsTheUser() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_view_tab_user).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		LoginUser user = loginAs("centre", "13800000017", "secret17");
		// department and head set earlier on another device
		http("GET", "api/Account/UpdateUser/" + user.Id + "?userName=&subject=%E9%AA%A8%E7%A7%91&email=", null);
		String head = uploadHead(user.Id, 37, 23);

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_view_tab_user).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		TextView name = (TextView) main.findViewById(R.id.user_fragment_username);
		waitUntil("the user info", () -> "centre".equals(name.getText().toString()));
		assertEquals("13800000017", ((TextView) main.findViewById(R.id.user_fragment_phone_num)).getText().toString());
		assertEquals("骨科", ((TextView) main.findViewById(R.id.user_fragment_department)).getText().toString());
		assertEquals("骨科", Cache.getLoginUser(app).Subject);
		assertEquals(head, Cache.getLoginUser(app).HeadUrl);
		ImageView headView = (ImageView) main.findViewById(R.id.user_fragment_head);
		waitUntil("the head picture", () -> {
			Drawable d = headView.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 37;
		});
	}

	/** Uploads a w x h picture and makes it the user's head; returns its address. */
	private String uploadHead(String userId, int w, int h) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/Account/UploadUserImage").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		try (OutputStream out = c.getOutputStream()) {
			out.write("--b\r\nContent-Disposition: form-data; name=\"h.png\"; filename=\"h.png\"\r\n\r\n"
					.getBytes(StandardCharsets.UTF_8));
			png.writeTo(out);
			out.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		String name = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).substring(2);
		return http("GET", "api/Account/EditUserImage/" + userId + "/" + name, null).substring(2);
	}
}
