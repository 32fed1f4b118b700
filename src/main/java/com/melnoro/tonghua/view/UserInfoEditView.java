/*
 * Edits one field of the user's profile and sends it to the server. setType and setUrl must be
 * called before the confirm button is pressed, because postData reads both. postData checks the
 * input, builds a one-key JSON body named by type, and posts it with the token cookie. If the
 * server accepts the change, the screen closes; for fields other than age, the new value is first
 * stored as the nickname.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.StringUtil;
import com.melnoro.tonghua.util.UICore;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoEditView extends BaseView implements ToptitleView.OnTitleViewClickListenr{

	private ToptitleView titleView;
	private EditText editText;
	private TextView desc;
	/**
	 * type is the JSON key sent to the server, for example "age" or a nickname key. url is the
	 * endpoint that receives the post.
	 */
	private String type,url;
	private RadioGroup sex;
	private RadioButton male,female;
	
	public EditText getEditText(){
		return editText;
	}
	
	public TextView getDesc() {
		return desc;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public UserInfoEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	public UserInfoEditView(Context context) {
		super(context);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.userinfo_edit_view);
		titleView = (ToptitleView) findViewById(R.id.userinfo_edit_top_title);
		titleView.setLeftMenuResource(R.drawable.ic_back_selector);
		titleView.setRightMenuResource(R.drawable.ic_enter_selector);
		titleView.setOnTitleViewClickListener(this);
		editText = (EditText) findViewById(R.id.userinfo_edit_info);
		desc = (TextView) findViewById(R.id.desc);
		sex = (RadioGroup) findViewById(R.id.sex);
		male = (RadioButton) findViewById(R.id.male);
		female = (RadioButton) findViewById(R.id.female);
	}
	
	public void postData(){
		
		// The text is trimmed, so input made only of spaces counts as empty and is rejected.
		final String data = editText.getText().toString().trim();
		if(TextUtils.isEmpty(data)){
			UICore.getInstance().showToast(mContext, "修改信息不能为空");
			return;
		}
		// Only "age" gets a numeric check. Any other type accepts any non-empty text.
		if(type.equals("age") && !StringUtil.isNumber(data)){
			UICore.getInstance().showToast(mContext, "宝宝年龄必须为0-9的数字");
			return;
		}
		
		JSONObject obj = new JSONObject();
		StringEntity entity = null;
		try {
			// Age is sent as a JSON number and other fields as a string. For example, type "age"
			// with "5" becomes {"age":5}, while type "nick" with "Lily" becomes {"nick":"Lily"}.
			if(type.equals("age")){
				obj.put(type,Integer.parseInt(data));
			}else{
				obj.put(type, data);
			}
			// The body is sent UTF-8 encoded, so non-ASCII text such as Chinese nicknames survives
			// the trip.
			entity = new StringEntity(obj.toString(), "utf-8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Map<String, Object> parmas = new HashMap<String, Object>();
		// Under the "%entity" key, AQuery posts the given entity as the raw request body instead
		// of form fields.
		parmas.put("%entity",entity);
		// Because a params map is passed, AQuery sends a POST, not a GET.
		mAq.ajax(url, parmas, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Only a 2xx answer is a saved change; otherwise the screen stays open.
				if (status.getCode() < 200 || status.getCode() >= 300) {
					UICore.getInstance().showToast(mContext, "修改失败");
					return;
				}
				UICore.getInstance().showToast(mContext, "修改成功");
				// Any type other than "age" is saved locally as the nickname, and UPDATE_NICK is
				// broadcast.
				if(!type.equals("age")){
					UICore.getInstance().setNick(data);
					TApi.getInstance().handleMessage(MsgDef.UPDATE_NICK, null);
				}
				// The screen closes only after a successful save, so the edit can be retried after
				// a failure.
				mActivity.finish();
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}

	@Override
	public void onLeftBtnClck() {
		mActivity.finish();
	}

	@Override
	public void onRightBtnClick() {
		postData();
	}
}
