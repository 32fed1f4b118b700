/*
 * Shows a static about screen: a title bar whose left button closes the activity, an HTML block
 * with the installed app version and the project site, and a longer HTML block of product
 * description. All text is built in setupViews, which runs after super.onCreate so the content
 * view is set and the views are looked up on a created activity. The version block answers taps in
 * two ways: LinkMovementMethod follows the anchor inside it, and a click listener on the whole
 * view opens the site through onClick.
 */
package com.melnoro.tonghua.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.ui.ToptitleView;

public class AboutActivity extends BaseActivity implements
		ToptitleView.OnTitleViewClickListenr, View.OnClickListener {

	private ToptitleView tittleView;

	/**
	 * aboutText holds the version and site lines, while aboutText1 holds the long product
	 * description.
	 */
	private TextView aboutText, aboutText1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();

	}

	private void setupViews() {
		setContentView(R.layout.about_activity);

		tittleView = (ToptitleView) this.findViewById(R.id.about_top_title);

		tittleView.setLeftMenuResource(R.drawable.ic_back_selector);
		tittleView.hideRightMenu();
		tittleView.hideTopTilteImage();
		tittleView.setOnTitleViewClickListener(this);

		aboutText = (TextView) this.findViewById(R.id.about_text);
		aboutText1 = (TextView) this.findViewById(R.id.abuout_text_1);

		// String.format fills %1$s with the package versionName, so a versionName of 2.1 shows
		// right after the version label in the teal font.
		String text = "<p>"
				+ "<font color='#535353'><b>软件版本:</b></font>"
				+ "<font color='#31a6ad'>%1$s</font>"
				+ "</p>"
				+ "<p>"
				+ "<font color='#535353'>官网地址:</font>"
				+ "<a href='http://www.picturebook.example'><font color='#31a6ad'>http://www.picturebook.example</font></a>"
				+ "</p>" + "<p>" + "<font color='#535353'>交流群:</font>"
				+ "<font color='#31a6ad'>167329399</font>" + "</p>";


		
		String text1 = "<p>"
				+ "<font color='#535353' size='24'><b>1、推荐理由：</b></font>"
				+ "</p>"
				+ "<p>"
				+ "</p>"
				+ "<p>"
				+ "<font color='#535353'>童说童画是儿童绘本故事第一品牌，百万家庭的共同选择。"
				+ "产品多次被电子渠道列为最热门应用，曾荣登"
				+ "</font>"
				+ "<b>“六·一App Store编辑推荐最佳应用”、“教育榜第一,总榜第八”</b>"
				+ "<font color='#535353'>，每天3000以上自然用户新增量，"
				+ "产品每天更新100多个绘本绘画故事。</font>" + "<br>"
				+ "奥林匹克旗下的儿童艺术机构ICAF（世界儿童艺术基金会）已经"
				+ "决定使用童说童画，作为明年艺术奥林匹亚赛事的软件承载方，"
				+ "<font color='#535353'>共同开启世界儿童艺术之门，为中国孩子和国际儿童就同一绘画兴趣创建交流平台，"
				+ "同时展出中国艺术之乡--睢宁县百幅国际儿童金奖作品，来童说童画，跟国际土豪们做朋友！"
				+ "</font>"
				+ "</p>"
				+ "<p>"
				+ "<font color='#535353' size='24'><b>2、应用特点：</b></font>"
				+ "</p>"
				+ "<p>"
				+ "</p>"
				+ "<p>"
				+ "<font color='#535353'>童说童画是国内首款儿童真人语音绘本绘画故事应用，让孩子的声音"
				+ "得到聆听与跟随。"
				+ "</font>"
				+ "</p>"
				+ "<p>"
				+ "<font color='#535353' size='24'><b>3、应用介绍：</b></font>"
				+ "</p>"
				+ "<p>"
				+ "<font color='#535353'><b>【百万用户】</b>产品上线3个月，"
				+ "创下100万以上的下载量</font>"
				+ "<br>"
				+ "<font color='#535353'><b>【上千绘本】</b>免费欣赏海内外上千"
				+ "精品童音绘本故事，"
				+ "锻炼小朋友听说欣赏故事的能力</font>"
				+ "<br>"
				+ "<font color='#535353'><b>【1+1+1】</b>启迪孩子3维想象力，"
				+ "开启左右脑同步学习模式</font>"
				+ "<br>"
				+ "<font color='#535353'><b>【顶尖机构】</b>携手</font>"
				+ "ICAF(世界儿童艺术基金会)<font color='#535353'>、睢宁--中国艺术之乡展出国际金奖作品</font>"
				+ "<br>" + "</p>"
				+ "<p>"
				+ "<font color='#535353' size='24'><b>4、产品功能：</b></font>"
				+ "</p>"
				+ "<p>"
				+ "</p>"
				+ "<p>"
				+ "<font color='#535353'>1）儿童绘画+童音解读：全新的互动展示模式，"
				+ "充分发掘孩子绘画和语言天赋</font>"
				+ "<br>"
				+ "<font color='#535353'>2）上千儿童绘本，支持多图单个语音发布，"
				+ "轻松浏览制作儿童绘本</font>"
				+ "<br>"
				+ "<font color='#535353'>3）向上的社区氛围，让孩子爱上绘画和讲故事，"
				+ "多方面培养孩子的能力</font>"
				+ "<br>"
				+ "<font color='#535353'>4）专家点评服务：点评即可通知到用户，"
				+ "实现即刻互动</font>"
				+ "<br>"
				+ "<font color='#535353'>5）记录儿童绘画历程：留存孩子的绘画作品、"
				+ "奇思妙想，记录孩子成长历程</font>"
				+ "<br>"
				+ "<font color='#535353'>6）专题推荐列表推荐、每周猜画，"
				+ "让宝贝的浏览更聚焦，更有趣</font>"
				+ "<br>" + "</p>";

		// Both strings are formatted with the versionName that PackageManager reports for this
		// package. If that lookup throws NameNotFoundException, the catch only logs it, and the
		// version text keeps the literal %1$s placeholder.
		try {
			text = String.format(text, this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName);
			text1 = String.format(text1, this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		aboutText1.setText(Html.fromHtml(text1));
		aboutText.setText(Html.fromHtml(text));
		// LinkMovementMethod lets taps on the anchor in aboutText follow the link. The click
		// listener set on the next line routes taps on the view to onClick.
		aboutText.setMovementMethod(LinkMovementMethod.getInstance());
		aboutText.setOnClickListener(this);
	}

	@Override
	public void onLeftBtnClck() {
		// The left title button is the back arrow set in setupViews, so pressing it closes this
		// screen.
		finish();
	}

	@Override
	public void onRightBtnClick() {
	}

	// 点击网站
	@Override
	public void onClick(View v) {
		// Only the version view is registered with this listener, so only that view passes the id
		// check. The site is opened with an ACTION_VIEW intent, and whichever app resolves the URI
		// handles it.
		if (v.getId() == R.id.about_text) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse("http://www.picturebook.example");
			intent.setData(content_url);
			startActivity(intent);
		}
	}
}
