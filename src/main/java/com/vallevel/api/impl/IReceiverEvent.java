package com.vallevel.api.impl;

import android.content.Intent;

/**
 * An API instance that receives the events the device service broadcasts to the API.
 */
public interface IReceiverEvent
{
	void onReceiveEvent(Intent intent);
}
