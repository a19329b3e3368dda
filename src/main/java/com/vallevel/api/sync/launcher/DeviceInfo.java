package com.vallevel.api.sync.launcher;

import java.io.Serializable;

/**
 * Device description sent to the sync server.
 */
public class DeviceInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _firmware;

	private final String _software;

	private final String _manufacturer;

	private final String _model;

	private final String _oem;

	public DeviceInfo(String a_Firmware, String a_Software, String a_Manufacturer, String a_Model, String a_Oem)
	{
		_firmware = a_Firmware;
		_software = a_Software;
		_manufacturer = a_Manufacturer;
		_model = a_Model;
		_oem = a_Oem;
	}

	public String getFirmware()
	{
		return _firmware;
	}

	public String getSoftware()
	{
		return _software;
	}

	public String getManufacturer()
	{
		return _manufacturer;
	}

	public String getModel()
	{
		return _model;
	}

	public String getOem()
	{
		return _oem;
	}
}
