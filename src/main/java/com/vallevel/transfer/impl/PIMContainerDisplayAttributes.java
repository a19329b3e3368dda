/*
 * Holds a PIM container's display name, image and color, which are set only by the constructor and
 * read back through the interface getters, as no setters exist.
 */
package com.vallevel.transfer.impl;

import android.graphics.Bitmap;

import com.vallevel.transfer.IPIMContainerDisplayAttributes;

/**
 * Display attributes (name, image, color) of a PIM container.
 */
public class PIMContainerDisplayAttributes implements IPIMContainerDisplayAttributes {
	
	private String mDisplayName;
	private Bitmap mImage;
	private int miColor;
	
	public PIMContainerDisplayAttributes(String displayName, Bitmap image, int color) {
		mDisplayName = displayName;
		mImage = image;
		miColor = color;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public Bitmap getImage() {
		return mImage;
	}

	@Override
	public int getColor() {
		return miColor;
	}

}
