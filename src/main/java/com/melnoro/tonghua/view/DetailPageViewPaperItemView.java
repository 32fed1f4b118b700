/*
 * One page of the image pager on the detail screen: it loads an image from the JSON "src" field,
 * and tapping it opens ScaleImageViewActivity. ajaxData sets the position and loads the image,
 * while setHref supplies the href separately. Both should be called before a tap so the intent
 * carries real values.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.ScaleImageViewActivity;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.util.JSONUtil;

import org.json.JSONObject;

//详情页中的viewpager内部的布局类
public class DetailPageViewPaperItemView extends BaseView implements
		FitImageView.OnAutoFitReadyListener {
	private String TAG = "DetailPageViewPaperItemView";// 调试用标签
	/**
	 * Passed to ScaleImageViewActivity as the "position" extra.
	 */
	private int position;// viewpager指定位置
	private ImageView pic;// 显示图片
	/**
	 * 传递给ScaleImageViewActivity的href
	 */
	private String href;

	public DetailPageViewPaperItemView(Context context) {
		super(context);
		setupViews();
	}

	public DetailPageViewPaperItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.detailpage_viewpager_item_view);
		pic = (ImageView) findViewById(R.id.detailpage_viewpager_scale_img);
		pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoScaleImageActivity();
			}
		});
	}

	/**
	 * Stores the page index for the intent, then loads the image into pic through the BaseView
	 * helper.
	 */
	public void ajaxData(JSONObject jsonObject, int position) {
		this.position = position;
		String imgPath = JSONUtil.getString(jsonObject, "src");
		ajaxImage(pic, imgPath);
	}

	/**
	 * The FitImageView ready callback is implemented but does nothing here.
	 */
	@Override
	public void onAutoFitReady() {
	}

	/**
	 * @Title: gotoScaleImageActivity
	 * @Description: 跳转到ScaleImageViewActivity中
	 * @return void
	 */
	public void gotoScaleImageActivity() {
		Intent intent = new Intent(mContext, ScaleImageViewActivity.class);
		intent.putExtra("position", position);
		// If setHref was never called, the intent carries a null "href".
		intent.putExtra("href", href);
		mActivity.startActivity(intent);
	}

	/**
	 * @Title: setHref
	 * @Description: 设置href
	 * @param href
	 * @return void
	 */
	public void setHref(String href) {
		this.href = href;
	}
}
