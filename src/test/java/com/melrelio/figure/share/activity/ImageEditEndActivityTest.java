package com.melrelio.figure.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.aviary.android.feather.CmtFeatherActivity;
import com.aviary.android.feather.annotation.AddViewActivity;
import com.aviary.android.feather.annotation.Note;
import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.bean.DetailInfo;
import com.melrelio.figure.share.bean.ImageInfo;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.util.ColorUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Job 24: publishing from the main screen's publish entry to the detail screen of the new post. */
public class ImageEditEndActivityTest extends AppTestBase {

	@Test
	public void publishesTwoAnnotatedImagesWithKeywordsAndOpensTheirDetail() throws Exception {
		// Storage is reported as mounted before any screen starts, so the picking and editing
		// paths see usable external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginUser user = loginAs("张医生", "13800000001", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// 相册选图 → 编辑器替身 → 标注页：两个标注，空标注被拒绝
		main.findViewById(R.id.main_view_publish).performClick();
		// pickAndEdit uses the latest dialog, which is the image source dialog opened by the
		// publish click just before.
		AddViewActivity notes = pickAndEdit(main, picture("first.png", 300, 200));
		notes.findViewById(R.id.button_note).performClick();
		// Pressing publish on the note popup with no text is refused with a toast, and the popup
		// stays open.
		clickLatestPopup(R.id.note_addnote_popup_view_publish);
		assertEquals("注释内容不能为空！", ShadowToast.getTextOfLatestToast());
		// typeNote fills the same popup that stayed open after the refusal and asserts that it
		// closes.
		typeNote("骨折线");
		notes.findViewById(R.id.button_note).performClick();
		typeNote("内固定");
		notes.findViewById(R.id.image_edit_title_next).performClick();
		// The note screen's next button starts ImageEditEndActivity; the test builds that screen
		// from the captured Intent.
		Intent toEnd = shadowOf(notes).getNextStartedActivity();
		ImageEditEndActivity end = Robolectric.buildActivity(ImageEditEndActivity.class, toEnd).setup().get();
		ViewPager pager = (ViewPager) end.findViewById(R.id.image_edit_end_view_pager);
		// The end screen loads its first image asynchronously, so the test waits for one page.
		waitUntil("the first image", () -> pager.getAdapter().getCount() == 1);

		// 再添加一张图片，一个标注
		end.findViewById(R.id.image_edit_end_view_add_img).performClick();
		// No new end screen is built here: the same pager is expected to grow to two pages once
		// this note screen's next is pressed.
		AddViewActivity more = pickAndEdit(end, picture("second.png", 200, 300));
		more.findViewById(R.id.button_note).performClick();
		typeNote("病灶");
		more.findViewById(R.id.image_edit_title_next).performClick();
		waitUntil("the second image", () -> pager.getAdapter().getCount() == 2);

		// 关键词：一个科室，一个自定义（存到服务器）；描述
		end.findViewById(R.id.image_edit_end_view_add_keywords).performClick();
		waitUntil("the keyword panel", () -> popup() != null && popup().isShowing());
		View panel = popup().getContentView();
		ListView list = (ListView) panel.findViewById(R.id.keyword_add_popup_view_list);
		// populateItems lays out the list rows so that getChildAt returns real row views.
		shadowOf(list).populateItems();
		int bone = 2; // subjects.json: 骨科 GK
		// performItemClick takes the row view, its position and an id; both of the last two are
		// the row index here.
		list.performItemClick(list.getChildAt(bone), bone, bone);
		((EditText) panel.findViewById(R.id.keyword_add_popup_view_add_input)).setText("术后复查");
		panel.findViewById(R.id.keyword_add_popup_view_add_btn).performClick();
		// The custom keyword is saved to the server, so the test polls the label lookup by the
		// prefix 术后 until it lists the new keyword.
		waitUntil("the custom keyword on the server", () -> labels("术后").contains("术后复查"));
		((EditText) end.findViewById(R.id.image_edit_end_view_input)).setText("胫骨骨折术后");

		// 发布：第一次先确认上传提示
		end.findViewById(R.id.title_right_btn).performClick();
		// The first publish shows an upload prompt popup that must be confirmed before anything is
		// sent.
		clickLatestPopup(R.id.upload_prompt_pupup_ok);
		// peekNextStartedActivity leaves the Intent queued, so the following
		// getNextStartedActivity still returns it.
		waitUntil("the detail screen", () -> shadowOf(end).peekNextStartedActivity() != null);
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		Intent toDetail = shadowOf(end).getNextStartedActivity();
		// A missing extra would give 0, and the post lookup below would then fail.
		int id = toDetail.getIntExtra("id", 0);

		DetailInfo post = storedPost(id, "");
		assertEquals(user.Id, post.CreatorId);
		assertEquals("胫骨骨折术后", post.Description);
		assertEquals("GK", post.SubjectCode);
		// Labels joins the subject name and the custom keyword with a colon, subject first.
		assertEquals("骨科:术后复查", post.Labels);
		assertEquals(2, post.ImageDetails.size());
		// One image's annotations are joined with the separator $^#& in the order the notes were
		// added.
		assertEquals("骨折线$^#&内固定", post.ImageDetails.get(0).Annotation);
		// Size is width:height of the picked file, so the 300 x 200 PNG gives 300:200.
		assertEquals("300:200", post.ImageDetails.get(0).Size);
		// Each note's coordinate is x@y@1, and notes are joined by colons. The pattern allows
		// decimals, minus signs and exponent notation for x and y.
		assertTrue(post.ImageDetails.get(0).AnnotationCoordinate.matches("[0-9.E-]+@[0-9.E-]+@1:[0-9.E-]+@[0-9.E-]+@1"));
		assertEquals("200:300", post.ImageDetails.get(1).Size);
		assertEquals("病灶", post.ImageDetails.get(1).Annotation);

		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, toDetail).setup().get();
		View root = detail.getWindow().getDecorView();
		// The detail tags each note marker with its text, so all three notes across both images
		// must appear in the view tree.
		waitUntil("the notes on the images", () -> find(root, "骨折线") != null && find(root, "内固定") != null
				&& find(root, "病灶") != null);
	}

	@Test
	public void refusesBadKeywordsAndDescriptionsBeforeUploading() throws Exception {
		loginAs("李医生", "13800000002", "secret2");
		// Built without an Intent, the end screen starts with no images.
		ImageEditEndActivity end = Robolectric.buildActivity(ImageEditEndActivity.class).setup().get();
		end.findViewById(R.id.image_edit_end_view_add_keywords).performClick();
		waitUntil("the keyword panel", () -> popup() != null && popup().isShowing());
		View panel = popup().getContentView();
		EditText key = (EditText) panel.findViewById(R.id.keyword_add_popup_view_add_input);
		View add = panel.findViewById(R.id.keyword_add_popup_view_add_btn);
		// A one-character keyword is too short and a nine-character one too long, which leaves 2
		// to 8 characters accepted.
		key.setText("X");
		add.performClick();
		assertEquals("关键词最少需要输入2个字！", ShadowToast.getTextOfLatestToast());
		key.setText("一二三四五六七八九");
		add.performClick();
		assertEquals("关键词最大支持8个字！", ShadowToast.getTextOfLatestToast());
		key.setText("复查");
		add.performClick();
		// The first 复查 was accepted, so adding the same text again gives the duplicate toast.
		key.setText("复查");
		add.performClick();
		assertEquals("关键词重复，请重新输入！", ShadowToast.getTextOfLatestToast());

		// 只有自定义关键词：要求选科室
		EditText description = (EditText) end.findViewById(R.id.image_edit_end_view_input);
		description.setText("描述");
		end.findViewById(R.id.title_right_btn).performClick();
		// This first publish attempt shows the upload prompt, and only after OK is the missing
		// subject keyword reported.
		popup().getContentView().findViewById(R.id.upload_prompt_pupup_ok).performClick();
		assertEquals("请选择科室关键词", ShadowToast.getTextOfLatestToast());

		// 科室最多 3 个
		ListView list = (ListView) panel.findViewById(R.id.keyword_add_popup_view_list);
		shadowOf(list).populateItems();
		// Rows 0 to 3 are clicked; the fourth selection goes over the limit of three and is
		// refused.
		for (int i = 0; i < 4; i++) {
			list.performItemClick(list.getChildAt(i), i, i);
		}
		assertEquals("科室关键字最多只支持3个，如果需要继续添加，请试试自定义关键字", ShadowToast.getTextOfLatestToast());

		// A description of spaces only counts as empty, and the field is cleared to "".
		description.setText("   ");
		// The prompt was already confirmed once, so this publish goes straight to validation.
		end.findViewById(R.id.title_right_btn).performClick();
		assertEquals("请输入图片描述", ShadowToast.getTextOfLatestToast());
		assertEquals("", description.getText().toString());
		// new char[301] holds 301 '\0' characters, and replace turns them into 301 copies of 字,
		// one over the limit.
		description.setText(new String(new char[301]).replace('\0', '字'));
		end.findViewById(R.id.title_right_btn).performClick();
		assertEquals("描述不能超过300字", ShadowToast.getTextOfLatestToast());
		// None of the refused attempts may reach the server, so the image list stays empty.
		assertEquals("[]", http("GET", "api/Image/ImageList?pageIndex=1&pageSize=10&userId=", null));
	}

	@Test
	public void aPhotoTakenWhileThePublishScreenWasRecreatedGoesToTheEditor() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		loginAs("王医生", "13800000003", "secret3");
		// The controller is kept so that the same activity can be recreated later.
		ActivityController<ImageEditEndActivity> controller = Robolectric.buildActivity(ImageEditEndActivity.class).setup();
		controller.get().findViewById(R.id.image_edit_end_view_add_img).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.image_from_choose_dialog_camera).performClick();
		Intent capture = shadowOf(controller.get()).getNextStartedActivity();
		// Recreation replaces the activity instance, so the camera output Uri has to survive into
		// the new instance for the result to be handled.
		controller.recreate();
		// The result comes back with no data Intent, so the editor can only learn the photo from
		// the output Uri given to the camera.
		shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, null);
		Intent toEditor = shadowOf(controller.get()).getNextStartedActivity();
		// The editor must receive exactly the EXTRA_OUTPUT Uri that the capture Intent carried.
		assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), toEditor.getData());
	}

	@Test
	public void aPictureThatCannotBeReadIsTriedAgainThenReported() {
		// The file is never written, so the note screen is given a Uri to a missing picture.
		Intent intent = new Intent(app, AddViewActivity.class).setData(Uri.fromFile(new File(app.getCacheDir(), "gone.png")));
		Robolectric.buildActivity(AddViewActivity.class, intent).setup();
		waitUntil("the failure toast", () -> "图片获取失败！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** On a screen denser than the baseline the note markers keep the size of their icon. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void noteMarkersKeepTheirSizeOnADenseScreen() throws Exception {
		// A single blue note on a 300 x 200 picture is passed straight to the end screen in the
		// "info" extra.
		Note note = new Note();
		note.color = ColorUtil.NoteColor.Blue;
		note.note = "骨折线";
		ImageInfo info = new ImageInfo();
		info.url = picture("dense.png", 300, 200).getPath();
		info.width = 300;
		info.height = 200;
		info.notes = Collections.singletonList(note);
		ImageEditEndActivity end = Robolectric.buildActivity(ImageEditEndActivity.class,
				new Intent(app, ImageEditEndActivity.class).putExtra("info", info)).setup().get();
		View root = end.getWindow().getDecorView();
		waitUntil("the note marker", () -> find(root, "骨折线") != null);
		// decodeResource scales the icon for the xhdpi density, so the marker's layout width must
		// equal the scaled icon width.
		Bitmap icon = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_annotation_blue);
		assertEquals(icon.getWidth(), find(root, "骨折线").getLayoutParams().width);
	}

	private File picture(String name, int width, int height) throws Exception {
		// The bitmap is filled grey and written losslessly as PNG; writing the same name again
		// overwrites the earlier file in the cache directory.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		File file = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The image source dialog's album button, the chooser answered with the file, then the editor stand-in. */
	private AddViewActivity pickAndEdit(Activity from, File picture) {
		// This relies on the image source dialog being the most recently shown dialog.
		Dialog source = ShadowDialog.getLatestDialog();
		source.findViewById(R.id.image_from_choose_dialog_photo).performClick();
		Intent chooser = shadowOf(from).getNextStartedActivity();
		// The album is opened through a chooser, which is answered with the file's Uri as if a
		// gallery had returned it.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(from).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent toEditor = shadowOf(from).getNextStartedActivity();
		CmtFeatherActivity editor = Robolectric.buildActivity(CmtFeatherActivity.class, toEditor).setup().get();
		Intent toNotes = shadowOf(editor).getNextStartedActivity();
		AddViewActivity notes = Robolectric.buildActivity(AddViewActivity.class, toNotes).setup().get();
		View loading = notes.findViewById(R.id.note_view_image_loading_view);
		// The note screen decodes the picture asynchronously and hides its loading view when it is
		// done.
		waitUntil("the picture", () -> loading.getVisibility() == View.GONE);
		return notes;
	}

	private static PopupWindow popup() {
		// Returns the most recent popup the application has seen, which may already be closed;
		// callers check isShowing where that matters.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void typeNote(String text) {
		View popup = popup().getContentView();
		((EditText) popup.findViewById(R.id.note_addnote_popup_view_input)).setText(text);
		popup.findViewById(R.id.note_addnote_popup_view_publish).performClick();
		// A non-empty note is accepted and its popup closes.
		assertFalse(popup().isShowing());
	}

	private static void clickLatestPopup(int id) {
		PopupWindow popup = popup();
		// Failing here gives a clear assertion instead of a NullPointerException.
		assertNotNull(popup);
		popup.getContentView().findViewById(id).performClick();
	}

	private String labels(String key) {
		try {
			// The key is URL-encoded as UTF-8 because it is Chinese text in the path.
			return http("GET", "api/Label/GetLabelsByKey/" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "/15",
					null);
		} catch (Exception e) {
			// Checked exceptions are wrapped so the method can be used inside a waitUntil
			// condition.
			throw new AssertionError(e);
		}
	}

	/** A view in the tree whose tag is the note text (the note markers of ImagePagerAdapter). */
	private static View find(View view, Object tag) {
		// A depth-first search that returns the first view whose tag equals the text. Untagged
		// views never match because the comparison is made on the search value.
		if (tag.equals(view.getTag())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
