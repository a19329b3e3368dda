package com.vallevel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vallevel.service.ServiceParserConfig.TServiceParameters;
import com.vallevel.service.impl.BAbstractDatabaseComponent;

import java.util.List;
import java.util.Map;

/**
 * Default implementation of IServiceComponent; subclasses override only the lifecycle and data
 * hooks they need.
 */
public abstract class BAbstractServiceComponent implements IServiceComponent
{
	/**
	 * A string key that should be set to point to the class handling API calls. An instance of this class will
	 * be instantiated by the API LauncherClass to handle API action if needed.
	 * This parameters HAVE TO be used in the DeviceService Config file. 
	 **/
	public static final String API_LAUNCHER_CLASS = "ApiLauncherClass"; 

	IServiceManager _serviceManager = null;

	protected String _apiLauncherClass = null;

	public BAbstractServiceComponent()
	{
	}

	/**
	 * Component implementor can override this function to add its shared object to provide
	 * features and others specic caracteristics to other components.
	 */
	@Override
	public void onCreate(IServiceManager aServiceManager, TServiceParameters aStartParameters, Map<String, ShareObject> aModulesPrivateShareObjects)
	{
		_serviceManager = aServiceManager;

		// Provider authorities are set up from the context before anything else, so the service
		// manager must be stored first.
		BAbstractDatabaseComponent.initProviderAuthorities(getContext());

		// Start parameters may be null; the API launcher class then stays null.
		if (aStartParameters != null)
		{
			_apiLauncherClass = aStartParameters.get(API_LAUNCHER_CLASS);
		}
	}

	@Override
	public String getApiLauncherClass()
	{
		return _apiLauncherClass;
	}

	@Override
	public Object onBind(Intent aIntent)
	{
		return null;
	}

	@Override
	public boolean isStarted()
	{
		// Components count as started by default.
		return true;
	}

	@Override
	public void onNewCommand(Intent aIntent)
	{
	}

	@Override
	public void onStart(Bundle aStartupParams)
	{
	}

	@Override
	public ShareObject getShareObject()
	{
		return null;
	}

	protected void onActionEnd()
	{
		if (_serviceManager != null)
			_serviceManager.onEndActionComponent(this);
	}

	protected Context getContext()
	{
		// Returns null before onCreate has stored the service manager.
		if (_serviceManager != null)
			return _serviceManager.getContext();
		else
			return null;
	}

	/**
	 * When overrided, this function allow to gave information on IDatabaseComponent to init Uri matcher
	 * or to perform some action on it.
	 */
	@Override
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		// Null means this component provides no database components.
		return null;
	}
	
	
}
