/*
 * Opens the page named by the "baiduUrlORTongHuaUrl" extra in a WebView with JavaScript enabled,
 * under a title bar that only has a back button. Load progress drives the window progress
 * indicator, and the in-layout progress bar is hidden at 100. When the activity is destroyed, the
 * WebView's history is cleared.
 */
package com.melnoro.tonghua.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.ui.ToptitleView;

/**
 * 百度和童画网webview
 * 
 */
public class TongHuaWebHomePageActivity extends BaseActivity implements View.OnClickListener,
		ToptitleView.OnTitleViewClickListenr {

	private static final String TAG = "TongHuaWebHomePageActivity";

	private ToptitleView titleView;
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Read once in onCreate. Nothing here checks it before loadUrl.
	 */
	private String baiduUrlORTongHuaUrl;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBodyContentView(R.layout.tonghua_web_homepage, false);

		titleView = (ToptitleView) findViewById(R.id.web_top_title);
		titleView.hideRightMenu();
		titleView.setLeftMenuResource(R.drawable.ic_back_selector);
		titleView.setTopTilteImage(R.drawable.topic_image);
		titleView.setOnTitleViewClickListener(this);

		webView = (WebView) findViewById(R.id.tonghua_web_homepage_webview);
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().supportMultipleWindows();
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 设置是否排布单列。缺省值是WebSettings.LayoutAlgorithm.NARROW_COLUMNS
		webView.setHorizontalScrollBarEnabled(false);// 水平滚动条的可用性。
		webView.setVerticalScrollBarEnabled(false);
		progressBar = (ProgressBar) findViewById(R.id.tonghua_web_homepage_progress);
		baiduUrlORTongHuaUrl = getIntent().getStringExtra("baiduUrlORTongHuaUrl");
		webView.loadUrl(baiduUrlORTongHuaUrl);

	}

	/**
	 * Returning true from onJsAlert marks the alert as handled, so page alerts never show a
	 * dialog; the alert is confirmed so the page's script goes on.
	 */
	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// The activity's window progress runs from 0 to 10000, so WebView progress is scaled
			// by 100; for example, 45 becomes 4500.
			setProgress(progress * 100);
			if (progress == 100) {
				progressBar.setVisibility(View.GONE);
			}
		};
	};
	/**
	 * Setting a WebViewClient keeps link navigation inside this WebView instead of handing it to
	 * an external browser.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.clearHistory();
	}

	/**
	 * Back finishes the activity directly. It does not step back through the WebView's history.
	 */
	@Override
	public void onLeftBtnClck() {
		finish();

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onRightBtnClick() {

	}

}
