/*
 * Parses the XML answer to a summary request, in which each leaf element holds one integer count
 * or space figure, and turns it into rows of the storage table. The parser callbacks act as a
 * small state machine. startElement records the open known element in _current, dataElement parses
 * the text under it into the matching long field, and endElement clears _current. After parsing,
 * saveResponse stops if checkError reports a problem. Otherwise it rewrites the storage table from
 * the collected fields and reports whether the used space is above zero.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryProvider;
import com.vallevel.service.userdirectory.UserDirectoryTables;

import java.util.ArrayList;
import java.util.Map;

/**
 * request connector class for "getsummary" request.
 */
public class BRequestGetSummary extends BAbstractRequestXmlConnector 
{
	private static final String TAG 								= "BRequestGetSummary - ";
	
	/**
	 * Element names are matched regardless of case in both startElement and dataElement. The same
	 * constant is stored in _current and compared again later, so a new element needs a branch in
	 * startElement, a branch in dataElement and a row in saveInDatabase.
	 */
	private static final String AUDIO_NB_ELEMENT 					= "audioNb";
	private static final String AUDIO_OCCUPIED_SPACE_ELEMENT 		= "audioUsedSpace";
	private static final String AVAILABLE_SPACE_ELEMENT 			= "availableSpace";
	private static final String CALLLOG_NB_ELEMENT 					= "calllogNb";
	private static final String CONTACT_COMBINED_NB_ELEMENT 		= "contactCombinedNb";
	private static final String CONTACT_IN_TRASH_NB_ELEMENT 		= "contactInTrashNb";
	private static final String CONTACT_NB_ELEMENT 					= "contactNb";
	private static final String CONTACT_NO_ACCOUNT_IN_TRASH_NB_ELEMENT 	= "contactNoAccountInTrashNb";
	private static final String CONTACT_NO_ACCOUNT_NB_ELEMENT 		= "contactNoAccountNb";
	private static final String DOC_OCCUPIED_SPACE_ELEMENT 			= "docUsedSpace";
	private static final String EVENT_NB_ELEMENT 					= "eventNb";
	private static final String IMAGE_NB_ELEMENT 					= "imageNb";
	private static final String IMAGE_OCCUPIED_SPACE_ELEMENT 		= "imageUsedSpace";
	private static final String MMS_NB_ELEMENT 						= "mmsNb";
	private static final String MULTIMEDIA_OCCUPIED_SPACE_ELEMENT 	= "multimediaUsedSpace";
	private static final String SMS_NB_ELEMENT 						= "smsNb";
	private static final String TRASH_SPACE_ELEMENT 				= "trashUsedSpace";
	private static final String USED_SPACE_ELEMENT 					= "usedSpace";
	private static final String VIDEO_NB_ELEMENT 					= "videoNb";
	private static final String VIDEO_OCCUPIED_SPACE_ELEMENT 		= "videoUsedSpace";

	/**
	 * Values parsed from the response. Each one stays 0 if its element is absent or empty, and
	 * that 0 is what saveInDatabase writes. They are assigned only in dataElement and never reset,
	 * so a second parse on the same instance keeps any value the new response leaves out.
	 */
	private long _audioNb;
	private long _audioOccupiedSpace;
	private long _availableSpace;
	private long _calllogNb;
	private long _contactCombinedNb;
	private long _contactInTrashNb;
	private long _contactNb;
	private long _contactNoAccountInTrashNb;
	private long _contactNoAccountNb;
	private long _docOccupiedSpace;
	private long _eventNb;
	private long _imageNb;
	private long _imageOccupiedSpace;
	private long _mmsNb;
	private long _multimediaOccupiedSpace;
	private long _smsNb;
	private long _trashSpace;
	private long _usedSpace;
	private long _videoNb;
	private long _videoOccupiedSpace;
	
	// ===========================================================
	// Elements
	// ===========================================================

	@Override
	protected boolean isBasicAuthenticationRequired() 
	{
		return true;
	}
	
	/**
	 * Maps an opening tag to one of the element constants held in _current, so <SMSNB> selects
	 * SMS_NB_ELEMENT. An unknown name leaves _current as it was, which is null after any
	 * endElement, so its text is ignored.
	 */
	@Override
	public void startElement(final String a_LocalName, final Map<String, String> a_Attributes) 
	{
		if(TextUtils.isEmpty(a_LocalName)) 
		{
			// An empty name changes nothing, not even _current.
			return;
		} 
		else if(a_LocalName.equalsIgnoreCase("html")) 
		{
			// An element named html, in any case, sets _errorType to 1 and returns before _current
			// is touched.
			_errorType = 1;
			return;
		}
		else if(AUDIO_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = AUDIO_NB_ELEMENT;
		}
		else if(CALLLOG_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = CALLLOG_NB_ELEMENT;
		}
		else if(CONTACT_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = CONTACT_NB_ELEMENT;
		}
		else if(CONTACT_COMBINED_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = CONTACT_COMBINED_NB_ELEMENT;
		}
		else if(CONTACT_IN_TRASH_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = CONTACT_IN_TRASH_NB_ELEMENT;
		}
		else if(CONTACT_NO_ACCOUNT_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = CONTACT_NO_ACCOUNT_NB_ELEMENT;
		}
		else if(CONTACT_NO_ACCOUNT_IN_TRASH_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = CONTACT_NO_ACCOUNT_IN_TRASH_NB_ELEMENT;
		}
		else if(EVENT_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = EVENT_NB_ELEMENT;
		}
		else if(IMAGE_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = IMAGE_NB_ELEMENT;
		}
		else if(MMS_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = MMS_NB_ELEMENT;
		}
		else if(SMS_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = SMS_NB_ELEMENT;
		}
		else if(VIDEO_NB_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = VIDEO_NB_ELEMENT;
		}
		else if(IMAGE_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = IMAGE_OCCUPIED_SPACE_ELEMENT;
		}
		else if(AUDIO_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = AUDIO_OCCUPIED_SPACE_ELEMENT;
		}
		else if(VIDEO_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = VIDEO_OCCUPIED_SPACE_ELEMENT;
		}
		else if(AVAILABLE_SPACE_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = AVAILABLE_SPACE_ELEMENT;
		}
		else if(USED_SPACE_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = USED_SPACE_ELEMENT;
		}
		else if(DOC_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = DOC_OCCUPIED_SPACE_ELEMENT;
		}
		else if(MULTIMEDIA_OCCUPIED_SPACE_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = MULTIMEDIA_OCCUPIED_SPACE_ELEMENT;
		}
		else if(TRASH_SPACE_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = TRASH_SPACE_ELEMENT;
		}
	}
	
	/**
	 * _current is cleared on every closing tag, known or not. This keeps text that follows a
	 * closing tag, such as whitespace between elements, from being parsed into the field that was
	 * just read.
	 */
	@Override
	public void endElement(final String a_LocalName) 
	{
		_current = null;
		if(BRequestGetSummary.LOCAL_DEBUG_ELEMENT) 
		{
			Log.d(CoreConfig.TAG_APP, TAG+"endElement - current: "+a_LocalName);
		}
	}

	/**
	 * Stores the text of the open element into its long field. The text must be a plain decimal
	 * integer that fits a long. "2048" sets the field to 2048, while "12.5" or " 7" makes
	 * Long.parseLong throw NumberFormatException, which is not caught here.
	 */
	@Override
	public void dataElement(final String a_Data) 
	{
		if(BRequestGetSummary.LOCAL_DEBUG_ELEMENT) 
		{
			Log.d(CoreConfig.TAG_APP, TAG+"dataElement - current: "+_current+" - a_Data: "+a_Data);
		}
		// Empty text, or text arriving while no known element is open, is skipped, so the field
		// keeps its previous value.
		if(!TextUtils.isEmpty(a_Data) && !TextUtils.isEmpty(_current)) 
		{
			if(_current.equalsIgnoreCase(AUDIO_NB_ELEMENT)) 
			{
				_audioNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(CALLLOG_NB_ELEMENT)) 
			{
				_calllogNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(CONTACT_NB_ELEMENT)) 
			{
				_contactNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(CONTACT_COMBINED_NB_ELEMENT)) 
			{
				_contactCombinedNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(CONTACT_IN_TRASH_NB_ELEMENT)) 
			{
				_contactInTrashNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(CONTACT_NO_ACCOUNT_NB_ELEMENT)) 
			{
				_contactNoAccountNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(CONTACT_NO_ACCOUNT_IN_TRASH_NB_ELEMENT)) 
			{
				_contactNoAccountInTrashNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(EVENT_NB_ELEMENT)) 
			{
				_eventNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(IMAGE_NB_ELEMENT)) 
			{
				_imageNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(MMS_NB_ELEMENT)) 
			{
				_mmsNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(SMS_NB_ELEMENT)) 
			{
				_smsNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(VIDEO_NB_ELEMENT)) 
			{
				_videoNb = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(IMAGE_OCCUPIED_SPACE_ELEMENT)) 
			{
				_imageOccupiedSpace = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(AUDIO_OCCUPIED_SPACE_ELEMENT)) 
			{
				_audioOccupiedSpace = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(VIDEO_OCCUPIED_SPACE_ELEMENT)) 
			{
				_videoOccupiedSpace = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(AVAILABLE_SPACE_ELEMENT)) 
			{
				_availableSpace = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(USED_SPACE_ELEMENT)) 
			{
				_usedSpace = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(DOC_OCCUPIED_SPACE_ELEMENT)) 
			{
				_docOccupiedSpace = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(MULTIMEDIA_OCCUPIED_SPACE_ELEMENT)) 
			{
				_multimediaOccupiedSpace = Long.parseLong(a_Data);
			}
			else if(_current.equalsIgnoreCase(TRASH_SPACE_ELEMENT)) 
			{
				_trashSpace = Long.parseLong(a_Data);
			}
			else 
			{
				Log.w(CoreConfig.TAG_APP, TAG+"dataElement - unknown tag in xml file: "+_current);
			}
		}
	}

	/**
	 * Fills the caller's map in place with detail=true, the only parameter this request sends.
	 */
	@Override
	public void getRequestParameters(final Map<String, String> a_Map) 
	{
		a_Map.put("detail", "true");
	}

	@Override
	public void saveResponse() 
	{
		// checkError runs first, so a response it rejects returns before saveInDatabase and the
		// storage table is left as it was.
		if(checkError())
		{
			return;
		}
		
		saveInDatabase();
		
		// The result text is "true" when the parsed used space is above zero and "false"
		// otherwise, including when usedSpace was missing and stayed 0. Failures inside
		// saveInDatabase are only logged, so RESULT_OK is reported either way.
		setResponse(RequestManager.RESULT_OK,
					String.valueOf(_usedSpace > 0),
					RequestManager.NO_ERROR);
	}
	
	/**
	 * Replaces the whole storage table with thirteen rows, one per type code. Every row carries
	 * the same available space, plus its own occupied space and number.
	 */
	private void saveInDatabase() 
	{
		// The null selection deletes every row. The delete runs on its own, outside the batch
		// below, so if applyBatch throws, the table stays empty.
		_context.getContentResolver().delete(UserDirectoryTables.Storage.CONTENT_URI,
												null,
												null);
		
		ArrayList<ContentProviderOperation> lOperations = new ArrayList<ContentProviderOperation>();
		
		// Number for the type 2 row: eight counts summed, using _contactNb rather than the
		// combined contact count. For example, audio 3, call log 10, contacts 5 and the rest 0
		// give 18.
		long lTotalFile = _audioNb + _calllogNb + _contactNb + _eventNb + _imageNb + _mmsNb + _smsNb + _videoNb;
		
		// One ContentValues is reused for every row. It is cleared after each insert operation is
		// built, and all four keys are set again for the next row.
		ContentValues lValues = new ContentValues(4);
		lValues.put("type", 2);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", _usedSpace);
		lValues.put("number", lTotalFile);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
												.withValues(lValues)
												.build());
		lValues.clear();
		
		// This row takes both its occupied space and its number from the audio fields. The image
		// and video rows that follow do the same with their own fields.
		lValues.put("type", 16);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", _audioOccupiedSpace);
		lValues.put("number", _audioNb);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
												.withValues(lValues)
												.build());
		lValues.clear();
		
		lValues.put("type", 32);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", _imageOccupiedSpace);
		lValues.put("number", _imageNb);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		lValues.clear();
		
		lValues.put("type", 64);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", _videoOccupiedSpace);
		lValues.put("number", _videoNb);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		lValues.clear();
		
		// Count-only rows from here on write 0 as occupied space. The number is the combined
		// contact count minus those in trash, for example 120 - 20 gives 100. A trash count above
		// the combined count would store a negative number.
		lValues.put("type", 4);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", 0);
		lValues.put("number", _contactCombinedNb - _contactInTrashNb);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		lValues.clear();
		
		// The same subtraction is applied to contacts without an account, for example 15 - 3 gives
		// 12.
		lValues.put("type", 8192);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", 0);
		lValues.put("number", _contactNoAccountNb - _contactNoAccountInTrashNb);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		lValues.clear();
		
		lValues.put("type", 8);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", 0);
		lValues.put("number", _eventNb);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		lValues.clear();
		
		lValues.put("type", 1024);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", 0);
		lValues.put("number", _smsNb);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		lValues.clear();
		
		lValues.put("type", 2048);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", 0);
		lValues.put("number", _mmsNb);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		lValues.clear();
		
		lValues.put("type", 4096);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", 0);
		lValues.put("number", _calllogNb);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		lValues.clear();
		
		// This row carries occupied space only; its number is fixed at 0.
		lValues.put("type", 256);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", _docOccupiedSpace);
		lValues.put("number", 0);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		lValues.clear();
		
		lValues.put("type", 512);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", _multimediaOccupiedSpace);
		// The number covers images plus videos only, without audio, for example 4 + 6 gives 10.
		// The occupied space is the separate multimedia total read from the response, not a sum of
		// the image and video spaces.
		lValues.put("number", _imageNb + _videoNb);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		lValues.clear();
		
		lValues.put("type", 128);
		lValues.put("availablespace", _availableSpace);
		lValues.put("occupiedspace", _trashSpace);
		// The trash row always stores -1 as its number, next to the parsed trash space.
		lValues.put("number", -1);
		
		lOperations.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI)
				.withValues(lValues)
				.build());
		
		if(!lOperations.isEmpty()) 
		{
			try 
			{
				// All inserts go to the provider authority in a single applyBatch call.
				ContentProviderResult[] lContentProviderResults = _context.getContentResolver()
																				.applyBatch(UserDirectoryProvider.getProviderAuthorities(),
																							lOperations);
				// A null result array is logged only when CoreConfig.DEBUG is set; otherwise it
				// passes without a trace.
				if(lContentProviderResults == null
				&& CoreConfig.DEBUG) 
				{
					Log.d(CoreConfig.TAG_APP, TAG+"saveInDatabase - Error during insertion in database.");
				}
			} 
			catch(RemoteException a_RemoteException) 
			{
				// Both exceptions are logged and swallowed, so saveResponse proceeds as if the
				// write had succeeded.
				Log.e(CoreConfig.TAG_APP, TAG+"saveInDatabase - RemoteException: "+a_RemoteException);
			} 
			catch(OperationApplicationException a_OperationApplicationException) 
			{
				Log.e(CoreConfig.TAG_APP, TAG+"saveInDatabase - OperationApplicationException: "+a_OperationApplicationException);
			}
		}
	}

	@Override
	public String getServiceUrl() 
	{
		String lUrl = null;
		// _stringParameters must hold at least one element. If the first is null or empty, the
		// error is logged and null is returned as the URL.
		if (!TextUtils.isEmpty(_stringParameters[0]))
		{
			lUrl = _stringParameters[0];
		} 
		else 
		{
			Log.e(CoreConfig.TAG_APP, TAG+"getServiceUrl - Error: No deviceagents url");
		}
		return lUrl;
	}

	@Override
	public String getSuffixUrl() 
	{
		// No suffix is appended to the service URL.
		return null;
	}

}
