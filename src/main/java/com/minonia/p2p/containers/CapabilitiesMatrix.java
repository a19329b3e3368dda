/*
 * Describes a peer's capabilities as NpValues entries under "os" and "version". The version is
 * stored as its string form and parsed back into a Version when read.
 */
package com.minonia.p2p.containers;

import com.minonia.p2p.utilities.Version;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CapabilitiesMatrix extends NpValues {
	private static String OS = "os";
    private static String VERSION = "version";
	
	public CapabilitiesMatrix()
	{
		// Defaults to an empty OS string and Version.EMPTY.
		this("", Version.EMPTY);
	}
	
	public CapabilitiesMatrix(Version version)
	{
		this("", version);
	}
	
	public CapabilitiesMatrix(String os, Version version) {
		setStringValue(OS, os);
        setStringValue(VERSION, version.toString());
	}
	
	public CapabilitiesMatrix(Map<String, String> data)
	{
		super(data);		
	}
			
	public CapabilitiesMatrix(String... args)
	{
		super(args);
	}
	
	public CapabilitiesMatrix(JSONObject jo) throws JSONException
	{
		fromJson(jo);
	}
    
    public String getOs() {
    	return getStringValue(OS);
    }
    
    public Version getVersion() {
        // When the key is absent, e.g. after building from a map without it, this returns
        // Version.EMPTY instead of parsing.
        return data.containsKey(VERSION) ? new Version(getStringValue(VERSION)) : Version.EMPTY;
    }	
}
