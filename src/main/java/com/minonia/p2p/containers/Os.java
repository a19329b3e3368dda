/*
 * Operating system constants, each printing as its own lowercase name; fromString turns that exact
 * name back into the constant and falls back to unknown for anything else.
 */
package com.minonia.p2p.containers;

public enum Os {
	android("android"), ios("ios"), blackberry("blackberry"), windows("windows"), unknown("unknown");
    
    Os(String n) {
        name = n;
    }
    public String toString() {
        return name;
    }
    private final String name;
    
    public static Os fromString(String os) {
    	// Matching is case-sensitive, so "Android" returns unknown, and a null argument throws
    	// NullPointerException.
    	if (os.equals(android.toString())) {
    		return android;
    	} else if (os.equals(ios.toString())) {
    		return ios;
    	} else if (os.equals(blackberry.toString())) {
    		return blackberry;
    	} else if (os.equals(windows.toString())) {
    		return windows;
    	} else {
    		return unknown;
    	}
    }
}
