/*
 * Turns one field that the sync engine reports as unsupported into a field type and a reason for
 * not transferring it. The type comes from FieldName and then FieldAttr. The reason comes from the
 * numeric Reason code. Within this class, both protected fields are set only by
 * convertToNotTransferredField, so getType and getReason return null until a call to it returns
 * true.
 */
package com.vallevel.transfer.server.handler.pim;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.TUnsupportedField;
import com.vallevel.transfer.EPIMFieldType;
import com.vallevel.transfer.EPIMNotTransferredReason;
import com.vallevel.transfer.IPIMNotTransferredField;

public class PIMNotTransferredFieldImpl implements IPIMNotTransferredField
{
	private static final String			TAG					= "PIMNotTransferredFieldImpl - ";
	/**
	 * ANDing with false keeps LOCAL_DEBUG false whatever CoreConfig.DEBUG holds, so the field-name
	 * trace at the start of the conversion does not run.
	 */
	private static final boolean		LOCAL_DEBUG	= CoreConfig.DEBUG & false;
	/**
	 * Null until a conversion succeeds; after that it holds one EPIMFieldType, and an UNKNOWN
	 * value is used when the name or attribute is not recognised.
	 */
	protected EPIMFieldType					_type;
	protected EPIMNotTransferredReason			_reason;
	
	public EPIMFieldType getType()
	{
		return _type;
	}
	
	public EPIMNotTransferredReason getReason()
	{
		return _reason;
	}
	
	/**
	 * Returns false and changes nothing when the field or its name is null. Otherwise it sets both
	 * _type and _reason, falling back to UNKNOWN values instead of failing. For example, FieldName
	 * "TEL", FieldAttr "X-IPHONE" and Reason 2 give TEL_X_IPHONE and NOT_SUPPORTED.
	 */
	public boolean convertToNotTransferredField( TUnsupportedField field )
	{
		if ((field == null) || (field.FieldName == null))
		{
			return false;
		}
		
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: field name=" + field.FieldName);
		}
		// Names and attributes are matched exactly and case-sensitively, with the constant on the
		// left so a null never reaches equals. So "tel" ends in UNKNOWN_FIELD.
		if ( "X-SNAPI".equals(field.FieldName) )
		{
			if ( field.FieldAttr == null )
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: no " + "X-SNAPI" + " attribute.");
				// A missing attribute gets the same type as an unrecognised one, and only the
				// warning text tells the two cases apart.
				_type = EPIMFieldType.X_SNAPI_UNKNOWN_ATTR;
			}
			else if ( "CUSTOM".equals( field.FieldAttr) )
			{
				_type = EPIMFieldType.X_SNAPI_CUSTOM;
			}
			else if ( "TWITTER".equals(field.FieldAttr) )
			{
				_type = EPIMFieldType.X_SNAPI_TWITTER;
			}
			else if ( "FACEBOOK".equals(field.FieldAttr) )
			{
				_type = EPIMFieldType.X_SNAPI_FACEBOOK;
			}
			else if ( "FLICKR".equals(field.FieldAttr) )
			{
				_type = EPIMFieldType.X_SNAPI_FLICKR;
			}
			else if ( "LINKEDIN".equals(field.FieldAttr) )
			{
				_type = EPIMFieldType.X_SNAPI_LINKEDIN;
			}
			else if ( "MYSPACE".equals( field.FieldAttr) )
			{
				_type = EPIMFieldType.X_SNAPI_MYSPACE;
			}
			else if ( "SINAWEIBO".equals( field.FieldAttr) )
			{
				_type = EPIMFieldType.X_SNAPI_SINA_WEIBO;
			}
			else
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: unknown " + "X-SNAPI" + " attribute " + field.FieldAttr);
				_type = EPIMFieldType.X_SNAPI_UNKNOWN_ATTR;
			}
		}
		else if ( "TEL".equals( field.FieldName) )
		{
			if ( field.FieldAttr == null )
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: no " + "TEL" + " attribute.");
				_type = EPIMFieldType.TEL_UNKNOWN_ATTR;
			}
			else if ( "X-IPHONE".equals( field.FieldAttr) )
			{
				_type = EPIMFieldType.TEL_X_IPHONE;
			}
			else if ( "X-UNTYPED,VOICE".equals( field.FieldAttr) )
			{
				_type = EPIMFieldType.TEL_X_UNTYPED_VOICE;
			}
			else
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: unknown " + "TEL" + " attribute " + field.FieldAttr);
				_type = EPIMFieldType.TEL_UNKNOWN_ATTR;
			}
		}
		else if ( "X-RELATED".equals( field.FieldName) )
		{
			if ( field.FieldAttr == null )
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: no " + "X-RELATED" + " attribute.");
				_type = EPIMFieldType.RELATED_UNKNOWN_ATTR;
			}
			else if ( "OTHER".equals( field.FieldAttr) )
			{
				_type = EPIMFieldType.RELATED_OTHER;
			}
			else
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: unknown " + "RELATED" + " attribute " + field.FieldAttr);
				_type = EPIMFieldType.RELATED_UNKNOWN_ATTR;
			}
		}
		else if ( "ADR".equals( field.FieldName) )
		{
			if ( field.FieldAttr == null )
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: no " + "ADR" + " attribute.");
				_type = EPIMFieldType.ADR_UNKNOWN_ATTR;
			}
			else if ( "X-CUSTOM".equals( field.FieldAttr) )
			{
				// ADR and URL both accept "X-CUSTOM" but map to separate enum values, so the field
				// name decides which one is used.
				_type = EPIMFieldType.ADR_X_CUSTOM;
			}
			else
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: unknown " + "ADR" + " attribute " + field.FieldAttr);
				_type = EPIMFieldType.ADR_UNKNOWN_ATTR;
			}
		}
		else if ( "URL".equals( field.FieldName) )
		{
			if ( field.FieldAttr == null )
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: no " + "URL" + " attribute.");
				_type = EPIMFieldType.URL_UNKNOWN_ATTR;
			}
			else if ( "X-CUSTOM".equals( field.FieldAttr) )
			{
				_type = EPIMFieldType.URL_X_CUSTOM;
			}
			else if ( "X-UNTYPED".equals( field.FieldAttr) )
			{
				_type = EPIMFieldType.URL_X_UNTYPED;
			}
			else
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: unknown " + "URL" + " attribute " + field.FieldAttr);
				_type = EPIMFieldType.URL_UNKNOWN_ATTR;
			}
		}
		else if ( "X-DATE".equals( field.FieldName) )
		{
			if ( field.FieldAttr == null )
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: no " + "X-DATE" + " attribute.");
				_type = EPIMFieldType.DATE_UNKNOWN_ATTR;
			}
			else if ( "ANNIVERSARY".equals( field.FieldAttr) )
			{
				_type = EPIMFieldType.DATE_ANNIVERSARY;
			}
			else
			{
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: unknown " + "DATE" + " attribute " + field.FieldAttr);
				_type = EPIMFieldType.DATE_UNKNOWN_ATTR;
			}
		}
		else
		{
			// Any field name not listed above lands here, whatever its attribute, and the
			// attribute is never checked.
			Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: unknown field " + field.FieldName);
			_type = EPIMFieldType.UNKNOWN_FIELD;
		}
		
		// The reason is mapped separately from the type branch. Reason 0 gives UNKNOW_FIELD even
		// for a recognised name such as "TEL", and any code below 0 or above 3 gives
		// UNKNOWN_REASON.
		switch( field.Reason )
		{
			case 0:
				_reason = EPIMNotTransferredReason.UNKNOW_FIELD;
				break;
				
			case 1:
				_reason = EPIMNotTransferredReason.UNKNOWN_ATTRIBUTE;
				break;
				
			case 2:
				_reason = EPIMNotTransferredReason.NOT_SUPPORTED;
				break;
				
			case 3:
				_reason = EPIMNotTransferredReason.BAD_ENCODING;
				break;
				
			default:
				Log.w(CoreConfig.TAG_APP, TAG + "convertToNotTransferredField: unknown reason " + field.Reason);
				_reason = EPIMNotTransferredReason.UNKNOWN_REASON;
				break;
		}
		
		// True here means both fields are set, not that the name, attribute or reason was
		// recognised.
		return true;
	}
}
