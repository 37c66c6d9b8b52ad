/*
 * Clips the image to a circle centred in the view before the normal drawing, and rebuilds the path
 * on every draw so the circle follows size changes.
 */
package com.melrelio.figure.share.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：把图片裁成以视图中心为圆心、短边为直径的圆来绘制。
 */
public class CircularImage extends ImageView {

	private final Path mClipPath = new Path();

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mClipPath.reset();
		// The radius is the smaller half-size: a 200 x 100 view gives centre (100, 50) and radius
		// 50.
		mClipPath.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
