package com.vallevel.sync.client.pim;

import android.content.Context;

import com.vallevel.sync.client.connector.TConnectorParameters;

import java.util.Map;

/**
 * Parameters of a contact or calendar connector: the group of the list, the name order, and
 * whether the export deletes the server's items first.
 */
public class TPimConnectorParameters extends TConnectorParameters
{
	public String GroupId;
	public boolean DontReverseFormattedName;
	public boolean DeleteOnExport;

	/**
	 * The last flag is the one SyncManager computes for the contact and calendar databases: the
	 * delete-on-export choice of the session.
	 */
	public TPimConnectorParameters(Context context, Map<String, String> connectorParameters, String groupId,
			boolean dontReverseFormattedName, boolean deleteOnExport)
	{
		super(context, connectorParameters);
		GroupId = groupId;
		DontReverseFormattedName = dontReverseFormattedName;
		DeleteOnExport = deleteOnExport;
	}
}
