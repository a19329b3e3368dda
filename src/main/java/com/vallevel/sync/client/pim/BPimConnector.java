/*
 * Adapts a local PIM item list to the sync engine's data connector contract, with subclasses
 * supplying the object encoder, item creation, hashing and display names. initConnector stores the
 * database name and an optional additional PIM list. init reads the UI parameters into
 * capabilities, and open prepares the encoder and its field set. Outgoing items flow from
 * createListIds through nextSyncId to getEntry, which encodes one item at a time. Incoming items
 * flow through addEntry or replaceEntry into setPimItem, which decodes, commits and hashes them.
 * The batch mode callbacks forward to the PIM list and the additional list, and shared state
 * (_ids, _currentPimItem, _pimObjectEncoder) ties these calls together.
 */
package com.vallevel.sync.client.pim;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TConnectorCapabilities;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.engine.engineclient.TUnsupportedField;
import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TEncodingInf;
import com.vallevel.sync.client.engine.parser.TPropParam;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.engine.parser.TSyncCapabilities;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.sync.client.pim.api.UnsupportedFieldException;
import com.vallevel.tools.InvalidNextElementException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

public abstract class BPimConnector implements IDataConnector {

	/**
	 * Public and non-final, so it can be switched at run time; it gates most verbose logs, while
	 * several others test CoreConfig.DEBUG directly.
	 */
	public static boolean LOCAL_DEBUG = CoreConfig.DEBUG;
    private final static String TAG = "SYNC - BPimConnector - ";

	/**
	 * setDataStore strips this prefix from a server property name and passes the rest, with its
	 * ValEnums, as supported components instead of a supported field.
	 */
	private static final String COMPOUND = "X-COMPOUND-";
	/**
	 * setDataStore reads only PropParams with exactly this name as attribute lists; any other
	 * parameter name is ignored.
	 */
	private static final String TYPE = "TYPE";
	/**
	 * The same static array instance is assigned to every TDataStore built by getDataStore, so
	 * writing into one store's SyncModes changes all of them.
	 */
	private static final int[] SYNC_DEFAULT_SUPPORTED_MODES = { 1, 2, 6, 7 };

	/**
	 * Set by the subclass in initEncoder and nulled by close; createListIds, getPimItem and the
	 * batch callbacks dereference it, so open must have run first.
	 */
	protected BPimObjectEncoder _pimObjectEncoder;
	/**
	 * Item handed from lookup to encoding inside getEntry; getEntry clears it in its finally
	 * block, and hasNextId clears it when the ids run out.
	 */
	protected PIMItem _currentPimItem;
	/**
	 * Must be assigned by the subclass before init, which always calls
	 * supportDetectionModifications on it; terminate sets it to null.
	 */
	protected PIMList _pimList;
	/**
	 * Passed unchanged to ids() in createListIds; a null value means no filter, and
	 * getFilterRecord then returns null.
	 */
	protected IPIMFilterRecord _filterRecord = null;
	/**
	 * Created once in initConnector from the "PF" factory, and every use in this class checks it
	 * for null first.
	 */
	protected ListIAdditionalPIM _ListIAdditionalPIM;
    /**
     * Comes from the "UI" init parameter; when null, getParameters returns null and open never
     * reports the RefreshIfEmpty case.
     */
    protected TPimConnectorParameters _parameters;
	protected TConnectorCapabilities _capabilities;

	/**
     * Enumeration of object ids.
     */
	protected Enumeration<TSyncId> _ids;

	protected Context _context;

    /**
     * The database name on the client side.
     */
	protected String _clientDbName;

	/**
	 * In this class the database id only appears in log output.
	 */
	protected int _DbId;

	/**
	 * Used as the content type for the data store's encoding and decoding preference, for sync
	 * capabilities and for each item getEntry produces.
	 */
	protected String _encodingContentType;
	protected String _encodingVersion;

	/**
	 * @uml.property  name="_xmlStrParam"
	 */
	protected Map<String, String> _xmlStrParam;

	/**
	 * @uml.property  name="_sendDevInf"
	 */
	private boolean _sendDevInf;

	/**
	 * Recorded by createListIds; getEntry computes a missing hash code only while this is true.
	 */
	protected boolean mSlowSync;

    public BPimConnector()
    {
        super();
        // Defaults only; init later sets UseMapping, UseBatchMode and UseHashCode, and may change
        // SendMapping and ServerIdForAllCmds.
        _capabilities = new TConnectorCapabilities();
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        _capabilities.SupportTruncatedItem = false;
        _capabilities.OneItemPerPackage = false;
        _capabilities.FolderContentType = null;
        _capabilities.ContentType = null;
    }

	@Override
	public final TConnectorCapabilities getCapabilities()
	{
		return _capabilities;
	}

	@Override
	public void init(Map<String, Object> initParams, DataInputStream dataStream) throws SyncException
	{
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - BPimConnector - init() " + _clientDbName);

		// With no parameters, init returns before the capability settings and before resume, so
		// the constructor defaults stay in force.
		if (initParams == null)
			return;

		// A value under "UI" of any other type fails this cast with ClassCastException.
		_parameters = (TPimConnectorParameters)initParams.get("UI");

		if (_parameters !=  null)
		{
			// Group and name-format options go to the list here, before createListIds asks it for
			// ids.
			_pimList.setGroupId(_parameters.GroupId);
			_pimList.setDontReverseFormattedName(_parameters.DontReverseFormattedName);

			if (_parameters.NoServerMapping)
			{
				// getParameters reports the same option as "server-mapping=false&mapping=false".
				_capabilities.SendMapping = false;
			}

		// Nested inside the null check on _parameters; it can only switch ServerIdForAllCmds on,
		// never off.
		if (_parameters.SendServerIdForAllCmds)
			_capabilities.ServerIdForAllCmds = true;
		}


		// Mapping is used when the list cannot detect modifications itself; for example,
		// supportDetectionModifications false gives UseMapping true, and then UseHashCode true as
		// well.
		_capabilities.UseMapping = !_pimList.supportDetectionModifications();

		// Initialize capabilities


		_capabilities.UseBatchMode = true;
		_capabilities.UseHashCode = _capabilities.UseMapping;


		// Restores list state from a stream of the kind close writes through suspend.
		if (dataStream != null)
			_pimList.resume(dataStream);
	}

	@Override
	public void terminate()
	{
		// Release PIMList
		try
		{
			// A failing close is only logged; _pimList becomes null either way.
			// getBatchModeCollector is the only method here that checks _pimList for null.
			_pimList.close();
		}
		catch (PIMException pe)
		{
			Log.e(CoreConfig.TAG_APP, "SYNC - BPimConnector - terminate: exception", pe);
		}
		_pimList = null;
	}

	@Override
	public void close(DataOutputStream dataStream)
	{
		// Drops the encoder and id enumeration; the list writes its state to the stream only when
		// one is given.
		_pimObjectEncoder = null;
		_ids = null;

		if (dataStream != null)
		{
			_pimList.suspend(dataStream);
		}
	}

	@Override
	public void createListIds(boolean bSlowSync, boolean bDeletedItemsOnly, long lLastSync) throws SyncException
	{

	    mSlowSync = bSlowSync;

        // 1 = contact mode (slow sync), 0 = id mode
        int nIdsMode = 0;

        if(bSlowSync)
        {

            if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "createListIds - Mode Contact");

            nIdsMode = 1;
        }
        else
        {

            if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "createListIds - Mode Id");

        }
        try
        {

            // Mode 1 is used for slow sync and mode 0 otherwise; the encoder's fields and the
            // optional filter are passed to the list.
            _ids = _pimList.ids(nIdsMode, _pimObjectEncoder.getFields(), _filterRecord);
        }
        catch(PIMException pime)
        {
            // A PIMException becomes SyncException 6, and a SecurityException becomes
            // SyncException 1.
            throw new SyncException(6);
        }
        catch (SecurityException e)
        {
            throw new SyncException(1);
		}
	}

	@Override
	public int getCount() throws SyncException
	{
		int count;

		try
		{
			// A counting failure maps to SyncException 5, the same code open uses.
			count = _pimList.count();
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "database : " + _DbId + " getCount - " + count);
            }
		}
		catch (PIMException e)
		{
			throw new SyncException(5);
		}

		return count;
	}

	@Override
	public TDataStore getDataStore()
	{
		// Builds the description of this store sent to the server, with one encoding that serves
		// both directions.
		TDataStore dataStore = new TDataStore();

		dataStore.SourceRef = _clientDbName;

		// TAG Encoding
		dataStore.EncodingPref = new TEncodingInf();
		dataStore.EncodingPref.ContentType = _encodingContentType;
		dataStore.EncodingPref.Version = _encodingVersion;

		dataStore.Encoding = new TEncodingInf[1];
		dataStore.Encoding[0] = dataStore.EncodingPref;


		// Decoding reuses the very same preference object and array as encoding, so changing one
		// changes the other.
		dataStore.DecodingPref = dataStore.EncodingPref;
		dataStore.Decoding = dataStore.Encoding;

		dataStore.FilterRx = null;


		dataStore.SyncModes = SYNC_DEFAULT_SUPPORTED_MODES;

		// Get the SyncCapabilities of the current element
		dataStore.SyncCapabilities = new TSyncCapabilities[1];
		// getSyncCapabilities runs initEncoder and may return null, which leaves a null element in
		// this one-slot array.
		dataStore.SyncCapabilities[0] = getSyncCapabilities();
		dataStore.FilterCapabilities = null; // Unspecified
		dataStore.SupportHierarchicalSync = false;

		dataStore.MaxGuidSize = 0;
		dataStore.Memory = null; // Unspecified

		return dataStore;
	}

	@Override
	public boolean hasNextId()
	{
		// When the enumeration is exhausted this clears _ids and _currentPimItem, so later calls
		// return false without touching the old enumeration.
		boolean CurrentHasNexId = false;

		if (_ids != null)
		{
			CurrentHasNexId = _ids.hasMoreElements();

			if (!CurrentHasNexId)
			{
				if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - BPimConnector - hasNextId - no more elements");
				_currentPimItem = null;
				_ids = null;
			}
		}

		return CurrentHasNexId;
	}

	@Override
	public TSyncId nextSyncId(boolean a_bThrow) throws SyncException
	{
		TSyncId referenceId = null;
		if (hasNextId())
		{
			boolean bRetry = false;
			do
			{
				bRetry = false;
				try
				{
				// nextElement may throw InvalidNextElementException, which carries the offending
				// id into SyncException 9.
				referenceId = _ids.nextElement();

				if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "nextSyncId() id=" + referenceId);

				// A null id ends the pass by returning null, even if further ids remain.
				if (referenceId == null)
				{
					Log.w(CoreConfig.TAG_APP, TAG + "nextSyncId - id is null");
					return null;
				}

				}
				catch (InvalidNextElementException inee)
				{
					Log.e(CoreConfig.TAG_APP, TAG + "nextSyncId() - invalid next element: " + inee);
					// With a_bThrow true an element error becomes SyncException 9; with it false
					// the loop retries with the next id while hasNextId allows.
					if (a_bThrow)
					{
						throw new SyncException(9,
								inee.getMessage(),
								inee.getId());
					}
					else
						bRetry = true;
				}
				catch (NoSuchElementException nsee)
				{
					Log.e(CoreConfig.TAG_APP, TAG + "nextSyncId() - no such element: " + nsee);
					if (a_bThrow)
					{
						throw new SyncException(9,
								nsee.getMessage());
					}
					else
						bRetry = true;
				}
				catch (Exception e)
				{
					// Any other exception always causes a retry, whatever a_bThrow says.
					Log.e(CoreConfig.TAG_APP, TAG + "nextSyncId() - unexpected exception: " + e);
					bRetry = true;
				}
			}
			while (bRetry && hasNextId());

			// bRetry still true means the last attempt failed and no ids were left; for example,
			// one remaining id that throws NoSuchElementException with a_bThrow false returns null
			// here.
			if (bRetry) // no more element
			{
				Log.e(CoreConfig.TAG_APP, TAG + "nextSyncId - error");
				return null;
			}

		}
		else
		{
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, TAG + "nextSyncId - no more id");
			}
		}

		return referenceId;
	}

	/**
	 * Retrieve the attributes value of a specific property
	 *
	 * @param item current PIMItem
	 * @param property FIELD_*** const int
	 * @param nIndex index of value for a property which supports ATTR_MANY option
	 * @return the attributes value of a specific property
	 */
	public int getAttributes(PIMItem item, int property, int nIndex)
	{
		// All three lookup failures collapse to 0, so a caller cannot tell a missing value from an
		// attribute value of 0.
		try
		{
			return item.getAttributes(property, nIndex);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
		catch (IndexOutOfBoundsException e)
		{
			return 0;
		}
		catch (UnsupportedFieldException e)
		{
			return 0;
		}
	}

	@Override
	public TSyncId addEntry(TSyncItem a_SyncItem) throws SyncException
	{
		TSyncId referenceId = null;
		if (CoreConfig.DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "addEntry()");
		}
		try
		{
			// Creating through setPimItem fills ClientId and AccountId on the sync item, which is
			// why those fields are read only after this call.
			long lHashcode = setPimItem(a_SyncItem, null, false);
			referenceId = new TSyncId(a_SyncItem.ClientId, a_SyncItem.ServerId,
					lHashcode, false, true);

			referenceId.setAccountId(a_SyncItem.AccountId);
		}
		catch (SyncException e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "addEntry: exception", e);
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, TAG + "problem adding item " + new String(a_SyncItem.Data));
			}
			// A SyncException is rethrown unchanged, while any other exception becomes
			// SyncException 9 below.
			throw e;
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, "addEntry ", e);
			if (CoreConfig.DEBUG)
			{
				if (a_SyncItem != null && a_SyncItem.Data != null)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "problem adding item "
							+ new String(a_SyncItem.Data));
				}
				else
				{
					Log.d(CoreConfig.TAG_APP, TAG + "problem adding item a_SyncItem.Data == null");
				}
			}
			throw new SyncException(9);
		}

		return referenceId;
	}

	/**
	 * SneakyThrows lets the checked SyncException leave this method although its signature does
	 * not declare it.
	 */
	@Override
	@SneakyThrows
	public long replaceEntry(TSyncId a_syncId, TSyncItem a_SyncItem)
	{
        if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "replaceEntry() ");
        }

		try
		{
			long lHashcode = setPimItem(a_SyncItem, a_syncId, true);

			// The new hash code is written back to the id only when an id was given; the value is
			// returned either way.
			if (a_syncId != null)
			{
				a_syncId.setHashcode(lHashcode);
			}

			return lHashcode;
		}
		catch (SyncException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "problem replacing item " + new String(a_SyncItem.Data), e);
			throw new SyncException(9);
		}
	}

	@Override
	public void deleteEntry(String a_Id)
	{
		if (CoreConfig.DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "deleteEntry() - Id = " + a_Id);
		}
	    // The same id is deleted from the main list first and then from the additional list, if
	    // there is one.
	    _pimList.delete(a_Id);

        if (_ListIAdditionalPIM != null)
            _ListIAdditionalPIM.delete(a_Id);

	}

	/**
	 * Get the PIMItem stored for a SyncId
	 *
	 * @param syncId
	 * @param bOnlyDescription
	 * @return a PIMItem or null
	 */
	protected PIMItem getPimItem(TSyncId syncId, boolean bOnlyDescription)
	{
		// Fetches the item by sync id, restricted to the encoder's fields; bOnlyDescription is
		// passed through to the list.
		return _pimList.getItem(syncId, bOnlyDescription, _pimObjectEncoder.getFields());
	}

	/**
	 * Build a new PIMItem decoded from the data of a sync item
	 *
	 * @param syncItem
	 * @param run
	 * @return PIMItem
	 */
	protected PIMItem getPimItem(TSyncItem syncItem, TSyncId run)
	{
		// Builds a fresh item, lets the additional list load into it, then decodes in create mode;
		// as a side effect it sets Display on the sync item.
		PIMItem currentPimItem = null;

		currentPimItem = createItem();
		//
		if (_ListIAdditionalPIM != null)  _ListIAdditionalPIM.load(currentPimItem,_pimObjectEncoder.getFields(),null, false);
		_pimObjectEncoder.decode(false, syncItem.Data, currentPimItem, syncItem.UnsupportedFields);
		syncItem.Display = getDisplayName(currentPimItem);

		return currentPimItem;
	}

	protected abstract String getExtendedFieldValue(PIMItem item, int field);


	protected abstract String getDisplayName(PIMItem currentPimItem);

	@Override
	public String getParameters()
	{
		// Builds a query string from the options, for example
		// "?delete-on-export=true&server-mapping=false&mapping=false" when both are set, or null
		// when neither is.
		String strParameters = null;
		if (_parameters != null)
		{
			List<String> listParameters = new ArrayList<String>();
			if (_parameters.DeleteOnExport)
			{
		    listParameters.add("delete-on-export=true");
			}
			if (_parameters.NoServerMapping)
			{
				listParameters.add("server-mapping=false");
				listParameters.add("mapping=false");
			}

			if (listParameters.size() > 0)
			{
				strParameters = "?" + TextUtils.join("&", listParameters);
			}
		}

		return strParameters;
	}

	@Override
	public String getLocalName()
	{
		return _clientDbName;
	}

	@Override
	public String getFilterRecord()
	{
		if (_filterRecord != null)
			return _filterRecord.getFilterRecord();

		return null;
	}

	@Override
	public boolean open(int SyncMode) throws SyncException
	{
	    if(LOCAL_DEBUG)
	    {
	    	Log.d(CoreConfig.TAG_APP, TAG + "open()");
	    }

		// initEncoder must set the encoder before its fields are loaded; a failed field load sets
		// _sendDevInf, and nothing in this class sets it back to false.
		initEncoder();

		BFields objTfields = _pimObjectEncoder.getFields();
		if(objTfields!=null)
			{
				objTfields.load();
				if (!objTfields.isLoadSuccessfully())
				_sendDevInf = true;
			}

		// get the count of element
		int count = 0;
		try
		{
			// A counting failure ends the process as SyncException 5.
			count = _pimList.count();

		}
		catch (PIMException e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "open: PIM exception", e);
			// end process
			throw new SyncException(5);
		}

		// Returns true only when RefreshIfEmpty is set and the local store holds no items; every
		// other case returns false.
		if (_parameters != null && _parameters.RefreshIfEmpty && (count == 0))
		{

			if(CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "/open() return true");
            }
			return true;
		}

		 if(LOCAL_DEBUG)
		 {
			 Log.d(CoreConfig.TAG_APP, TAG + "/open() return false");
		 }

		return false;
	}

	@Override
	public boolean sendDevInf()
	{
		return _sendDevInf;
	}

	/**
	 * Builds capabilities from the encoder's field list, giving one property per field in list
	 * order; it returns null when there are no fields or the list is empty.
	 */
	public TSyncCapabilities getSyncCapabilities()
	{
		TSyncCapabilities returnedSyncCapabilities = null;
		int nbProperties;

		// init encoder to initialize fields and parse file
		initEncoder();

		// Get fields list
		BFields objtbfields = _pimObjectEncoder.getFields();

		if (objtbfields == null)
			return null;

			// Check if there is properties in the reference document
			String[] FieldList = objtbfields.getFieldsList();
			nbProperties = (FieldList!=null?FieldList.length:0);
			if (nbProperties >=1)
			{
				returnedSyncCapabilities = new TSyncCapabilities();
				ArrayList<TProperty> ListProperties = new ArrayList<TProperty>();

				returnedSyncCapabilities.ContentType = _encodingContentType;
				returnedSyncCapabilities.Version = _encodingVersion;
				// FieldLevel, SupportStreamHash and SupportSyncAccount are copied from the
				// connector's own capabilities.
				returnedSyncCapabilities.FieldLevel = this.getCapabilities().FieldLevel;
				returnedSyncCapabilities.SupportStreamHash = this.getCapabilities().SupportStreamHash;
				returnedSyncCapabilities.SupportSyncAccount = this.getCapabilities().SupportSyncAccount;

				// Parse properties list
				for (int indProperty = 0; indProperty < nbProperties; indProperty++)
				{
					TProperty objTProperty = getFieldProperty(objtbfields, FieldList[indProperty]);
					ListProperties.add(objTProperty);

				}

				if (ListProperties.size() > 0)
				{
					returnedSyncCapabilities.Properties = new TProperty[ListProperties.size()];
					ListProperties.toArray(returnedSyncCapabilities.Properties);
				}
			}
		// Returned the returnedSyncCapabilities
		return returnedSyncCapabilities;
	}

    /**
     * A field with attributes {"HOME","WORK"} gets one TYPE parameter with exactly those values; a
     * field with no attributes gets no PropParams.
     */
    protected TProperty getFieldProperty(BFields fields, String fieldName)
    {
        TProperty objTProperty = new TProperty();
        String[] AttributsList;
        objTProperty.Name = fieldName;

        // Properties get all the attributes and their possible values
        AttributsList = fields.getAttributesList(objTProperty.Name);
        if (AttributsList != null && AttributsList.length > 0)
        {
            objTProperty.PropParams = new TPropParam[1];
            objTProperty.PropParams[0] = new TPropParam();
            objTProperty.PropParams[0].Name = "TYPE";
            objTProperty.PropParams[0].ValEnums = AttributsList;
        }

        return objTProperty;
    }

	@Override
	public void setDataStore(TDataStore dataStore)
	{
		// Parse the properties to check if some of them are not managed by the server
		// and retrieve for each property list the attributes that can be processed in dataStore

		// init encoder to initialize fields and parse file
		initEncoder();

		// Get fields list
		BFields objTfields = _pimObjectEncoder.getFields();

		// Without fields the server's capabilities are ignored. Without a first SyncCapabilities
		// entry that has Properties, nothing is reset or saved, so the earlier supported state
		// stays.
		if (objTfields == null)
			return;

		// the dataStore must not be null and must have at least 1 synccapability
		// ( only one properties list in dataStore )
		if ((dataStore != null) && (dataStore.SyncCapabilities != null) && (dataStore.SyncCapabilities.length >= 1)
				&& (dataStore.SyncCapabilities[0].Properties != null))
		{
			// Check if there is properties in the reference document
			objTfields.resetSupported();

			// Only one Synccapability can be in the DataStore
			// Parse the properties list to check if they are supported
			for (int indProperties = 0; indProperties < dataStore.SyncCapabilities[0].Properties.length; indProperties++)
			{
				// Null entries and entries without a name are skipped and do not count as
				// supported.
				if (dataStore.SyncCapabilities[0].Properties[indProperties] != null)
				{
					if (dataStore.SyncCapabilities[0].Properties[indProperties].Name != null)
					{
						// For example, "X-COMPOUND-N" with values becomes
						// setSupportedComponents("N", values); a compound property without values
						// is skipped and never marked as a supported field.
						if(dataStore.SyncCapabilities[0].Properties[indProperties].Name.startsWith(COMPOUND))
							{
							if (dataStore.SyncCapabilities[0].Properties[indProperties].ValEnums != null && dataStore.SyncCapabilities[0].Properties[indProperties].ValEnums.length > 0)
							{
								objTfields.setSupportedComponents(dataStore.SyncCapabilities[0].Properties[indProperties].Name.substring(COMPOUND.length()), dataStore.SyncCapabilities[0].Properties[indProperties].ValEnums);
							}
							}
						else
						{
							// A plain property counts as supported even when it carries no
							// parameters.
							objTfields.setSupportedField(dataStore.SyncCapabilities[0].Properties[indProperties].Name);

							//Retrieve the properties attributes if they exists
							if (dataStore.SyncCapabilities[0].Properties[indProperties].PropParams != null)
							{
								for (int indAttributs = 0; indAttributs < dataStore.SyncCapabilities[0].Properties[indProperties].PropParams.length; indAttributs++)
								{
									if (dataStore.SyncCapabilities[0].Properties[indProperties].PropParams[indAttributs] != null)
									{
										// Each TYPE parameter with values calls
										// setSupportedAttributes, so a property with several TYPE
										// parameters makes several calls.
										if (TYPE.equals(dataStore.SyncCapabilities[0].Properties[indProperties].PropParams[indAttributs].Name))
										{
											if (dataStore.SyncCapabilities[0].Properties[indProperties].PropParams[indAttributs].ValEnums != null
													&& dataStore.SyncCapabilities[0].Properties[indProperties].PropParams[indAttributs].ValEnums.length > 0)
											{
												objTfields.setSupportedAttributes(
														dataStore.SyncCapabilities[0].Properties[indProperties].Name,
														dataStore.SyncCapabilities[0].Properties[indProperties].PropParams[indAttributs].ValEnums);
											} // attributes are available
										} // current attribute is TYPE
									} // if current attributes is not null
								} // loop attributes
							} // PropParams != null
						} // else (X-COMPOUND-)
					} // Name != null
				} // current property is not null
			} // properties list
			// Saved only once, after the whole property list has been processed.
			objTfields.save();
		}
	}

	@Override
	public TSyncItem getEntry(TSyncId syncId, int firstSync, boolean isSending) throws SyncException
	{
        TSyncItem syncItem = new TSyncItem();

        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SYNC - BPimConnector - getEntry()");
        }

		// The item comes from _currentPimItem if already set, then from the parameters attached to
		// the id (cleared so they are not used twice), and otherwise from the list as description
		// only.
		if (_currentPimItem == null)
		{
			if (syncId.getParameters() != null)
			{
				_currentPimItem = (PIMItem)syncId.getParameters();
				syncId.setParameters(null);
			}
			else
			{
				_currentPimItem = getPimItem(syncId, true);
			}

			if (_currentPimItem == null)
			{
				// An id whose item cannot be obtained fails as SyncException 11, carrying that id.
				throw new SyncException(11, "",
						syncId.getId());
			}

			// Additional data is loaded only for an item obtained in this call, and the sync item
			// is passed so the additional list can write into it.
			if (_ListIAdditionalPIM != null)
				_ListIAdditionalPIM.load(_currentPimItem,_pimObjectEncoder.getFields(),syncItem, syncId.isSendingResults());
		}

		try
		{
			// Get the encoding type
			syncItem.EncodingType = _encodingContentType;
			syncItem.EncodingVersion = "2.1";

			// Get the unique Id
			syncItem.ClientId = syncId.getId();

			// Get the display name
			syncItem.Display = getDisplayName(_currentPimItem);

			long start = System.currentTimeMillis();
			// Call the encoding using _currentPimItem
			syncItem.Data = _pimObjectEncoder.encode(_currentPimItem);
			long end = System.currentTimeMillis();
			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "loadSync - encoding - due = "
			        + (end - start));

			// The hash is computed only during slow sync and only when the id has none yet, with
			// aHashAll false, whereas setPimItem uses true.
			if (mSlowSync && syncId.getHashcode() == 0)
			{
			syncId.setHashcode(getHashCode(_currentPimItem, false));

			 if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "loadSync - hashcode - due = " + (System.currentTimeMillis() - end));

			}
        }
        catch (SyncException e)
        {
            Log.e(CoreConfig.TAG_APP, "", e);
            throw e;
        }
        catch (Exception e)
        {
            Log.e(CoreConfig.TAG_APP, "", e);
            throw new SyncException(12);
        }
        finally
        {
            // Clearing the item even after an exception means the next call always looks up its
            // own item.
            _currentPimItem = null;
        }

        return syncItem;
    }

    /**
     * Add or update a PIM item to the local storage
     * @param a_SyncItem
     * @param a_syncId
     * @param a_Update
     *
     *
     * @return the hash code of the stored item
     * @throws SyncException
     */
    protected long setPimItem(TSyncItem a_SyncItem, TSyncId a_syncId,
			boolean a_Update) throws SyncException
	{
		PIMItem currentPimItem = null;
		List<TUnsupportedField> nParameters = null;

		// Create mode starts from an empty item from createItem, while update mode loads the full
		// stored item, not just its description.
		if (!a_Update)
		{

			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setPimItem() CREATE --> createItem()");

			currentPimItem = createItem();

			nParameters = a_SyncItem.UnsupportedFields;
		}
		else
		{
			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setPimItem() UPDATE --> getItem()");

			currentPimItem = getPimItem(a_syncId, false);

			nParameters = a_SyncItem.UnsupportedFields;
		}

		// A missing item fails as SyncException 14, so the null checks further down always pass.
		if (currentPimItem == null)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "setPimItem() - Cannot obtain a PimItem");
			throw new SyncException(14);
		}

		// Item is found
		if (currentPimItem != null)
		{
			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setPimItem() - Item found");

            // The additional list loads into the item before decoding, the same order
            // getPimItem(TSyncItem, TSyncId) uses.
            if (_ListIAdditionalPIM != null)
                _ListIAdditionalPIM.load(currentPimItem, _pimObjectEncoder.getFields(),null, false);

            // Decoding of incoming data
			_pimObjectEncoder.decode(a_Update, a_SyncItem.Data, currentPimItem, nParameters);

			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "item decoded");

			try
			{
				// Commit receives the encoder's fields and the item's FieldLevel.
				currentPimItem.commit(_pimObjectEncoder.getFields(), a_SyncItem.FieldLevel);

                // In batch mode new items are not saved to the additional list here;
                // batchModeOnSaveItems does that later. An updated item, or any item outside batch
                // mode, is saved at once, and a failure is only logged.
                if (!_capabilities.UseBatchMode || a_Update)
                {
                    if (_ListIAdditionalPIM != null)
                    {
                        try
                        {
                            _ListIAdditionalPIM.save(currentPimItem.getId(), _pimObjectEncoder.getFields(), a_Update, null);
                        }
                        catch (Exception e)
                        {
                            Log.e(CoreConfig.TAG_APP, "create contact", e);
                        }
                    }
                }
                a_SyncItem.Display = getDisplayName(currentPimItem);

			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "item has been commited");

			} catch(OutOfMemoryError oom)
			{
				// Running out of memory during commit is reported as SyncException 18, naming the
				// database.
				Log.e(CoreConfig.TAG_APP,TAG+"setPimItem() - OutOfMemoryError reason = " + oom.getMessage()+" , database is full", oom);
				throw new SyncException(18, "the database "+_clientDbName+" is full.");
			} catch (PIMException pie)
			{
				Log.e(CoreConfig.TAG_APP,TAG + "setPimItem() - PIMException reason = " + pie.getReason()+ ", msg = " + pie.getMessage(),pie);

				// A PIMException with reason 9 becomes SyncException 21, and any other reason
				// becomes SyncException 14.
				if (pie.getReason() == 9)
				    throw new SyncException(21);

				throw new SyncException(14);
			} catch (Exception e)
			{
				Log.e(CoreConfig.TAG_APP, "SYNC - BPimConnector - setPimItem() - Exception msg = " + e.getMessage(),e);
				throw new SyncException(14);
			}

			// After a create, the id and account id produced by commit are copied back to the sync
			// item; addEntry builds its TSyncId from them.
			if (!a_Update)
			{
				// Retrieve the ID to add it to the map
				a_SyncItem.ClientId = currentPimItem.getId();
				a_SyncItem.AccountId = currentPimItem.getAccountId();
			}
		}

		long hashcode = 0;

		// Calcul the hascode for this item
		if (currentPimItem != null)
		{
			// Stored items are always hashed with aHashAll true.
			hashcode = getHashCode(currentPimItem, true);

			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setPimItem() - Id = " + a_SyncItem.ClientId
					+ ", Hash code = " + hashcode);
		}

		return hashcode;
	}

    @Override
    public void initConnector(Context a_context, int a_iDBId,
            Map<String, String> a_xmlStrParam,
            Map<String, Object> a_figuredParams) throws IOException
            {
        _context = a_context;
        _DbId = a_iDBId;
        _xmlStrParam = a_xmlStrParam;

        // DbName replaces _clientDbName only when it is non-empty; a null a_xmlStrParam throws
        // here.
        String dbn = a_xmlStrParam.get("DbName");
        if (!TextUtils.isEmpty(dbn)) {
            _clientDbName = dbn;
        }

        // The factory is read under key "PF" and cast; a null a_figuredParams throws here.
        IListAdditionalPIMFactory pf = (IListAdditionalPIMFactory) a_figuredParams.get("PF");

        if (pf != null)
        {
            _ListIAdditionalPIM = pf.newListIAdditionalPIM();
            if (_ListIAdditionalPIM != null)
            _ListIAdditionalPIM.init(a_context);
        }

    }

	/**
     * BatchMode callback method for saving the added items to the additional PIM list.
     *
     */
	@Override
	public void batchModeOnSaveItems(java.util.List<TBatchCmd> aCmds, java.util.Map<TSyncItem, TSyncId> aItemsMap)
    {
        // Saves additional data for each command's id together with its VirtualId, then ends the
        // additional list's batch. The first exception stops the remaining saves and is only
        // logged.
        if (_ListIAdditionalPIM != null && aCmds != null)
        {
            try
            {
                BFields fields = _pimObjectEncoder.getFields();
                for (TBatchCmd aCmd : aCmds)
                {
                    _ListIAdditionalPIM.save(aCmd.SyncId._id, fields, false, aCmd.VirtualId);
                }

                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "batchModeOnSaveNewItems: save done, now calling batchModeEndAdd.");
                }
                _ListIAdditionalPIM.batchModeEnd();
            }
            catch (Exception e)
            {
                Log.e(CoreConfig.TAG_APP, "batchModeOnSaveNewItems: _ListIAdditionalPIM.save() failed.", e);
            }
        }
    }

	/**
     * BatchMode callback method to update the id and hashcode of items added previously in the database.
     *
     */
	@Override
	public void batchModeUpdateItemsHashcode(java.util.List<TBatchCmd> aCmds, java.util.Map<TSyncItem, TSyncId> aItemsMap)
    {
	    // Hash and id updates are left entirely to the PIM list.
	    _pimList.batchModeUpdateItemsHashcode(aCmds, aItemsMap);
    }

    @Override
    public void batchModeStart(List<String> deleteList)
    {
        // The main list starts its batch first; a failure in the additional list is logged and
        // does not stop the batch.
        _pimList.batchModeStart(deleteList);
	    if (_ListIAdditionalPIM != null)
	    {
	        try {
	            _ListIAdditionalPIM.batchModeStart(deleteList, _pimObjectEncoder.getFields());
            } catch (Exception e)
            {
                Log.e(CoreConfig.TAG_APP, "batchModeStart: _ListIAdditionalPIM.batchModeStart() failed.", e);
            }
	    }
    }

	@Override
	public IBatchModeCollector.BatchModeResult batchModeEnd()
	{
		// Only the main list's result is returned; the additional list ends its batch in
		// batchModeOnSaveItems.
		return _pimList.batchModeEnd();
	}

	/**
	 * Returns null once terminate has cleared the list.
	 */
	public IBatchModeCollector getBatchModeCollector()
	{
		IBatchModeCollector batchModeCollector = null;

		if (_pimList != null)
		{
			batchModeCollector = _pimList.getBatchModeCollector();
		}

		return batchModeCollector;
	}

    /**
     * Convert an item retrieved by something specific not managed by the
     * shared connector.
     *
     * @param a_nSvrProtoVersion
     * @param a_CurrentPimItem
     * @return the current pim item converted if needed
     */
    protected abstract PIMItem convertItemAfterDecode(int a_nSvrProtoVersion, PIMItem a_CurrentPimItem);

	/**
	 * Must leave _pimObjectEncoder set. open, getSyncCapabilities and setDataStore each call it,
	 * so it can run several times in one session.
	 */
	protected abstract void initEncoder();
	/**
	 * A null result makes setPimItem fail with SyncException 14.
	 */
	protected abstract PIMItem createItem();
	/**
	 * getEntry passes false and setPimItem passes true.
	 */
	protected abstract long getHashCode(PIMItem currentPimItem, boolean aHashAll);

	/**
	 * The remaining overrides are fixed defaults: no change count check, no more data, no folder
	 * ids, no filter fields, and itemStatus and moveEntry do nothing, in line with IsHierarchical
	 * false.
	 */
	@Override
	public boolean checkNumberOfChangeRequired()
	{
		return false;
	}


	@Override
	public void itemStatus(TSyncId syncId, String publicMessage, int status)
	{
	}

	@Override
	public boolean hasMoreData()
	{
		return false;
	}

	@Override
	public void moveEntry(TSyncId item, TSyncId newParent)
	{
	}


	@Override
	public boolean hasNextFolderId()
	{
		return false;
	}

	@Override
	public TSyncId nextFolderId()
	{
		return null;
	}

	@Override
	public TProperty[] getFilterFields()
	{
		return null;
	}


}
