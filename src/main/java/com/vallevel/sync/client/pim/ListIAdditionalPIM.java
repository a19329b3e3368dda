/*
 * Spreads PIM field work across a list of IAdditionalPIM handlers, so callers can treat them as
 * one source. Lifecycle and sync calls (init, load, save, delete, item status, batch start/end) go
 * to every handler in the order they were added. Counts are combined: supportedFieldsCount adds
 * the handlers' counts, and getFilledFields passes a running position from one handler to the
 * next. Field reads go to the first handler whose getType equals the field id. Writes go to every
 * handler of that type. The handler list and the context from init are the only shared state.
 */
package com.vallevel.sync.client.pim;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.api.IAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMItem;

import java.util.ArrayList;
import java.util.List;

public class ListIAdditionalPIM
{
	
	private static final String TAG = "SYNC - ListIAdditionalPIM - ";
	/**
	 * Copied once when the class loads, so it takes the value BPimConnector.LOCAL_DEBUG holds at
	 * that point.
	 */
	private static boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
	/**
	 * Insertion order is the order in which every method below calls the handlers, and it decides
	 * which handler answers a read.
	 */
	private ArrayList<IAdditionalPIM> mListIAdditionalPIM = new ArrayList<IAdditionalPIM>();
	/**
	 * Set only by init, which passes it to the handlers present at that time; a handler added
	 * later is not given this context here.
	 */
	private Context mContext = null;
	
	public void clear() 
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "clear : " ); }
		
		if ( mListIAdditionalPIM != null)
		{
			mListIAdditionalPIM.clear();
		}
		else
		{
			Log.e( CoreConfig.TAG_APP, TAG + "clear error mListIAdditionalPIM null" );
		}
	}
	
	/**
	 * ArrayList does not check for duplicates, so adding the same handler twice makes every
	 * broadcast reach it twice. A null handler is refused and false is returned.
	 */
	public boolean add(IAdditionalPIM a_additionnalData)
	{
		boolean bRet = false;
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "add : " ); }
		
		if ( a_additionnalData != null )
		{
			if ( mListIAdditionalPIM != null)
			{
				bRet = mListIAdditionalPIM.add(a_additionnalData);
			}
			else
			{
				Log.e( CoreConfig.TAG_APP, TAG + "add error mListIAdditionalPIM null" );
				bRet =  false;
			}
		}
		else
		{
			Log.e( CoreConfig.TAG_APP, TAG + "add error paremeter null" );	
			bRet =  false;
		}
			
		return bRet;
		
	}
	
	/**
	 * ArrayList.remove takes out only the first entry equal to the argument; it returns false when
	 * there is no such entry or the argument is null.
	 */
	public boolean remove(IAdditionalPIM a_additionnalData)
	{
		boolean bRet = false;
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "remove : " ); }
		
		if ( a_additionnalData != null )
		{
			if ( mListIAdditionalPIM != null)
			{
				bRet = mListIAdditionalPIM.remove(a_additionnalData);
			}
			else
			{
				Log.e( CoreConfig.TAG_APP, TAG + "remove error mListIAdditionalPIM null" );
				bRet =  false;
			}
		}
		else
		{
			Log.e( CoreConfig.TAG_APP, TAG + "remove error paremeter null" );	
			bRet =  false;
		}
			
		return bRet;
	}

	/**
	 * Handlers should be added before this call, because only the handlers in the list now receive
	 * the context.
	 */
	public void init(Context a_context)
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "init : " ); }
		
		mContext = a_context;
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM )
			{
				additionalPim.init(mContext);
			}
		}
	}

	/**
	 * Sums the count from each handler; with no handlers the result is 0.
	 */
	public int supportedFieldsCount() 
	{
		int iSupFields = 0;
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				iSupFields += additionalPim.supportedFieldsCount();
			}
		}
		
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "supportedFieldsCount : iSupFields " + iSupFields ); }
		
		return 	iSupFields;
	}

	/**
	 * True as soon as one handler reports support for this field and index; the rest are not
	 * asked.
	 */
	public boolean isSupported( int a_field, int a_index ) 
	{
		boolean bRet = false;
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM )
			{
				if ( true == additionalPim.isSupported(a_field, a_index))
				{
					bRet = true;
					break;
				}
			}
		}
		
		return bRet;
	}

	/**
	 * Every handler writes into the same BFields object, one after another in list order.
	 */
	public void getFields( BFields a_fields ) 
	{
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				additionalPim.getFields(a_fields);
			}
		}
	}

	/**
	 * The position is threaded through the handlers: each receives the value the previous one
	 * returned. If the caller passes 3 and the first handler returns 5, the second starts at 5,
	 * and the last handler's return value is the result.
	 */
	public int getFilledFields( int [] a_activeFields, int a_counter) 
	{
		int iCounter = a_counter;
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM)
			{
				iCounter = additionalPim.getFilledFields(a_activeFields, iCounter);
			}
		}
		
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "supportedFieldsCount : pos " + iCounter ); }
		
		return 	iCounter;
	}

	/**
	 * There is no break, so if several handlers share this type, the count from the last matching
	 * one is returned; it is 0 when none match.
	 */
	public int countValues( int a_fieldId )
	{
		int icountValues = 0;
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM)
			{
				if ( a_fieldId == additionalPim.getType() )
				{
					icountValues = additionalPim.countValues(a_fieldId);
				}
			}
		}
		
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "supportedFieldsCount : icountValues " + icountValues ); }
		return 	icountValues;
	}

	public void load(PIMItem contact, IFields a_fields, TSyncItem a_syncItem, boolean full )
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "load : a_RawContactId "); }
		
		if ( mListIAdditionalPIM  != null)
		{
			for (IAdditionalPIM additionalPim : mListIAdditionalPIM) 
			{
				// Every handler fills its own part of the same contact, fields and sync item.
				additionalPim.load(contact, a_fields, a_syncItem, full);
			}
		}
	}

	public void loadContactData(PIMItem contact, Cursor cursor) 
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "loadContactData"); }
		
		if ( mListIAdditionalPIM  != null)
		{
			for ( IAdditionalPIM eleIt : mListIAdditionalPIM ) 
			{
				eleIt.loadContactData(contact, cursor);
			}
		}
	}

	/**
	 * backReference is passed unchanged to every handler, so they all refer to the same back
	 * reference.
	 */
	public void saveContactData(PIMItem contact, Cursor cursor, int backReference) 
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "saveContactData"); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM eleIt : mListIAdditionalPIM ) 
			{
				eleIt.saveContactData(contact, cursor, backReference);
			}
		}
	}

	/**
	 * Each handler saves its own data for the same raw contact id.
	 */
	public void save( String a_rawContactId, IFields a_fields, boolean a_bNew, String a_IMSI)
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "save()"); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				additionalPim.save(a_rawContactId, a_fields, a_bNew, a_IMSI);
			}
		}
	}
	
	/**
	 * Every handler is asked to delete, whether or not it holds data for this id.
	 */
	public void delete( String a_Id )
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "delete : a_Id " + a_Id); }
		
		if ( mListIAdditionalPIM  != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				additionalPim.delete(a_Id);
			}
		}
	}
	
	/**
	 * Only the first handler whose type equals the field is asked. When none match, 0 is returned,
	 * which looks the same as a stored date of 0.
	 */
	public long getDate( int a_Field, int a_Index) 
	{
		long iRet = 0;
		
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "getDate : a_Field " + a_Field); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM )
			{
				if ( a_Field == additionalPim.getType() )
				{
					iRet = additionalPim.getDate(a_Field, a_Index);
					break;
				}
			}
		}
		
		return iRet;
	}

	/**
	 * Returns null when no handler's type equals the field.
	 */
	public String[] getStringArray( int a_Field, int a_Index) 
	{
		String[] aStrRet = null;
		
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "getStringArray : a_Field " + a_Field); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				if ( a_Field == additionalPim.getType() )
				{
					aStrRet = additionalPim.getStringArray(a_Field, a_Index);
					break;
				}
			}
		}
			
		return aStrRet;
	}

	/**
	 * Unlike the getters, this does not stop at the first match: every handler with this type gets
	 * the value.
	 */
	public void setDate( int a_Field, int a_Index, int a_Attributes, long a_Values ) 
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "setDate : a_Field " + a_Field  + " a_Index " + a_Index + " a_Attributes " + a_Attributes + " a_Values " + a_Values); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				if ( a_Field == additionalPim.getType() )
				{
					additionalPim.setDate( a_Field,  a_Index, a_Attributes, a_Values);
				}
			}
		}
	}

	public void setStringArray( int a_Field, int a_Index, int a_Attributes, String[] a_Values ) 
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "setStringArray : a_Field " + a_Field  + " a_Index " + a_Index + " a_Attributes " + a_Attributes); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				if ( a_Field == additionalPim.getType() )
				{
					additionalPim.setStringArray( a_Field, a_Index, a_Attributes, a_Values);
				}
			}
		}
	}

	/**
	 * Returns null when no handler's type matches, so callers must handle null.
	 */
	public String getString( int a_Field, int a_Index) 
	{
		String strRet = null;
		
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "getString : a_Field " + a_Field); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				if ( a_Field == additionalPim.getType() )
				{
					strRet = additionalPim.getString(a_Field, a_Index);
					break;
				}
			}
		}
			
		return strRet;
		
	}

	/**
	 * Like setDate, this writes to every handler whose type matches the field.
	 */
	public void setString( int a_Field, int a_Index, int a_Attributes, String a_Values) 
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "setString : a_Field " + a_Field  + "a_Index " + a_Index + "a_Attributes" + a_Attributes + "a_Values" + a_Values.toString()); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				if ( a_Field == additionalPim.getType() )
				{
					additionalPim.setString( a_Field,  a_Index, a_Attributes, a_Values);
				}
			}
		}
	}

	/**
	 * A negative value is read as "not this handler", and the first value of 0 or more wins. If
	 * the first handler returns -1 and the second 4, the result is 4; if all are negative, it is
	 * 0.
	 */
	public int getFieldDataType( int a_Field ) 
	{
		int iRet = 0;
		
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "getFieldDataType : a_Field " + a_Field); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				int iValue = additionalPim.getFieldDataType(a_Field);
				if (iValue >= 0 )
				{
					iRet = iValue;
					break;
				}
			}
		}
		
		return iRet;
	}

	/**
	 * Uses the same first-non-negative rule as getFieldDataType, with 0 when every handler returns
	 * a negative value.
	 */
	public int getAttributes( int a_Field, int a_Index) 
	{
		int iRet = 0;
		
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "getAttributes : a_Field " + a_Field +"a_Index " + a_Index); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM )
			{
				int iValue = additionalPim.getAttributes(a_Field,a_Index);
				if (iValue >= 0 )
				{
					iRet = iValue;
					break;
				}
			}
		}

		return iRet;
	}

	/**
	 * Also first-non-negative: a size of 0 from an earlier handler ends the search, so later
	 * handlers are not asked.
	 */
	public int stringArraySize( int a_Field) 
	{
		int iRet = 0;
		
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "getAttributes : a_Field " + a_Field); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				int iValue = additionalPim.stringArraySize(a_Field);
				if (iValue >= 0 )
				{
					iRet = iValue;
					break;
				}
			}
		}
		return iRet;
	}

	/**
	 * True if any handler treats the field as compound; the search stops at the first true.
	 */
	public boolean isCompound( int a_Field) 
	{
		boolean bRet = false;
		
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "getAttributes : a_Field " + a_Field); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				if (additionalPim.isCompound(a_Field) == true )
				{
					bRet = true;
					break;
				}
			}
		}
		
		return bRet;
	}

	/**
	 * Every handler receives the same item object.
	 */
	public void setPimItem( PIMItem item )
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "setItem()"); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				additionalPim.setPimItem(item);
			}
		}
	}

	/**
	 * Every handler gets the status for this sync id, whatever type of field it handles.
	 */
	public void itemStatus(TSyncId a_syncId, int a_status ) 
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "itemStatus()"); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM ) 
			{
				additionalPim.itemStatus(a_syncId, a_status);
			}
		}
	}

	/**
	 * Every handler gets the same list of logical fields and the same logical item.
	 */
	public void batchModeStart(List<String> a_LogicalFields, IFields a_LogicalItem ) 
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "batchModeStart()"); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM )
			{
				additionalPim.batchModeStart(a_LogicalFields, a_LogicalItem);
			}
		}
	}
	
	/**
	 * Goes to every handler currently in the list, including any added after batchModeStart.
	 */
	public void batchModeEnd() 
	{
		if ( LOCAL_DEBUG ) { Log.d( CoreConfig.TAG_APP, TAG + "batchModeEnd()"); }
		
		if ( mListIAdditionalPIM != null)
		{
			for ( IAdditionalPIM additionalPim : mListIAdditionalPIM )
			{
				additionalPim.batchModeEnd();
			}
		}
	}

}
