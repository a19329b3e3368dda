package com.vallevel.service.userdirectory;

/**
 * A service of the user, as the user directory lists it.
 */
public class UserDirectoryService
{
	public String _uri;
	public String _dataUri;
	public String _eTag;
	public String _serviceStatus;
	public String _serviceType;
}
