/*
 * Menu list row that inflates the photo menu item layout and shows the single text label passed to
 * setData; setData needs setUpViews to have run, which each constructor does.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;

public class MenuItemView extends BaseView {

	private  TextView menuTextView ;
	
	public MenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	public MenuItemView(Context context) {
		super(context);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.photo_menu_list_item);
		menuTextView = (TextView)findViewById(R.id.menu_text);
	}
	
	public void setData(String menuText){
		menuTextView.setText(menuText);
	}
}
