package com.minonia.syncdrive.android.nab.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 *	Operation result
 *	
 *	If the operation needs to return a result this object will encapsulate this result
 */
public class OperationResult implements Parcelable {
	private final static String TAG = "OperationResult";
	
	/** Code representing a successful operation */
	public final static int RESULT_SUCCEEDED			= 0;
	
	/** Code representing a not-completed operation */
	public final static int RESULT_NOT_COMPLETED		= 1;
	
	/** Code representing a cancelled operation */
	public final static int RESULT_CANCELLED			= 2;
	
	/** Code representing a failed operation */
	public final static int RESULT_FAILED				= 3;
	
	/** Code representing an operation giving too many device error */
	public final static int RESULT_TOO_MANY_DEVICE		= 4;
	
	/** Code representing an operation giving server over quota error */
	public final static int RESULT_SERVER_OVER_QUOTA	= 5;
	
	/** Code representing an operation cancelled due to the WiFi only option */
	public final static int RESULT_CANCELLED_WIFI_ONLY	= 6;
	/**
	 * Code representing an operation executed while the current auth token
	 * is expired 
	 */
	public static final int RESULT_TOKEN_EXPIRED = 7;
	
	/** Code representing an operation cancelled due to the low battery */
	public final static int RESULT_LOW_BATTERY	= 8;
	
	/** Code representing an operation cancelled due to an invalid URL */
	public final static int RESULT_INVALID_URL	= 9;
	
	/** Code representing an operation cancelled because roaming is not allowed */
	public final static int RESULT_ROAMING_NOT_ALLOWED	= 10;
	
	/** Code representing an operation that is already in progress */
	public final static int RESULT_ALREADY_IN_PROGRESS	= 11;
	
	
	private int fCode;
	
	private Object fData;
	
	private Map<String,Object> fExtras;
	
	/**
	 * With no code set, fCode defaults to 0, which is RESULT_SUCCEEDED.
	 */
	public OperationResult() {}
	
	public OperationResult(int code) {
		fCode = code;
	}
	
    public void writeToParcel(Parcel out, int flags) {
    	try{
	        out.writeInt(fCode);
	        
	        // writeValue only accepts types that Parcel knows how to write; any other type throws,
	        // and that exception is caught and logged below.
	        out.writeValue(fData);
	        
			// A null map and an empty map are both written as a count of 0, so both read back as
			// null.
			if(fExtras != null)
			{
				// write number of elements
				out.writeInt(fExtras.size());
				// Each extra is written as its key followed by its value, matching the loop in
				// readFromParcel.
				for(String key : fExtras.keySet()){
					out.writeString(key);
					out.writeValue(fExtras.get(key));
				}
			}
			else {
				out.writeInt(0);
			}
    	}catch(Exception e){
			Log.e(TAG, "writeToParcel - Exception: ", e);
		}
    }

    public void readFromParcel(Parcel in) {
    	try{
	        fCode = in.readInt();
	        // Values are loaded with this class's class loader, so any parcelable types stored in
	        // them must be visible to it.
	        fData = in.readValue(getClass().getClassLoader());
			
	        // Reset first, so an object read again does not keep extras from an earlier parcel.
	        fExtras = null;
			int numberOfExtra = in.readInt();
			// A count of zero or less leaves fExtras null rather than empty.
			if(numberOfExtra>0)
			{
				fExtras = new HashMap<String,Object>();
				for( int i=0; i<numberOfExtra; ++i ){
					fExtras.put(in.readString(), in.readValue(getClass().getClassLoader()));
				}
			}
    	}catch(Exception e){
			Log.e(TAG, "readFromParcel - Exception: ", e);
    	}
    }

    public static final Parcelable.Creator<OperationResult> CREATOR = new Parcelable.Creator<OperationResult>() {

        public OperationResult createFromParcel(Parcel in) {
            return newResultFromParcel(in);
        }

        public OperationResult[] newArray(int size) {
            return newResultArray(size);
        }

        public OperationResult newResultFromParcel(Parcel in) {
            OperationResult result = new OperationResult();
            result.readFromParcel(in);
            return result;
        }

        public OperationResult[] newResultArray(int size) {
            return new OperationResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }	
	
	public void setCode(int code){
		fCode = code;
	}
	
	public int getCode() {
		return fCode;
	}
	
	public void setData(Object data) {
		fData = data;
	}
	
	public Object getData() {
		return fData;
	}
	
	public void setExtras(Map<String,Object> extras) {
		fExtras = extras;
	}
	
	public Map<String,Object> getExtras() {
		return fExtras;
	}
}
