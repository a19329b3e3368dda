package com.vallevel.sync.client.connector;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.devices.android.AndroidDevice;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.pim.IListAdditionalPIMFactory;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.TPimConnectorParameters;
import com.vallevel.sync.client.pim.api.IAdditionalPIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The implementation of {@link IConnectorFactory}.
 */
public class BConnectorFactory implements IConnectorFactory
{
	private static final String TAG = "BConnectorFactory - ";
	
	private static final String CONNECTORS_ENTRY = "connectors";
	public static final String DBNAMES_ENTRY = "DbName";
	public static final String SEND_ONLY_JPG_ENTRY = "SendOnlyJpg";
	public static final String CHARSET_ENTRY = "Charset";
	public static final String CUSTOM_LABEL_FIELDS = "CustomLabelFields";
	
	/**
	 * Database ids are distinct single-bit values; they are also the keys of mXmlDbNames.
	 */
	public static final int SYNC_ACCOUNT = 1;
	public static final int CONTACT = 2;
	public static final int EVENT = 2048;
	public static final int SETTINGS = 262144;
	
	/**
	 * The first value is the default server database name, the second the name sent in the HTTP
	 * header.
	 */
	private static final TDbName CONTACT_SYNC_NAME = new TDbName("./Address", "contact");
	private static final TDbName EVENT_SYNC_NAME = new TDbName("./Event", "event");
	private static final TDbName SETTINGS_SYNC_NAME = new TDbName("./Settings", "settings");
	private static final TDbName SYNC_ACCOUNT_SYNC_NAME = new TDbName("./SyncAccount", "syncaccount");
	
	private ServiceParserConfig.TServiceParameters mConfigParams;
	private SparseArray<String> mXmlDbNames;
	private ListIAdditionalPIM mListIAdditionalPIM;
	private AccountController _accountController;
	
	/**
	 * Can be used to keep a reference to the {@link AccountController} in order
	 * to pass it to the {@link IDataConnector}.
	 * @param controller the {@link AccountController} to use.
	 */
	@Override
	public void setAccountController(AccountController controller)
	{
		_accountController = controller;
	}
	
	/**
	 * Constructor of the class.
	 * @param xmlParameters parameters of the xml configuration.
	 */
	public BConnectorFactory(ServiceParserConfig.TServiceParameters xmlParameters)
	{
		mConfigParams = xmlParameters;
		
		// Maps each database id to its entry name under the "connectors" section of the
		// configuration; ids not in this map are never served.
		mXmlDbNames = new SparseArray<String>();
		mXmlDbNames.put(CONTACT, "contact");
		mXmlDbNames.put(EVENT, "event");
		mXmlDbNames.put(SETTINGS, "settings");
		mXmlDbNames.put(SYNC_ACCOUNT, "syncaccount");
	}
	
	/**
	 * This static method creates a new connector object from the given
	 * parameters.
	 * @param dbId - database identification
	 * @param ctxt - context
	 * @param connectorName - the class name of the connector
	 * @param connectorParams - connector parameters got from config file
	 * @param _ac - account controller
	 * @throws IOException - if the connector initialization fails
	 * @param listPimFactory List Additional PIM factory interface.
	 * @return the created connector
	 */
	public static IDataConnector newConnector(Context ctxt, String connectorName, 
                                                  int dbId, Map<String, String> connectorParams,
                                                  AccountController _ac, BListAdditionalPIMFactory listPimFactory)
    throws IOException
    {
        // Create the connector
        IDataConnector connector = BConnectorFactory.newConnector(connectorName);

        if(connector != null)
        {
            // Initialize the connector
            Map<String, Object> parameters = new HashMap<String, Object>(2);
            parameters.put("AC", _ac);
            parameters.put("PF", listPimFactory);
            connector.initConnector(ctxt, dbId, connectorParams, parameters);
        }

        return connector;
    }

	/* (non-Javadoc)
	 * @see com.vallevel.sync.client.engine.engineclient.IConnectorFactory#newConnector(int, android.content.Context)
	 */
	@Override
	public IDataConnector newConnector(int dbId, Context context) throws IOException
	{
		IDataConnector connector = null;
		if(mConfigParams != null)
		{
			getXmlParameters(dbId);
			String name = mXmlDbNames.get(dbId);
			
			// newConnector parameters
			if(name != null && name.length() > 0)
			{
				Map<String, String> connectorParams = mConfigParams.getParameters(CONNECTORS_ENTRY, name);
				// The "value" entry of a connector block holds the connector class name; without
				// it no connector is built.
				if(connectorParams != null && connectorParams.get("value") != null)
				{
	                BListAdditionalPIMFactory listPimFactory = getListAdditionalPIMFactory(name);
					// get the connector that will manage data exchange
					connector = newConnector(context, connectorParams.get("value"), 
							                 dbId, connectorParams, _accountController, listPimFactory);
					
					if (connector == null) 
					{
						Log.e(CoreConfig.TAG_APP, TAG + "newConnector FAILED");
					}
	
				}
				else
				{
					if (CoreConfig.DEBUG) Log.e(CoreConfig.TAG_APP, TAG + "newConnector invalid config param");
				}
			}
			else
			{
				if (CoreConfig.DEBUG) Log.e(CoreConfig.TAG_APP, TAG + "newConnector unknown connector name");
			}
		}
		else
		{
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "newConnector - mConfigParams is null");
		}
		// Null on every failure path: no configuration, unknown id, missing class name or failed
		// instantiation.
		return connector;
	}

    /**
	 * Get the List additional PIM factory interface for this connector.
	 * Use only one factory by PIM if the user wants to sync several PIMs by entity (contact, event, etc).
	 * 
	 * @param name Entity(contact, event, etc).
	 * 
	 * @return The list additional PIM factory interface. Return null if additional PIM not declared.
	 */
	private BListAdditionalPIMFactory getListAdditionalPIMFactory(String name)
	{
		BListAdditionalPIMFactory listAdditionalPIMFactory = null;
	    Map<String, Map<String, String>> addPIMParameters
	    		= mConfigParams._parametersList.get("additionalPIMs");
	    if(addPIMParameters != null)
	    {
	    	 for(Map.Entry<String, Map<String, String>> pimParameters : addPIMParameters.entrySet())
	    	 {
	    		 String pimEntity = pimParameters.getKey();
	    		 // A prefix match, so one entity can take several PIMs: for name "contact", keys
	    		 // "contact", "contact1" and "contactExtra" all land in the same factory, in the
	    		 // map's iteration order.
	    		 if(pimEntity.startsWith(name))
	    		 {
	    			 if(listAdditionalPIMFactory == null)
	    			 {
	    				 listAdditionalPIMFactory = new BListAdditionalPIMFactory();
	    			 }
	    			 listAdditionalPIMFactory.pimParameters.add(pimParameters.getValue());
	    		 }
	    	 }
	    }
	    return listAdditionalPIMFactory;
	}
	
	/* (non-Javadoc)
	 * @see com.vallevel.sync.client.engine.engineclient.IConnectorFactory#getDeclaredDbIds()
	 */
	@Override
	public int[] getDeclaredDbIds()
	{
		int[] declaredId = null;
		if(mConfigParams != null)
		{
			Map<String, Map<String, String>> all = mConfigParams.getParametersList(CONNECTORS_ENTRY);
			if(all != null)
			{
				// may be bigger than real id count because of potential empty connector in config parameters
				declaredId = new int[all.size()];
				int id = 0;
				
				// Results follow SparseArray key order, which is ascending: SYNC_ACCOUNT, CONTACT,
				// EVENT, SETTINGS.
				for (int i = 0; i < mXmlDbNames.size(); i++)
				{
					int dbId = mXmlDbNames.keyAt(i);
					if(mConfigParams.getParameters(CONNECTORS_ENTRY, mXmlDbNames.get(dbId)) != null)
					{
						declaredId[id++] = dbId;
					}
				}

				// Get rid of the ones that do not have children information
				if(id < all.size())
				{
					int[] declaredIdTmp = new int[id];
					for(int i = 0; i < declaredIdTmp.length; i++) declaredIdTmp[i] = declaredId[i];

					declaredId = declaredIdTmp;
				}
			}
		}
		return declaredId;
	}
	
	/* (non-Javadoc)
	 * @see com.vallevel.sync.client.engine.engineclient.IConnectorFactory#getXmlParameters(int)
	 */
	@Override
	public Map<String, String> getXmlParameters(int dbId)
	{
		Map<String, String> params = null;
		String name = mXmlDbNames.get(Integer.valueOf(dbId).intValue());
		if(name != null && name.length() > 0)
		{
			params = mConfigParams.getParameters(CONNECTORS_ENTRY, name);
		}
		return params;
	}
	
	/* (non-Javadoc)
	 * @see com.vallevel.sync.client.engine.engineclient.IConnectorFactory#getDatabaseName(int)
	 */
	@Override
	public String getDatabaseName(int dbId)
	{
		String name = null;
		String nameFromVoxDb = mXmlDbNames.get(Integer.valueOf(dbId).intValue());
		if(nameFromVoxDb != null && nameFromVoxDb.length() > 0)
		{
			Map<String, String> parameters = mConfigParams.getParameters(CONNECTORS_ENTRY, nameFromVoxDb);
			if(parameters != null)
			{
				// A configured DbName overrides the built-in default; an empty or missing one
				// falls back to it. An id with no connector entry gives null, not the default.
				name = parameters.get(DBNAMES_ENTRY);
				if(TextUtils.isEmpty(name))
				{
					name = getVoxDefaultDataBaseName(dbId);
				}
			}
		}
		return name;
	}
	
	/* (non-Javadoc)
	 * @see com.vallevel.sync.client.engine.engineclient.IConnectorFactory#getDatabaseId(java.lang.String)
	 */
	@Override
	public int getDatabaseId(String dbName)
	{
		if(mConfigParams != null)
		{
			Map<String, Map<String, String>> all = mConfigParams.getParametersList(CONNECTORS_ENTRY);
			if(all != null)
			{
				for (int i = 0; i < mXmlDbNames.size(); i++)
				{
					int dbId = mXmlDbNames.keyAt(i);
					Map<String, String> parameters = getXmlParameters(dbId);
					if(parameters != null)
					{
						// The configured DbName is matched case-sensitively; only the built-in
						// defaults below are matched ignoring case.
						if(parameters.get(DBNAMES_ENTRY) != null)
						{
							if(parameters.get(DBNAMES_ENTRY).equals(dbName))
							{
								return dbId;
							}
						}
					}
				}
			}
		}
		// Reached when no configured DbName matches, so the built-in names still resolve even when
		// overridden in config; -1 if nothing matches.
		return getVoxDefaultDataBaseId(dbName);
	}
	
	/* (non-Javadoc)
	 * @see com.vallevel.sync.client.engine.engineclient.IConnectorFactory#isDatabaseDeclared
	 */
	@Override
	public boolean isDatabaseDeclared(int dbId)
	{
		boolean isDeclared = false;
		// Declared means known to mXmlDbNames and present in the connectors configuration.
		int[] allDbIds = getDeclaredDbIds();
		if(allDbIds != null)
		{
			for(int id : allDbIds)
			{
				if(id == dbId)
				{
					isDeclared = true;
					break;
				}
			}
		}
		return isDeclared;
	}
	
	/**
	 * Create a new connector using Java Reflection.
	 * @param connectorClassName The connector class name
	 * @return the newly created connector
	 */
	public static IDataConnector newConnector(String connectorClassName)
	{
		IDataConnector connector = null;
		try
		{
			// Needs a public no-arg constructor; a class that does not implement IDataConnector
			// fails here with ClassCastException, which is not caught.
			connector = (IDataConnector)Class.forName(connectorClassName).newInstance();
		}
		catch (IllegalAccessException ex)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "IllegalAccessException : ", ex);
		}
		catch (InstantiationException ex)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "InstantiationException : ", ex);
		}
		catch (ClassNotFoundException ex)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "ClassNotFoundException : ", ex);
		}
		
		return connector;
	}
	
	/* (non-Javadoc)
	 * @see com.vallevel.sync.client.engine.engineclient.IConnectorFactory#newConnectorParameter(int, android.content.Context, java.lang.String, boolean, java.util.Map)
	 */
	@Override
	public TConnectorParameters newConnectorParameter(int dbId, Context context, String uid, boolean isFirstSync, Map<String, String> connectorParameters)
	{
		TConnectorParameters params = null;
		switch(dbId)
		{
		case SYNC_ACCOUNT:
			params = new TConnectorParameters(context, isFirstSync, connectorParameters);
			break;
			
		case CONTACT:
		case EVENT:
			// Use a reverse formatted name flag to be used if the first and last names need to be swapped
			boolean reverse = AndroidDevice.reverseFormattedName(context);
			// The flag is passed negated, so the parameter receives true when the device does not
			// reverse formatted names.
			params = new TPimConnectorParameters(context, connectorParameters, uid, (! reverse), isFirstSync);
			break;
			
		// Leaves params null, so callers get null for SETTINGS as for unknown ids.
		case SETTINGS:
			// There are no settings for settings connector
			break;
			
		default:
			Log.w(CoreConfig.TAG_APP, TAG + "newConnectorParameter: undeclared database " + dbId);
		}
		
		return params;
	}
	
	/**
	 * Returns the default database ID for the given database name.
	 * 
	 * @param dbName The database name
	 * @return The default database ID corresponding to the given database name, or -1 if unknown
	 */
	protected int getVoxDefaultDataBaseId(String dbName) {
		if(dbName.equalsIgnoreCase(CONTACT_SYNC_NAME.dbName)) {
			return CONTACT;
		}
		else if(dbName.equalsIgnoreCase(EVENT_SYNC_NAME.dbName)) {
			return EVENT;
		}
		else if(dbName.equalsIgnoreCase(SETTINGS_SYNC_NAME.dbName)) {
			return SETTINGS;
		}
		else if(dbName.equalsIgnoreCase(SYNC_ACCOUNT_SYNC_NAME.dbName)) {
			return SYNC_ACCOUNT;
		}
		
		return -1;
	}
	
	/**
	 * Returns the default database name for the given database ID.
	 * 
	 * @param dbId The database ID
	 * @return The default database name corresponding to the given database ID
	 */
	public static String getVoxDefaultDataBaseName(int dbId) {
		if(dbId == CONTACT) {
			return CONTACT_SYNC_NAME.dbName;
		}
		else if(dbId == EVENT) {
			return EVENT_SYNC_NAME.dbName;
		}
		else if(dbId == SETTINGS) {
			return SETTINGS_SYNC_NAME.dbName;
		}
		else if(dbId == SYNC_ACCOUNT) {
			return SYNC_ACCOUNT_SYNC_NAME.dbName;
		}
		
		return null;
	}
	
	/**
	 * Returns the database name to be sent in the HTTP Header for the given database ID.
	 * 
	 * @param dbId The database ID
	 * @return The HTTP Header database name corresponding to the given database ID
	 */
	public static String getVoxDefaultHTTPHeaderDBName(int dbId) {
		if(dbId == CONTACT) {
			return CONTACT_SYNC_NAME.httpHeaderDbName;
		}
		else if(dbId == EVENT) {
			return EVENT_SYNC_NAME.httpHeaderDbName;
		}
		else if(dbId == SETTINGS) {
			return SETTINGS_SYNC_NAME.httpHeaderDbName;
		}
		else if(dbId == SYNC_ACCOUNT) {
			return SYNC_ACCOUNT_SYNC_NAME.httpHeaderDbName;
		}
		
		return null;
	}
	
	/**
	 * Returns the {@link DataObserversManager.NotificationContentChanged} for the given database ID.
	 *
	 * @param dbId The database ID
	 * @return The {@link DataObserversManager.NotificationContentChanged} corresponding to the given database ID
	 */
	public static DataObserversManager.NotificationContentChanged getNotificationContentChanged(int dbId) {
		// Only contacts and events have a content-change notification; other ids return null.
		if(dbId == CONTACT) {
			return DataObserversManager.NotificationContentChanged.CONTACT;
		} else if(dbId == EVENT) {
			return DataObserversManager.NotificationContentChanged.EVENT;
		}

		return null;
	}
	
	/**
	 * Implementation of a dbName/httpHeaderDBName for the {@link BConnectorFactory}
	 */
	private static class TDbName
	{
		/** Server dbName */
		String dbName;
		/** HTTP Header dbName */
		String httpHeaderDbName;
		
		/**
		 * The constructor of dbName
		 * @param dbName the dbName
		 * @param httpHeaderDbName the httpHeaderDbName, used for HTTP Header
		 */
		public TDbName(String dbName, String httpHeaderDbName)
		{
			this.dbName = dbName;
			this.httpHeaderDbName = httpHeaderDbName;
		}
		
	}
	
	/**
	 * The additional PIM factory of the {@link BConnectorFactory}.
	 */
	public class BListAdditionalPIMFactory implements IListAdditionalPIMFactory
	{
		private ArrayList<Map<String, String>>  pimParameters;
		
		private BListAdditionalPIMFactory()
		{
			pimParameters = new ArrayList<Map<String,String>>();
		}
		
		@Override
		public ListIAdditionalPIM newListIAdditionalPIM()
		{
			// Each call builds a new list, so lists returned by earlier calls are left untouched;
			// the enclosing factory keeps a reference to the latest one.
			if(mListIAdditionalPIM == null)
			{
				mListIAdditionalPIM = new ListIAdditionalPIM();
			}
			else
			{
				mListIAdditionalPIM = new ListIAdditionalPIM();
			}
			
			for(int i = 0; i < pimParameters.size(); i++)
			{
				// Each PIM is built on its own, so a missing class, a failed cast or a configure
				// error drops only that entry and the rest still load.
				try
				{
					// The "value" entry of each PIM block is read as a fully qualified class name
					// with a public no-arg constructor.
					String pimClassName = pimParameters.get(i).get("value");
					IAdditionalPIM addPIM = (IAdditionalPIM) Class.forName(pimClassName).newInstance();
					addPIM.configure(pimParameters.get(i));
					mListIAdditionalPIM.add(addPIM);
				}
				catch (Exception e) 
				{
					Log.e(CoreConfig.TAG_APP, TAG + "newListIAdditionalPIM(): ", e);
				}
			}
			return mListIAdditionalPIM;
		}
	}
}
