/*
 * Hooks into the image editor's save step: once the edited image is written to output, it opens
 * the annotation screen on that image instead of returning a result.
 */
package com.aviary.android.feather;

import android.content.Intent;
import android.net.Uri;

import com.aviary.android.feather.annotation.AddViewActivity;

/**
 * 图片编辑器：保存编辑后的图片后打开标注页（AddViewActivity）。
 * 带 "is_from_edit" 启动时（发布页再添加图片）原样传给标注页，标注结果经 IMAGE_EDIT 广播回到发布页；
 * 不带时标注页完成后打开发布页。
 */
public class CmtFeatherActivity extends FeatherActivity {

	@Override
	protected void onSaveCompleted(Uri output) {
		Intent intent = new Intent(this, AddViewActivity.class);
		intent.setData(output);
		// Forwards the flag unchanged, defaulting to false when the launching intent lacks it, so
		// the annotation screen knows which way to go afterwards.
		intent.putExtra("is_from_edit", getIntent().getBooleanExtra("is_from_edit", false));
		startActivity(intent);
	}
}
