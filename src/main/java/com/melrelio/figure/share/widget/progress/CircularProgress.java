/*
 * An indeterminate spinner in the default ProgressBar style, adding nothing but the layout
 * constructor.
 */
package com.melrelio.figure.share.widget.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 不定进度的圆形加载圈（系统默认样式的 ProgressBar）
 */
public class CircularProgress extends ProgressBar {

	public CircularProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
