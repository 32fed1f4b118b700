/*
 * A menu dialog for one comment: its list comes from the adapter the caller passes in, it is 70%
 * of the screen wide, and touching outside closes it. Picking the first item sends an HTTP DELETE
 * to the comment's "del" link with the token cookie. A 2xx reply shows a success toast and posts
 * COMMENT_SUCCESS to the UI handler; any other reply shows a failure toast.
 */
package com.melnoro.tonghua.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;

import org.json.JSONObject;

public class DelMenuDialog extends Dialog implements AdapterView.OnItemClickListener {

	private ListView menuList;
	private BaseAdapter adapter;
	private Context context;
	private JSONObject commentJsonObj;

	public DelMenuDialog(Context context, BaseAdapter adapter) {
		super(context);
		this.context = context;
		this.adapter = adapter;
	}

	/**
	 * Created only by the four-argument constructor, which is also the only one that sets
	 * commentJsonObj.
	 */
	private AQuery aq;

	public DelMenuDialog(Context context, int theme, BaseAdapter adapter,
			JSONObject commentJsonObj) {
		super(context, theme);
		this.context = context;
		this.adapter = adapter;
		this.commentJsonObj = commentJsonObj;
		aq = new AQuery(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_menu_dialog);
		setCanceledOnTouchOutside(true);
		menuList = (ListView) findViewById(R.id.menu_list);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(this);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		int width = this.getContext().getResources().getDisplayMetrics().widthPixels;
		// Seventy percent of the screen's pixel width; for example, 1080 px gives 756.
		params.width = (int) (width * 0.7);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only position 0 does anything. Dismiss runs for every position, so the dialog closes as
		// soon as the request is sent, before the reply comes back.
		switch (position) {
		case 0:// 删除
			delete();
			break;
		}
		this.dismiss();
	}

	/**
	 * @Title: delete
	 * @Description: 删除评论
	 * @return void
	 */
	private void delete() {
		// The target URL is the href of the "del" relation in the comment's "links" array.
		String delHref = JSONUtil.getHrefByRel(
				JSONUtil.getJsonArray(commentJsonObj, "links"), "del");
		aq.delete(delHref, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						// Only a 2xx answer is a deleted comment; COMMENT_SUCCESS then makes the UI
						// refresh its comment list.
						if (status.getCode() < 200 || status.getCode() >= 300) {
							UICore.getInstance().showToast(context, "删除失败");
							return;
						}
						UICore.getInstance().showToast(context, "删除成功");
						// 通知界面评论已删除
						TApi.getInstance().getUiMsgHandler()
								.sendEmptyMessage(MsgDef.COMMENT_SUCCESS);
					}

				}.cookie("token", UICore.getInstance().getToken()));
	}
}
