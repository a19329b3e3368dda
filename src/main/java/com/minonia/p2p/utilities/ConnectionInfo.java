/*
 * Holds the fields needed to join a local wifi peer and round-trips them as one comma-separated
 * string: toString joins all six fields in order, and the String constructor parses them back
 * through parse.
 */
package com.minonia.p2p.utilities;

/**
 * The connection info object contains meta data needed to establish a connection to a local wifi access point.
 */
public class ConnectionInfo
{
	private String ip;

	private int port;

	private String encryptionKey;

	private String ssid;

	private String password;

	private String session;

	public ConnectionInfo(String ip, int port, String encryptionKey, String ssid, String password, String session)
	{
		this.ip = ip;
		this.port = port;
		this.encryptionKey = encryptionKey;
		this.ssid = ssid;
		this.password = password;
		this.session = session;
	}

	public ConnectionInfo(String string)
	{
		parse(string);
	}

	void parse(String string)
	{
		try
		{
			// String.split drops trailing empty strings, and a field containing a comma shifts
			// every later field.
			String[] parts = string.split(",");

			if (parts.length >= 2)
			{
				ip = parts[0];
				port = Integer.parseInt(parts[1]);
				encryptionKey = parts.length >= 3 ? parts[2] : "";
				ssid = parts.length >= 4 ? parts[3] : "";
				password = parts.length >= 5 ? parts[4] : "";
				session = parts.length >= 6 ? parts[5] : "";
				return;
			}
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}

		throw new IllegalArgumentException();
	}

	@Override
	public String toString()
	{
		return ip + "," + port + "," + encryptionKey + "," + ssid + "," + password + "," + session;
	}

	public String getIp()
	{
		return ip;
	}

	public int getPort()
	{
		return port;
	}

	public String getEncryptionKey()
	{
		return encryptionKey;
	}

	public String getSsid()
	{
		return ssid;
	}

	public String getPassword()
	{
		return password;
	}

	public String getSession()
	{
		return session;
	}
}
