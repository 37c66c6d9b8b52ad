// 替身：代替 Aviary SDK 的 com.aviary.android.feather.library.services.IAviaryController（编辑面板的宿主接口），
// 只含 AddViewActivity 实现的 10 个方法。
package com.aviary.android.feather.library.services;

import android.app.Activity;
import android.graphics.Matrix;

import com.aviary.android.feather.library.content.ToolEntry;
import com.aviary.android.feather.library.services.drag.DragLayer;

public interface IAviaryController {

	void cancel();

	ToolEntry getActiveTool();

	Activity getBaseActivity();

	Matrix getCurrentImageViewMatrix();

	DragLayer getDragLayer();

	<T> T getService(Class<T> serviceClass);

	void restoreToolbarTitle();

	void setPanelApplyStatusEnabled(boolean enabled);

	void setToolbarTitle(int resId);

	void setToolbarTitle(CharSequence text);
}
