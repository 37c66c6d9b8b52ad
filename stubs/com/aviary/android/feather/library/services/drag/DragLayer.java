// 替身：代替 Aviary SDK 的 com.aviary.android.feather.library.services.drag.DragLayer（拖放层视图，代码里只用到类型）。
package com.aviary.android.feather.library.services.drag;

public class DragLayer {
}
