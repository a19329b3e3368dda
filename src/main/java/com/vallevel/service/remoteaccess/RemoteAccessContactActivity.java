/*
 * Holds one period's contact activity (a date, a contact count and thumbnail URLs) read from
 * preference keys built as the period prefix plus a suffix, and carried between components as a
 * Parcelable. The prefs constructor loads date, count and thumbnails in that order. The parcel
 * constructor restores date, count and the URL list, but not the key prefix.
 */
package com.vallevel.service.remoteaccess;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallevel.tools.DateTools;
import com.vallevel.tools.SharedPreferencesManager;

import java.text.ParseException;
import java.util.ArrayList;

public class RemoteAccessContactActivity implements Parcelable
{
	// date of the contact activity
	public long _date;
	
	// nb contact in this period
	public int _count;
	
	// thumbnail urls of this period
    public ArrayList<String> _thumbnailUrls;
    
    // key prefix of this period in the prefs
    private String _sPeriod;
    
    public static final Parcelable.Creator<RemoteAccessContactActivity> CREATOR = new Creator()
    {
		public RemoteAccessContactActivity[] newArray(int size)
		{
			return new RemoteAccessContactActivity[size];
		}
		
		public RemoteAccessContactActivity createFromParcel(Parcel source)
		{
			return new RemoteAccessContactActivity(source);
		}
	};
	
	/* Parcelable interface implementation */
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * The field order here must match readFromParcel: long, then int, then string list.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(_date);
		dest.writeInt(_count);
		dest.writeStringList(_thumbnailUrls);
	}
	
	private void readFromParcel(Parcel in)
	{
		_date = in.readLong();
		_count = in.readInt();
		// The list is created first because readStringList fills an existing list.
		_thumbnailUrls = new ArrayList<String>();
		in.readStringList(_thumbnailUrls);
	}

	public RemoteAccessContactActivity(Parcel in)
	{
		readFromParcel(in);
	}
    
    public RemoteAccessContactActivity(SharedPreferencesManager prefs, String period)
    {
    	_thumbnailUrls = new ArrayList<String>();
    	_sPeriod = period;
    	loadFromPrefs(prefs);
    }

    private boolean loadFromPrefs(SharedPreferencesManager prefs)
    {
    	// With null prefs or an empty prefix nothing is loaded, so _date and _count stay 0 and the
    	// list stays empty.
    	if ( prefs != null && !TextUtils.isEmpty(_sPeriod) )
    	{
    		// load the date, stored in ISO format
    		String sDate = prefs.getString(_sPeriod + RemoteAccessManager.PREF_DATE, "");
    		if ( !TextUtils.isEmpty(sDate) )
    		{
    			try
    			{
    				// If parsing fails, _date keeps its previous value, which is 0 for a new
    				// instance.
    				_date = DateTools.convertDateFromISOformatToLong(sDate);
    			}
    			catch ( ParseException e )
    			{
    				e.printStackTrace();
    			}
    		}
    		
    		// load the count
    		_count = prefs.getInt(_sPeriod + RemoteAccessManager.PREF_CONTENTRANGE, 0);
    		
    		// load the thumbnails
    		_thumbnailUrls.clear();
    		String sThumbnail;
    		// Thumbnail keys end in 1 or 2, for example "qRetrievePeriod1_PREF_ICONURI1". Empty
    		// values are skipped, so the list holds zero to two URLs.
    		sThumbnail = prefs.getString(_sPeriod + RemoteAccessManager.PREF_ICONURI + "1", "");
    		if ( !TextUtils.isEmpty(sThumbnail) )
    		{
    			_thumbnailUrls.add(sThumbnail);
    		}
    		sThumbnail = prefs.getString(_sPeriod + RemoteAccessManager.PREF_ICONURI + "2", "");
    		if ( !TextUtils.isEmpty(sThumbnail) )
    		{
    			_thumbnailUrls.add(sThumbnail);
    		}    		
    	}
    	
		// Returns false on every path, whether or not anything was loaded.
		return false;
    }
    
}
