package com.melnoro.tonghua.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Side-menu container: child 0 is the menu, child 1 the current page lying over it. Opening
 * slides the page to the right so the menu shows, with a strip of the page left visible; a tap
 * on that strip closes the menu again. Screen state 0 means closed, 1 open.
 */
public class FlipperLayout extends FrameLayout {

	public static final int SCREEN_STATE_CLOSE = 0;
	public static final int SCREEN_STATE_OPEN = 1;
	private static final int DURATION = 250;

	private int mScreenState = SCREEN_STATE_CLOSE;

	public interface OnOpenListener {
		void open();
	}

	public FlipperLayout(Context context) {
		super(context);
	}

	private View getContent() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	/** The page moves by four fifths of the width, e.g. 864 px on a 1080 px screen. */
	private int getMenuWidth() {
		return getWidth() * 4 / 5;
	}

	public void open() {
		View content = getContent();
		if (content == null) {
			return;
		}
		mScreenState = SCREEN_STATE_OPEN;
		content.animate().translationX(getMenuWidth()).setDuration(DURATION);
	}

	public void close() {
		mScreenState = SCREEN_STATE_CLOSE;
		View content = getContent();
		if (content != null) {
			content.animate().translationX(0).setDuration(DURATION);
		}
	}

	/** Puts page in place of the current page, then closes the menu. */
	public void close(View page) {
		View content = getContent();
		if (content != page) {
			float x = 0;
			if (content != null) {
				x = content.getTranslationX();
				content.animate().cancel();
				content.setTranslationX(0);
				removeView(content);
			}
			page.setTranslationX(x);
			addView(page);
		}
		close();
	}

	public int getScreenState() {
		return mScreenState;
	}

	public int getmScreenState() {
		return mScreenState;
	}

	private boolean onContentStrip(MotionEvent ev) {
		View content = getContent();
		return content != null
				&& ev.getX() >= content.getLeft() + content.getTranslationX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mScreenState == SCREEN_STATE_OPEN && onContentStrip(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mScreenState == SCREEN_STATE_OPEN && onContentStrip(ev)) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				close();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
