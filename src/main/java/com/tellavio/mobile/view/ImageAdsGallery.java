/*
 * Gallery subclass whose two constructors pass straight to Gallery; it adds no behaviour, and the
 * AttributeSet one lets layout inflation build it.
 */
package com.tellavio.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Gallery of the boot guide's full-screen pages.
 */
public class ImageAdsGallery extends Gallery {

	public ImageAdsGallery(Context context) {
		super(context);
	}

	public ImageAdsGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
