package com.vallevel.sync.client.engine.engineclient;

/**
 * Device description sent in the DevInf.
 */
public class TDeviceInfo
{
	public String _deviceModel;
	public String _deviceFirmware;
	public String _deviceSoftware;
	public String _deviceManufacturer;
	public String _deviceOem;
}
