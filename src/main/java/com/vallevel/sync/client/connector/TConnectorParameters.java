package com.vallevel.sync.client.connector;

import android.content.Context;

import java.util.Map;

/**
 * The base connector parameters.
 */
public class TConnectorParameters {

	/**
	 * Android Context
	 */
	public Context mContext;
	/**
	 * Indicates if this is the first sync done with the database
	 */
	public boolean DatabaseFirstSync;
	/**
	 * Indicates if the parameter RefreshIfEmpty is set to true
	 */
	public boolean RefreshIfEmpty;
	/**
	 * Indicates if the parameter noServerMapping is set to true
	 */
	public boolean NoServerMapping;
	/**
	 * Indicates if the parameter sendServerIdForAllCmds is set to true
	 */
	public boolean SendServerIdForAllCmds;
	
	/**
	 * Default constructor of TConnectorParameters
	 * @param context the Android Context
	 * @param connectorParameters the connector parameters
	 */
	public TConnectorParameters(Context context, Map<String, String> connectorParameters) {
		// This constructor leaves DatabaseFirstSync false.
		mContext = context;
		initConnectorParameters(connectorParameters);
	}
	
	/**
	 * Full Constructor of TConnectorParameters
	 * @param context the Android object
	 * @param databaseFirstSync whether this is the first sync done with the database
	 * @param connectorParameters the connector parameters
	 */
	public TConnectorParameters(Context context, boolean databaseFirstSync, Map<String, String> connectorParameters) {
		mContext = context;
		DatabaseFirstSync = databaseFirstSync;
		initConnectorParameters(connectorParameters);
	}

	/**
	 * initialization of the parameters.
	 * 
	 * @param connectorParameters
	 *            connector parameters got from config file
	 */
	public void initConnectorParameters(Map<String, String> connectorParameters) {

		// A null map leaves all three flags false. Boolean.parseBoolean gives true only for "true"
		// in any case, so a missing key or any other text means false.
		if (connectorParameters != null) {
			// RefreshIfEmpty (Default value is false)
			RefreshIfEmpty = Boolean
					.parseBoolean(connectorParameters.get("RefreshIfEmpty"));

			// NoServerMapping (Default value is false)
			NoServerMapping = Boolean.parseBoolean(connectorParameters
					.get("noServerMapping"));

			// SendServerIdForAllCmds (Default value is false)
			SendServerIdForAllCmds = Boolean.parseBoolean(connectorParameters
					.get("sendServerIdForAllCmds"));
		}
	}
}
