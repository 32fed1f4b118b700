/*
 * Inflates a score list row and looks up its left and right picture views, which pair with the two
 * JSON items that ajaxData receives.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.widget.ImageView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;

import org.json.JSONObject;

public class ScorePageItem extends BaseView {

	private ImageView leftPic, rightPic;

	public ScorePageItem(Context context) {
		super(context);
		setupView();
	}

	private void setupView() {
		setContentView(R.layout.score_page_list_item);
		leftPic = (ImageView) findViewById(R.id.score_page_pic_left);
		rightPic = (ImageView) findViewById(R.id.score_page_pic_right);
	}

	public void ajaxData(JSONObject leftObj, JSONObject rightObj) {

	}

}
