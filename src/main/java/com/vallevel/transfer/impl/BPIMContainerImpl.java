/*
 * Holds the fields every PIM container shares: id, name, type, read/write flag, display attributes
 * and an item count. The constructor sets all of them except the item count, which stays zero
 * until setItemCount is called, as the calendar-event code does after counting events. Subclasses
 * read the protected fields directly, for example to compare name and type.
 */
package com.vallevel.transfer.impl;

import com.vallevel.transfer.IPIMContainer;
import com.vallevel.transfer.IPIMContainerDisplayAttributes;

public abstract class BPIMContainerImpl implements IPIMContainer
{
    protected String mId;
    protected String mName;
    protected String mType;
    protected boolean mIsReadWrite;
    /**
     * Never computed here; it is only what setItemCount last stored.
     */
    protected long mItemCount;
    protected IPIMContainerDisplayAttributes mContainerDisplayAttributes;
    
    @Override
	public String getId()
    {
        return mId;
    }

    @Override
	public IPIMContainerDisplayAttributes getDisplayAttributes()
    {
        return mContainerDisplayAttributes;
    }

    @Override
	public String getName()
    {
        return mName;
    }
    
    @Override
	public String getType()
    {
        return mType;
    }

    public BPIMContainerImpl( final String mId, final String mName, final String mType,
            final boolean mIsReadWrite,
            final IPIMContainerDisplayAttributes mContainerDisplayAttributes )
    {
        super();
        this.mName = mName;
        this.mType = mType;
        this.mId = mId;
        this.mIsReadWrite = mIsReadWrite;
        this.mContainerDisplayAttributes = mContainerDisplayAttributes;
    }

    @Override
	public boolean isReadWrite()
    {
        return mIsReadWrite;
    }

    @Override
    public long getItemCount()
    {
        return mItemCount;
    }

    public void setItemCount( final long aItemCount )
    {
        mItemCount = aItemCount;
    }

}
