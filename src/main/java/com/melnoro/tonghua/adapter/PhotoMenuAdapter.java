package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.tonghua.view.MenuItemView;

import java.util.List;

/**
 * One MenuItemView row per label, for the photo menu ("拍照", "本地相册") and the comment menu
 * ("删除评论"). The dialogs act on the row position.
 */
public class PhotoMenuAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> menuItems;

	public PhotoMenuAdapter(Context mContext, List<String> menuItems) {
		this.mContext = mContext;
		this.menuItems = menuItems;
	}

	@Override
	public int getCount() {
		return menuItems == null ? 0 : menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItemView itemView;
		if (convertView == null) {
			itemView = new MenuItemView(mContext);
		} else {
			itemView = (MenuItemView) convertView;
		}
		itemView.setData(menuItems.get(position));
		return itemView;
	}
}
