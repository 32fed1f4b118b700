package com.melnoro.tonghua.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.UserInfoEditView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改一项用户信息: the "type" extra names the field (nick, phone, address, qq, email or intro) of the
 * user page at the "url" extra. The new value is posted as {type: value}; the server's answer goes
 * out as USER_INFO, from which InstitutionsEditActivity, UserEditActivity and UserView
 * refresh.
 */
public class UserIfnoChangeActivity extends BaseActivity implements ToptitleView.OnTitleViewClickListenr {
	private UserInfoEditView editView;
	private String url;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.userinfo_edit_nick_activity);
		editView = (UserInfoEditView) findViewById(R.id.userinfo_edit_nick_view);
		url = getIntent().getStringExtra("url");
		type = getIntent().getStringExtra("type");
		// The view's own confirm saves every field as the nickname and sends UPDATE_NICK, so this
		// screen takes over its title buttons.
		ToptitleView titleView = (ToptitleView) editView.findViewById(R.id.userinfo_edit_top_title);
		titleView.setOnTitleViewClickListener(this);
	}

	private void postData() {
		final String data = editView.getEditText().getText().toString().trim();
		if(TextUtils.isEmpty(data)){
			UICore.getInstance().showToast(this, "修改信息不能为空");
			return;
		}

		JSONObject obj = new JSONObject();
		StringEntity entity = null;
		try {
			obj.put(type, data);
			entity = new StringEntity(obj.toString(), "utf-8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// AQuery sends a "%entity" value as the raw request body.
		params.put("%entity", entity);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (status.getCode() >= 200 && status.getCode() < 300) {
					if ("nick".equals(type)) {
						UICore.getInstance().setNick(data);
					}
					if (json != null) {
						TApi.getInstance().handleMessage(MsgDef.USER_INFO, json);
					}
					UICore.getInstance().showToast(UserIfnoChangeActivity.this, "修改成功");
					finish();
				} else {
					UICore.getInstance().showToast(UserIfnoChangeActivity.this, "修改失败");
				}
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}

	@Override
	public void onLeftBtnClck() {
		finish();
	}

	@Override
	public void onRightBtnClick() {
		postData();
	}
}
