/*
 * Hosts a UserInfoEditView set up to edit the age field, pointed at the URL from the "url" extra.
 */
package com.melnoro.tonghua.activity;

import android.os.Bundle;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.view.UserInfoEditView;

public class UserAgeEditActivity extends BaseActivity {
	private UserInfoEditView editAgeView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupViews();
	}
	
	private void setupViews(){
		setContentView(R.layout.userinfo_edit_age_activity);
		editAgeView = (UserInfoEditView)findViewById(R.id.userinfo_edit_age_view);
		// The prompt asks the user to change the age to the baby's current age; the URL and the
		// type "age" are then handed to the view.
		editAgeView.getDesc().setText("修改成宝宝现在的年龄吧");
		editAgeView.setUrl(getIntent().getStringExtra("url"));
		editAgeView.setType("age");
	}
}
