/*
 * Adds nothing to Gallery; the two constructors let it be built in code or inflated from XML with
 * attributes.
 */
package com.talveza.deflecticon.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The swipeable row of help pages, inflated from R.layout.aboutgallery.
 */
public class AboutGallery extends Gallery {

	public AboutGallery(Context context) {
		super(context);
	}

	public AboutGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
