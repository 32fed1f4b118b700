/*
 * Inflates a layout holding an image and back and save buttons, and loads an image URL into that
 * image on request.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;

/**
 * 图片全屏伸缩展示view
 * 
 */
public class VPScaleImageView extends BaseView{
	
	private Button backBtn;
	private Button saveBtn;
	private FitImageView img;
	
	public VPScaleImageView(Context context) {
		super(context);
		setContentView(R.layout.vp_scale_image_view);	
		setupView();
	}
	public VPScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContentView(R.layout.vp_scale_image_view);
		setupView();
	}

	private void setupView() {
		img = (FitImageView) findViewById(R.id.vp_scale_img);
		backBtn = (Button) findViewById(R.id.vp_back_btn);
		saveBtn = (Button) findViewById(R.id.vp_save_btn);
	}

	/**
	 * Uses BaseView's ajaxImage, which this class does not override, unlike UserPageItemView.
	 */
	public void ajax(String url){
		ajaxImage(img, url);
	}
	
}
