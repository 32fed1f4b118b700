/*
 * One row of a four-entry channel menu, showing an icon image and a name image. Both images are
 * picked by position from two parallel arrays of drawable ids. setData must be called after
 * construction to fill the row, and it records the position for getPosition.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;

public class ChannelListItemView extends BaseView {

	private final static String TAG = "ChannelListItemView";
	
	private int position;
	private ImageView channelIcon;
	/**
	 * The channel name is shown as an image resource, not as text.
	 */
	private ImageView channelName;
	
	/**
	 * Index i here and index i in channeNames describe the same row. Both arrays hold four
	 * entries, so setData accepts positions 0 to 3; any other position throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] drawableIcons;
	
	private int[] channeNames;
	
	public ChannelListItemView(Context context) {
		super(context);
		drawableIcons= new int[] {R.drawable.default_avatar, R.drawable.ic_home, R.drawable.ic_message, R.drawable.ic_more_setting};
		channeNames = new int[] {R.drawable.ic_my_page, R.drawable.ic_home_page, R.drawable.ic_message_page,R.drawable.ic_moresetting_page};
		setUpViews();
	}
	public ChannelListItemView(Context context, AttributeSet attrs){
		super(context, attrs);
		drawableIcons= new int[] {R.drawable.default_avatar, R.drawable.ic_home, R.drawable.ic_message, R.drawable.ic_more_setting};
		channeNames = new int[] {R.drawable.ic_my_page, R.drawable.ic_home_page, R.drawable.ic_message_page,R.drawable.ic_moresetting_page};
		setUpViews();
	}
	
	private void setUpViews(){
		setContentView(R.layout.channel_list_item);
		
		channelIcon = (ImageView)findViewById(R.id.channle_icon);
		channelName = (ImageView)findViewById(R.id.channle_name);
	}
	
	/**
	 * Sets both images from the same index, so the icon and the name always stay paired.
	 */
	public void setData(int position) {
		this.position=position;
		channelIcon.setImageResource(drawableIcons[position]);
		channelName.setImageResource(channeNames[position]);
	}
	
	public ImageView getImageView() {
		return channelIcon;
	}
	public int getPosition() {
		return position;
	}
}
