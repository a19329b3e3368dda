package com.vallevel.transfer.client.event;

import com.vallevel.transfer.ICalendar;
import com.vallevel.transfer.IPIMContainerDisplayAttributes;
import com.vallevel.transfer.impl.BPIMContainerImpl;

/**
 * A calendar of the phone.
 */
public class CalendarImpl extends BPIMContainerImpl implements ICalendar
{
    public CalendarImpl( final String mId, final String mName, final String mType,
            final boolean mIsReadWrite, final IPIMContainerDisplayAttributes mContainerDisplayAttributes )
    {
        super( mId, mName, mType, mIsReadWrite, mContainerDisplayAttributes );
    }
}
