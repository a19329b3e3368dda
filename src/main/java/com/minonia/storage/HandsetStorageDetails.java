/*
 * Plain holder for what is known about a handset's storage: a handset type, whether phone and
 * external storage are supported, their state strings and directories, and an application storage
 * directory. It has only getters, setters and toString, so nothing here keeps the fields
 * consistent with one another, such as a directory being set only when its storage is supported.
 */
package com.minonia.storage;

import java.io.File;

public class HandsetStorageDetails {
	/**
	 * Each value pairs a maker with whether it has phone storage, apart from OTHER, which is the
	 * starting value.
	 */
	public enum HANDSET_TYPE {
		OTHER,
		
		HTC_NO_PHONE_STORAGE,
		SAMSUNG_NO_PHONE_STORAGE,
		MOTOROLA_NO_PHONE_STORAGE,
		SONY_NO_PHONE_STORAGE,
		
		HTC_HAS_PHONE_STORAGE,
		SAMSUNG_HAS_PHONE_STORAGE,
		MOTOROLA_HAS_PHONE_STORAGE,
		SONY_HAS_PHONE_STORAGE};

	/**
	 * Until set, the type is OTHER, both support flags are false and every state and directory is
	 * null.
	 */
	private HANDSET_TYPE mHandsetType = HANDSET_TYPE.OTHER;
	private boolean mSupportsPhoneStorage = false;
	private boolean mSupportsExternalStorage = false;
	private String mPhoneStorageState = null;
	private String mExternalStorageState = null;
	private File mPhoneStorageDirectory = null;
	private File mExternalStorageDirectory = null;
	private File mApplicationStorageDirectory = null;

	public HANDSET_TYPE getHandsetType() {
		return mHandsetType;
	}

	public void setHandsetType(HANDSET_TYPE handsetType) {
		this.mHandsetType = handsetType;
	}

	public boolean getSupportsPhoneStorage() {
		return mSupportsPhoneStorage;
	}

	public void setSupportsPhoneStorage(boolean mSupportsPhoneStorage) {
		this.mSupportsPhoneStorage = mSupportsPhoneStorage;
	}

	public boolean getSupportsExternalStorage() {
		return this.mSupportsExternalStorage;
	}

	public void setSupportsExternalStorage(boolean supportsExternal) {
		this.mSupportsExternalStorage = supportsExternal;
	}

	public String getPhoneStorageState() {
		return mPhoneStorageState;
	}

	public void setPhoneStorageState(String mPhoneStorageState) {
		this.mPhoneStorageState = mPhoneStorageState;
	}

	public String getExternalStorageState() {
		return mExternalStorageState;
	}

	public void setExternalStorageState(String mExternalStorageState) {
		this.mExternalStorageState = mExternalStorageState;
	}

	public File getPhoneStorageDirectory() {
		return mPhoneStorageDirectory;
	}

	public void setPhoneStorageDirectory(File mPhoneStorageDirectory) {
		this.mPhoneStorageDirectory = mPhoneStorageDirectory;
	}

	public File getExternalStorageDirectory() {
		return mExternalStorageDirectory;
	}

	public void setExternalStorageDirectory(File mExternalStorageDirectory) {
		this.mExternalStorageDirectory = mExternalStorageDirectory;
	}

	public File getApplicationStorageDirectory() {
		return mApplicationStorageDirectory;
	}

	public void setApplicationStorageDirectory(File mApplicationStorageDirectory) {
		this.mApplicationStorageDirectory = mApplicationStorageDirectory;
	}

	@Override
	public String toString() {
		// All eight fields go through %s, so unset ones print as "null"; the order differs from
		// the declaration order.
		return String.format("mApplicationStorageDirectory=%s, mExternalStorageDirectory=%s, mExternalStorageState=%s, " +
				"mPhoneStorageDirectory=%s, mPhoneStorageState=%s, mSupportsExternalStorage=%s, mSupportsPhoneStorage=%s, mHandsetType=%s",
				mApplicationStorageDirectory, 
				mExternalStorageDirectory,
				mExternalStorageState,
				mPhoneStorageDirectory,
				mPhoneStorageState,
				mSupportsExternalStorage,
				mSupportsPhoneStorage,
				mHandsetType);
	}
}
