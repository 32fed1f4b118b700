package com.melnoro.tonghua.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width by a given ratio. The owner binds the picture's
 * size, starts the image load, and is then told through OnAutoFitReadyListener once the view has
 * a width, so it can call fitImage(height / width).
 */
public class FitImageView extends ImageView {

	private OnAutoFitReadyListener mListener;
	/** Set once an image is put in after the listener was registered. */
	private boolean mImageSet;
	private float mRatio;

	private final Runnable mNotify = new Runnable() {
		@Override
		public void run() {
			if (mListener != null) {
				mListener.onAutoFitReady();
			}
		}
	};

	public interface OnAutoFitReadyListener {
		void onAutoFitReady();
	}

	public FitImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnAutoFitReadyListener(OnAutoFitReadyListener listener) {
		mListener = listener;
		mImageSet = false;
	}

	public void removeOnAutoFitReadyListener() {
		mListener = null;
		removeCallbacks(mNotify);
	}

	/**
	 * Makes the height ratio times the width, e.g. 1.5 on a 400 px wide view gives 600 px. A ratio
	 * that is NaN, infinite or not positive (a missing size) leaves the view as it is.
	 */
	public void fitImage(float ratio) {
		if (Float.isNaN(ratio) || Float.isInfinite(ratio) || ratio <= 0) {
			return;
		}
		mRatio = ratio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mRatio > 0) {
			int width = getMeasuredWidth();
			setMeasuredDimension(width, (int) (width * mRatio));
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		onImageSet();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		onImageSet();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		notifyIfReady();
	}

	private void onImageSet() {
		// The ImageView constructor sets the XML drawable before this class's fields exist.
		if (mListener != null) {
			mImageSet = true;
			notifyIfReady();
		}
	}

	/** Posted, so the owner finishes binding before it reads the picture's size. */
	private void notifyIfReady() {
		if (mListener != null && mImageSet && getWidth() > 0) {
			removeCallbacks(mNotify);
			post(mNotify);
		}
	}
}
