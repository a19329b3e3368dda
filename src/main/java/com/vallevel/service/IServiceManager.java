package com.vallevel.service;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * The host of the service components (DeviceService).
 */
public interface IServiceManager
{
	Context getContext();

	List<ServiceParserConfig.TServiceComponentClass> loadConfig(int xmlResourceId);

	void startComponent(Intent intent, IServiceComponent component);

	void onStartComponent(Intent intent, IServiceComponent component);

	void onEndActionComponent(IServiceComponent component);
}
