package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the chosen local pictures: one square thumbnail per file path.
 */
public class GridImageAdapter extends BaseAdapter {
	protected Context mContext;
	protected ArrayList<String> paths;

	public GridImageAdapter(Context mContext, ArrayList<String> paths) {
		this.mContext = mContext;
		this.paths = paths;
	}

	public void setData(ArrayList<String> paths) {
		this.paths = paths;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return paths == null ? 0 : paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = getTileView(convertView);
		// Decoded off the main thread at the tile's size.
		Picasso.with(mContext).load(new File(paths.get(position))).fit().centerCrop().into(imageView);
		return imageView;
	}

	/**
	 * The recycled tile, or a new one as tall as its column is wide.
	 */
	protected ImageView getTileView(View convertView) {
		if (convertView != null) {
			return (ImageView) convertView;
		}
		ImageView imageView = new ImageView(mContext) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, widthMeasureSpec);
			}
		};
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}
}
