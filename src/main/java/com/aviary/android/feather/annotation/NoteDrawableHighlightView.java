/*
 * Shows one annotation pin over a picture and turns touches on it into three gestures. A tap
 * reports the pin to its listener, a long press moves it to the next color, and a drag past the
 * touch slop moves the pin. Its position is held in leftProportion and topProportion, which are
 * fractions of the parent's size. setPosition clamps them and then asks the parent to lay out
 * again, and the parent places the pin from them.
 */
package com.aviary.android.feather.annotation;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.melrelio.figure.share.util.ColorUtil;

/**
 * 图片上的一个标注：显示对应颜色的标注图钉。单击时通知 OnNoteClickListener（编辑文字），
 * 长按换下一个颜色，拖动可移动位置（不超出图片）。
 * 位置以左上角占图片宽、高的比例保存，由 NotePanel 按比例摆放。
 */
public class NoteDrawableHighlightView extends ImageView {

	public interface OnNoteClickListener {
		void onNote(NoteDrawableHighlightView note);
	}

	private String mNote = "";
	private ColorUtil.NoteColor mColor;
	float leftProportion;
	float topProportion;

	private OnNoteClickListener mListener;
	/**
	 * System touch slop in pixels; the sum of the absolute x and y movement must exceed it before
	 * a gesture becomes a drag.
	 */
	private final int mTouchSlop;
	/**
	 * Raw screen coordinates and the proportions captured at ACTION_DOWN; every move is computed
	 * from these rather than from the previous move, so rounding never accumulates.
	 */
	private float mDownX, mDownY, mDownLeft, mDownTop;
	private boolean mIsDragging;

	public NoteDrawableHighlightView(Context context, ColorUtil.NoteColor color) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setColor(color);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onNote(NoteDrawableHighlightView.this);
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setColor(ColorUtil.nextColor(mColor));
				return true;
			}
		});
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		mNote = note;
	}

	ColorUtil.NoteColor getColor() {
		return mColor;
	}

	/**
	 * Keeps the stored color and the displayed icon in step; the long-press handler relies on this
	 * to cycle colors.
	 */
	void setColor(ColorUtil.NoteColor color) {
		mColor = color;
		setImageResource(ColorUtil.getAnnotationIconIDWithNoteColor(color));
	}

	void setOnNoteClickListener(OnNoteClickListener listener) {
		mListener = listener;
	}

	/**
	 * 把位置限制在图片内：标注整个留在父视图（图片区域）里。
	 */
	void setPosition(float left, float top) {
		View parent = (View) getParent();
		// 父视图还没有布局时（刚添加）不限制
		if (parent.getWidth() > 0 && parent.getHeight() > 0) {
			// Largest left fraction that keeps the whole pin inside; e.g. a 40px pin in a 400px
			// parent gives 1 - 0.1 = 0.9. It is floored at 0 when the pin is wider than the
			// parent.
			float maxLeft = Math.max(0, 1f - getWidth() * 1f / parent.getWidth());
			float maxTop = Math.max(0, 1f - getHeight() * 1f / parent.getHeight());
			left = Math.min(Math.max(left, 0), maxLeft);
			top = Math.min(Math.max(top, 0), maxTop);
		}
		leftProportion = left;
		topProportion = top;
		// The parent positions pins from the proportions, so it must lay out again for the move to
		// appear.
		parent.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View parent = (View) getParent();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mDownLeft = leftProportion;
			mDownTop = topProportion;
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - mDownX;
			float dy = event.getRawY() - mDownY;
			if (!mIsDragging && Math.abs(dx) + Math.abs(dy) > mTouchSlop) {
				// 开始拖动：取消单击和长按
				mIsDragging = true;
				// A copy of the event turned into ACTION_CANCEL is passed to the base view so it
				// drops its pending press and long press; without it, lifting the finger after a
				// drag would still count as a tap.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mIsDragging) {
				// Pixel delta over parent size gives the change in fraction; e.g. dx of 50 on a
				// 500px-wide parent adds 0.1 to the starting left.
				setPosition(mDownLeft + dx / parent.getWidth(), mDownTop + dy / parent.getHeight());
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Consuming the up event after a drag keeps the base view from treating it as a click.
			if (mIsDragging) {
				mIsDragging = false;
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
