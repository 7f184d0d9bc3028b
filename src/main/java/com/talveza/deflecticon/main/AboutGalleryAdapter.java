/*
 * Backs the help Gallery with a fixed list of drawable ids. The count, the item and the item id
 * all come from pages, and getView shows the page at a position in a full-size ImageView.
 */
package com.talveza.deflecticon.main;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talveza.deflecticon.R;

/**
 * Gives the help gallery its pages, one image each.
 */
public class AboutGalleryAdapter extends BaseAdapter {

	private static final int[] pages = { R.drawable.helpcontrols, R.drawable.helppowers,
			R.drawable.helpmodes };

	private final Context context;

	public AboutGalleryAdapter(Context context, Activity activity) {
		super();
		this.context = context;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object getItem(int position) {
		return pages[position];
	}

	@Override
	public long getItemId(int position) {
		// The drawable id doubles as a stable item id.
		return pages[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled ImageView is reused, and its image, scale and layout are all set again, so no
		// earlier page's settings linger.
		ImageView page = convertView instanceof ImageView ? (ImageView) convertView
				: new ImageView(context);
		page.setImageResource(pages[position]);
		page.setScaleType(ImageView.ScaleType.FIT_CENTER);
		page.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
				Gallery.LayoutParams.MATCH_PARENT));
		return page;
	}
}
