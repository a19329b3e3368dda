/*
 * Value holder for one contact-activity entry returned through IContactActivity: a date period
 * value, a count and a thumbnail URL list, each stored as passed, with the list kept by reference.
 */
package com.vallevel.api.remotecontacts.impl;

import com.vallevel.api.remoteaccess.IContactActivity;

import java.util.ArrayList;

public class ContactActivityImpl implements IContactActivity{

	protected long _date;
	protected int _count;
	protected ArrayList<String> _thumbnailUrls;

	public ContactActivityImpl(long date,int count, ArrayList<String> thumbnailUrls){
		_date = date;
		_count = count;
		_thumbnailUrls = thumbnailUrls;
	}
	
	@Override
	public long getDatePeriod() {
		return _date;
	}

	@Override
	public int getCount() {
		return _count;
	}

	@Override
	public ArrayList<String> getThumbnails() {
		return _thumbnailUrls;
	}
	
	
}
