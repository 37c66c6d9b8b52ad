/*
 * EditText that forwards each selection or cursor change to one optional listener, after the
 * normal EditText handling.
 */
package com.melrelio.figure.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.melrelio.figure.share.interfaces.OnSelectionChangeListener;

public class DetailEditText extends EditText {

	private OnSelectionChangeListener mSelectionListener;

	public DetailEditText(Context context) {
		super(context);
	}

	public DetailEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetailEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setSelectionChangeListener(OnSelectionChangeListener listener) {
		mSelectionListener = listener;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		// The superclass runs first, so the listener sees the selection after EditText has
		// processed it.
		super.onSelectionChanged(selStart, selEnd);
		if (mSelectionListener != null) {
			mSelectionListener.onSelectionChange(selStart, selEnd);
		}
	}
}
