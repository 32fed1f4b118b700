/*
 * Fills one row of the user's own score history from a JSON record. For the "love" and "publish"
 * actions it shows a label, the added score prefixed with a plus sign in a colour tied to the
 * action, and the formatted insert timestamp.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.widget.TextView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.util.DateUtil;
import com.melnoro.tonghua.util.JSONUtil;

import org.json.JSONObject;

public class ScoreSelfPageItem extends BaseView {

	private TextView scoreAction, scoreMany, scoreDate;
	private String TAG = "ScoreSelfPageItem";

	public ScoreSelfPageItem(Context context) {
		super(context);
		setupView();
	}

	private void setupView() {
		setContentView(R.layout.score_self_page_list_item);
		scoreAction = (TextView) findViewById(R.id.score_action);
		scoreMany = (TextView) findViewById(R.id.score_many);
		scoreDate = (TextView) findViewById(R.id.score_date);
	}

	public void ajaxData(JSONObject jsonObject) {
		String action = JSONUtil.getString(jsonObject, "action");
		// Only "love" and "publish" are handled; any other action leaves all three texts
		// unchanged.
		if (action.equals("love")) {
			scoreAction.setText(getResources()
					.getString(R.string.love_action));
			scoreMany.setTextColor(getResources().getColor(R.color.love_score));
			// For example an add_score of "5" is shown as "+5".
			scoreMany.setText("+"
					+ JSONUtil.getString(jsonObject, "add_score"));
			// The insert time is read as a long and turned into display text by
			// DateUtil.parseTimeStamp.
			long datetime = JSONUtil.getLong(jsonObject, "ins_timestamp");
			scoreDate.setText(DateUtil.parseTimeStamp(datetime));
		} else if (action.equals("publish")) {
			scoreAction.setText(getResources().getString(
					R.string.publish_action));
			scoreMany.setTextColor(getResources()
					.getColor(R.color.publish_score));
			scoreMany.setText("+"
					+ JSONUtil.getString(jsonObject, "add_score"));
			long datetime = JSONUtil.getLong(jsonObject, "ins_timestamp");
			scoreDate.setText(DateUtil.parseTimeStamp(datetime));
		}

	}

}
