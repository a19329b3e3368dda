package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;

import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.TConnectorParameters;

import java.io.IOException;
import java.util.Map;

/**
 * Creates the connector of each database a session syncs and describes the declared databases.
 */
public interface IConnectorFactory
{
	void setAccountController(AccountController controller);

	IDataConnector newConnector(int dbId, Context context) throws IOException;

	int[] getDeclaredDbIds();

	Map<String, String> getXmlParameters(int dbId);

	String getDatabaseName(int dbId);

	int getDatabaseId(String dbName);

	boolean isDatabaseDeclared(int dbId);

	TConnectorParameters newConnectorParameter(int dbId, Context context, String uid, boolean isFirstSync,
			Map<String, String> connectorParameters);
}
