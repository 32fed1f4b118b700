/*
 * Shows the image paths passed in the intent as swipeable pages, with a row of dot indicators that
 * marks the current page. setupViews builds one dot per path and then gives the same list to the
 * adapter, so dot i always matches page i. onPageSelected moves the highlight from the dot at
 * oldPos to the new page's dot. The back button in the title bar closes the screen.
 */
package com.melnoro.tonghua.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.EducationAndDelectAdapter;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.ui.ToptitleView;

import java.util.ArrayList;

public class PublishPicBrowerActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener,ToptitleView.OnTitleViewClickListenr{
	private ViewPager viewPager;
	private EducationAndDelectAdapter adapter;
	private ToptitleView toptitleView;
	private LinearLayout dotsContainer;
	/**
	 * Index of the dot that is highlighted now; it starts at 0 to match the first dot, which is
	 * focused when the dots are created.
	 */
	private int oldPos;
	/**
	 * Never read or written in this class.
	 */
	private int posetion;
	private ArrayList<String> imgUrls = new ArrayList<String>();
	private ArrayList<String> selectedDataList = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mul_pic_brower);
		setupViews();
	}
	
	private void setupViews(){
		toptitleView = (ToptitleView)findViewById(R.id.mul_pic_brower_top_title);
		toptitleView.hideRightMenu();
		toptitleView.hideTopTilteImage();
		toptitleView.setLeftMenuResource(R.drawable.ic_back_selector);
		toptitleView.setOnTitleViewClickListener(this);
		viewPager = (ViewPager)findViewById(R.id.publish_mul_page_viewpager);
		dotsContainer = (LinearLayout) findViewById(R.id.publish_mul_page_dots_container);
		adapter = new EducationAndDelectAdapter(this);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		//通过Intent传入的图片集合数据
		selectedDataList = (ArrayList<String>) getIntent().getExtras().getSerializable("dataList");
		// One 10x10 dot per path, each with 5 px margins on both sides; only index 0 starts
		// focused because the pager opens on page 0.
		for (int i = 0; i < selectedDataList.size(); i++){
			ImageView dot = new ImageView(this);
			dot.setLayoutParams(new FrameLayout.LayoutParams(10, 10));
			if (i == 0){
				dot.setBackgroundResource(R.drawable.dot_focus);
			} else {
				dot.setBackgroundResource(R.drawable.dot_normal);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			dotsContainer.addView(dot, layoutParams);
		}
		// The adapter gets the same list the dots were built from, which keeps the page count and
		// the dot count equal.
		adapter.setData(selectedDataList);
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Example: a swipe from page 0 to page 2 focuses dot 2, resets dot 0 and leaves oldPos at
		// 2 for the next swipe.
		dotsContainer.getChildAt(position).setBackgroundResource(R.drawable.dot_focus);
		dotsContainer.getChildAt(oldPos).setBackgroundResource(R.drawable.dot_normal);
		oldPos = position;
	}

	@Override
	public void onLeftBtnClck() {
		finish();
	}

	@Override
	public void onRightBtnClick() {
		
	}
}
