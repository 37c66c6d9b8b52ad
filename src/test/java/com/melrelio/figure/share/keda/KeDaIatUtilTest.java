/*
 * Runs voice input from settings to text. With the debug voice flag saved, the voice row in
 * SettingsActivity is shown and opens IatSettings. There the language is set to en_us through its
 * list dialog and iat_show is switched off, both checked in the keda_setting preferences.
 * ImageEditEndActivity's voice button then starts dictation: the recognizer's prompt dialog is
 * filled in, an empty entry gives the no-speech error toast, and a real entry is appended to the
 * description. clickPreference and indexOf fail the test with AssertionError when their target is
 * missing, while find returns null.
 */
package com.melrelio.figure.share.keda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.melrelio.figure.share.AppTestBase;
import com.melrelio.figure.share.R;
import com.melrelio.figure.share.activity.IatSettings;
import com.melrelio.figure.share.activity.ImageEditEndActivity;
import com.melrelio.figure.share.activity.SettingsActivity;
import com.melrelio.figure.share.util.Cache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 25: the voice settings (debug voice flag on) and voice input into the publish description. */
public class KeDaIatUtilTest extends AppTestBase {

	@Test
	public void settingsChosenInIatSettingsDriveVoiceInputIntoTheDescription() throws Exception {
		loginAs("王医生", "13800000003", "secret3");
		// Saved before SettingsActivity is built, so the activity sees the flag when it is
		// created. The next assertion expects the voice row to be visible.
		Cache.saveDebugVoice(app, true);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View voiceRow = settings.findViewById(R.id.settings_view_voice_settings);
		assertTrue(voiceRow.isShown());
		voiceRow.performClick();
		Intent toIat = shadowOf(settings).getNextStartedActivity();
		IatSettings iat = Robolectric.buildActivity(IatSettings.class, toIat).setup().get();
		// The adapter appears only after the preferences load. populateItems then makes the list
		// create its row views, so getChildAt in clickPreference has rows to click.
		waitUntil("the voice settings", () -> iat.getListView().getAdapter() != null);
		ListView list = iat.getListView();
		shadowOf(list).populateItems();
		clickPreference(list, "iat_language_preference");
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil("the language list", () -> languages.getWindow().getDecorView().isAttachedToWindow());
		// The item is picked by its position in the values array, which assumes the dialog lists
		// the languages in that same order.
		shadowOf(languages).clickOnItem(indexOf(app.getResources().getStringArray(R.array.iat_language_values), "en_us"));
		SharedPreferences stored = app.getSharedPreferences("keda_setting", 0);
		waitUntil("the language saved", () -> "en_us".equals(stored.getString("iat_language_preference", null)));
		clickPreference(list, "iat_show");
		// getBoolean defaults to true, so this passes only if the click really stored false, not
		// when the key is missing.
		assertFalse(stored.getBoolean("iat_show", true));

		// 发布页：不显示听写界面时由识别器（替身的输入框代替麦克风）听写，结果接在描述后面
		ImageEditEndActivity end = Robolectric.buildActivity(ImageEditEndActivity.class).setup().get();
		EditText description = (EditText) end.findViewById(R.id.image_edit_end_view_input);
		description.setText("左腿");
		end.findViewById(R.id.image_edit_end_view_add_voic).performClick();
		assertEquals("请开始说话…", ShadowToast.getTextOfLatestToast());
		speak("");
		// An empty entry makes the dialog report SpeechError 20007. getPlainDescription(true)
		// appends the code to the description: "未检测到语音" followed by "(错误码:20007)".
		assertEquals("未检测到语音(错误码:20007)", ShadowToast.getTextOfLatestToast());
		// The failed attempt closed its dialog, so the button is pressed again. startListening
		// cancels any old prompt and shows a new one whose input is cleared.
		end.findViewById(R.id.image_edit_end_view_add_voic).performClick();
		speak("胫骨骨折");
		// On 确定 the recognizer calls onEndOfSpeech before onResult, so the end toast is the latest
		// one, and the result words are joined after the existing 左腿.
		assertEquals("结束说话", ShadowToast.getTextOfLatestToast());
		assertEquals("左腿胫骨骨折", description.getText().toString());
	}

	/**
	 * Finds the row by preference key and clicks it through performItemClick with its view,
	 * position and id. getChildAt(i) relies on populateItems having created a view for every row.
	 */
	private static void clickPreference(ListView list, String key) {
		for (int i = 0; i < list.getCount(); i++) {
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/**
	 * Throws instead of returning -1, so a renamed array value fails here rather than clicking the
	 * wrong item.
	 */
	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		throw new AssertionError("no value " + value);
	}

	/** The speech stand-in's prompt stands in for the microphone: type the words, press 确定. */
	private static void speak(String words) {
		// The latest dialog is the recognizer's prompt, because the voice button click was the
		// last thing to show one.
		Dialog prompt = ShadowDialog.getLatestDialog();
		View root = prompt.getWindow().getDecorView();
		((EditText) find(root, EditText.class, null)).setText(words);
		find(root, Button.class, "确定").performClick();
	}

	/**
	 * Depth-first search that returns the first match, or null. A non-null text is compared after
	 * a cast to Button, so text may be given only when type is Button or a subclass.
	 */
	private static View find(View view, Class<?> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
