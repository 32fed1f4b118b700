/*
 * Shows the signed-in user's score summary: nickname, avatar, score, level title and a progress
 * bar toward the next level. One request made from onCreate fills all of these views when its
 * response arrives. The same response supplies the score-record link, kept in recordUrl, which
 * onClick passes to ScoreSelfActivity when the progress bar is tapped. The title bar's back button
 * returns to MainActivity.
 */
package com.melnoro.tonghua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.ScorePageListAdapter;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.CircularImage;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.XListView;

import org.json.JSONObject;

/**
 * 积分首页
 */

public class ScoreActivity extends BaseActivity implements View.OnClickListener, ToptitleView.OnTitleViewClickListenr {
    private ToptitleView scoreTitle;
    private CircularImage scoreCirImg;    //头像
    private TextView     userNick;        //用户的名称
    private TextView     userScore;        //用户的积分
    private ProgressBar  barScore;        //进度条
    private TextView     titleScore;        //等级
    /**
     * Built and attached to the list here, but never given data in this class.
     */
    private ScorePageListAdapter     adapter;
    private XListView    listScore;
    /**
     * Fixed endpoint for the current user's score. The response is read as one JSON object with
     * nick, portrait, score, title, next_level and a links array.
     */
    private String       scoreUrl = "http://api.test.example/tonghua/score/current";
    /**
     * Filled only by the ajaxData callback. Until that response arrives it stays null, and a tap
     * on the progress bar before then passes null to ScoreSelfActivity.
     */
    private String       recordUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * 初始化布局文件 数据
     */
    private void setupViews() {
        setContentView(R.layout.activity_view);
        scoreTitle = (ToptitleView) findViewById(R.id.activity_top_title);
        // The right menu is hidden, which is why onRightBtnClick has nothing to do.
        scoreTitle.hideRightMenu();
        scoreTitle.setLeftMenuResource(R.drawable.ic_back_selector);
        scoreTitle.setTopTilteImage(R.drawable.score_page);
        scoreTitle.setOnTitleViewClickListener(this);

        scoreCirImg = (CircularImage) findViewById(R.id.activity_avatar);
        userNick = (TextView) findViewById(R.id.activity_usernick);
        userScore = (TextView) findViewById(R.id.activity_score);
        barScore = (ProgressBar) findViewById(R.id.activity_level_progress);
        // The progress bar is the only way into the detailed score record, so it carries the click
        // listener.
        barScore.setOnClickListener(this);
        titleScore = (TextView) findViewById(R.id.activity_title);

        adapter	= new ScorePageListAdapter(this);
        listScore = (XListView) findViewById(R.id.score_list);
        // Only pull-to-refresh is enabled; paging is turned off because this list is never given
        // paged data here.
        listScore.setPullLoadEnable(false);
        listScore.setPullRefreshEnable(true);
        listScore.setAdapter(adapter);

        // Runs once per onCreate; nothing here refreshes the header after the first load.
        ajaxData();
    }

    private void ajaxData() {
        // The request carries the session token as a cookie named "token", taken from UICore when
        // the request is built.
        aq.ajax(scoreUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                String nick = JSONUtil.getString(object, "nick");
                userNick.setText(nick);
                String avatorUrl = JSONUtil.getString(object, "portrait");
                userScore.setText(JSONUtil.getInt(object, "score") + "");
                titleScore.setText(JSONUtil.getString(object, "title"));
                // The bar's max is the score needed for the next level and its progress is the
                // current score. For example, score 120 with next_level 200 shows the bar 60%
                // full.
                barScore.setMax(JSONUtil.getInt(object, "next_level"));
                barScore.setProgress(JSONUtil.getInt(object, "score"));
                // Picks the href whose rel is "score_record" out of the links array; it becomes
                // the URL that ScoreSelfActivity pages through.
                recordUrl = JSONUtil.getHrefByRel(JSONUtil.getJsonArray(object, "links"), "score_record");
                // The avatar loads last, from the portrait URL read earlier in this callback.
                ajaxImage(scoreCirImg, avatorUrl);
            }
        }.cookie("token", UICore.getInstance().getToken()));
    }

    @Override
    public void onLeftBtnClck() {
        openActivity(MainActivity.class);
    }

    @Override
    public void onRightBtnClick() {

    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            // The progress bar is the only view registered with this listener, so this is the only
            // case.
            case R.id.activity_level_progress:
                intent = new Intent(this, ScoreSelfActivity.class);
                // Passed under the key "record", which ScoreSelfActivity reads back as its first
                // page URL.
                intent.putExtra("record", recordUrl);
                startActivity(intent);
                break;
        }
    }

}
