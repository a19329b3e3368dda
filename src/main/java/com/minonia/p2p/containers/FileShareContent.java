/*
 * Holds process-wide share-mode state in a single lazily created instance. The state is whether
 * sharing mode is on, the Intent carrying the shared content, the ItemCollection of selected files
 * and two file counts. Only the setters change these values, so they persist across uses until
 * overwritten.
 */
package com.minonia.p2p.containers;

import android.content.Intent;

public class FileShareContent {

	private static FileShareContent instance = null;

	//Indicates if the sharing mode is enabled or not
	private boolean isFileShareMode;

	//Intent that has the content for sharing
	private Intent fileshareIntent;

	//Container that has the file contents
	private ItemCollection itemCollection;
	
	//Number of selected music files
	private int musicFilesCount = 0;
	
	/**
	 * Set by callers on their own; nothing here derives it from itemCollection.
	 */
	private int totalFilesSelected = 0;

	private FileShareContent() {
		isFileShareMode = false;
	}

	public static FileShareContent getInstance() {
		// The instance is created on the first call and returned unchanged afterwards.
		if(instance == null) {
			instance = new FileShareContent();
		}
		return instance;
	}

	public boolean isFileShareMode() {
		return isFileShareMode;
	}

	public void setFileShareMode(boolean isFileShareMode) {
		this.isFileShareMode = isFileShareMode;
	}

	public Intent getFileshareIntent() {
		return fileshareIntent;
	}

	public void setFileshareIntent(Intent fileshareIntent) {
		this.fileshareIntent = fileshareIntent;
	}

	@Override
	public String toString() {
		// A null collection is shown as "empty" instead of a count.
		return "FileShareContent {isFileShareMode=" + isFileShareMode + ", fileshareIntent=" + fileshareIntent + ", itemCollection count=" + (itemCollection==null ? "empty" : itemCollection.getMediaCount()) + "}";
	}


	public ItemCollection getItemCollection() {
		return itemCollection;
	}

	public void setItemCollection(ItemCollection itemCollection) {
		this.itemCollection = itemCollection;
	}

	public int getMusicFilesCount() {
		return musicFilesCount;
	}

	public void setMusicFilesCount(int musicFilesCount) {
		this.musicFilesCount = musicFilesCount;
	}

	public int getTotalFilesSelected() {
		return totalFilesSelected;
	}

	public void setTotalFilesSelected(int totalFilesSelected) {
		this.totalFilesSelected = totalFilesSelected;
	}



}
