package com.vallevel.sync.client.connector.event;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.CLIENTENUM;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.BPimObjectEncoder;
import com.vallevel.sync.client.pim.BVObjectEncoder;
import com.vallevel.sync.client.pim.api.Event;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.sync.client.pim.api.RepeatRule;
import com.vallevel.tools.BUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class BEventObjectEncoder
extends BPimObjectEncoder
{
  protected boolean                   mHasEndDateFilled;
  private static final boolean        LOCAL_DEBUG           = BPimConnector.LOCAL_DEBUG;
  private static final String         TAG                   = "BEventObjectEncoder - ";
  
  private static final String         DB_ID                 = "eventinfos";
  
  private static final int            REV_ID                = 105;
  

  // VALUES
  private static final String         UNTIMED_VALUE_TRUE    = "TRUE";
  private static final String         UNTIMED_VALUE_FALSE   = "FALSE";
  private int                         mEntryType;
  private boolean                     mIsUntimedEvent;
  private String                      mStart;
  private String                      mEnd;
  private String                      mAlarm;
  private int                         mAlarmAttributesId;
  private int                         mStartAttributeId;
  private int                         mEndAttributeId;
  
  // Week in month masks
  private static final int[]          WEEKS                 = new int[] { 0x0001, // 1+
      0x0002, // 2+
      0x0004, // 3+
      0x0008, // 4+
      0x0010, // 5+
      0x0020, // 1-
      0x0040, //2-
      0x0080, //3-
      0x0100, //4-
      0x0200,//5-
  };
  
  public BEventObjectEncoder(PIMList pimList, Map<String, String> mapping)
  {
    super(pimList, "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n", "END:VEVENT\r\nEND:VCALENDAR\r\n", 101,
        201, 202, 200, mapping);
  }
  
  @Override
  public byte[] encode(PIMItem pimItem)
  throws SyncException
  {
    // The item must be set before getItemType() reads it. The per-item state is reset so nothing
    // from the previous item leaks into this one.
    _pimItem = pimItem;
    mStart = null;
    mEnd = null;
    mAlarm = null;
    
    mEntryType = getItemType();
    
    byte[] ret = super.encode(pimItem);
    
    mEntryType = 0; // security
    mStart = null; // security
    mEnd = null; // security
    
    return ret;
  }
  
  @Override
  protected boolean encodeStringArray(int nbField, int nDBFieldId, int nDBPropertyAttribute, int nProperty)
  throws SyncException
  {
    if (nDBFieldId == 109)
    {
      int[] anAttendeeAttributes = getAttendeeAttributesArray();
      boolean bRealZoneValue = false;
      if (anAttendeeAttributes != null && anAttendeeAttributes.length > 0)
      {
        String[] sFields = new String[anAttendeeAttributes.length];
        for (int i = 0; i < anAttendeeAttributes.length; i++)
        {
          sFields[i] = getAttributesName(nDBFieldId, anAttendeeAttributes[i]);
        }
        String[] asValues = getStringArray(nDBFieldId, nDBPropertyAttribute);
        StringBuilder oPropertyAttribute = new StringBuilder(300);
        // The last array element is left out here because it is written as the property value,
        // after the ':'.
        bRealZoneValue = concatStringArray(asValues, sFields, stringArraySize(nDBFieldId) - 1, oPropertyAttribute);

        if (bRealZoneValue)
        {
          encode(_bufferOut, nDBFieldId, -1, oPropertyAttribute.toString(), null, null);
          // This writes the attendee value, the last array element, after the parameter string
          // built above, then ends the line with CRLF.
          encodeValue(_bufferOut, asValues[asValues.length - 1], _charset, _charsetAsBytes);
          _bufferOut.write(13);
          _bufferOut.write(10);
        }
      }
      return bRealZoneValue;
    }
    else
    {
      return super.encodeStringArray(nbField, nDBFieldId, nDBPropertyAttribute, nProperty);
    }
  }
  
  @Override
  protected void encode(OutputStream os, int nDBFieldId, int nDBPropertyAttribute, String sValue, byte[] aBinValue,
      String sPropertyAttribute)
  throws SyncException
  {
    if (nDBFieldId == 109)
    {
      try
      {
        String sLine = getFieldName(nDBFieldId);
        if (sLine == null || sLine.length() < 1)
        {
          return;
        }
        os.write(sLine.getBytes(_defaultCharset));
        os.write(';');
        // The name, a ';' and the parameter string are written without a ':' here. The separator
        // has to come from the caller's parameter text.
        os.write(sValue.getBytes(_defaultCharset));
      }
      catch (UnsupportedEncodingException e)
      {
        Log.e(CoreConfig.TAG_APP, "SYNC ", e);
        throw new SyncException(12);
      }
      catch (IOException e)
      {
        Log.e(CoreConfig.TAG_APP, "SYNC", e);
        throw new SyncException(12);
      }
    }
    else
    {
      super.encode(os, nDBFieldId, nDBPropertyAttribute, sValue, aBinValue, sPropertyAttribute);
    }
  }
  
  /**
   * create a multi-value property
   * 
   * @param asValues
   * @param sFields
   * @param lnb
   * @param propAttr
   * @return true if a property is added
   * @throws SyncException
   */
  private boolean concatStringArray(String[] asValues, String[] sFields, int lnb, StringBuilder propAttr)
  throws SyncException
  {
    boolean bRet = false;
    for (int i = 0; i < lnb; i++)
    {
      if (asValues[i] != null && asValues[i].length() > 0)
      {
        // The ';' separator is keyed on the index, not on whether something was already appended.
        // If the first values are empty, the string starts with ';'.
        if (i > 0)
        {
          propAttr.append(";");
        }
        propAttr.append(sFields[i]);
        propAttr.append("=");
        propAttr.append(escape(asValues[i]));
        bRet = true;
      }
    }
    return bRet;
  }
  
  @Override
  public int decode(boolean synchronisationSessionRunning, byte[] abEvents, PIMItem pimItem)
  {
    // All decode state is cleared, because setters use it across fields of a single item.
    mStart = null;
    mEnd = null;
    mAlarm = null;
    mEntryType = 0;
    mIsUntimedEvent = false;
    
    int ret = super.decode(synchronisationSessionRunning, abEvents, pimItem);
    
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "decode - Item type is " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));
    }
    return ret;
  }
  
  @Override
  protected String get(int type, int nDbFieldId, int nPropertyAttribute)
  throws SyncException
  {
    String value;
    if (type == 3)
    {
      if(nDbFieldId == 106)
      {
        long start = getDate(106, nPropertyAttribute);
        // types 2 and 3 are all-day events
        if(mEntryType == 2
            || mEntryType == 3
            )
        {
          value = BUtils.toUtc(new Date(start)).substring(0, 8) + "T000000";
        }
        else
        {
          value = BUtils.toUtc(new Date(start));
        }
        mStart = value;
      }
      else if(nDbFieldId == 102)
      {
        // For type 2, DTEND is always derived from the start day as "T240000", ignoring any stored
        // end.
        if(mEntryType == 2)
        {
          long start = getDate(106, nPropertyAttribute);
          value = BUtils.toUtc(new Date(start)).substring(0, 8) + "T240000";
        }
        else
        {
          // When the item has no END, DTEND repeats the start. getFilledFields adds END and
          // getAttributes/countValues fake it, so a DTEND is always emitted.
          if (!mHasEndDateFilled)
          {
            // no end date is filled => ask for the start Date which is then the only
            // date in the vCal
            long start = getDate(106, nPropertyAttribute);
            if (mEntryType == 3)
            {
              value = BUtils.toUtc(new Date(start)).substring(0, 8) + "T240000";
            }
            else
            {
              value = BUtils.toUtc(new Date(start));
            }
            if (LOCAL_DEBUG)
            {
              Log.d(CoreConfig.TAG_APP, TAG + "get() - No end date filled. Get start date. Field "
                  + java.lang.Integer.toString(nDbFieldId) + " result=" + value);
            }
          }
          else
          {
            if (mEntryType == 3)
            {
              long end = getDate(102, nPropertyAttribute);
              // An all-day end is stored exclusive, at midnight of the next day. Subtracting 1 ms
              // brings it back to the last day, which is then written as "T240000".
              value = BUtils.toUtc(new Date(end-1)).substring(0, 8) + "T240000";
            }
            else
            {
              long end = getDate(102, nPropertyAttribute);
              value = BUtils.toUtc(new Date(end));
            }
          }
        }
      }
      else
      {
        long date = getDate(nDbFieldId, nPropertyAttribute);
        value = BUtils.toUtc(new Date(date));

      }
    }
    else if (nDbFieldId == 100 && _pimList.isSupportedField(106))
    {
      // The alarm is exported only when the list supports the start field, because it is computed
      // as start minus the stored offset.
      value = getAlarm(nPropertyAttribute);
    }
    else if (nDbFieldId == 1100)
    {
      value = getRRule(_pimItem);
    }
    else if (nDbFieldId == 1102)
    {
      value = getExDate(_pimItem);
    }
    else if (nDbFieldId == 1101)
    {
      // UNTIMED is "TRUE" for the all-day event types
      if (mEntryType == 3 || mEntryType == 2) {
        value = UNTIMED_VALUE_TRUE;
      } else {
        value = UNTIMED_VALUE_FALSE;
      }
    }
    else if (nDbFieldId == 1103)
    {
      value = CLIENTENUM.DatabaseTypeId.toString(mEntryType);
    }
    else if (nDbFieldId == 103)
    {
      value = super.get(type, nDbFieldId, nPropertyAttribute);
    }
    else if (nDbFieldId == 104)
    {
      value = super.get(type, nDbFieldId, nPropertyAttribute);
    }
    else
    {
      value = super.get(type, nDbFieldId, nPropertyAttribute);
    }
    return value;
  }
  
  /**
   * Get event type of the current PIMItem
   * 
   * @return an Integer corresponding to event type
   */
  @Override
  protected int getItemType()
  {
    if(_pimItem == null)
    {
      return 0;
    }
    else
    {
      int type;
      // The flag read here is field 1101 (UNTIMED). If it is set with a yearly rule of interval 1,
      // the type is 2, otherwise 3. A timed item is type 1.
      boolean isRepeating = _pimItem.getBoolean(1101, 0); // UNTIMED field
      if (isRepeating)
      {
        boolean repetedDailyAllDayEventToConvert = false;
        Event event = (Event) _pimItem;
        RepeatRule rule = event.getRepeat();
        if (rule != null)
        {
          if (
              rule.getInt(RepeatRule.FREQUENCY) == RepeatRule.YEARLY &&
              rule.getInt(RepeatRule.INTERVAL) == 1
              )
          {
            repetedDailyAllDayEventToConvert = true;
          }
        }
        if (repetedDailyAllDayEventToConvert)
        {
          type = 2;
        }
        else
        {
          type = 3;
        }
      }
      else
      {
        type = 1;
      }
      if (LOCAL_DEBUG)
      {
        Log.d(CoreConfig.TAG_APP, TAG + "getItemType() - ITEM TYPE: " + CLIENTENUM.DatabaseTypeId.toString(type));
      }
      return type;
    }
  }
  
  /**
   * get the fields of the event filled in the PIMItem
   * 
   * @return an array of int containing the field id
   */
  @Override
  protected int[] getFilledFields()
  {
    int[] sourceArray = _pimItem.getFields();
    mHasEndDateFilled = false;

    if(sourceArray != null)
    {
      // There are two extra slots, for UNTIMED (1101) and type (1103). They are always encoded
      // even though the item never stores them.
      int[] fields = new int[sourceArray.length + 2];
      for (int i = 0; i < sourceArray.length; i++)
      {
        if (sourceArray[i] == 102)
        {
          mHasEndDateFilled = true;
        }
        fields[i] = sourceArray[i];
      }
      fields[sourceArray.length] = 1101;
      fields[sourceArray.length + 1] = 1103;
      
      // Add the END field if necessary
      if (!mHasEndDateFilled && isSupported(102, 0))
      {
        if (LOCAL_DEBUG)
        {
          Log.d(CoreConfig.TAG_APP, TAG + "getFilledFields adding field END if supported");
        }
        int[] result = new int[fields.length + 1];
        for (int i = 0; i < fields.length; i++)
        {
          result[i] = fields[i];
        }
        result[fields.length] = 102;
        
        return result;
      }
      
      return fields;
    }
    else
    {
      return sourceArray;
    }
  }
  
  @Override
  public int getFieldType(int nDbFieldId)
  {
    if (nDbFieldId == 1100)
    {
      return 4;
    }
    else if (nDbFieldId == 1102)
    {
      return 4;
    }
    else if (nDbFieldId == 1101)
    {
      return 6;
    }
    else if (nDbFieldId == 1103)
    {
      return 4;
    }
    else
    {
      return super.getFieldType(nDbFieldId);
    }
  }
  
  @Override
  protected boolean nextField(byte[] abMessage, BVObjectEncoder.TField field)
  {
    // The base parser runs first so that field.Name and field.Next describe the line just read.
    boolean isNextField = super.nextField(abMessage, field);
    int nFieldID = getFieldId(field.Name);
    if (nFieldID == 109)
    {
      // For ATTENDEE the parser scans back from the end of the line to the first ';' found. This
      // moves the value start past all the parameters, so the compound value is parsed from the
      // last parameter onward.
      int nFieldAttributeIndex = field.Next - 2;
      while (nFieldAttributeIndex >= 0 && nFieldAttributeIndex < abMessage.length
          && abMessage[nFieldAttributeIndex] != 13)
      {
        if (abMessage[nFieldAttributeIndex] == ';')
        {
          field.Value = nFieldAttributeIndex + 1;
        }
        nFieldAttributeIndex--;
      }
    }
    return isNextField;
  }
  
  @Override
  protected boolean isCompound(int nDBFieldId)
  {
    if (nDBFieldId == 109)
    {
      return true;
    }
    return super.isCompound(nDBFieldId);
  }
  
  /**
   * An untimed plain event becomes an all-day event
   */
  private void convertEntryType()
  {
    
    if (mIsUntimedEvent)
    {
      if (mEntryType == 1)
      {
        this.mEntryType = 3;
        if (LOCAL_DEBUG)
        {
          Log.d(CoreConfig.TAG_APP,
              TAG + "convertEntryType ENTRY_TYPE converted to: " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));
        }
      }
    }
  }
  
  /**
   * Add a String field to the current PIMItem
   * 
   * @param nDBFieldId
   *          the field id
   * @param nAttribute
   *          the field attribute
   * @param sValue
   *          the String value set to this field
   */
  @Override
  protected void setString(int nDBFieldId, int nAttribute, String sValue)
  {
    if (nDBFieldId == 1100)
    {
      if (sValue != null)
      {
        setRRule(sValue, _pimItem);
      }
    }
    else if (nDBFieldId == 1102)
    {
      if (sValue != null)
      {
        setExceptDates(sValue, _pimItem);
      }
    }
    else if (nDBFieldId == 1103)
    {
      this.mEntryType = CLIENTENUM.DatabaseTypeId.parseInt(sValue);
      if (LOCAL_DEBUG)
      {
        Log.d(CoreConfig.TAG_APP,
            TAG + "setString ENTRY_TYPE (before conversion): " + CLIENTENUM.DatabaseTypeId.toString(mEntryType));
      }
      
      // convert Event Type base on the Untimed field
      convertEntryType();
      
      // A type-2 event also sets field 1001 to 1002 through the base setter.
      if (mEntryType == 2)
      {
        super.setInt(1001, nAttribute, String.valueOf(1002));
      }
    }
    else
    {
      super.setString(nDBFieldId, nAttribute, sValue);
    }
  }
  
  /**
   * Add a Boolean field to the current PIMItem
   * 
   * @param nDBFieldId
   *          the field id
   * @param nAttribute
   *          the field attribute
   * @param sValue
   *          the Boolean value set to this field
   */
  @Override
  protected void setBoolean(int nDBFieldId, int nAttribute, String sValue)
  {
    if (nDBFieldId == 1101)    {
      // Only the text "TRUE" (any case) counts as untimed. Any other value, or null, means timed.
      mIsUntimedEvent = UNTIMED_VALUE_TRUE.equalsIgnoreCase(sValue);
      
      // UNTIMED can arrive after DTSTART/DTEND. The stored dates are then cut again to midnight
      // here, whichever order the fields arrive in.
      setStartDateAccordingToUntimed();
      setEndDateAccordingToUntimed();
      
      if (LOCAL_DEBUG)
      {
        Log.d(CoreConfig.TAG_APP, TAG + "setBoolean UNTIMED: " + mIsUntimedEvent);
      }
      
      // convert Event Type base on the Untimed field
      convertEntryType();
      
      super.setBoolean(1101, nAttribute, sValue);
    }
    else
    {
      super.setBoolean(nDBFieldId, nAttribute, sValue);
    }
  }
  
  /**
   * set start date according to untimed value
   * @return boolean true if date field is set
   */

  private boolean setStartDateAccordingToUntimed()
  {
    if (mIsUntimedEvent && mStart != null)
    {
      // This keeps only "yyyyMMdd" and sets midnight UTC. A value shorter than eight characters
      // would throw.
      mStart = mStart.substring(0, 8) + "T000000Z";
      super.setDate(106, mStartAttributeId, mStart);
      return true;
    }
    return false;
  }
  
  /**
   * set end date according to untimed value
   * @return boolean true if date field is set
   */
  private boolean setEndDateAccordingToUntimed()
  {
    if (mIsUntimedEvent && mEnd != null)
    {
      mEnd = mEnd.substring(0, 8) + "T000000Z";
      // An untimed end is moved to midnight of the following day, so the end is exclusive. For
      // example "20240305T…" becomes "20240306T000000Z".
      mEnd = dateToUTC(UTCToDate(mEnd).getTime() + (1000 * 60 * 60 * 24));
      super.setDate(102, mEndAttributeId, mEnd);
      return true;
    }
    return false;
  }
  
  /**
   * @param nDBFieldId
   * @param nAttribute
   * @param sValue
   */
  @Override
  protected void setInt(int nDBFieldId, int nAttribute, String sValue)
  {
    if (nDBFieldId == 100)
    {
      if ((sValue != null) && (sValue.length() != 0))
      {
        mAlarmAttributesId = nAttribute;
        mAlarm = sValue;
        // The alarm is stored as an offset from the start, so it waits until DTSTART is known.
        // setDate calls setAlarm when the start arrives later.
        if (mStart != null)
        {
          setAlarm();
        }
      }
    }
    else
    {
      super.setInt(nDBFieldId, nAttribute, sValue);
    }
  }
  
  /**
   * @param nDBFieldId
   * @param nAttribute
   * @param sValue
   */
  @Override
  protected void setDate(int nDBFieldId, int nAttribute, String sValue)
  {
    String date = sValue;
    boolean skipDefaultSet = false;
    
    if (nDBFieldId == 106)
    {
      mStartAttributeId = nAttribute;
      mStart = sValue;
      if (mAlarm != null)
      {
        // The alarm is handled first, with the raw start before any untimed truncation.
        setAlarm();
      }
      skipDefaultSet = setStartDateAccordingToUntimed();
    }
    else
    {
      if (nDBFieldId == 102)
      {
        // trick to handle event end dates covering a whole day
        
        if (sValue != null)
        {
          // A 24:00 end means midnight of the same date string. It is rewritten to "T000000" with
          // the same date, and the Z suffix is kept if present.
          if (sValue.endsWith("240000Z"))
          {
            sValue = sValue.substring(0, 8) + "T000000Z";
          }
          else if (sValue.endsWith("240000"))
          {
            sValue = sValue.substring(0, 8) + "T000000";
          }
        }
        
        mEnd = sValue;
        mEndAttributeId = nAttribute;
        skipDefaultSet = setEndDateAccordingToUntimed();
      }
      
      date = sValue;
    }
    
    // When an untimed adjustment already stored the date, the default set is skipped so the date
    // is not written twice.
    if (!skipDefaultSet)
    {
      super.setDate(nDBFieldId, nAttribute, date);
    }
  }
  
  /**
   * set alarm
   */
  private void setAlarm()
  {
    try
    {
      // This is the offset in seconds of the alarm before the start. For example, an alarm at
      // 09:45 with a start at 10:00 gives 900. Parse failures are only logged.
      int interval = (int) ((UTCToDate(mStart).getTime() - UTCToDate(mAlarm).getTime()) / 1000);
      if (LOCAL_DEBUG)
      {
        Log.d(CoreConfig.TAG_APP, TAG + "setAlarm Integer field " + 100 + "/"
            + getFieldName(100) + ", " + mAlarmAttributesId + "/"
            + getAttributesName(100, mAlarmAttributesId) + " set to: " + interval);
      }
      _pimItem.addInt(100, mAlarmAttributesId, interval);
    }
    catch (Exception e)
    {
      Log.e(CoreConfig.TAG_APP, TAG + "setAlarm SET fails..", e);
    }
  }
  
  /**
   * @param nElementAndField
   * @return the alarm date in UTC
   */
  private String getAlarm(int nElementAndField)
  {
    String sDate = null;
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "getAlarm");
    }
    long alarmDate = getDate(106, nElementAndField);
    int alarmDiff = _pimItem.getInt(100, 0);
    
    // This reverses setAlarm: the alarm time is the start minus the offset in seconds.
    alarmDate -= ((long) alarmDiff * 1000);
    sDate = BUtils.toUtc(new Date(alarmDate));
    return sDate;
  }
  
  private int[] getAttendeeAttributesArray()
  {
    return new int[]
    { 2, 16, 4, 32, 8, 64 };
  }
  
  @Override
  protected int getAttributes(int nDBFieldId, int nAttributes)
  {
    if (nDBFieldId == 1100)
    {
      return 0;
    }
    if (nDBFieldId == 1102)
    {
      return 0;
    }
    if (nDBFieldId == 1101) // this field will exist anywhere
    {
      return 0;
    }
    if (nDBFieldId == 1103) // this field will exist anywhere
    {
      return 0;
    }
    if (nDBFieldId == 102)
    {
      // A faked END, for an item without an end, has no real attributes to read.
      if (mHasEndDateFilled == false)
      {
        return 0;
      }
    }
    return _pimItem.getAttributes(nDBFieldId, nAttributes);
  }
  
  @Override
  protected int countValues(int nDBFieldId)
  {
    if (nDBFieldId == 1100)
    {
      RepeatRule aRepeatRule = ((Event) _pimItem).getRepeat();
      if (aRepeatRule == null)
      {
        return 0;
      }
      else
      {
        return 1;
      }
    }
    if (nDBFieldId == 1102)
    {
      RepeatRule aRepeatRule = ((Event) _pimItem).getRepeat();
      if (aRepeatRule == null)
      {
        return 0;
      }
      else
      {
        Enumeration<Date> exceptDates = ((Event) _pimItem).getRepeat().getExceptDates();
        if (exceptDates == null || !exceptDates.hasMoreElements())
        {
          return 0;
        }
        return 1;
      }
    }
    if (nDBFieldId == 1101) // this field will exist anywhere
    {
      return 1;
    }
    if (nDBFieldId == 1103) // this field will exist anywhere
    {
      return 1;
    }
    if (nDBFieldId == 102)
    {
      if (mHasEndDateFilled == false)
      {
        return 1;
      }
    }
    return _pimItem.countValues(nDBFieldId);
  }
  
  @Override
  protected void removeField(int nField)
  {
    // Only RRULE deletion clears the repeat rule. Removing EXDATE, UNTIMED or type changes nothing
    // on the item.
    if (nField == 1100)
    {
      ((Event) _pimItem).setRepeat(null);
    }
    else if (nField == 1102)
    {
    }
    else if (nField == 1101) // this field will exist anywhere
    {
    }
    else if (nField == 1103) // this field will exist anywhere
    {
    }
    else
    {
      super.removeField(nField);
    }
  }
  
  /**
   * Get a string list of date from a PIMItem
   * 
   * @param pimItem
   *          a PimItem
   * @return a String beginning with exception dates separated by a semi-colon ;
   */
  public String getExDate(PIMItem pimItem)
  {
    StringBuffer dates = null;
    Event event = (Event) pimItem;
    RepeatRule rrule = event.getRepeat();
    if (rrule == null)
    {
      if (CoreConfig.DEBUG)
      {
        Log.d(CoreConfig.TAG_APP, TAG + "getExDate return NULL, rrule=NULL");
      }
      return null;
    }
    Enumeration<Date> exDates = rrule.getExceptDates();
    if (exDates != null)
    {
      while (exDates.hasMoreElements())
      {
        if (dates == null)
        {
          dates = new StringBuffer(10);
        }
        else
        {
          dates.append(';');
        }
        dates.append(BUtils.toUtc(exDates.nextElement()));
      }
    }
    if (dates != null)
    {
      if (LOCAL_DEBUG)
      {
        Log.d(CoreConfig.TAG_APP, TAG + "getExDate, string result=" + dates.toString());
      }
      return dates.toString();
    }
    // No exception date
    if (CoreConfig.DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "getExDate, string result=null");
    }
    return null;
  }
  
  /**
   * Get the String Rrule
   * 
   * @param pimItem
   *          a PIMItem
   * @return the String RRULE
   */
  public String getRRule(PIMItem pimItem)
  {
    Event event = (Event) pimItem;
    RepeatRule rrule = event.getRepeat();
    if (rrule == null)
    {
      if (CoreConfig.DEBUG)
      {
        Log.d(CoreConfig.TAG_APP, TAG + "getRRule return NULL, rrule=NULL");
      }
      return null;
    }
    int fields[] = rrule.getFields();
    if (fields == null || fields.length < 1)
    {
      if (CoreConfig.DEBUG)
      {
        Log.d(CoreConfig.TAG_APP, TAG + "getRRule return NULL, fields == null || fields.length < 1");
      }
      return null;
    }
    // The field ids are ORed into fields[0] so that it serves as a mask of the fields present.
    for (int i = 1; i < fields.length; i++)
    {
      fields[0] |= fields[i];
    }

    String s = "";
    int freq;
    if ((fields[0] & RepeatRule.INTERVAL) == 0)
    {
      freq = 1;
    }
    else
    {
      freq = rrule.getInt(RepeatRule.INTERVAL);
    }
    switch (rrule.getInt(RepeatRule.FREQUENCY))
    {
      case RepeatRule.DAILY: // sled format =>
                             // D02
        s = "D" + freq + " ";
        break;
      case RepeatRule.WEEKLY: // sled format =>
                              // W102 MO TU
        s = "W" + freq + " ";
        if ((fields[0] & RepeatRule.DAY_IN_WEEK) != 0)
        {
          
          s += getDayInWeek(rrule.getInt(RepeatRule.DAY_IN_WEEK));
        }
        break;
      case RepeatRule.MONTHLY:
        if ((fields[0] & RepeatRule.DAY_IN_MONTH) != 0) // sled format =>
                                                 // MD102
                                                 // 12
        {
          s = "MD" + freq + " " + rrule.getInt(RepeatRule.DAY_IN_MONTH) + " ";
        }
        else
        {
          if (((fields[0] & RepeatRule.WEEK_IN_MONTH) != 0) && ((fields[0] & RepeatRule.DAY_IN_WEEK) != 0))
          // sled format =>
          // MP102
          // 12+
          // MO TU
          {
            s = "MP" + freq + " ";
            
            s += getWeekInMonth(rrule.getInt(RepeatRule.WEEK_IN_MONTH));
            s += getDayInWeek(rrule.getInt(RepeatRule.DAY_IN_WEEK));
          }
          else
          {
            s = "MD" + freq + " ";
          }
        }
        break;
      case RepeatRule.YEARLY:
        if ((fields[0] & RepeatRule.DAY_IN_YEAR) != 0) // sled format =>
                                                // YD202 12
        {
          s = "YD" + freq + " " + rrule.getInt(RepeatRule.DAY_IN_YEAR) + " ";
        }
        else
        {
          if ((fields[0] & RepeatRule.MONTH_IN_YEAR) != 0) // sled format => YM102 12 3
          {
            s = "YM" + freq + " ";
            s += getMonthInYear(rrule.getInt(RepeatRule.MONTH_IN_YEAR));
          }
          else
            // month taken from the start date already set on the pim item
          {
            s = "YM" + freq + " ";
            // If there is no month in the rule, the month comes from characters 4..6 of the start
            // date, without its leading zero. For example "20240305…" gives "3 ".
            if (mStart != null)
            {
              String monthStart = mStart.substring(4, 6);
              if (monthStart.charAt(0) == '0')
              {
                s += monthStart.substring(1) + " ";
              }
              else
              {
                s += monthStart + " ";
              }
            }
          }
        }
        break;
      default:
        // rrule.getInt(RepeatRule.FREQUENCY) is undefined!
        if (CoreConfig.DEBUG)
        {
          Log.d(CoreConfig.TAG_APP, TAG + "getRRule return NULL : rrule.getInt(RepeatRule.FREQUENCY) is undefined");
        }
        return null;
    }
    // End date
    if ((fields[0] & RepeatRule.COUNT) != 0)
      s += "#" + rrule.getInt(RepeatRule.COUNT);
    else if ((fields[0] & RepeatRule.END) != 0)
    {
      long dateEnd = rrule.getDate(RepeatRule.END);
      String utcEnd = BUtils.dateToUTC(dateEnd);
      s += utcEnd;
    }
    else
    // Event never ends
    {
      s += "#0";
    }
    
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "getRRule, rrule object=not null, string result=" + s);
    }
    
    return s;
  }
  
  private String getDayInWeek(int nDay)
  {
    String s = "";
    if ((nDay & RepeatRule.MONDAY) != 0)
    {
      s += "MO ";
    }
    if ((nDay & RepeatRule.TUESDAY) != 0)
    {
      s += "TU ";
    }
    if ((nDay & RepeatRule.WEDNESDAY) != 0)
    {
      s += "WE ";
    }
    if ((nDay & RepeatRule.THURSDAY) != 0)
    {
      s += "TH ";
    }
    if ((nDay & RepeatRule.FRIDAY) != 0)
    {
      s += "FR ";
    }
    if ((nDay & RepeatRule.SATURDAY) != 0)
    {
      s += "SA ";
    }
    if ((nDay & RepeatRule.SUNDAY) != 0)
    {
      s += "SU ";
    }
    return s;
  }
  
  private String getWeekInMonth(int nWeek)
  {
    String s = "";
    if ((nWeek & 0x0001) != 0)
    {
      s += "1+ ";
    }
    if ((nWeek & 0x0002) != 0)
    {
      s += "2+ ";
    }
    if ((nWeek & 0x0004) != 0)
    {
      s += "3+ ";
    }
    if ((nWeek & 0x0008) != 0)
    {
      s += "4+ ";
    }
    if ((nWeek & 0x0010) != 0)
    {
      s += "5+ ";
    }
    if ((nWeek & 0x0020) != 0)
    {
      s += "1- ";
    }
    if ((nWeek & 0x0040) != 0)
    {
      s += "2- ";
    }
    if ((nWeek & 0x0080) != 0)
    {
      s += "3- ";
    }
    if ((nWeek & 0x0100) != 0)
    {
      s += "4- ";
    }
    if ((nWeek & 0x0200) != 0)
    {
      s += "5- ";
    }
    return s;
  }
  
  /**
   * Add a String Rrule to the current PIMItem
   * 
   * @param a_Value
   *          the String Rrule
   * @param pimItem
   *          a PIMItem
   */
  protected void setRRule(String a_Value, PIMItem pimItem)
  {
    int mInterval = 0;
    int mEndCount = -1;
    int i = 0;
    char[] cars = a_Value.toCharArray();
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "setRRule(" + a_Value + ")");
    }
    
    while (i < cars.length && cars[i] != ' ')
    {
      i++;
    }
    
    int lastSpace = cars.length - 1;
    while (lastSpace > i && cars[lastSpace] != ' ')
    {
      lastSpace--;
    }
    
    // Rejects a rule with no space, a type-and-interval token shorter than two characters, or an
    // end token shorter than two characters. A rule made of a single token followed only by the
    // end token is accepted only for daily rules, since only "D" needs nothing between interval
    // and end.
    if (i == cars.length || i < 2 || lastSpace > cars.length - 3 || (i == lastSpace && cars[0] != 'D'))
    {
      // NO RRule saved since there is nothing interesting into it
      return;
    }
    
    // EndDate or Count parsing
    String mEndDate = null;
    // The last token is either "#<count>" or a UTC end date. Any non-digit after '#' drops the
    // whole rule. "#0" yields a count of 0, which setFields treats as "no count".
    if (cars[lastSpace + 1] == '#')
    {
      int i_nb = lastSpace + 2;
      mEndCount = 0;
      while (i_nb < cars.length)
      {
        if (cars[i_nb] < '0' || cars[i_nb] > '9')
        {
          return;
        }
        mEndCount = mEndCount * 10 + (cars[i_nb] - '0');
        i_nb++;
      }
    }
    else if (lastSpace == cars.length - 17 || lastSpace == cars.length - 16)
    {
      mEndDate = a_Value.substring(lastSpace + 1);
    }
    else
    {
      // EndDate format error or count format
      // error...
      return;
    }
    // Interval parsing
    if (cars[i - 1] >= '1' && cars[i - 1] <= '9')
    {
      mInterval = cars[i - 1] - '0';
    }
    else
    {
      return;
    }
    // Main loop settings..
    int nb;
    // RRule new Object will be fully set at
    // the end of the method
    Event event = (Event) pimItem;
    int freq;
    RepeatRule rrule = event.getRepeat();
    if (rrule == null)
    {
      rrule = new RepeatRule();
    }

    switch (cars[0])
    {
      case 'Y':
        // May contains YM or YD
        // Code for YM:
        if (i == 3)
        {
          if (cars[1] == 'M')
          {
            // Parsing starts at index 4, just past "YM1 ". The month must be 1..12 and is stored
            // as a month bit mask.
            nb = setMonthInYear(cars, 4, lastSpace, rrule);
            // Now retrieve from start date the day of
            // the month (mandatory in sled)
            if (mStart != null)
            {
              // Retrieve date
              rrule.setInt(RepeatRule.DAY_IN_MONTH, Integer.parseInt(mStart.substring(6, 8)));
            }
          }
          else if (cars[1] == 'D')
          {
            nb = setDayInYear(cars, 4, lastSpace, rrule);
          }
          else
          {
            nb = -1;
          }
          // short return.
          if (nb == -1)
          {
            return;
          }
        }
        else
        {
          // Format error
          return;
        }
        // Final settings
        freq = RepeatRule.YEARLY;
        break;
      case 'W':
        // May contains WKLY
        if (i == 2)
        {
          // The weekday list starts at index 3, just past "W1 ". Each day takes three characters,
          // for example "MO ".
          nb = setDayInWeek(cars, 3, lastSpace, rrule);
          if (nb == -1)
          {
            return;
          }
        }
        else
        {
          // Format error
          return;
        }
        // Final settings
        freq = RepeatRule.WEEKLY;
        break;
      case 'D':
        // May contains DLY
        if (i == 2)
        {
          // Nothing else to fill...
        }
        else
        {
          // Format error
          return;
        }
        freq = RepeatRule.DAILY;
        break;
      case 'M':
        if (i == 3)
        {
          if (cars[1] == 'D')
          {
            // MTHLY
            nb = setDayInMonth(cars, 4, lastSpace, rrule);
          }
          else if (cars[1] == 'P')
          {
            // MNWK
            nb = setWeekInMonth(cars, 4, lastSpace, rrule);
            // In "MP" rules the weekday list starts where the week-in-month list stopped. For
            // example "MP1 2+ MO #0" reads "2+ " and then "MO ".
            if (nb != -1)
            {
              nb = setDayInWeek(cars, nb, lastSpace, rrule);
            }
          }
          else
          {
            // I would suppose this would never
            // happen...
            nb = -1;
          }
          // short return
          if (nb == -1)
          {
            return;
          }
        }
        else
        {
          // Format error
          return;
        }
        // Final settings
        freq = RepeatRule.MONTHLY;
        break;
      default:
        // Unknown frequency: the rule is stored as it is
        event.setRepeat(rrule);
        return;
    }
    
    // Now adding information to the RepeatRule
    setFields(freq, mInterval, mEndCount, mEndDate, rrule);
    event.setRepeat(rrule);
  }
  
  /**
   * Add exception String Dates to the current PIMItem
   * 
   * @param a_Value
   *          a String beginning with exception Dates separated by semi-colon
   * @param a_PIMItem
   *          a PimItem
   */
  private void setExceptDates(String a_Value, PIMItem a_PIMItem)
  {
    Event event = (Event) a_PIMItem;
    RepeatRule rrule = event.getRepeat();
    
    // Each ';' separated item must be a UTC date string for UTCToDate.
    String[] dates = BUtils.split(a_Value, ';', true);
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "setExceptDates(" + a_Value + ")");
    }
    if (rrule == null)
    {
      rrule = new RepeatRule();
    }
    for (int i = 0; i < dates.length; i++)
    {
      rrule.addExceptDate(UTCToDate(dates[i]).getTime());
    }
    ((Event) a_PIMItem).setRepeat(rrule);
  }
  
  /**
   * Add all necessary fields to the current PimItem The available fields are Recurrence frequency Interval between the different occurrences Total count of repetition End date of the event
   * 
   * @param a_Freq
   *          frequency of the recurrence
   * @param a_Interval
   *          interval between different occurrences
   * @param a_Count
   *          total count of repetition
   * @param a_EndDate
   *          end date of the event
   * @param a_RRule
   *          RepeatRule of the PIMItem
   */
  private void setFields(int a_Freq, int a_Interval, int a_Count, String a_EndDate, RepeatRule a_RRule)
  {
    try
    {
      
      a_RRule.setInt(RepeatRule.FREQUENCY, a_Freq);
      if (LOCAL_DEBUG)
      {
        Log.d(CoreConfig.TAG_APP, TAG + "setFields(" + a_Freq + "," + a_Interval + "," + a_Count + "," + a_EndDate + ")"
            + "setFields -->\n" + "\t\tEnd-Date: " + a_EndDate + "\n" + "\t\tFrequency: " + a_Freq + "\n"
            + "\t\tInterval: " + a_Interval + "\n" + "\t\tCount: " + a_Count + "\n" + "\t\tRepeatRule.INTERVAL: "
            + RepeatRule.INTERVAL + "\n" + "\t\tRepeatRule.COUNT: " + RepeatRule.COUNT + "\n"
            + "\t\tRepeatRule.END: " + RepeatRule.END + "\n" + "\t\t(a_SupportedRepeatRuleMask & RepeatRule.END): 64"
            + "\n"
            + "\t\t(a_SupportedRepeatRuleMask & RepeatRule.COUNT): 32"
            + "\n" + "\t\t(a_SupportedRepeatRuleMask & RepeatRule.INTERVAL): 128"
            + " setFields RepeatRule.FREQUENCY set to " + a_Freq);
      }

      a_RRule.setInt(RepeatRule.INTERVAL, a_Interval);
      if (LOCAL_DEBUG)
      {
        Log.d(CoreConfig.TAG_APP, TAG + "setFields RepeatRule.INTERVAL set to " + a_Interval);
      }

      if(a_Count > 0) 
      {
        a_RRule.setInt(RepeatRule.COUNT, a_Count);
        if (LOCAL_DEBUG)
        {
          Log.d(CoreConfig.TAG_APP, TAG + "setFields RepeatRule.COUNT set to " + a_Count);
        }
      }
      else if(a_EndDate != null)
      {

        a_RRule.setDate(RepeatRule.END, BUtils.UTCToDate(a_EndDate).getTime());
        if (LOCAL_DEBUG)
        {
          Log.d(CoreConfig.TAG_APP, TAG + "setFields RepeatRule.END set to " + a_EndDate);
        }
      }
    }
    catch (Exception e)
    {
      Log.e(CoreConfig.TAG_APP, TAG + "setFields --> :" + e);
    }
  }
  
  /**
   * Set day in week from RRule
   * 
   * @param a_Chars
   *          field to parse
   * @param a_PosStart
   *          beggining of the field
   * @param a_PosEnd
   *          end of the field
   * @param a_RRule
   *          RepeatRule of the PIMItem
   * @return position to parse new field if success, -1 if failure
   */
  private int setDayInWeek(char[] a_Chars, int a_PosStart, int a_PosEnd, RepeatRule a_RRule)
  {
    int nFrequency = 0;
    
    // Every token must be exactly two letters and a space. A longer token resets the mask to zero
    // and fails the whole rule, while an unknown two-letter token just ends the list.
    while (a_PosStart < a_PosEnd)
    {
      if (a_Chars[a_PosStart + 2] != ' ')
      {
        nFrequency = 0;
        break;
      }
      if ((a_Chars[a_PosStart] == 'M') && (a_Chars[a_PosStart + 1] == 'O'))
      {
        nFrequency |= RepeatRule.MONDAY;
      }
      else if ((a_Chars[a_PosStart] == 'T') && (a_Chars[a_PosStart + 1] == 'U'))
      {
        nFrequency |= RepeatRule.TUESDAY;
      }
      else if ((a_Chars[a_PosStart] == 'W') && (a_Chars[a_PosStart + 1] == 'E'))
      {
        nFrequency |= RepeatRule.WEDNESDAY;
      }
      else if ((a_Chars[a_PosStart] == 'T') && (a_Chars[a_PosStart + 1] == 'H'))
      {
        nFrequency |= RepeatRule.THURSDAY;
      }
      else if ((a_Chars[a_PosStart] == 'F') && (a_Chars[a_PosStart + 1] == 'R'))
      {
        nFrequency |= RepeatRule.FRIDAY;
      }
      else if ((a_Chars[a_PosStart] == 'S') && (a_Chars[a_PosStart + 1] == 'A'))
      {
        nFrequency |= RepeatRule.SATURDAY;
      }
      else if ((a_Chars[a_PosStart] == 'S') && (a_Chars[a_PosStart + 1] == 'U'))
      {
        nFrequency |= RepeatRule.SUNDAY;
      }
      else
      {
        // not a day: keep the days found so far
        break;
      }
      a_PosStart += 3;
    }
    if (nFrequency == 0)
    {
      return -1;
    }
    a_RRule.setInt(RepeatRule.DAY_IN_WEEK, nFrequency);
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "setDayInWeek /RepeatRule.DAY_IN_WEEK set to " + nFrequency);
    }
    return a_PosStart;
  }
  
  /**
   * set day in month
   * 
   * @param a_Chars
   * @param a_PosStart
   * @param a_PosEnd
   * @param a_RRule
   * @return int
   */
  private int setDayInMonth(char[] a_Chars, int a_PosStart, int a_PosEnd, RepeatRule a_RRule)
  {
    int nDay = toInt(a_Chars, a_PosStart, a_PosEnd, 2);
    
    if (nDay < 1 || nDay > 31)
    {
      return -1;
    }
    a_RRule.setInt(RepeatRule.DAY_IN_MONTH, nDay);
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "setDayInMonth RepeatRule.DAY_IN_MONTH set to " + nDay);
    }
    return a_PosEnd;
  }
  
  /**
   * set week in month
   * 
   * @param a_Chars
   * @param a_PosStart
   * @param a_PosEnd
   * @param a_RRule
   * @return int
   */
  private int setWeekInMonth(char[] a_Chars, int a_PosStart, int a_PosEnd, RepeatRule a_RRule)
  {
    int nFrequency = 0;
    int i;
    
    while (a_PosStart < a_PosEnd)
    {
      // A week token has the form "<1-5><+|->" followed by a space. For example "2-" maps to
      // WEEKS[5 + 1] = 0x0040.
      if (a_Chars[a_PosStart + 2] != ' ')
      {
        nFrequency = 0;
        break;
      }
      if (a_Chars[a_PosStart + 1] == '+')
      {
        i = 0;
      }
      else if (a_Chars[a_PosStart + 1] == '-')
      {
        // "-" weeks follow the five "+" weeks in WEEKS
        i = 5;
      }
      else
      {
        break;
      }
      if ((a_Chars[a_PosStart] < '1') || (a_Chars[a_PosStart] > '5'))
      {
        break;
      }
      i += (a_Chars[a_PosStart] - '1');
      nFrequency |= WEEKS[i];
      a_PosStart += 3;
    }
    if (nFrequency == 0)
    {
      return -1;
    }
    a_RRule.setInt(RepeatRule.WEEK_IN_MONTH, nFrequency);
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "setWeekInMonth RepeatRule.WEEK_IN_MONTH set to " + nFrequency);
    }
    return a_PosStart;
  }
  
  /**
   * set day in year
   * 
   * @param a_Chars
   * @param a_PosStart
   * @param a_PosEnd
   * @param a_RRule
   * @return int
   */
  private int setDayInYear(char[] a_Chars, int a_PosStart, int a_PosEnd, RepeatRule a_RRule)
  {
    int nDay = toInt(a_Chars, a_PosStart, a_PosEnd, 3);
    
    if (nDay < 1 || nDay > 366)
    {
      return -1;
    }
    a_RRule.setInt(RepeatRule.DAY_IN_YEAR, nDay);
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "setDayInYear RepeatRule.DAY_IN_YEAR set to " + nDay);
    }
    return a_PosEnd;
  }
  
  /**
   * set month in year
   * 
   * @param a_Chars
   * @param a_PosStart
   * @param a_PosEnd
   * @param a_RRule
   * @return int
   */
  private int setMonthInYear(char[] a_Chars, int a_PosStart, int a_PosEnd, RepeatRule a_RRule)
  {
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "setMonthInYear(a_Chars," + a_PosStart + "," + a_PosEnd + ",a_RRule)");
    }
    int nMonth = toInt(a_Chars, a_PosStart, a_PosEnd, 2);
    
    if (nMonth < 1 || nMonth > 12)
    {
      return -1;
    }
    // The month number 1..12 is turned into its bit mask, for example 3 becomes 0x00080000, the
    // same masks getMonthInYear reads.
    nMonth = getMonthInYearRev(nMonth);
    a_RRule.setInt(RepeatRule.MONTH_IN_YEAR, nMonth);
    if (LOCAL_DEBUG)
    {
      Log.d(CoreConfig.TAG_APP, TAG + "setMonthInYear RepeatRule.MONTH_IN_YEAR set to " + nMonth);
    }
    return a_PosEnd;
  }
  
  @Override
  protected String[] tokenize(byte[] line, int nDBFieldId, int start, int end, String charset, boolean bFromDecoding)
  {
    if(nDBFieldId == 109)
    {
      return tokenizeAttendee(line, start, end, charset, bFromDecoding);
    }
    else
    {
      return super.tokenize(line, nDBFieldId, start, end, charset, bFromDecoding);
    }
  }
  
  private String[] tokenizeAttendee(byte[] line, int start, int end, String charset, boolean bFromDecoding)
  {
    // Values are stored in the order of getAttendeeAttributesArray()
    ArrayList<String> result = new ArrayList<String>(6); // Extracted fields will be stored here
    
    // Various flags
    boolean handleInValue = false; // true if we are in the value part of the property

    ByteArrayOutputStream currentValue = new ByteArrayOutputStream(1024); // Store the value found
    ByteArrayOutputStream currentDesc = new ByteArrayOutputStream(1024); // Store the description
                                                                         // found
    
    String fieldName = getFieldName(109); // ATTENDEE
    List<Integer> listAttributesId = new ArrayList<Integer>();
    int[] mapAttributeIds = getAttendeeAttributesArray();
    for (int i = 0; i < mapAttributeIds.length; i++)
    {
      listAttributesId.add(mapAttributeIds[i]);
      result.add(null);
    }

    if (charset == null)
    {
      charset = "US-ASCII";
    }
    
    for (int i = start; i < end; i++)
    {
      // With bFromDecoding set, "\;" and "\\" are unescaped. Any other backslash is copied as it
      // stands, and when not decoding every character is copied literally.
      if (line[i] == '\\')
      {
        if (bFromDecoding && (end - i) >= 2)
        {
          byte checkprotection = line[i + 1];
          // an escaped ';' or '\' is kept as a plain character
          if (checkprotection == ';' || checkprotection == '\\')
          {
            i++; // get to the next character
          }
        }
        if (handleInValue)
        {
          currentValue.write(line[i]);
        }
        else
        {
          currentDesc.write(line[i]);
        }
      }
      else
      if (bFromDecoding && ((line[i] == ';') || (line[i] == ':')))
      {
        // We are at the end of element value or beginning of next element of end of
        // the line
        int index = listAttributesId.indexOf(getAttributesId(fieldName, currentDesc.toString()));
        // Store the previous value in stack (unknown attributes are skipped)
        if (index >= 0)
        {
          try
          {
            result.set(index, new String(currentValue.toByteArray(), charset));
          }
          catch (UnsupportedEncodingException e)
          {
            // On a charset failure an empty string is appended after the six slots instead of
            // filling the indexed slot, so the array can grow beyond six.
            result.add("");
          }
        }
        
        // Reset all used stream
        currentDesc.reset();
        currentValue.reset();

        // A ':' separates the parameters from the value. After it, handleInValue stays true, so
        // the rest of the line collects into the value that goes into the last slot.
        if(line[i] != ':')
        {
          handleInValue = false; // The next string contains description
        }
      }
      else
      if (bFromDecoding && (line[i] == '='))
      {
        // We are at the end of the description's token
        handleInValue = true; // The next string contains description value
      }
      else // Handle current character
      {
        if (handleInValue)
        {
          currentValue.write(line[i]);
        }
        else
        {
          currentDesc.write(line[i]);
        }
      }
    }

    // The last pending value is always written into the final slot (index 5), whatever its
    // attribute name was.
    if(end > start)
        try
        {
          result.set(result.size() - 1, new String(currentValue.toByteArray(), charset));
        }
        catch (UnsupportedEncodingException e)
        {
          result.add("");
        }
      
      String[] retVal = null;
      
      if (result.size() > 0)
      {
        retVal = new String[result.size()];
        result.toArray(retVal);

      }
      
      return retVal;
  }
  
  /**
   * calculate the integer value of the digits between from and to
   * 
   * @param chars
   * @param from
   * @param to
   * @param nCarCount
   * @return int
   */
  private int toInt(char[] chars, int from, int to, int nCarCount)
  {
    int result = 0;
    // This accepts at most nCarCount + 1 characters between from and to, so that a trailing space
    // fits. Any non-digit, or a longer span, gives 0, and callers then reject the value as out of
    // range.
    if ((to - from) <= nCarCount + 1)
    {
      while (from < to)
      {
        if ((chars[from] < '0') || (chars[from] > '9'))
        {
          return 0;
        }
        result = result * 10 + (chars[from] - '0');
        from++;
      }
    }
    return result;
  }
  
  /**
   * Construct a String with a list of Monthby using the number Month
   * 
   * @param a_Month
   *          number corresponding to a Month
   * @return String containing List of Month by Month
   */
  public static String getMonthInYear(int a_Month)
  {
    String s = "";
    if ((a_Month & 0x00020000) != 0)
    {
      s += "1 ";
    }
    if ((a_Month & 0x00040000) != 0)
    {
      s += "2 ";
    }
    if ((a_Month & 0x00080000) != 0)
    {
      s += "3 ";
    }
    if ((a_Month & 0x00100000) != 0)
    {
      s += "4 ";
    }
    if ((a_Month & 0x00200000) != 0)
    {
      s += "5 ";
    }
    if ((a_Month & 0x00400000) != 0)
    {
      s += "6 ";
    }
    if ((a_Month & 0x00800000) != 0)
    {
      s += "7 ";
    }
    if ((a_Month & 0x01000000) != 0)
    {
      s += "8 ";
    }
    if ((a_Month & 0x02000000) != 0)
    {
      s += "9 ";
    }
    if ((a_Month & 0x04000000) != 0)
    {
      s += "10 ";
    }
    if ((a_Month & 0x08000000) != 0)
    {
      s += "11 ";
    }
    if ((a_Month & 0x10000000) != 0)
    {
      s += "12 ";
    }
    return s;
  }
  
  // Month reverse
  public static int getMonthInYearRev(int nMonth)
  {
    switch (nMonth)
    {
      case 1:
        return 0x00020000;
      case 2:
        return 0x00040000;
      case 3:
        return 0x00080000;
      case 4:
        return 0x00100000;
      case 5:
        return 0x00200000;
      case 6:
        return 0x00400000;
      case 7:
        return 0x00800000;
      case 8:
        return 0x01000000;
      case 9:
        return 0x02000000;
      case 10:
        return 0x04000000;
      case 11:
        return 0x08000000;
      case 12:
        return 0x10000000;
      default:
        return -1;
    }
  }
  
  @Override
  protected String getDbId()
  {
    return DB_ID;
  }
  
  @Override
  protected int getRevisionId()
  {
    return REV_ID;
  }
}
