package com.vallevel.api;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * ApiException extends @link Exception
 */
public class ApiException extends Exception
{
/////////////////////////////////////////////////////////////////////////////////////////////////
//   									Members Metadata								   			   //
/////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Serial UID
     */
    private static final long	serialVersionUID		= 2L;
    
    /**
     *  TAG
     */
    private static final String TAG						= "ApiException - ";

    
/////////////////////////////////////////////////////////////////////////////////////////////////
//   										EXCEPTION ID								   			   //
/////////////////////////////////////////////////////////////////////////////////////////////////
    public final static int INVALID_INSTANCE			= 1;	// the parameter 'instance' is invalid or not previsously created
    public final static int MISSING_PERMISSION			= 2;	// the permission is missing
    public final static int INVALID_PARAMETER			= 3;	// a parameter is invalid
    public final static int NO_REGISTERED_OBSERVER 		= 4; 	// there is no registered observer
    
/////////////////////////////////////////////////////////////////////////////////////////////////
//   									ATTRIBUTES									   			   	   //
/////////////////////////////////////////////////////////////////////////////////////////////////
    protected int _id;
    protected String _message;
    
/////////////////////////////////////////////////////////////////////////////////////////////////
//   											FUNCTIONS								   			   //
/////////////////////////////////////////////////////////////////////////////////////////////////    
    /**
     * Constructor
     * @param errorType
     */
    public ApiException(int errorType)
    {
    	super();
    	_id = errorType;
    }
    
    /**
     * Constructor
     * @param errorType
     * @param message
     */
    public ApiException(int errorType, String message) 
    {
    	super(message);
    	_id = errorType;
    	_message = message;
    }
    
    /**
     * Constructor
     * @param message
     * @param cause
     */
    public ApiException(String message, Throwable cause)
    {
    	// Leaves _id at 0, which matches none of the error constants.
    	super(message, cause);
    }
    
    /**
     * Constructor
     * @param throwable
     */
    public ApiException(Throwable throwable)
    {
    	super(throwable);
    }
    
    /**
     * Description:
     * <br> 
     * method to return the type of error.
     * 
     * @return int
     */
    public int getErrorType()
    {
    	return _id;
    }
    
    /**
     * description
     * <br> 
     * get a message for the exception
     * If there is no defined message in parameter or in inner exception this
     * method returns a default message composed with the error type
     */
    @Override
    public String getMessage()
    {
    	// Message lookup order: the Throwable message, then the constructor message, then a
    	// default for the error type; the first non-empty one wins.
    	if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getMessage");
    	//get exception system message
		if(false == TextUtils.isEmpty(super.getMessage()))
			return super.getMessage();
		//get constructor message
		if(false == TextUtils.isEmpty(_message))
			return _message;
		//get default message for the error type
		switch(_id)
		{
			// The default is stored in _message, so later calls return it from the second check
			// without reaching this switch.
			case INVALID_INSTANCE : 
				_message = "The instance are invalid or not previsously created";
				break;
			case MISSING_PERMISSION :
				_message = "The permission is missing:";
				break;
			case INVALID_PARAMETER :
				_message = "One or more parameters are invalid";
				break;
			case NO_REGISTERED_OBSERVER :
				_message ="There is no registered observer";
				break;
			default :
				// Unknown ids, including 0 left by the (message, cause) and (Throwable)
				// constructors, get this text with the numeric id appended.
				_message = "An unknown error occured! Please check error logs for more information - errorType = "+_id;
				break;
		}
		return _message;
    }
}
