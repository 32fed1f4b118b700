/*
 * Shows the page for one topic, built by TagPageView from a topic URL and name given as the
 * "tagUrl" and "tagNameStr" intent extras. restart swaps in a new TagPageView for another topic
 * inside the same activity. The setters change only the stored fields, not the page on screen.
 */
package com.melnoro.tonghua.activity;

import android.os.Bundle;
import android.util.Log;

import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.view.TagPageView;

/**
 * 话题界面
 */
public class TagActivity extends BaseActivity {

	private TagPageView mTagPage;

	private String tagUrl;
	private String tagNameStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tagUrl = getIntent().getStringExtra("tagUrl");
		tagNameStr = getIntent().getStringExtra("tagNameStr");
		Log.i("TagActivity", tagUrl);
		mTagPage = new TagPageView(this, tagUrl, tagNameStr);
		setContentView(mTagPage);
	}

	public String getTagUrl() {
		return tagUrl;
	}

	public void setTagUrl(String tagUrl) {
		this.tagUrl = tagUrl;
	}

	public String getTagNameStr() {
		return tagNameStr;
	}

	public void setTagNameStr(String tagNameStr) {
		this.tagNameStr = tagNameStr;
	}

	public void restart(String tagUrl, String tagNameStr) {
		this.tagUrl = tagUrl;
		this.tagNameStr = tagNameStr;
		// A new page view is built and set as the content, since the old view still holds the
		// previous topic.
		mTagPage = new TagPageView(this, tagUrl, tagNameStr);
		setContentView(mTagPage);
	}

}
