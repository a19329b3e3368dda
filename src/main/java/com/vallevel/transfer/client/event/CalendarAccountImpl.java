/*
 * Represents a calendar account as a container for the calendars found under it, built on the
 * shared container base that stores id, name, type, access flag and display attributes. Calendars
 * are either appended one at a time, with null skipped, or swapped in as a whole list, and
 * getCalendars returns the field as it stands. Two accounts are equal when they have the same
 * class, name and type; id, access flag, item count and calendars play no part, and hashCode mixes
 * the same two fields so equal accounts hash alike.
 */
package com.vallevel.transfer.client.event;

import com.vallevel.transfer.ICalendar;
import com.vallevel.transfer.ICalendarAccount;
import com.vallevel.transfer.ICalendarDisplayAttributes;
import com.vallevel.transfer.impl.BPIMContainerImpl;

import java.util.ArrayList;
import java.util.List;

public class CalendarAccountImpl extends BPIMContainerImpl implements ICalendarAccount
{
    /**
     * Starts as an empty list; setContainers may replace it with the caller's list, which is then
     * held and returned as it is.
     */
    protected List<ICalendar> mListContainer;

    public CalendarAccountImpl( final String mId, final String mName, final String mType,
            final boolean mIsReadWrite, final ICalendarDisplayAttributes mContainerDisplayAttributes )
    {
        super( mId, mName, mType, mIsReadWrite, mContainerDisplayAttributes );
        mListContainer = new ArrayList<ICalendar>();
    }

    public void addContainers( final ICalendar iCalendar )
    {
        if ( iCalendar != null ) mListContainer.add( iCalendar );
    }

    public void setContainers( final List<ICalendar> aListCalendar )
    {
        // Keeps the given reference rather than a copy, so later changes by the caller show
        // through getCalendars.
        mListContainer = aListCalendar;
    }

    @Override
	public List<ICalendar> getCalendars()
    {
        return mListContainer;
    }

    @Override
	public int hashCode()
    {
        // Example: name "A" (hash 65) and a null type give 31 * (31 + 65) + 0 = 2976.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( mName == null ) ? 0 : mName.hashCode() );
        result = prime * result + ( ( mType == null ) ? 0 : mType.hashCode() );
        return result;
    }

    @Override
	public boolean equals( final Object aObject )
    {
        if ( this == aObject ) return true;
        if ( aObject == null ) return false;
        // Requires the exact same class, so a subclass instance never equals a plain account even
        // with matching name and type.
        if ( getClass() != aObject.getClass() ) return false;
        final CalendarAccountImpl calAccountctCache = (CalendarAccountImpl) aObject;
        if ( mName == null )
        {
            if ( calAccountctCache.mName != null ) return false;
        }
        else
            if ( !mName.equals( calAccountctCache.mName ) ) return false;

        if ( mType == null )
        {
            if ( calAccountctCache.mType != null ) return false;
        }
        else
            if ( !mType.equals( calAccountctCache.mType ) )
                return false;

        return true;
    }

}
