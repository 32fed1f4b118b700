package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnoro.tonghua.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid of the pictures chosen so far. An entry "camera_default" is the add tile, which opens the
 * camera/album buttons when tapped.
 */
public class GridSelectImageAdapter extends GridImageAdapter {

	public GridSelectImageAdapter(Context mContext, ArrayList<String> paths) {
		super(mContext, paths);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!paths.get(position).contains("camera_default")) {
			return super.getView(position, convertView, parent);
		}
		ImageView imageView = getTileView(convertView);
		// A recycled tile may still be loading a picture, which would replace the add image.
		Picasso.with(mContext).cancelRequest(imageView);
		imageView.setImageResource(R.drawable.add_pic_selector);
		return imageView;
	}
}
