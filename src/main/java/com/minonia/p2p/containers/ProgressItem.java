package com.minonia.p2p.containers;

/**
 * The container object to hold details of the progress of a particular
 * item which is being processed for restoration
 *
 */
public class ProgressItem {
	
	/**
	 * Item type as String
	 */
	String mType;
	Item mItem;
	Exception mException;

	/**
	 * CTOR
	 * @param type Item type as string
	 */
	public ProgressItem(String type) {
		mType = type;
	}
	
	/**
	 * Get Item's Type as string
	 * @return Item type as string
	 */
	public String getType() {
		return mType;
	}
	
	/**
	 * Get the {@link Item} object of the item being restored
	 * @return the item, or null if not set
	 */
	public Item getItem() {
		return mItem;
	}
	
	public void setItem(Item item) {
		mItem = item;
	}
	
	/**
	 * Get the exception related to the item if at all
	 * @return the exception, or null if not set
	 */
	public Exception getException() {
		return mException;
	}
	
	public void setException(Exception ex) {
		mException = ex;
	}
}
