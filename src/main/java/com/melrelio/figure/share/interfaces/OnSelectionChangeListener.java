/*
 * Callback that reports an input field's new selection start and end offsets.
 */
package com.melrelio.figure.share.interfaces;

/**
 * 输入框选中范围变化监听器
 */
public interface OnSelectionChangeListener {
    void onSelectionChange(int selStart, int selEnd);
}
