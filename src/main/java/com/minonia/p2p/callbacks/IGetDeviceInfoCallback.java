/*
 * Receives a DeviceInfo object on success.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.events.DeviceInfo;

public interface IGetDeviceInfoCallback extends IClientRequestCallback {
	void success(DeviceInfo deviceInfo);
}
