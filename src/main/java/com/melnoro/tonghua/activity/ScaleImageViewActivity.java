/*
 * Full-screen image viewer loaded from a JSON resource at the intent's href. ajaxData fetches it
 * with the login token as a cookie. When type is "item" it shows the single raw_image; for any
 * other type it shows every entry of book_raw_image with one dot per page and opens at the
 * intent's position. The fetched type and _id start a timed analytics event in the callback, and
 * onDestroy ends it. The save button copies the current page's cached file into the save folder,
 * and the back button closes the screen.
 */
package com.melnoro.tonghua.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.ScalePageViewPagerAdapter;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScaleImageViewActivity extends BaseActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {
	private String href;
	private ViewPager vp;
	private LinearLayout dotsContainer;
	private Button saveBtn, backBtn;
	private ScalePageViewPagerAdapter adapter;
	/**
	 * Page data shared by the adapter and the save handler, so a list index is also a page index.
	 */
	private List<JSONObject> listJsonObjects;
	/**
	 * Page to open at, taken from the "position" extra; defaults to 0.
	 */
	private int currPos;
	/**
	 * Index of the highlighted dot; the save handler also treats it as the current page.
	 */
	private int oldPos;
	private String TAG = "ScaleImageViewActivity";
	
	private String type;
	private int    itemId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.scale_image_activity);
		href = getIntent().getStringExtra("href");
		vp = (ViewPager) findViewById(R.id.scale_page_viewPager);
		dotsContainer = (LinearLayout) findViewById(R.id.scale_page__dots_container);
		saveBtn = (Button) findViewById(R.id.scale_page_save_btn);
		saveBtn.setOnClickListener(this);
		backBtn = (Button) findViewById(R.id.scale_page_back_btn);
		backBtn.setOnClickListener(this);
		adapter = new ScalePageViewPagerAdapter(this);
		listJsonObjects = new ArrayList<JSONObject>();
		currPos = getIntent().getIntExtra("position",0);
		Log.i(TAG, "currPos === " + currPos);
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(this);

		ajaxData(href);
	}
	
	private void ajaxData(String url) {
		// The response arrives asynchronously, so the list, the dots and the pager are only filled
		// inside this callback.
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				super.callback(url, json, status);
				type = JSONUtil.getString(json, "type");
				itemId = JSONUtil.getInt(json, "_id");
				
				HashMap<String, String> value = new HashMap<String, String>();
				value.put("type", type);
				value.put("itemId", itemId+"");
				// The itemId string is the event key; onDestroy ends the event with the same key.
				MobclickAgent.onKVEventBegin(ScaleImageViewActivity.this, "itemusetime", value, itemId+"");
				
				if (!type.equals("item")) {
					JSONArray bookArray = JSONUtil.getJsonArray(json,
							"book_raw_image");
					dotsContainer.setVisibility(View.VISIBLE);
					for (int i = 0; i < bookArray.length(); i++) {
						listJsonObjects.add(JSONUtil.getJsonObjByIndex(
								bookArray, i));
						// 创建圆点
						ImageView dot = new ImageView(
								ScaleImageViewActivity.this);
						// Example: with three images and currPos 1, dots 0 and 2 stay normal and
						// dot 1 is focused.
						dot.setLayoutParams(new FrameLayout.LayoutParams(10, 10));
						if (i == currPos) {
							dot.setBackgroundResource(R.drawable.dot_focus);
						} else {
							dot.setBackgroundResource(R.drawable.dot_normal);
						}
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT));
						layoutParams.leftMargin = 5;
						layoutParams.rightMargin = 5;
						dotsContainer.addView(dot, layoutParams);
					}
					adapter.setData(listJsonObjects);
					// Called after setData so the requested page exists when the pager jumps to
					// it.
					vp.setCurrentItem(currPos);
				} else {
					// Single-item mode adds one page and no dots.
					JSONObject imgPathObj = JSONUtil.getJsonObject(json,
							"raw_image");
					listJsonObjects.add(imgPathObj);
					adapter.setData(listJsonObjects);
				}
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the duration event opened in the fetch callback, matched by the same itemId key.
		MobclickAgent.onKVEventEnd(this, "itemusetime", itemId+"");
	}
	
	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pos) {
		dotsContainer.getChildAt(pos).setBackgroundResource(
				R.drawable.dot_focus);
		dotsContainer.getChildAt(oldPos).setBackgroundResource(
				R.drawable.dot_normal);
		// Remembers this page so the next swipe can reset its dot and save can find the current
		// image.
		oldPos = pos;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scale_page_save_btn:
			// Before the pictures arrive (or when they never do) there is nothing to save.
			if (listJsonObjects.isEmpty()) {
				break;
			}
			UICore.getInstance().showToast(this,
					getString(R.string.toast_save_img));
			// oldPos is used as the current page because onPageSelected keeps it updated.
			String imgUrl = JSONUtil.getString(listJsonObjects.get(oldPos),
					"src");
			String CACHE_FILE_PATH = FileUtil.getCacheFile().getAbsolutePath()
					+ File.separator;
			File diskCache = new File(CACHE_FILE_PATH);
			// AQUtility maps the image URL to its file in the cache folder, so saving only works
			// for an image that is already cached there.
			File file = AQUtility.getCacheFile(diskCache, imgUrl);
			// The copy gets the cache file's name with ".jpeg" appended.
			String name = file.getName() + ".jpeg";
			try {
				FileInputStream inputStream = new FileInputStream(file);
				FileUtil.saveFile(inputStream, FileUtil.SAVE_IMG_DIR, name);
				UICore.getInstance().showToast(this,
						getString(R.string.toast_save_img_success));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				UICore.getInstance().showToast(this,
						getString(R.string.toast_save_img_fail));
			}
			// 通知媒体库扫描刚保存的图片，使相册能看到它
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(new File(FileUtil.SAVE_IMG_DIR, name))));
			break;
		case R.id.scale_page_back_btn:
			finish();
			break;
		}
	}
}
