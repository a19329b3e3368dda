/*
 * Holds a four-part version number (major, minor, release, build) in a fixed int array, built from
 * four ints or from a dot-separated string, and compares versions part by part from the most
 * significant. Missing or non-numeric parts become 0.
 */
package com.minonia.p2p.utilities;

public class Version {
	public static final Version EMPTY = new Version();
	public static final int LESS = -1;
	public static final int EQUAL = 0;
	public static final int GREATER = 1;
	static final int RADIX = 4;
	int[] codes = new int[RADIX];
	static final String SEPERATOR = "."; 
	
	private Version() {
	}

	public Version(int major, int minor, int release, int build) {
		codes[0] = major;
		codes[1] = minor;
		codes[2] = release;
		codes[3] = build;
	}

	public Version(String code) {
		String[] sep_codes = code.split("\\"+SEPERATOR);
		//convert strings fo ints in codes array
		for (int i=0; i<codes.length; i++) {
			codes[i] = getInt(sep_codes, i, 0);
		}
	}
	
    public boolean isEmpty() {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != 0) {
                return false;
            }
        }
        return true;
    }

    int getInt(String[] ar,int atPosition,int defVal) {
		if(ar.length > atPosition) {
			try{
				defVal = Integer.parseInt(ar[atPosition]);
			} catch (Exception ignored) {}
		}
			
		return defVal;
	}

	
	@Override
	public String toString() {
		return String.format("%s" + SEPERATOR + "%s" + SEPERATOR + "%s" + SEPERATOR + "%s", 
		        getMajor(), getMinor(), getRelease(), getRevision());
	}
	
	public int getMajor() {
	    return codes[0];
	}
	
	public int getMinor() {
	    return codes[1];
	}

	public int getRelease() {
        return codes[2];
    }
	
	public int getRevision() {
	    return codes[3];
	}
	
	public int compare(Version other) {
		return compare(other, RADIX);
	}
	
	public int compare(Version other, int maxDepth) {
		int res = EQUAL;
		if (maxDepth > RADIX) {
			maxDepth = RADIX;
		}
		
		for (int i=0; i<maxDepth; i++) {
			if (other.codes[i] > this.codes[i] ) {
				res = GREATER;
				break;
			}
			if (other.codes[i] < this.codes[i] ) {
				res = LESS;
				break;
			}
		}
		
		return res;
	}
}
