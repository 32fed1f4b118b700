/*
 * Collects feedback text and posts it when the right title button is pressed. postFeedback rejects
 * empty text with a toast. Otherwise it wraps the text as {"data": text} in a UTF-8 body and sends
 * it with the user's token cookie. The screen closes once the server answers, and the toast
 * reports success only for status 200 to 299.
 */
package com.melnoro.tonghua.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.UICore;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements
		ToptitleView.OnTitleViewClickListenr {
	private ToptitleView feedbackTopTittle;
	private EditText feedbackInfo;
	/**
	 * Built for each instance from TApplication.getIndexUrl() when the activity is constructed.
	 */
	private final String FEEDBACK_URL = TApplication.getIndexUrl() + "/feedback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();

	}

	private void setupViews() {
		setContentView(R.layout.feedback_activity);

		feedbackTopTittle = (ToptitleView) this
				.findViewById(R.id.feedback_top_title);

		feedbackTopTittle.setLeftMenuResource(R.drawable.ic_back_selector);
		feedbackTopTittle.setRightMenuResource(R.drawable.ic_enter_selector);
		feedbackTopTittle.setOnTitleViewClickListener(this);

		feedbackInfo = (EditText) this.findViewById(R.id.feedback_info);
	}

	private void postFeedback(String feedback) {
		// TextUtils.isEmpty catches both null and the empty string. Text made only of whitespace
		// is still sent.
		if (TextUtils.isEmpty(feedback)) {
			UICore.getInstance().showToast(this, "反馈内容不能为空");
		} else {
			JSONObject obj = new JSONObject();
			Map<String, Object> params = new HashMap<String, Object>();
			StringEntity se = null;
			try {
				obj.put("data", feedback);
				se = new StringEntity(obj.toString(), "utf-8");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The "%entity" key is the one the androidquery library sends as the raw request body
			// instead of as form fields.
			params.put("%entity", se);

			aq.ajax(FEEDBACK_URL, params, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// Any code outside 200 to 299, such as 404 or a network failure code,
							// counts as a failure. The screen closes either way, so typed text is
							// lost after a failed post.
							if (status.getCode() >= 200 && status.getCode() < 300) {
								UICore.getInstance().showToast(
										FeedBackActivity.this, "提交反馈成功");
							}else{
								UICore.getInstance().showToast(
										FeedBackActivity.this, "提交反馈失败");
							}
							FeedBackActivity.this.finish();
						}
					}.cookie("token", UICore.getInstance().getToken()));

		}
	}

	@Override
	public void onLeftBtnClck() {
		finish();
	}

	@Override
	public void onRightBtnClick() {
		postFeedback(feedbackInfo.getText().toString());
	}
}
