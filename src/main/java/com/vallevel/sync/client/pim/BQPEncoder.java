/*
 * Decodes quoted-printable bytes. Each "=" followed by two hex digits becomes one byte. An "="
 * followed by a carriage return is a soft line break and produces nothing. Every other byte is
 * copied as is.
 */
package com.vallevel.sync.client.pim;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class BQPEncoder {
	private static boolean	LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
	private static final String _codes = "0123456789ABCDEF"; //$NON-NLS-1$

	/**
	 * Default constructor.
	 */
	public BQPEncoder() {}

	public byte[] decodeQP(String qp){
    	// String.getBytes uses the platform default charset.
    	byte[] array = qp.getBytes();
    	return decode(array, 0, array.length);
	}

	public byte[] decode(byte[] qp, int startIndex, int length){
		OutputStream output = null;
		// length is the end index, not a count from startIndex, so the loop runs from startIndex
		// up to length. Null is returned when that range is empty.
		if(qp == null || length <= startIndex){
			return null;
		}

		output = new ByteArrayOutputStream();
    	for(int j = startIndex; j < length; j++){
    		if(qp[j] == '='){
    			// Two bytes must follow the "=" for it to be treated as an escape.
    			if(j + 2 < length){
    				j++;
    				// Skipping the CR here, plus the loop's own increment, also skips the LF after
    				// it. Example: "=\r\nA" decodes to "A".
    				if(qp[j] == 0x0D){
    					/* Soft break. We continue without adding any  character.*/
    					j++;
    				}
    				else
    				{
	        			byte b = 0;
	        			// Example: "=4F" gives (4 << 4) + 15, which is 79.
	        			b = (byte)(b + (decodeChar(qp[j]) << 4));
	        			j++;
	        			b = (byte)(b + decodeChar(qp[j]));
	        			((ByteArrayOutputStream)output).write(b);
    				}
    			}
    			else
    			{
    				// When fewer than two bytes follow the "=", the "=" and the remaining bytes
    				// are dropped.
    				if (LOCAL_DEBUG)
    					Log.d(CoreConfig.TAG_APP, "SYNC - Error in QP format!!! => Throws exception TODO");
    				// the incomplete escape at the end is dropped
    				j += 2;
    			}
    		}
    		else{
    			((ByteArrayOutputStream)output).write(qp[j]);
    		}
    	}
    	return ((ByteArrayOutputStream)output).toByteArray();
	}

	/**
	 * Accepts upper and lower case hex digits. Any other byte decodes as 0.
	 */
	private byte decodeChar(byte c){
		byte result = 0;
		if(c >= '0' && c <= '9'){
			result = (byte)(c - '0');
		}
		else if(c >= 'a' && c <= 'f'){
			result = (byte)(c - 'a' + 10);
		}
		else if(c >= 'A' && c <= 'F'){
			result = (byte)(c - 'A' + 10);
		}
		return result;
	}

}
