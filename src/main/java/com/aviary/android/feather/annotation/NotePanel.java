/*
 * Builds the annotation editing surface: a centered container sized to the bitmap's aspect ratio,
 * holding the image and any number of pins. getContentView must run before onCreate, which hands
 * the bitmap to the container's measure pass. loadSticker adds pins and onApplyAll reads them back
 * as Note values. The container lays pins out from their stored fractions, so their positions hold
 * at any display size.
 */
package com.aviary.android.feather.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aviary.android.feather.library.content.ToolEntry;
import com.aviary.android.feather.library.services.IAviaryController;
import com.melrelio.figure.share.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 标注面板：显示图片，并在图片上添加、移动、编辑标注（NoteDrawableHighlightView）。
 * 图片按比例缩放后居中显示；标注放在与图片显示区域同样大小的视图里，
 * 位置按左上角占显示图片宽、高的比例摆放，与 ImagePagerAdapter/ImageShowPagerAdapter 显示标注的方式一致。
 */
public class NotePanel {

	private Context mContext;
	private PictureView mPicture;
	private ImageView mImageView;
	private Bitmap mBitmap;
	/**
	 * Pins in insertion order; this list, not the container's children, drives measuring, layout,
	 * reset and export.
	 */
	private List<NoteDrawableHighlightView> mNotes = new ArrayList<NoteDrawableHighlightView>();
	private NoteDrawableHighlightView.OnNoteClickListener mListener;

	public NotePanel(IAviaryController controller, ToolEntry entry) {
		mContext = controller.getBaseActivity();
	}

	public void setOnNoteClickListener(NoteDrawableHighlightView.OnNoteClickListener listener) {
		mListener = listener;
	}

	public View getContentView(LayoutInflater inflater) {
		FrameLayout root = new FrameLayout(mContext);
		mPicture = new PictureView(mContext);
		mImageView = new ImageView(mContext);
		// Stretching to fill does not distort, because the container already has the bitmap's
		// aspect ratio.
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mPicture.addView(mImageView);
		root.addView(mPicture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return root;
	}

	/**
	 * 装载图片。
	 */
	public void onCreate(Bitmap bitmap, Bundle options) {
		mBitmap = bitmap;
		mImageView.setImageBitmap(bitmap);
		mPicture.requestLayout();
	}

	/**
	 * 开始标注。图片装载后即可添加标注，这里没有别的准备工作。
	 */
	public void onActivate() {
	}

	/**
	 * 在图片中央添加一个新标注并返回它。
	 */
	public NoteDrawableHighlightView loadSticker() {
		NoteDrawableHighlightView note = new NoteDrawableHighlightView(mContext, ColorUtil.NoteColor.Blue);
		note.setOnNoteClickListener(mListener);
		mNotes.add(note);
		// The pin is added to the container before setPosition, which reads its parent.
		mPicture.addView(note);
		float left = 0.5f;
		float top = 0.5f;
		// Before the container has a size, the pin's top-left goes at the center; once laid out,
		// half the icon's size is subtracted, e.g. a 40px icon in a 400px container gives 0.5 -
		// 20/400 = 0.45.
		if (mPicture.getWidth() > 0 && mPicture.getHeight() > 0) {
			left -= note.getDrawable().getIntrinsicWidth() / 2f / mPicture.getWidth();
			top -= note.getDrawable().getIntrinsicHeight() / 2f / mPicture.getHeight();
		}
		note.setPosition(left, top);
		return note;
	}

	/**
	 * 重置：去掉所有标注（图片本身不会被修改）。
	 */
	public void resetBitmap() {
		for (NoteDrawableHighlightView note : mNotes) {
			mPicture.removeView(note);
		}
		mNotes.clear();
	}

	/**
	 * 收集所有标注；没有标注时返回 null。
	 */
	public List<Note> onApplyAll() {
		// Returns null, not an empty list, when there are no pins; callers must check for it.
		if (mNotes.isEmpty()) {
			return null;
		}
		List<Note> notes = new ArrayList<Note>();
		for (NoteDrawableHighlightView view : mNotes) {
			Note note = new Note();
			note.note = view.getNote();
			note.color = view.getColor();
			// Reads the package-private fractions directly; they are the same values the container
			// lays pins out from.
			note.leftProportion = view.leftProportion;
			note.topProportion = view.topProportion;
			notes.add(note);
		}
		return notes;
	}

	/**
	 * 图片的显示区域：按图片宽高比缩放到可用空间内，子视图中图片铺满，标注按比例摆放。
	 */
	private class PictureView extends ViewGroup {

		PictureView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			if (mBitmap != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
				// The smaller ratio makes the image fit both ways; e.g. a 1000x500 bitmap in
				// 800x800 gives scale 0.8 and an 800x400 area.
				float scale = Math.min(width * 1f / mBitmap.getWidth(), height * 1f / mBitmap.getHeight());
				width = Math.round(mBitmap.getWidth() * scale);
				height = Math.round(mBitmap.getHeight() * scale);
			}
			setMeasuredDimension(width, height);
			mImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			for (NoteDrawableHighlightView note : mNotes) {
				// Pins are measured without constraints so they keep their icon's own size.
				note.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			int height = b - t;
			mImageView.layout(0, 0, width, height);
			for (NoteDrawableHighlightView note : mNotes) {
				// Fraction times area size, truncated to an int; e.g. 0.45 of 800 places the pin
				// at x 360.
				int left = (int) (width * note.leftProportion);
				int top = (int) (height * note.topProportion);
				note.layout(left, top, left + note.getMeasuredWidth(), top + note.getMeasuredHeight());
			}
		}
	}
}
