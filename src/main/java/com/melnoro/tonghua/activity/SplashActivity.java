/*
 * Splash screen that shows a fullscreen layout for three seconds and then opens the next screen.
 * EducationActivity opens when UICore's second flag is set, and the clear-cache time is first set
 * to the current time. Otherwise LoginActivity opens. onStop clears the flag, so it affects only
 * one launch.
 */
package com.melnoro.tonghua.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.util.DateUtil;
import com.melnoro.tonghua.util.UICore;

/**
 * 启动页面
 */
public class SplashActivity extends BaseActivity {

	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Any message sent to this handler leads to the next page; onResume is the only place
			// that sends one.
			gotoNextPage();
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Posts a new delayed message on every resume, so the switch to the next screen happens
		// three seconds after the screen comes back to the front; onPause removes it.
		handler.sendMessageDelayed(handler.obtainMessage(), 3000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
	}
	
	private void gotoNextPage(){
		boolean second = UICore.getInstance().getSecondFlag();
		if (second) {
            UICore.getInstance().setClrCacheTime(DateUtil.getCurTime());
			openActivity(EducationActivity.class);
		} else {
			openActivity(LoginActivity.class);
		}
		// The splash finishes itself so Back does not return to it.
		finish();
	}

    @Override
    protected void onStop() {
        super.onStop();
        UICore.getInstance().setSecondFlag(false);
    }
}
