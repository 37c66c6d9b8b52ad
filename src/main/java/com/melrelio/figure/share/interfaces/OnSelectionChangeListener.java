package com.melrelio.figure.share.interfaces;

/**
 * 选择产品高度变化监听器
 */
public interface OnSelectionChangeListener {
    void onSelectionChange(int position, int visibheight);
}
