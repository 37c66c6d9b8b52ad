/*
 * Popup menu placed relative to an anchor view or to the screen, according to one of seven gravity
 * constants. It extends PopupWindow but displays the menu in a second PopupWindow it owns, and
 * show and dismiss act on that inner window. Callers set a menu view and optionally gravity, title
 * height and margin, then call show. show runs preShow to size the window, computes the position
 * in getShowLocation, then displays the window.
 */
package com.melrelio.figure.share.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.melrelio.figure.share.R;

public class PopMenu extends PopupWindow
{

	public static final int LEFT = 0;

	public static final int CENTRE = 1;

	public static final int RIGHT = 2;

	public static final int RIGHT_CENTER = 3;
	
	public static final int LEFT_CENTER = 4;
	
	public static final int BUTTOM = 5;
	
	public static final int RIGHT_SCREEN = 6;

	private View root;

	private Drawable background = null;
	
	private int gravity = CENTRE;
	
	private int titleHeight = 0;
	
	private int margin = 0;

	protected final View anchor;

	protected final PopupWindow window;

	protected final WindowManager windowManager;

	private final Context context;
	
	private boolean mOutsideColose = true;

	public PopMenu(View anchor)
	{
		super(anchor);
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		this.window.setTouchInterceptor(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Outside touches are consumed whether or not they close the menu.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					if(mOutsideColose){
						PopMenu.this.window.dismiss();
					}
					return true;
				}
				return false;
			}
		});

		windowManager = (WindowManager) anchor.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		context = anchor.getContext();
	}
	
	/**
	 * 为true时，点击外区域可关闭
	 */
	public void setOutSideClose(boolean close){
		mOutsideColose = close;
	}

	public void setMenuView(View menuView)
	{
		this.root = menuView;
		setContentView(root);
	}
	
	public void setGravity(int gravity)
	{
		this.gravity = gravity;
	}
	
	public void setTitleHeight(int height)
	{
		this.titleHeight = height;
	}
	
	

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public void show()
	{
		// Without a menu view nothing is shown and no error is raised, unlike a direct preShow
		// call.
		if (root != null)
		{
			this.preShow();
			root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Starts as {0,0}, so a gravity value that getShowLocation does not match is shown at
			// the top-left corner.
			int[] location = new int[2];
			this.getShowLocation(location);

			int xPos = location[0];
			int yPos = location[1];
			
			// Runs after preShow has set WRAP_CONTENT, so this half-screen width is the one that
			// applies.
			if (gravity == RIGHT_SCREEN)
			{
				int screenWidth = windowManager.getDefaultDisplay().getWidth();
				window.setWidth(screenWidth / 2);
			}
			
			if (gravity == BUTTOM)
			{
				window.setAnimationStyle(R.style.AnimationPreview);
				// For BUTTOM both offsets are 0, so the menu sits flush with the screen bottom.
				window.showAtLocation(anchor, Gravity.BOTTOM, xPos, yPos);
			}else if(gravity == RIGHT_SCREEN){
				window.setAnimationStyle(R.style.animation_right);
				window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
			}else
			{
				window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
			}
		}
	}

	@Override
	public void dismiss()
	{
		// Only the inner window is dismissed; the PopupWindow this class extends is left
		// untouched.
		if (window.isShowing())
			window.dismiss();
	}

	protected void preShow()
	{
		if (root == null)
		{
			throw new IllegalStateException("需要为弹窗设置布局");
		}
		if (background == null)
			window.setBackgroundDrawable(new BitmapDrawable());
		else
			window.setBackgroundDrawable(this.background);

		if (this.gravity == BUTTOM)
		{
			window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		} else
		{
			window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		if (this.gravity == RIGHT_SCREEN)
		{
			window.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		} else
		{
			window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);

		window.setContentView(root);

	}

	private void getShowLocation(int[] location)
	{

		int[] anchorLocation = new int[2];

		anchor.getLocationOnScreen(anchorLocation);

		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		root.measure(screenWidth, screenHeight);

		int rootWidth = root.getMeasuredWidth();

		int rootHeight = root.getMeasuredHeight();

		// Example: a 1080x1920 screen, a 400x600 menu and titleHeight 50 give x = (1080-400)/2 =
		// 340 and y = (1920-600)/2+50 = 710.
		if (this.gravity == CENTRE)
		{
			location[0] = (screenWidth - rootWidth) / 2;
			location[1] = (screenHeight - rootHeight) / 2 + titleHeight;
		} else if (this.gravity == LEFT)
		{

			// Left edges are aligned unless the menu would pass the right edge. For example,
			// anchor at x 900 and 100 wide, menu 300 wide, screen 1080: 1200 > 1080, so x =
			// 900+100-300 = 700 and the right edges align instead.
			if (anchorLocation[0] + rootWidth > screenWidth)
			{
				location[0] = anchorLocation[0] + anchor.getWidth() - rootWidth;
			} else
			{
				location[0] = anchorLocation[0];
			}

			location[1] = anchorLocation[1] + anchor.getHeight() + titleHeight;

		} else if (this.gravity == RIGHT)
		{

			// Mirror of LEFT: right edges align, falling back to the anchor's left edge when the
			// menu would start off the left of the screen.
			if (anchorLocation[0] + anchor.getWidth() - rootWidth < 0)
			{
				location[0] = anchorLocation[0];
			} else
			{
				location[0] = anchorLocation[0] + anchor.getWidth() - rootWidth;
			}

			location[1] = anchorLocation[1] + anchor.getHeight() + titleHeight;

		} else if (this.gravity == RIGHT_CENTER)
		{

			// The menu's right edge goes at the anchor's midpoint plus margin. For example, anchor
			// x 500 and width 100, menu 300, margin 10: 500+50-300 = 250 is not negative, so x =
			// 500+100-300-50+10 = 260.
			if (anchorLocation[0] + anchor.getWidth() / 2 - rootWidth < 0)
			{
				location[0] = anchorLocation[0] + anchor.getWidth() / 2 - margin;
			} else
			{
				location[0] = anchorLocation[0] + anchor.getWidth() - rootWidth
						- anchor.getWidth() / 2 + margin;
			}

			location[1] = anchorLocation[1] + anchor.getHeight() + titleHeight;

		} else if (this.gravity == LEFT_CENTER)
		{
			// The menu's left edge goes at the anchor's midpoint minus margin, switching to the
			// RIGHT_CENTER placement when it would pass the right screen edge.
			if (anchorLocation[0] + anchor.getWidth() / 2 + rootWidth > screenWidth)
			{
				location[0] = anchorLocation[0] + anchor.getWidth() - rootWidth
						- anchor.getWidth() / 2 + margin;
			} else
			{
				location[0] = anchorLocation[0] + anchor.getWidth() / 2 - margin;
			}

			location[1] = anchorLocation[1] + anchor.getHeight() + titleHeight;

		} else if (this.gravity == BUTTOM)
		{
			location[0] = 0;
			location[1] = 0;
		} else if(gravity == RIGHT_SCREEN)
		{
			// Right-aligned to the screen at the top; show then widens the window to half the
			// screen.
			location[0] = screenWidth - rootWidth;
			location[1] = 0;
		}
	}

}
