/*
 * Side menu that lists channels inside a FlipperLayout. Row clicks count only while the flipper is
 * open: they record analytics and ask the OnChangeViewListener to show view type 0, 4, 2 or 3 for
 * rows 0 to 3. Rows 0 and 2 send users who are not logged in to the login screen instead. A
 * MSG_NUMBER UI message sets the message row's icon to the read state, and clicking that row sets
 * its icon to ic_message.
 */
package com.melnoro.tonghua.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.ChannelListAdapter;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.umeng.analytics.MobclickAgent;

public class SettingView extends BaseView implements AdapterView.OnItemClickListener {

	private static final String TAG = "SettingView";
	private ChannelListAdapter adapter;
	private ListView channelList;
	private OnChangeViewListener mListener;
	private FlipperLayout root;

	public SettingView(Context context) {
		super(context);
		setUpViews();
	}

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.setting_view);
		channelList = (ListView) findViewById(R.id.channel_list);
		adapter = new ChannelListAdapter(mContext);
		channelList.setAdapter(adapter);
		channelList.setOnItemClickListener(this);
		// Registers for UI message MSG_NUMBER, which switches the message row icon to the read state,
		// until the menu is detached from its window.
		TApi.getInstance().getUiMsgHandler().registerObserver(dispatcher);
		registerObserverWhileAttached(dispatcher);
	}

	public void setOnChangeViewListener(OnChangeViewListener l) {
		mListener = l;
	}

	public interface OnChangeViewListener {

		/**
		 * 改变View的状态
		 * 
		 * @param type
		 *            int
		 */
		public void changeView(int type);
	}

	/**
	 * The only constructor that sets root, which onItemClick reads for the flipper's open state.
	 */
	public SettingView(Context context, FlipperLayout root) {
		super(context);
		setUpViews();
		this.root = root;
	}

	/**
	 * Field initializers run before the constructor body, so this is already set when setUpViews
	 * registers it.
	 */
	@SuppressLint("ResourceAsColor")
	private ImMsgDispatch dispatcher = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			// getChildAt counts the visible children, so the message row (position 2) is found
			// from the first visible position; a row not shown (or not yet laid out) is left alone.
			case MsgDef.MSG_NUMBER:
				// 为了消除小红点
				ChannelListItemView messageRow = (ChannelListItemView) channelList
						.getChildAt(2 - channelList.getFirstVisiblePosition());
				if (messageRow != null) {
					messageRow.getImageView().setImageResource(
							R.drawable.ic_message_read);
					messageRow.getImageView().invalidate();
				}
				break;

			}
			return null;
		}

	};

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {

		// Clicks are ignored unless the flipper is open.
		if (root.getmScreenState() == FlipperLayout.SCREEN_STATE_OPEN) {
			switch (position) {
			case 0:
				StatService.onEvent(mContext, "messagepage", "pass", 1);
				MobclickAgent.onEvent(mContext, "messagepage");
				// 如果还没有登陆，到登陆界面
				if (TApi.getInstance().isNotLogin()) {
					goToLoginActivityinVisit();
					return;
				}
				// With no listener set, the click changes no view.
				if (mListener != null)
					mListener.changeView(0);
				break;
			case 1:
				if (mListener != null)
					mListener.changeView(4);
				break;
			case 2:
				StatService.onEvent(mContext, "messagepage", "pass", 1);
				MobclickAgent.onEvent(mContext, "messagepage");
				((ChannelListItemView) view)
						.getImageView().setImageResource(
								R.drawable.ic_message);
				((ChannelListItemView) view)
						.getImageView().invalidate();
				if (TApi.getInstance().isNotLogin()) {
					goToLoginActivityinVisit();
					return;
				}
				if (mListener != null)
					mListener.changeView(2);
				break;
			case 3:
				StatService.onEvent(mContext, "moresettingpage", "pass", 1);
				MobclickAgent.onEvent(mContext, "moresettingpage");
				if (mListener != null)
					mListener.changeView(3);
				break;
			}
		}
	}

	private void gotoUserPage() {
	}

}
