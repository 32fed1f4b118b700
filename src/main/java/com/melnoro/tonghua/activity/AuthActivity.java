/*
 * Signs a user in through one of three OAuth providers inside a WebView, then stores the account
 * that comes back. onCreate picks the start URL from the "type" intent extra. The WebViewClient
 * checks every page start, and once the provider redirects back to one of the app's OAuth URLs
 * with a code parameter, loading stops and ajax fetches that same URL as JSON. On a non-null
 * response it reads the user fields and stores the new user info. It then sends a follow-up
 * request with the token cookie, starts MainActivity and finishes both the login screen and this
 * one.
 */
package com.melnoro.tonghua.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthActivity extends BaseActivity implements View.OnClickListener, ToptitleView.OnTitleViewClickListenr {

    /**
     * These are the values expected in the "type" extra. onCreate and ajax compare only against
     * the first two, so any other value, AUTH_QQ_TYPE included, goes to the QQ account branch.
     */
    public static final String AUTH_QQ_WEIBO_TYPE = "qqweibo";
    public static final String AUTH_SINA_TYPE = "sina";
    public static final String AUTH_QQ_TYPE = "qq";
    /**
     * Built once, when the class loads, from TApplication.getIndexUrl(). authSuccess matches
     * redirect URLs against these same prefixes.
     */
    private static final String QQ_WEIBO_OAUTH_URL = TApplication.getIndexUrl() + "/auth/tqq";
    private static final String SINA_OAUTH_URL = TApplication.getIndexUrl() + "/auth/sina";
    private static final String QQ_OAUTH_URL = TApplication.getIndexUrl() + "/auth/qq";

    private WebView webView;
    private ProgressBar progressBar;
    private ToptitleView titleView;
    private String type;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBodyContentView(R.layout.auth_activity, false);

        titleView = (ToptitleView) findViewById(R.id.auth_web_top_title);
        titleView.hideRightMenu();
        titleView.hideCentMenu();
        titleView.setLeftMenuResource(R.drawable.ic_back_selector);
        titleView.setOnTitleViewClickListener(this);

        webView = (WebView) findViewById(R.id.auth_webview);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().supportMultipleWindows();

        progressBar = (ProgressBar) findViewById(R.id.auth_progress);
        type = getIntent().getStringExtra("type");

        // The title text and the start URL are chosen in the same branch, so the title always
        // names the provider whose login page is loaded.
        if (type.equals(AUTH_QQ_WEIBO_TYPE)) {
            webView.loadUrl(QQ_WEIBO_OAUTH_URL);
            titleView.setTopTitle("腾讯微博登录");
        } else if (type.equals(AUTH_SINA_TYPE)) {
            webView.loadUrl(SINA_OAUTH_URL);
            titleView.setTopTitle("新浪微博登录");
        } else {
            webView.loadUrl(QQ_OAUTH_URL);
            titleView.setTopTitle("QQ帐号登录");
        }
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            // Returning true marks the alert as handled, so no dialog is ever shown for page
            // alerts; the alert is confirmed so the page's script goes on.
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, final int newProgress) {

            // Activity.setProgress expects a value from 0 to 10000, but the WebView reports 0 to
            // 100, so 50 percent becomes 5000. The separate ProgressBar is hidden only when the
            // page reaches 100.
            setProgress(newProgress * 100);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.e("AUTH", withoutQuery(url));
            // The code is taken from the redirect before that page renders. stopLoading keeps the
            // WebView from going on to load the page that ajax now requests itself.
            if (authSuccess(url)) {
                ajax(url);
                webView.stopLoading();
            }
        }
    };

    // Drops the query so the OAuth code does not end up in the log
    private static String withoutQuery(String url) {
        // Null passes through unchanged, and a URL with no '?' is returned as is. For example,
        // "/auth/qq?code=abc" becomes "/auth/qq".
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    private void ajax(String url) {
        Log.i("AUTH", withoutQuery(url));
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject jsonObj, AjaxStatus status) {
                // A null object covers both a failed request and a body that could not be parsed.
                // In that case only a toast is shown, and the user stays on this page.
                if (jsonObj == null) {
                    UICore.getInstance().showToast(AuthActivity.this, "授权失败");
                } else {
                    // Each provider reports its own event name to both analytics services, using
                    // the same type checks as onCreate.
                    if (type.equals(AUTH_QQ_WEIBO_TYPE)) {
                        StatService.onEvent(AuthActivity.this, "qq_login", "pass",
                                1);
                        MobclickAgent.onEvent(AuthActivity.this, "qq_login");
                    } else if (type.equals(AUTH_SINA_TYPE)) {
                        StatService.onEvent(AuthActivity.this, "sina_login", "pass",
                                1);
                        MobclickAgent.onEvent(AuthActivity.this, "sina_login");
                    } else {
                        StatService.onEvent(AuthActivity.this,
                                "qq_account_login", "pass", 1);
                        MobclickAgent.onEvent(AuthActivity.this, "qq_account_login");
                    }

                    String _id = JSONUtil.getString(jsonObj, "_id");
                    String nick = JSONUtil.getString(jsonObj, "nick");
                    String token = JSONUtil.getString(jsonObj, "token");

                    // The user, score and popularize URLs are looked up in the links array by
                    // their rel name, not read from plain fields.
                    JSONArray links = JSONUtil.getJsonArrays(jsonObj, "links");
                    String userUrl = JSONUtil.getHrefByRel(links, "user");
                    String scoreUrl = JSONUtil.getHrefByRel(links, "score");
                    String portrait = JSONUtil.getString(jsonObj, "portrait");
                    String account = JSONUtil.getString(jsonObj, "account");
                    String userno = JSONUtil.getString(jsonObj, "user_no");
                    String userType = JSONUtil.getString(jsonObj, "auth_type");
                    String popularizeUrl = JSONUtil.getHrefByRel(links, "popularize");
                    // save user info to local value
                    UserInfo userinfo = new UserInfo();
                    userinfo.set_id(_id);
                    userinfo.setAccount(account);
                    userinfo.setNick(nick);
                    userinfo.setPortrait(portrait);
                    userinfo.setToken(token);
                    userinfo.setUser_no(userno);
                    userinfo.setUser_url(userUrl);
                    userinfo.setUserType(userType);
                    UICore.getInstance().setScoreUrl(scoreUrl);
                    UICore.getInstance().removeUserInfo();
                    UICore.getInstance().saveUserInfo(userinfo);


                    UICore.getInstance().showToast(AuthActivity.this, "登录成功");

                    UICore.getInstance().setTokenState(false);
                    // This runs after saveUserInfo, so the getToken call that sets its cookie
                    // happens only after the new user info is stored.
                    popularizeWhenLogin(popularizeUrl);

                    Intent intent = new Intent(AuthActivity.this,
                            MainActivity.class);
                    startActivity(intent);
                    // LoginActivity.instance must refer to the open login screen. MainActivity is
                    // started first, then the login screen and this activity are finished, leaving
                    // the main screen on top with no sign-in screens under it.
                    LoginActivity.instance.finish();
                    finish();
                }
            }

        });
    }

    /**
     * The request is fire-and-forget: the callback only defers to the default behaviour, and
     * nothing uses the response.
     */
    private void popularizeWhenLogin(String url) {
        AjaxCallback<JSONObject> call = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
            }
        };


        call.cookie("token", UICore.getInstance().getToken());
        aq.ajax(url, JSONObject.class, call);
    }

    private boolean authSuccess(String url) {
        // A URL counts only if it starts with one of the three OAuth prefixes and contains "code="
        // somewhere. The first load of QQ_OAUTH_URL has no code and passes through, while
        // QQ_OAUTH_URL + "?code=1" triggers ajax.
        return ((url.startsWith(QQ_WEIBO_OAUTH_URL) && url.contains("code=")) ||
                (url.startsWith(SINA_OAUTH_URL) && url.contains("code=")) ||
                (url.startsWith(QQ_OAUTH_URL) && url.contains("code=")));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.clearHistory();
    }

    @Override
    public void onLeftBtnClck() {
        finish();
    }

    @Override
    public void onRightBtnClick() {
    }

    @Override
    public void onClick(View view) {

    }
}
