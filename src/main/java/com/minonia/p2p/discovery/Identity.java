/*
 * Holds one peer's key, identifier, display name, IP address and port, set once in a constructor
 * and read back through getters; it is serializable, and its string form is the display name
 * alone.
 */
package com.minonia.p2p.discovery;

import com.minonia.p2p.common.IPeer;

import java.io.Serializable;

public class Identity implements IPeer, Serializable {

	String identifier;
	String displayName;
	String ipAddress;
	int port;
	String key;

	public Identity(String key, String identifier, String displayName, String ipAddress, int port) {

		this.key = key;
		this.identifier = identifier;
		this.displayName = displayName;
		this.ipAddress = ipAddress;
		this.port = port;
	}
	
	/**
	 * Used when the address is not yet known: the address becomes the empty string and the port 0.
	 */
	public Identity(String key, String identifier, String displayName) {
		this(key, identifier, displayName, "", 0);
	}

	public String getKey() {
		return this.key;
	}

	public String getAddress() {
		return this.ipAddress;
	}

	public int getPort() {
		return this.port;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	@Override
	public String getDisplayName() {

		return this.displayName;
	}

	@Override
	public String toString() {
		return this.displayName;
	}

}
