/*
 * Shows a full-width intro picture with a button on top that opens LoginActivity. The picture is
 * scaled by the screen width divided by the bitmap width. The button's size and bottom margin
 * start as dp values and are multiplied by that same ratio, so the button stays at the same spot
 * over the scaled picture on any screen.
 */
package com.melnoro.tonghua.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.util.DensityUtil;

public class EducationActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	private ImageButton btn;
	private ImageView img;
	
	/**
	 * These dp sizes are converted to pixels when the activity is constructed, and init then
	 * multiplies them by the picture's scale ratio.
	 */
	private float btnWidth = DensityUtil.dip2px(275.0f);
	private float btnHeight = DensityUtil.dip2px(52.5f);
	private float btnmarginBottom = DensityUtil.dip2px(80.5f);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.education_activity);
		init();
	}

	private void init() {
		
		int imgWidth = DensityUtil.getScreenWidth();
		DensityUtil.getScreenHeight();
		
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.education_pic);
		int bmpHeight = bmp.getHeight();
		int bmpWidth = bmp.getWidth();
		Matrix matrix = new Matrix();
		// scale the picture to fill the screen width
		float scaleRadio = (float)imgWidth/(float)bmpWidth;
		matrix.postScale(scaleRadio, scaleRadio);
		
		img = (ImageView) findViewById(R.id.img);
		btn = (ImageButton) findViewById(R.id.edua_btn);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int)(btnWidth*scaleRadio), (int)(btnHeight*scaleRadio));
		params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		params.bottomMargin = (int)(btnmarginBottom*scaleRadio);
		
		btn.setLayoutParams(params);

		
		// With ScaleType.MATRIX, the already scaled bitmap is drawn at its own size from the
		// top-left. No further fitting is applied, so the picture keeps the ratio the button was
		// sized with.
		img.setScaleType(ImageView.ScaleType.MATRIX);
		Bitmap bmpNew = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight,matrix, true);
		img.setImageBitmap(bmpNew);

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EducationActivity.this.openActivity(LoginActivity.class);
			}
		});

	}

	@Override
	public void onPageScrollStateChanged(int index) {
	}

	@Override
	public void onPageScrolled(int index, float value, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
	}
}
