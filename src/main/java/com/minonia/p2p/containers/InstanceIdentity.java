/*
 * Immutable identity of a peer instance: OS, user agent and identifier. It can be built from a map
 * of string values.
 */
package com.minonia.p2p.containers;

import java.util.Map;

public class InstanceIdentity implements IInstanceIdentity
{
	private final Os os;
	private final String userAgent;
	private final String identifier;
	
	public InstanceIdentity(Os os, String userAgent, String identifier) {
		this.os = os;
		this.userAgent = userAgent;
		this.identifier = identifier;
	}	

	public InstanceIdentity(Map<String, String> identity) {
		// Reads the keys "os", "user-agent" and "client-identifier". A missing OS passes "" to
		// Os.fromString, and missing strings become null.
		this(
			Os.fromString(identity.containsKey("os") ? identity.get("os") : ""),
			identity.containsKey("user-agent") ? identity.get("user-agent") : null,
			identity.containsKey("client-identifier") ? identity.get("client-identifier") : null
		);
	}
	
	public InstanceIdentity(Os os) {
		this(os, null, null);
	}
	
	public InstanceIdentity()
	{
		// The default is Os.unknown with a null user agent and identifier.
		this(Os.unknown, null, null);
	}
	
	@Override
	public Os getOs() {
		return os;
	}
	
	@Override
	public String getIdentifier() {
		return identifier;
	}
	
	@Override
	public String getUserAgent() {
		return userAgent;
	}
}
