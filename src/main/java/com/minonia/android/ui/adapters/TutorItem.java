/*
 * Holds one tutorial entry: a text string, an int image id and a boolean read through
 * isSetAsBackground.
 */
package com.minonia.android.ui.adapters;

public class TutorItem {

	private String stringText;
	private int imageView;
	private final boolean mIsSetAsBackground;

	/**
	 * This form defaults the flag to true; the flag is final, while text and image id can be
	 * changed through setters.
	 */
	public TutorItem(String stringId, int imgId) {
		this.stringText = stringId;
		this.imageView = imgId;
		mIsSetAsBackground = true;
	}

	public TutorItem(final String stringId, final int imgId, boolean setAsBackground) {
		this.stringText = stringId;
		this.imageView = imgId;
		mIsSetAsBackground = setAsBackground;
	}

	public String getStringText() {
		return stringText;
	}

	public void setStringText(String stringId) {
		this.stringText = stringId;
	}

	public int getImageView() {
		return imageView;
	}

	public void setImageView(int imageView) {
		this.imageView = imageView;
	}

	public boolean isSetAsBackground() {
		return mIsSetAsBackground;
	}

}
