package com.vallevel.service;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * A component that DeviceService creates from its config and drives through its life cycle.
 */
public interface IServiceComponent extends IDatabaseProviderComponent
{
	void onCreate(IServiceManager aServiceManager, ServiceParserConfig.TServiceParameters aStartParameters, Map<String, ShareObject> aModulesPrivateShareObjects);

	void onStart(Bundle aStartupParams);

	void onNewCommand(Intent aIntent);

	Object onBind(Intent aIntent);

	void onDestroy();

	boolean isStarted();

	boolean backGroundRequired();

	ShareObject getShareObject();

	String getApiLauncherClass();
}
