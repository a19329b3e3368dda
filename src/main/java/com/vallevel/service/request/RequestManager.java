/*
 * Runs client requests on two fixed-size thread pools and tracks each one by its operation id.
 * Requests come in as Intents through RequestManagerShareObject.addRequest and are turned into
 * TRequestData. Each is stored as a row through RequestTools and wrapped in a RunnableRequest,
 * which builds a BAbstractRequestConnector from a named factory class and runs it on a pool
 * thread. Caller threads and pool threads share two SparseArrays, _ongoingOperations and
 * _ongoingConnectors, and myOperationRemoved and connectorRemoved keep them in step. An operation
 * that ends with a communication error is handed to BRequestRetryController, which receives the
 * share object when it is built. onCreate must run before any request is added, because it builds
 * the pools, the retry controller and the share object.
 */
package com.vallevel.service.request;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.BHttpClientFactory;
import com.vallevel.httpclient.IHttpClient;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.NetworkManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Besides the two pools, holds the retry controller, the HTTP settings read in onCreate and a map
 * of extra HTTP headers kept in an app-private file; the static LOCAL_DEBUG and LOCAL_DUMP_DEBUG
 * flags gate the verbose logging.
 */
public class RequestManager extends BAbstractServiceComponent {
	
	public static final boolean LOCAL_DEBUG = false;
	/**
	 * Gates only dumpOngoingOperations; dumpOngoingConnectors checks LOCAL_DEBUG instead.
	 */
	private static boolean LOCAL_DUMP_DEBUG = false;
    private static final String TAG = "RequestManager - ";
    

    //error type
    public static final int ERROR_INTERNAL = 10;
    /**
     * Error types stored on a connector through setErrorType and passed to operationEnded. Values
     * below 100 are local codes, the three-digit ones equal HTTP status numbers, and the
     * eight-digit ones form a separate range. Only 20, 26 and 503 make myOperationEnded offer the
     * operation for retry.
     */
    public static final int ERROR_APPLICATION = 30;
    public static final int ERROR_COMMUNICATION = 20;
    public static final int ERROR_COMMUNICATION_RETRY = 26;
    public static final int ERROR_NO_CERTIFICATE = 21;
    public static final int ERROR_CONNECTION_TIME_OUT = 25;
    
    public static final int ERROR_SERVER_NO_RESPONSE = 24;
    public static final int ERROR_SAME_REQUEST_ONGOING = 11;
    public static final int ERROR_MISSING_PARAMETER = 12;
    public static final int ERROR_INVALID_PARAMETER = 13;
    public static final int ERROR_PRECONDITION_FAILED = 23;
    public static final int ERROR_INVALID_SMS_CODE = 35;
    public static final int ERROR_PASSWORD_DONT_MATCH = 34;


    //maximum number of retry attempts
    public static final int MAX_ATTEMPS = 200;

    /**
     * Returned by canLaunchRequest when SimSwap management is on and the phone state reports a
     * swapped SIM; this check is made before the battery and connectivity checks.
     */
    public static final int ERROR_SIM_SWAP_FORBIDDEN = 31;

    
    //Error on connection
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_FORBIDDEN = 403;
    public static final int ERROR_AUTHENTICATION = 401;
    public static final int ERROR_NOT_FOUND = 404;
    public static final int ERROR_USER_ALREADY_EXIST = 409;

    public static final int ERROR_DEVICE_TYPE_NOT_FOUND = 406;

    public static final int ERROR_SESSION_TIMEOUT = 408;


    /**
     * Eight-digit codes lie far above the three-digit HTTP numbers, so neither set can take a
     * value from the other.
     */
    public static final int ERROR_PARSING_XML = 40000002;
    public static final int ERROR_STATUS_CHANGE = 40000010;
    public static final int ERROR_COSID_CHANGE = 40000011;
    public static final int ERROR_TOO_MANY_DEVICES = 40000012;
    public static final int ERROR_DEVICE_AGENT_DELETED_ON_SERVER = 40000013;
    public static final int ERROR_CONNECTOR_FILE_ALREADY_EXIST = 40000000;

    public static final int ERROR_SERVER_INTERNAL = 500;
    public static final int ERROR_SERVER_UNAVAILABLE = 503;

    //error
    public static final int ERROR_LOW_BATTERY = 32;
    /**
     * ERROR_LOW_BATTERY and ERROR_NETWORK_UNAVAILABLE are the other two failure results of
     * canLaunchRequest; NO_ERROR means every check passed.
     */
    public static final int ERROR_NETWORK_UNAVAILABLE = 33;
    public static final int NO_ERROR = 0;
    
    /**
     * RESULT_* and STATUS_* use the same numbers for OK (0), FAILED (-2) and NOT_MODIFIED (5).
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = -2;
    public static final int RESULT_NOT_MODIFIED = 5;
    /**
     * Name the share object is created with in onCreate.
     */
    public static final String REQUEST_SHARE_OBJECT = "RequestShareObject";
    public static final String PARAM_RESULT_RECEIVER = "result_receiver_param";
    public static final String PARAM_RESULT_REQUEST_RESPONSE = "PARAM_RESULT_REQUEST_RESPONSE_param";

    /**
     * Connector states. run sets STATUS_PENDING as soon as a pool thread picks up the request.
     * When addRequest is replacing a request, it treats a PENDING previous request as already
     * started and refuses the new one.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAILED = -2;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_SUSPENDED = 3;
    public static final int STATUS_NOT_MODIFIED = 5;
    public static final int STATUS_STOPPED = 4;
    
    //request modes
    public static final int REQUEST_MODE_NONE = 0x0000; 

    //the request is added even if an operation with the same operationId is already ongoing
    public static final int REQUEST_MODE_FORCE_ENQUEUE = 0x0001; 

    //the operation will not retry on error.
    public static final int REQUEST_MODE_NO_RETRY = 0x0002;

    
    //the operation will not be added if an operation with the same operationId is already ongoing
    public static final int REQUEST_MODE_IGNORE_IF_ENQUEUE = 0x0004;

    /**
     * Each mode is a single bit and modes may be OR-ed together; addRequest tests each with a
     * mask, so 0x0021 carries both FORCE_ENQUEUE and REPLACE_IN_ENQUEUE.
     */
    public static final int REQUEST_MODE_PERSISTABLE = 0x0008; 

    public static final int REQUEST_MODE_SUSPENDABLE = 0x0010; 
    
    //any ongoing operation with the same operation id will be replaced by this request
    public static final int REQUEST_MODE_REPLACE_IN_ENQUEUE = 0x0020; 
    
    //For request that needs the long connection timeout
    public static final int REQUEST_MODE_LONG_CONNECTION = 0x0040;
    
    /**
     * Same figure as the longConnectionTimeout default in onCreate, which writes the literal
     * rather than this constant.
     */
    public static final int DEFAULT_LONG_CONNECTION_TIMEOUT = 180000;
    
    //result codes for the result receiver
    public static final int RECEIVER_RESULT_CODE_INSERT = 1;
    public static final int RECEIVER_RESULT_CODE_DELETE = 2;
    public static final int RECEIVER_RESULT_CODE_CANCEL = 3;
    
    //flag for type of thread pool to use when executing
    public static final int THREAD_POOL_CLASS_DEFAULT = 0;
    /**
     * Value a connector reports through getThreadPoolClass; addRequest sends any other value to
     * the default pool.
     */
    public static final int THREAD_POOL_CLASS_LONG_RUNNING_TASK = 1;
    
    //Flag for RetryPolicy
    public static final int RETRY_POLICY_DEFAULT = -1; 
    
    
    /**
     * Keys looked up in the service parameters during onCreate; each has a fallback there when it
     * is absent.
     */
    private static final String SERVICE_URL = "ServiceUrl";

    private static final String POOL_LENGTH = "PoolLength";
    private static final String LONG_RUNNING_TASK_POOL_LENGTH = "LongRunningTaskPoolLength";
    private static final String MAX_UNSUCCESSFUL_ATTEMPS = "MaxUnsuccessfulAttemps";
    private static final String STOP_REQUEST_LOW_BATTERY = "StopRequestLowBattery";
    private static final String CONNECTION_TIMEOUT = "connectionTimeout";
    private static final String LONG_CONNECTION_TIMEOUT = "longConnectionTimeout";
    private static final String FORCE_BASIC_AUTHENTICATION = "forceBasicAuthentication";
    private static final String HTTP_FACTORY_CLASS = "HttpFactoryClass";
    private static final String RETRY_POLICY = "RetryPolicy";
    private static final String SIM_SWAP = "SimSwap";
    private static final String THUMBNAIL_SIZE = "thumbnailSize";
    
    /**
     * Thumbnail edge used when the thumbnailSize parameter is absent; it is passed through
     * Utils.convertAsPixel before being stored.
     */
    private static final int DEFAULT_THUMBNAIL_SIZE_DIP = 70;
	/**
	 * Name of the app-private file holding the serialized header map; it is read in onCreate and
	 * rewritten by setHeaders.
	 */
	private static final String FILENAME_SPECIFIC_HEADERS = "specificrequestheaders";
    
	/**
	 * Extra HTTP headers handed out by getHeaders; stays null when the file is missing or holds an
	 * object that is not a map.
	 */
	protected Map <String , String> _headers;
	
    /**
     * Rejected runnables are not retried or re-queued, so their requests never run: the operation
     * is removed from the ongoing map and the rejection is thrown back to addRequest, so the caller
     * gets no Uri.
     */
    public class RejectedExecutionHandelerImpl implements RejectedExecutionHandler{

			@Override
			public void rejectedExecution(Runnable a_runnable, ThreadPoolExecutor a_executor) {
				Log.e(CoreConfig.TAG_APP,""+RequestManager.TAG+a_runnable.toString()+": I've been rejected!");
				// The cast holds because only RunnableRequest instances are ever passed to execute
				// on the pools that use this handler.
				myOperationRemoved(((RunnableRequest) a_runnable)._requestData.OperationId);
				throw new RejectedExecutionException(a_runnable.toString());
			}
    	
    }
    
    /**
     * Facade handed to other service components and to every connector. Its methods delegate to
     * the enclosing RequestManager or read and write its fields directly, so they depend on state
     * set between onCreate and onDestroy.
     */
    public class RequestManagerShareObject extends ShareObject
    {
      public RequestManagerShareObject(String a_Name, Object a_Owner)
      {
        super(a_Name, a_Owner);
      }
      public String getServiceUrl()
      {
        return _serviceUrl;
      }
      
      public void setServiceUrl(String a_ServiceUrl)
      {
        _serviceUrl = a_ServiceUrl;
      }
      
      /**
       * Catches every Exception from myAddRequest and logs it, so callers only ever see a Uri or
       * null. A request sent as a serialized TRequestData also yields null, even when it was
       * queued.
       */
      public Uri addRequest(Intent a_Intent)
      {
        Uri l_Uri = null;
        try
        {
          if (a_Intent != null)
          {
        	l_Uri = myAddRequest(a_Intent);
          }
          else 
          {
            Log.e(CoreConfig.TAG_APP, TAG + "addRequest() a_Intent null");
          }
        }
        catch(Exception e)
        {
          Log.e(CoreConfig.TAG_APP,""+ TAG +"addRequest - Exception "+e.getMessage()); 
        }
        return l_Uri;
      }
      
      public void deleteRequest(Intent a_Intent)
      {
        // Delegates to myDeleteRequest, which removes the database row before clearing the
        // in-memory state.
        myDeleteRequest(a_Intent);
      }
      public void cancelRequest(Intent a_Intent)
      {
        // Delegates to myCancelRequest, which suspends the row rather than deleting it.
        myCancelRequest(a_Intent);
      }
      
      public  IHttpClient getHttpClient(int a_Flag)
      {
    	// The timeout depends only on the REQUEST_MODE_LONG_CONNECTION bit (0x0040): with it the
    	// longConnectionTimeout value is used (default 180000), without it connectionTimeout
    	// (default 60000).
    	int l_ConnectionTimeout =0;
    	if ((a_Flag & REQUEST_MODE_LONG_CONNECTION) != 0){
    		l_ConnectionTimeout = _longConnectionTimeout;
    	} else {
    		l_ConnectionTimeout = _connectionTimeout;
    	}
    	
    	// _iHttpFactory is null when HttpFactoryClass was unset or its class could not be
    	// instantiated in onCreate. In both branches the size argument is the sum of both pool
    	// lengths, e.g. 5 + 5 = 10 with the defaults.
    	if(_iHttpFactory != null)
    	{
    		return _iHttpFactory.create((_defaultPoolLength+_longRunningTaskPoolLength), l_ConnectionTimeout);
    	}
    	else 
    	{
    		return BHttpClientFactory.create((_defaultPoolLength+_longRunningTaskPoolLength), l_ConnectionTimeout);
    	}
      }
      
      public void operationRemoved(int a_OperationId)
      {
        // Removes the runnable from its pool queue and from _ongoingOperations, but leaves any
        // running connector alone.
        myOperationRemoved(a_OperationId);
      }
      
      public boolean operationEnded(int a_OperationId, int a_ErrorType)
      {
        // Returns true only when the ended operation was handed to the retry controller.
        return myOperationEnded(a_OperationId, a_ErrorType);
      }
      
      public void resetAuthenticatorCookie()
      {
        myResetAuthenticatorCookie();
      }
      public void setAuthenticatorCookie(String a_Name, String a_Cookie, String a_UserPassword, String a_IMSI)
      {
    	if(LOCAL_DEBUG)
    		Log.d(CoreConfig.TAG_APP, TAG + "setAuthenticatorCookie ");
        if (_credentialsShareObject != null )
        {
          // A false result from setCredentials is only logged; the caller is not told.
          if (!_credentialsShareObject.setCredentials(a_Name, a_Cookie, a_UserPassword, a_IMSI))
          {
            Log.e(CoreConfig.TAG_APP, TAG + "setAuthenticatorCookie: saveCookie FAILED");
          }
        }
        else
        {
          Log.e(CoreConfig.TAG_APP, TAG + "setAuthenticatorCookie: _authenticatorCookie NULL");
        }
      }

      public boolean isNetworkConnected()
      {
    	// Reports false when no PhoneStateShareObject was found in onCreate.
    	boolean l_result = false;
        if (_phoneStateShareObject != null)
        {
          l_result = _phoneStateShareObject.isConnected();
        }      
        return l_result;
      }
      
      public String getNetWorkType(){
    	  // Null when no PhoneStateShareObject was found in onCreate.
    	  String mNetWorkType = null;
    	  if (_phoneStateShareObject != null){
    		  mNetWorkType = _phoneStateShareObject.getNetWorkType();
    	  }
    	  return mNetWorkType;
      }

    public float[] getThumbnailSize() {
       // Returns the stored array itself, whose two entries hold the same pixel value.
       return _thumbnailSize;
     }
      
      public void checkNetworkReachability(){
    	  // Does nothing when no NetworkShareObject was found in onCreate.
    	  if(_networkShareObject != null){
    		  _networkShareObject.checkNetworkReachability();
    	  }
      }
      
      public boolean isBasicAuthenticationForced(){
    	  return RequestManager.this._bForceBasicAuthentication;
      }
      
      public Map <String , String>getHeaders(){
    	  // Hands out the outer map itself; changes a caller makes to it are not written to the
    	  // file until setHeaders runs.
    	  return RequestManager.this._headers;
      }
      public void setHeaders(Map <String , String> a_headers){
    	  // Replaces the map and rewrites the headers file at once; a null map is saved as an
    	  // empty HashMap.
    	  RequestManager.this._headers = a_headers;
    	  RequestManager.this.saveSpecificHeaders();
      }
    }
    
    /**
     * Snapshot passed to the retry controller: the operation id, the retry policy already resolved
     * by addRequest, and the attempt count the request was submitted with.
     */
    protected class TRequestHandle{
    	int _operationId;
    	int _nbAttempts;
    	int _retryPolicy;
    	public TRequestHandle(int a_operationId, int a_retryPolicy, int a_nbAttempts){
    	    _operationId = a_operationId;
    	    _retryPolicy = a_retryPolicy;
    	    _nbAttempts = a_nbAttempts;
    	}
    }

    /**
     * Pool task for one request. initialise must run on the submitting thread before execute,
     * because it builds the connector and reads the thread-pool class used to choose the pool. run
     * then performs the launch checks and hands control to the connector.
     */
    private class RunnableRequest implements Runnable
    {
      TRequestData _requestData;
      BAbstractRequestConnector _request;
      int _nbAttempts;
      TRequestHandle _requestOperation;
      /**
       * Starts as THREAD_POOL_CLASS_DEFAULT and is replaced by the connector's value in
       * initialise; addRequest and myOperationRemoved read it to pick a pool.
       */
      int _threadPoolClass;
      RequestManagerShareObject _requestManagerShareObject;

      public RunnableRequest(RequestManagerShareObject a_RequestManagerShareObject, TRequestData a_RequestData, int a_retried)
      {
    	  if(LOCAL_DEBUG)
    		  Log.d(CoreConfig.TAG_APP, TAG + "RunnableRequest - Create a new RunnableRequest for operation ID = "+a_RequestData.OperationId);
        _requestManagerShareObject = a_RequestManagerShareObject;
        _requestData = a_RequestData;
        _nbAttempts = a_retried;
        _threadPoolClass = THREAD_POOL_CLASS_DEFAULT;
        // The handle copies the resolved retry policy, so the retry controller sees 0 for requests
        // sent with REQUEST_MODE_NO_RETRY.
        _requestOperation = new TRequestHandle(_requestData.OperationId, _requestData.RetryPolicy, _nbAttempts);
      }
      
      public TRequestHandle getHandle(){
    	  return _requestOperation;
      }
      
      //initialise the Runnable by creating the commmandlet and initialising it's parameters
      public boolean initialise(){
    	  // Returns false only when createRequest yielded no connector. Otherwise the connector
    	  // receives the context, this share object, the current service URL and all stored
    	  // parameters before it is queued.
    	  if(LOCAL_DEBUG)
    		  Log.d(CoreConfig.TAG_APP, TAG + "initialise");
          _request = createRequest(_requestData);
          if (_request != null){
        	  //Set commandlet's parameters
        	  _request.setContext(_context);
        	  _request.setRequestManager(_requestManagerShareObject);
        	  _request.setServiceUrl(_serviceUrl);
        	  _request.setOperationId(_requestData.OperationId);
        	  _request.setRequestType(_requestData.RequestType);
        	  _request.setRequestMode(_requestData.RequestMode);
        	  _request.setParameters(_requestData.getStringParameters(), _requestData.getIntParameters(), _requestData.getLongParameters(),_requestData.getBundleparameter());
        	  
        	  _threadPoolClass = _request.getThreadPoolClass();
          }
          return (_request != null);
      }

      public void run()
      {
    	  if(LOCAL_DEBUG){
    		  Log.d(CoreConfig.TAG_APP, TAG + "RunnableRequest - execution of the Request");
    	  }
          // _request is null only when initialise failed, and addRequest never submits such a
          // runnable.
          if (_request != null)
          {
        	int l_error = NO_ERROR;
        	// Setting PENDING first lets a concurrent addRequest in replace mode see that this
        	// request has started and refuse to replace it.
        	_request.setStatusCode(STATUS_PENDING);
        	_request.setRetried(0);
        	
        	// If a check fails, the status becomes FAILED with that error, and setRetried(1)
        	// records that the retry controller accepted the handle. The connector is still
        	// registered and run below, in that state.
        	l_error = canLaunchRequest();

            //if it's impossible to launch the request
            if (l_error != NO_ERROR){
                //set the status to failed
                _request.setStatusCode(STATUS_FAILED);
                //set the error
                _request.setErrorType(l_error);
                                                
                if(CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "run - cannot launch request, with error: " + l_error);
                }                
                //we add the operation in the retry manager
                if(addRetryOperation(_requestOperation, l_error)){
                	_request.setRetried(1);
                }
            }
                                                
            synchronized (_ongoingConnectors)
            {
              dumpOngoingConnectors("run: will add connector for operationID = " + _requestData.OperationId);
              // Registered before the connector runs, so cancelConnector can find and cancel it
              // while it works.
              _ongoingConnectors.put(_requestData.OperationId, _request);
              dumpOngoingConnectors("run: connector for operationID = " + _requestData.OperationId + " added");
            }
            //If an internal error occurs we save and ignore the exception
            try
            {
              //start the commandlet's work
              _request.run();
            }
            catch (Throwable e){
              // Any Throwable from the connector is logged here instead of propagating out of the
              // pool worker.
              Log.e(CoreConfig.TAG_APP, TAG + "run - Throwable ", e); 
            }
          }
      }
      
      //factory for commandlets
      private BAbstractRequestConnector createRequest(TRequestData a_RequestData)
      {
    	BAbstractRequestConnector l_Request = null;
        // The factory class is loaded by name through reflection, so it needs a public no-argument
        // constructor and must implement IRequestFactory; any failure is logged and leaves the
        // result null.
        if(TextUtils.isEmpty(a_RequestData.RequestFactory))
        {
          Log.e(CoreConfig.TAG_APP, TAG + " createRequest factory empty");
        }
        else
        {
          try
          {
        	IRequestFactory l_Factory = (IRequestFactory)Class.forName(a_RequestData.RequestFactory).newInstance();
            l_Request = l_Factory.newRequest(_context, a_RequestData.RequestType);
          }
          catch(Exception e)
          {
            Log.e(CoreConfig.TAG_APP, TAG, e);
          }
        }
        
        if (l_Request != null)
        {
        	
          //set the credentials on the request
          if (_credentialsShareObject != null)
          {
            // An auth token wins. Login and password are used only when the token is empty, and
            // the MSISDN is set whichever of the two applied.
            if (!TextUtils.isEmpty(_credentialsShareObject.getAuthToken())){
            	l_Request.setAuthtoken(_credentialsShareObject.getAuthToken());
            }
            else if (!TextUtils.isEmpty(_credentialsShareObject.getLogin())){
            	l_Request.setCredentials(_credentialsShareObject.getLogin(), _credentialsShareObject.getPsw());
            }
            if (!TextUtils.isEmpty(_credentialsShareObject.getMsisdn())){
            	l_Request.setMsisdn(_credentialsShareObject.getMsisdn());
            }
          }   
          //initialize the request
          l_Request.initialize();
        }
        return l_Request;
      }
    }
    
    /**
     * Intents passed here are ignored; requests enter only through the share object.
     */
    @Override
    public void onNewCommand(Intent a_Intent)
    {
    	
    }
    
    /**
     * Each pool has equal core and maximum sizes and a queue of 50. Once every thread is busy and
     * 50 tasks are waiting, execute calls _executionHandler.
     */
    protected ThreadPoolExecutor _defaultRequestPool;
    protected ThreadPoolExecutor _longRunningTaskRequestPool;
    protected BlockingQueue<Runnable> _worksDefaultQueue;
    protected BlockingQueue<Runnable> _worksLongRunningTaskQueue;
    /**
     * Created in onCreate and cleared in onDestroy; the retry controller and every connector also
     * receive it.
     */
    private RequestManagerShareObject _requestManagerShareObject = null;
    private CredentialsManager.ICredentialsShareObject _credentialsShareObject = null;
    protected RejectedExecutionHandler _executionHandler;
    protected Context _context;
    /**
     * Read once per request in initialise, so setServiceUrl affects only requests initialised
     * after the change.
     */
    protected  String _serviceUrl;

  //used to set the connection timeout for commandlet with REQUEST_MODE_LONG_CONNECTION flag
    private int _longConnectionTimeout;
    //used to set the connection timeout for commandlet that does not have REQUEST_MODE_LONG_CONNECTION flag
    private int _connectionTimeout;
    //used to force the use of Basic authentication
    private boolean _bForceBasicAuthentication = false;
    //Default Retry Policy that apply to a specific request
    protected int _defaultRetryPolicy;
    //Pool length for the default thread pool
    private int _defaultPoolLength;
    //Pool length for the LongTask thread pool
    private int _longRunningTaskPoolLength;
    
    //Factory to create Custom HTTPClient
    private BHttpClientFactory.IHttpClientFactory _iHttpFactory = null;
    
    /**
     * hasOperation consults it too, and drops any pending retry for the id as a side effect.
     */
    private BRequestRetryController _requestRetryManager;
    
    //Event register for network connectivity
    protected  NetworkManager.INetworkEventRegister _networkShareObject;
    private PhoneStateManager.PhoneStateShareObject _phoneStateShareObject;
    private BatteryExManager.BatteryExShareObject _batteryShareObject;
    /**
     * Operation id to its RunnableRequest, from submission until removal; the entry is added
     * before the runnable is initialised or executed.
     */
    protected SparseArray<RunnableRequest> _ongoingOperations;
    /**
     * Operation id to the connector that has started; filled in RunnableRequest.run and cleared by
     * connectorRemoved.
     */
    protected SparseArray<BAbstractRequestConnector> _ongoingConnectors;
    
    /**
     * Set from StopRequestLowBattery and SimSwap through Boolean.parseBoolean, so an absent
     * parameter or any text other than "true" (in any case) turns the matching check in
     * canLaunchRequest off.
     */
    protected boolean _requestCaresBatteryLevel;
    protected boolean _simSwapManagement;
    
    /**
     * Two equal entries, set once in onCreate.
     */
    private float[] _thumbnailSize;

    
    /**
     * Builds only the maps, queues and rejection handler; the pools need the lengths read in
     * onCreate.
     */
    public RequestManager(){
		  //Maps that Link operation IDs with the RunnableRequests that are currently running
		  _ongoingOperations = new SparseArray<RequestManager.RunnableRequest>();
		  //Maps that Link operation IDs with the commandlets that are currently running
		  _ongoingConnectors = new SparseArray<BAbstractRequestConnector>();
	  
		  // Capacity 50 bounds how many tasks can wait in each pool before execute is rejected.
		  _worksDefaultQueue = new ArrayBlockingQueue<Runnable>(50);
		  _worksLongRunningTaskQueue = new ArrayBlockingQueue<Runnable>(50);
		  _executionHandler = new RejectedExecutionHandelerImpl();	
		  
    }
    
    @Override
    public void onCreate(IServiceManager a_serviceManager , ServiceParserConfig.TServiceParameters a_Parameters , Map<String,ShareObject> a_ShareObjects)
    {
    	super.onCreate(a_serviceManager, a_Parameters, a_ShareObjects);
    	if(LOCAL_DEBUG)
    		Log.d(CoreConfig.TAG_APP, TAG + "onCreate "+this);
    	// Context and share object come first, because initializeSpecificHeaders and the retry
    	// controller below use them.
    	_context = a_serviceManager.getContext();
    	_requestManagerShareObject = new RequestManagerShareObject(REQUEST_SHARE_OBJECT, this);
    	//get the credentials share object
        _credentialsShareObject = (CredentialsManager.CredentialsShareObject)a_ShareObjects.get("CredentialsShareObject");
        if (_credentialsShareObject == null){
        	Log.e(CoreConfig.TAG_APP, TAG + "OnCreate credentials manager does not exist!!!!");
		}
        
        _serviceUrl = a_Parameters.get(SERVICE_URL);
        
      //Initialize the IHttpFactory
        _iHttpFactory = null;
        // A class named by HttpFactoryClass is instantiated once here and reused by every
        // getHttpClient call; if that fails, BHttpClientFactory is used.
        String l_shFactoryClass = a_Parameters.get(HTTP_FACTORY_CLASS);
        if(!TextUtils.isEmpty(l_shFactoryClass))
        {
	        try 
	        {
				_iHttpFactory = (BHttpClientFactory.IHttpClientFactory)Class.forName(l_shFactoryClass).newInstance();
			} 
	        catch (Exception e) 
	        {
	        	Log.e(CoreConfig.TAG_APP,TAG ,e);
			}
        }
    	
	  //initialise specific headers
	  try{
		  // An IOException while reading the headers file is logged, and startup continues with
		  // whatever _headers holds.
		  initializeSpecificHeaders();
	  } catch (IOException ioException){
		  Log.e(CoreConfig.TAG_APP,TAG +"onCreate initializeSpecificHeaders - ",ioException);
	  }
        
        //Service parameters 
        _defaultPoolLength = a_Parameters.getInt(POOL_LENGTH, 5);
        // Defaults: five threads per pool, one allowed attempt and retry policy 1.
        _longRunningTaskPoolLength = a_Parameters.getInt(LONG_RUNNING_TASK_POOL_LENGTH, 5);
        int l_MaxAttemps = a_Parameters.getInt(MAX_UNSUCCESSFUL_ATTEMPS, 1);
        _defaultRetryPolicy = a_Parameters.getInt(RETRY_POLICY, 1);
        
        _bForceBasicAuthentication = a_Parameters.getBoolean(FORCE_BASIC_AUTHENTICATION, false);
        
        //nb attemps for operation retry
        if (l_MaxAttemps == 0)
        {
          // Zero means the cap MAX_ATTEMPS (200), and larger values are clamped to it: 500 becomes
          // 200, 3 stays 3, and a negative value passes through unchanged.
          l_MaxAttemps = MAX_ATTEMPS;
        }
        else if (l_MaxAttemps > MAX_ATTEMPS)
        {
          l_MaxAttemps = MAX_ATTEMPS;
        }
        
       //get nethwork manager share object
        _networkShareObject = (NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject");  
        
        //create the Retry manager
        _requestRetryManager = new BRequestRetryController(_context, l_MaxAttemps, _networkShareObject, _requestManagerShareObject);
        //create the default thread pool
        _defaultRequestPool = new ThreadPoolExecutor(_defaultPoolLength, _defaultPoolLength, 30, TimeUnit.SECONDS, _worksDefaultQueue, _executionHandler);
        //create the long tasks thread pool
        _longRunningTaskRequestPool = new ThreadPoolExecutor(_longRunningTaskPoolLength, _longRunningTaskPoolLength, 30, TimeUnit.SECONDS, _worksLongRunningTaskQueue, _executionHandler);
        
        //set if the request dependdent from the battery level
        _requestCaresBatteryLevel = Boolean.parseBoolean(a_Parameters.get(STOP_REQUEST_LOW_BATTERY));

        //set if the request dependdent from the sim swap
        _simSwapManagement = Boolean.parseBoolean(a_Parameters.get(SIM_SWAP));
        
        //get connection Timeout
        _connectionTimeout = a_Parameters.getInt(CONNECTION_TIMEOUT, 60000);
        // getHttpClient picks between this value and _connectionTimeout per request from the
        // REQUEST_MODE_LONG_CONNECTION bit.
        _longConnectionTimeout = a_Parameters.getInt(LONG_CONNECTION_TIMEOUT, 180000);
        
        //Get dependant ShareObjects
        _phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject)a_ShareObjects.get("PhoneStateShareObject");
        // Read again after the retry controller was built, with the same key, so both reads return
        // the same entry.
        _networkShareObject = (NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject");
        _batteryShareObject = (BatteryExManager.BatteryExShareObject)a_ShareObjects.get("BatteryExShareObject");
        
      //initialize the thumbnail size with the default value
        int l_thumbnailDefaultSize = a_Parameters.getInt(THUMBNAIL_SIZE, -1);
        
        // -1 marks an absent parameter, so an explicit -1 also falls back to
        // DEFAULT_THUMBNAIL_SIZE_DIP (70).
        if(l_thumbnailDefaultSize == -1)
        {
            l_thumbnailDefaultSize = DEFAULT_THUMBNAIL_SIZE_DIP;
        }
        
        // Both entries get the same converted value, so the thumbnail size is square.
        float l_size = Utils.convertAsPixel(_context, l_thumbnailDefaultSize);
        _thumbnailSize = new float[2];
        _thumbnailSize[0] = l_size;
        _thumbnailSize[1] = l_size;
    }
    
    @Override
    public boolean backGroundRequired()
    {
      return false;
    }
    
    @Override
    public void onDestroy()
    {
    	// Stops both pools from accepting new tasks and drops the references set in onCreate. The
    	// two ongoing maps keep their entries, and myOperationRemoved checks each pool for null
    	// before using it.
    	if(LOCAL_DEBUG)
    		Log.d(CoreConfig.TAG_APP,  TAG + "onDestroy");
    	if(_defaultRequestPool != null)
    	{
            // shutdown refuses new submissions, while tasks already queued are still executed.
            _defaultRequestPool.shutdown();
            _defaultRequestPool = null;
    	}
    	
    	if(_longRunningTaskRequestPool != null)
    	{
    		_longRunningTaskRequestPool.shutdown();
            _longRunningTaskRequestPool = null;
    	}
        _requestManagerShareObject = null;
        _requestManagerShareObject = null;
        _phoneStateShareObject = null;
        _batteryShareObject = null;
        _networkShareObject = null;
        _requestRetryManager = null;
        _worksDefaultQueue = null;
        _worksLongRunningTaskQueue = null;
        _executionHandler = null;
        _credentialsShareObject = null;
        _context = null;
    }
    
    @Override
    public List<IDatabaseComponent> getDatabaseComponents()
    {
    	if(LOCAL_DEBUG)
    		Log.d(CoreConfig.TAG_APP, TAG + "getDatabaseComponents "+this);
        List<IDatabaseComponent> l_databaseComponentList;
        l_databaseComponentList = new ArrayList<IDatabaseComponent>(1);
        // Registers a single RequestProvider as this component's database component.
        l_databaseComponentList.add(new RequestProvider());
        return l_databaseComponentList;
    }

    
    @Override
    public ShareObject getShareObject()
    {
      return _requestManagerShareObject;
    }
    
    
    /**
     * Reports whether the id is in _ongoingOperations, but first asks the retry controller to drop
     * the id from its queue. If that removal succeeds, the method returns false, so an operation
     * waiting for retry counts as absent and the new request goes ahead in its place. Returns
     * false when no retry controller exists.
     */
    private boolean hasOperation(int a_operationId){
    	boolean result = false;
    	if(LOCAL_DEBUG){
    		Log.d(CoreConfig.TAG_APP, TAG + "hasOperation operation ID = "+a_operationId);
    	}
    	
    	if(_requestRetryManager == null){
    		Log.e(CoreConfig.TAG_APP, TAG + "hasOperation: RequestRetryManager is null.");
    		return false;
    	}
    	
		if(!_requestRetryManager.removeQueue(a_operationId)){  
			if(LOCAL_DEBUG){
				dumpOngoingOperations("hasOperation: is contains operationID = " + a_operationId + " ?");
			}
            if ( _ongoingOperations.indexOfKey(a_operationId) >= 0){
             	result = true;
            }
    	}else{
    		if(CoreConfig.DEBUG)
    			Log.d(CoreConfig.TAG_APP, TAG + "hasOperation: operation was in retry list. Remove it.");
    	}
    	
    	if(LOCAL_DEBUG)
    		Log.d(CoreConfig.TAG_APP, TAG + "hasOperation return "+result);
    	return result;
    }
    
    /**
     * Central entry point for enqueuing a request. It resolves duplicates by mode, writes the
     * database row, resolves the retry policy, builds the TRequestData and hands a RunnableRequest
     * to one of the two pools. It returns the content Uri built from the operation id, or null
     * when the request was rejected or the database write failed; a request the pool cannot take
     * throws RejectedExecutionException.
     */
    protected Uri addRequest(String a_RequestFactory, long a_DatabaseId, int a_OperationId, int a_RequestType, int a_RequestMode, int a_RetryPolicy,
            String[] a_StringParams, int[] a_IntegerParams, long[] a_LongParams, Bundle a_BundleParams, int a_Retried){
        boolean l_bIsReplaced = false;
        long l_DatabaseId = a_DatabaseId;
        if(LOCAL_DEBUG){
        	Log.d(CoreConfig.TAG_APP, TAG + "addRequest - operationId = " + a_OperationId + " a_RequestFactory " + a_RequestFactory);
    	}
        // Replace mode: the old runnable is removed from its pool queue and from the map, and
        // l_DatabaseId 0 makes the code below update the row instead of inserting one.
        // hasOperation is evaluated only when the replace bit is set.
        if(((a_RequestMode & REQUEST_MODE_REPLACE_IN_ENQUEUE) == REQUEST_MODE_REPLACE_IN_ENQUEUE)
    			&& hasOperation(a_OperationId))
    	{
    		if(CoreConfig.DEBUG)
    		{
	            Log.i(CoreConfig.TAG_APP, TAG + "addRequest - REQUEST_MODE_REPLACE_IN_ENQUEUE a similar operation already exists in queue, so replace it " + a_OperationId);
    		}
    		l_bIsReplaced = true;
    		l_DatabaseId = 0;
            if(_ongoingOperations == null){
            	Log.e(CoreConfig.TAG_APP, TAG + "addRequest - REQUEST_MODE_REPLACE_IN_ENQUEUE empty operation List");
            	return null;
            }
            RunnableRequest l_oldRunnableRequest = _ongoingOperations.get(a_OperationId);
            
            if(l_oldRunnableRequest == null){
        		Log.e(CoreConfig.TAG_APP, TAG + "addRequest - REQUEST_MODE_REPLACE_IN_ENQUEUE unbale to remove runnable request");
        		return null;
            }
            
            //the previous request is already running
            if(l_oldRunnableRequest._request != null && l_oldRunnableRequest._request.getStatusCode() == STATUS_PENDING){
            	if(LOCAL_DEBUG){
            		Log.d(CoreConfig.TAG_APP, TAG + "addRequest - request is already processing "+a_OperationId);
            	}
            	return null;
            }
            
            // ThreadPoolExecutor.remove takes a runnable out of the waiting queue only; it does
            // nothing to a task that has already started.
            if (l_oldRunnableRequest._threadPoolClass == THREAD_POOL_CLASS_LONG_RUNNING_TASK){
            	if(LOCAL_DEBUG){
            		Log.d(CoreConfig.TAG_APP, TAG + "addRequest - remove previous runnable request for this operation "+a_OperationId);
            	}
            	_longRunningTaskRequestPool.remove(l_oldRunnableRequest);
            }else{
            	if(LOCAL_DEBUG){
            		Log.d(CoreConfig.TAG_APP, TAG + "addRequest - remove previous runnable request for this operation "+a_OperationId);
            	}
            	_defaultRequestPool.remove(l_oldRunnableRequest);
            }
            _ongoingOperations.remove(a_OperationId);
    	}
        else if (((a_RequestMode & REQUEST_MODE_FORCE_ENQUEUE) == 0 || (a_RequestMode & REQUEST_MODE_IGNORE_IF_ENQUEUE) == REQUEST_MODE_IGNORE_IF_ENQUEUE )
    			&& hasOperation(a_OperationId)){
    		// Reached when the id is known and the mode lacks FORCE_ENQUEUE or has
    		// IGNORE_IF_ENQUEUE. Mode 0x0001 never gets here, while 0x0005 does. When the replace
    		// branch found nothing, hasOperation runs a second time for this test.
    		if(CoreConfig.DEBUG)
    		{
	            Log.i(CoreConfig.TAG_APP, TAG + "addRequest - request rejected with operationId = " + a_OperationId);
    		}
    		return null;
    	}
        
        // Insert in database
        Uri l_item =  Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, Integer.toString(a_OperationId));
        // -1 marks a fresh request built from Intent extras, so a new row is inserted, and the
        // string, int and long arrays must then hold at least 5, 3 and 2 entries. Any other id,
        // such as the DatabaseId of a serialized TRequestData, skips the database unless this
        // request replaced an old one.
        if(l_DatabaseId == -1)
        {
          Uri l_newItem =  RequestTools.newRequest(_context, a_RequestFactory, a_OperationId, a_RequestType, a_RequestMode, a_RetryPolicy, a_StringParams[0], a_StringParams[1], a_StringParams[2], a_StringParams[3], a_StringParams[4], a_IntegerParams[0], a_IntegerParams[1], a_IntegerParams[2], a_LongParams[0], a_LongParams[1], a_BundleParams);
          if (l_newItem == null)
          {
            Log.e(CoreConfig.TAG_APP, TAG + "addRequest - error: failed inserting in database");
            return null;
          }
        }else{
        	if(l_bIsReplaced){
        		int result = RequestTools.updateRequest(_context, a_RequestFactory, a_OperationId, a_RequestType, a_RequestMode, a_RetryPolicy, a_StringParams[0], a_StringParams[1], a_StringParams[2], a_StringParams[3], a_StringParams[4], a_IntegerParams[0], a_IntegerParams[1], a_IntegerParams[2], a_LongParams[0], a_LongParams[1], a_BundleParams);
        		if(result == 0){
                    Log.e(CoreConfig.TAG_APP, TAG + "addRequest - error: failed updateing in database");
                    return null;      
        		}
        	}
        }
        
        //set the retry policy to the request data
        int l_RetryPolicy = a_RetryPolicy;
        
        //if the default retry policy is requested
        if(l_RetryPolicy == RETRY_POLICY_DEFAULT){
        	//REQUEST_MODE_NO_RETRY overrides the retry policy
            if ((a_RequestMode & REQUEST_MODE_NO_RETRY) > 0){
            	// With policy -1 and mode 0, the RetryPolicy parameter applies (default 1); with
            	// policy -1 or 3 and mode 0x0002, the result is 0.
            	l_RetryPolicy = 0;
            }else{
            	l_RetryPolicy = _defaultRetryPolicy;
            }
        }else{
        	//REQUEST_MODE_NO_RETRY overrides the retry policy
            if ((a_RequestMode & REQUEST_MODE_NO_RETRY) > 0){
            	l_RetryPolicy = 0;
            }
        }
        
        if(LOCAL_DEBUG)
    		Log.i(CoreConfig.TAG_APP, TAG + "addRequest - retryPolicy = "+l_RetryPolicy);
        
        //create the request data
        TRequestData l_RData = new TRequestData();
        l_RData.RequestFactory = a_RequestFactory;
        // Keeps the caller's DatabaseId, not the 0 used for a replacement.
        l_RData.DatabaseId = a_DatabaseId;
        l_RData.OperationId = a_OperationId;
        l_RData.RequestType = a_RequestType;
        l_RData.RequestMode = a_RequestMode;
        if(a_StringParams != null)
        {
          if (a_StringParams.length > 0)
          {
            l_RData.StringParam1 = a_StringParams[0];
          }
          if (a_StringParams.length > 1)
          {
            l_RData.StringParam2 = a_StringParams[1];
          }
          if (a_StringParams.length > 2)
          {
            l_RData.StringParam3 = a_StringParams[2];
          }
          if (a_StringParams.length > 3)
          {
            l_RData.StringParam4 = a_StringParams[3];
          }
          if (a_StringParams.length > 4)
          {
            l_RData.StringParam5 = a_StringParams[4];
          }
        }
        if(a_IntegerParams != null)
        {
          if (a_IntegerParams.length > 0)
          {
            l_RData.IntegerParam1 = a_IntegerParams[0];
          }
          if (a_IntegerParams.length > 1)
          {
            l_RData.IntegerParam2 = a_IntegerParams[1];
          }
          if (a_IntegerParams.length > 2)
          {
            l_RData.IntegerParam3 = a_IntegerParams[2];
          }
        }
        if(a_LongParams != null)
        {
          if (a_LongParams.length > 0)
          {
            l_RData.LongParam1 = a_LongParams[0];
          }
          if (a_LongParams.length > 1)
          {
            l_RData.LongParam2 = a_LongParams[1];
          }
        }
        if(a_BundleParams != null)
        {
          // The Bundle is flattened to bytes through a Parcel so TRequestData can hold it;
          // addRequestFromRequestData reverses this with unmarshall.
          Parcel l_parcel = Parcel.obtain();
          l_parcel.writeBundle(a_BundleParams);
          l_RData.BundleParam = l_parcel.marshall();
          l_parcel.recycle();
        }
        
        l_RData.RetryPolicy = l_RetryPolicy;
        
        if(LOCAL_DEBUG)
        	Log.v(CoreConfig.TAG_APP, TAG + "addRequest - request added to the queue:");
        //create the Runnable Request
        RunnableRequest l_RunnableRequest = new RunnableRequest(_requestManagerShareObject, l_RData, a_Retried);
        //Add the operation to the ongoing operation map
        synchronized (_ongoingOperations)
        {
        	dumpOngoingOperations("addRequest: will add operationID = " + a_OperationId);
            // Stored before initialise and execute, so a duplicate check from another caller
            // already sees this id.
            _ongoingOperations.put(a_OperationId, l_RunnableRequest);
            dumpOngoingOperations("addRequest: operationID = " + a_OperationId + " added");
        }
        //initialise the runnable request and launch in on the correspondant thread pool
        if (l_RunnableRequest.initialise()){
        	// The pool is chosen from the connector's thread-pool class. When initialise returned
        	// false, nothing is submitted, yet the Uri below is still returned.
        	if (l_RunnableRequest._threadPoolClass == THREAD_POOL_CLASS_LONG_RUNNING_TASK){
            	if(LOCAL_DEBUG){
            		Log.d(CoreConfig.TAG_APP, TAG + "addRequest - request added to the long tasks request thread pool: "+a_OperationId);
            	}
        		_longRunningTaskRequestPool.execute(l_RunnableRequest);
        	}else{
            	if(LOCAL_DEBUG){
            		Log.d(CoreConfig.TAG_APP, TAG + "addRequest - request added to the default request thread pool: "+a_OperationId);
            	}
        		_defaultRequestPool.execute(l_RunnableRequest);
        	}
        }
        return l_item;
    }
    
    //add operation to the retry Queue
    private boolean addRetryOperation(TRequestHandle a_operation, int a_error){
    	// Returns true when the retry controller accepted the handle for a_error, and also when no
    	// controller exists, as after onDestroy.
    	if(a_operation != null)
    	{
    		if (_requestRetryManager == null || _requestRetryManager.addQueue(a_operation, a_error))
            {
      	      	if(CoreConfig.DEBUG)
      	      		Log.i(CoreConfig.TAG_APP, TAG + "operationEnded operation ID = " + a_operation._operationId + " added to the retry manager");
      	      	return true;
            }
            else
            {
            	if(LOCAL_DEBUG)
            		Log.d(CoreConfig.TAG_APP, TAG + "addRetryOperation: operation id = " + a_operation._operationId + " was not added to retry manager");
            }	
      	    
    	}
    	else
    	{
    		Log.e(CoreConfig.TAG_APP, TAG + "addRetryOperation: operation null");
    	}
    	return false;
    }
    
    private boolean myOperationEnded(int a_OperationId, int a_ErrorType)
    {
        if(LOCAL_DEBUG)
        	Log.d(CoreConfig.TAG_APP, TAG + "myOperationEnded - operationId = " + a_OperationId + " - errorCode = " + a_ErrorType);
        RunnableRequest l_runnable;
        // The runnable is read before myOperationRemoved deletes its entry, because its handle is
        // needed for the retry below.
        l_runnable = _ongoingOperations.get(a_OperationId);
        //remove ongoing operation
        myOperationRemoved(a_OperationId);
        //cancel and remove ongoing Connector
        cancelConnector(a_OperationId);
        connectorRemoved(a_OperationId);
        if (l_runnable != null)
        {
          // Only ERROR_COMMUNICATION_RETRY (26), ERROR_COMMUNICATION (20) and
          // ERROR_SERVER_UNAVAILABLE (503) are offered for retry. Any other code, NO_ERROR
          // included, ends the operation for good after the cleanup above.
          if (a_ErrorType == ERROR_COMMUNICATION_RETRY 
        		  ||a_ErrorType == ERROR_COMMUNICATION
        		  ||a_ErrorType == ERROR_SERVER_UNAVAILABLE)
          {
        	dumpOngoingOperations("myOperationEnded: error, get operationID = " + a_OperationId);
          	if(this.addRetryOperation(l_runnable.getHandle(), a_ErrorType)){
          		return true;
          	}
          }
        }
        else
        {
          if (LOCAL_DEBUG)
          {
            Log.w(CoreConfig.TAG_APP, TAG + "myOperationEnded - No RunnableRequest for operationId = " + a_OperationId);
          }
        }
        return false;
    }
    
    private BAbstractRequestConnector getRequestConnector(int a_OperationId)
    {
    	dumpOngoingConnectors("getRequestConnector: get connector for operationID = " + a_OperationId);
        // Read without the lock that run and connectorRemoved take when writing the map.
        return _ongoingConnectors.get(a_OperationId);
    }
    
    private void connectorRemoved(int a_OperationId)
    {
    	synchronized (_ongoingConnectors)
        {
          dumpOngoingConnectors("connectorRemoved: will remove operationID = " + a_OperationId);
          _ongoingConnectors.remove(a_OperationId);
          dumpOngoingConnectors("connectorRemoved: operationID = " + a_OperationId + " removed");
        }
    }

    /**
     * Pulls the runnable out of its pool queue, provided it has not started and that pool still
     * exists, then drops it from _ongoingOperations; an unknown id makes both removals no-ops.
     */
    private void myOperationRemoved(int a_OperationId)
    {
    	if(LOCAL_DEBUG)
    		Log.d(CoreConfig.TAG_APP, TAG + "myOperationRemoved - ");
    	dumpOngoingOperations("myOperationRemoved: will remove operationID = " + a_OperationId);
        RunnableRequest l_runnable = _ongoingOperations.get(a_OperationId);
        if(l_runnable != null && l_runnable._threadPoolClass == THREAD_POOL_CLASS_LONG_RUNNING_TASK && _longRunningTaskRequestPool != null){
        	if(LOCAL_DEBUG){
        		Log.d(CoreConfig.TAG_APP, TAG + "myOperationRemoved - remove request from long running task thread pool: "+a_OperationId);
        	}
        	_longRunningTaskRequestPool.remove(_ongoingOperations.get(a_OperationId));
          
        }else if(l_runnable != null && l_runnable._threadPoolClass == THREAD_POOL_CLASS_DEFAULT && _defaultRequestPool != null){
        	if(LOCAL_DEBUG){
        		Log.d(CoreConfig.TAG_APP, TAG + "myOperationRemoved - remove request from default thread pool: "+a_OperationId);
        	}
        	_defaultRequestPool.remove(_ongoingOperations.get(a_OperationId));
        }
        synchronized (_ongoingOperations)
        {
            _ongoingOperations.remove(a_OperationId);
        }
        dumpOngoingOperations("myOperationRemoved: operationID = " + a_OperationId + " removed");
    }

    public int canLaunchRequest(){
    	if(LOCAL_DEBUG)
    		Log.v(CoreConfig.TAG_APP, TAG + "canLaunchRequest");
        int l_retVal = NO_ERROR;
        // The checks run in a fixed order and the first failure decides: SIM swap (31), then low
        // battery (32), then no connectivity (33). A swapped SIM on low battery gives 31. A
        // missing share object skips its check, so with none present the result is NO_ERROR.
        if (_simSwapManagement && _phoneStateShareObject != null && _phoneStateShareObject.getSimSwapped()){

            if (CoreConfig.DEBUG)
            {
            	Log.w(CoreConfig.TAG_APP, TAG + "canLaunchRequest - SIM has been swapped");
            }
            l_retVal = ERROR_SIM_SWAP_FORBIDDEN;
        }
        else if (_requestCaresBatteryLevel && _batteryShareObject != null && _batteryShareObject.isBatteryLevelBad())
        {
          if (CoreConfig.DEBUG)
          {
            Log.w(CoreConfig.TAG_APP, TAG + "canLaunchRequest - Battery level is too low");
          }
          l_retVal = ERROR_LOW_BATTERY;
        }
        else if(_phoneStateShareObject != null && !_phoneStateShareObject.isConnected()){
        	if(CoreConfig.DEBUG){
        		Log.w(CoreConfig.TAG_APP, TAG + "canLaunchRequest - No Connectivity");
        	}
            l_retVal = ERROR_NETWORK_UNAVAILABLE;
        }
        return l_retVal;
      }
    
    private void myResetAuthenticatorCookie()
    {
    	if(CoreConfig.DEBUG)
    		Log.d(CoreConfig.TAG_APP, TAG + "myResetAuthenticatorCookie ");
    	// Any exception from clearCredentials is logged and swallowed, so resetting credentials
    	// never throws to the caller.
    	try
    	{
            if (_credentialsShareObject != null)
            {
            	if(!_credentialsShareObject.clearCredentials())
            	{
            		Log.e(CoreConfig.TAG_APP, TAG + "myResetAuthenticatorCookie: resetCookie FAILED");
            	}
            }
            else
            {
            	Log.e(CoreConfig.TAG_APP, TAG + "myResetAuthenticatorCookie: _authenticatorCookie NULL");
            }
    	}
    	catch(Exception e)
    	{
    		Log.e(CoreConfig.TAG_APP, TAG + "myResetAuthenticatorCookie: Exception ", e);
    	}
    }

    /**
     * Accepts two Intent formats: a serialized TRequestData under _request_data, or separate
     * extras. The extras form always uses database id -1, so a new row is inserted.
     */
    private Uri myAddRequest(Intent a_Intent){
        int l_OperationId;
        int l_RequestType;
        int l_RequestMode;
        String l_RequestFactory;
        String[] l_StringParams;
        int[] l_IntegerParams;
        long[] l_LongParams;
        Bundle l_BundleParams;
        int l_RetryPolicy;
    	
        if(a_Intent == null)
        {
    	      Log.e(CoreConfig.TAG_APP, TAG + "myAddRequest() a_Intent null");
    	      return null;
        }
        //Request Data can be a serializable object in the intent.
        //Check if it's a TRequestData Object
        Serializable l_object = a_Intent.getSerializableExtra("_request_data");		
        // This path returns null even when the request was queued, because
        // addRequestFromRequestData does not pass the Uri back.
        if(l_object != null && l_object instanceof TRequestData){
        	if(LOCAL_DEBUG){
        		Log.d(CoreConfig.TAG_APP, TAG + "myAddRequest() add request from TRequestData");
        	}
        	int l_Retried = a_Intent.getIntExtra("_retried", 0);
        	addRequestFromRequestData((TRequestData)l_object, l_Retried);
        	return null;
        }
        //if it's not a TRequestData retrieve all parameters to build the Request
        l_OperationId = a_Intent.getIntExtra("_operation_id" , 0);
        // A missing factory name stays null; createRequest then logs an empty factory and no
        // connector is built.
        l_RequestFactory = a_Intent.getStringExtra("_request_factory");
        l_RequestType = a_Intent.getIntExtra("_request_type" , 0);
        l_RequestMode = a_Intent.getIntExtra("_request_mode" , 0);
        // Missing extras default to 0, the retry policy included, so an Intent without
        // _retry_policy asks for policy 0 rather than RETRY_POLICY_DEFAULT (-1).
        l_RetryPolicy = a_Intent.getIntExtra("_retry_policy", 0);
        //Store String parameters in a String[]
        l_StringParams = new String[] {a_Intent.getStringExtra("_string_param1")
                                      ,a_Intent.getStringExtra("_string_param2")
                                      ,a_Intent.getStringExtra("_string_param3")
                                      ,a_Intent.getStringExtra("_string_param4")
                                      ,a_Intent.getStringExtra("_string_param5")
                                      };
        //Store Integer parameters in a Integer[]
        l_IntegerParams = new int[] {a_Intent.getIntExtra("_integer_param1", 0)
                                      ,a_Intent.getIntExtra("_integer_param2", 0)
                                      ,a_Intent.getIntExtra("_integer_param3", 0)
                                      };
        //Store long parameters in a long[]
        l_LongParams = new long[] {a_Intent.getLongExtra("_long_param1", 0)
        							,a_Intent.getLongExtra("_long_param2", 0)
                                  };
        if(LOCAL_DEBUG){
        	Log.d(CoreConfig.TAG_APP, TAG + "myAddRequest() "
        			+ "OPERATION_ID = "+l_OperationId+""
        			+ "REQUEST_FACTORY = "+l_RequestFactory+""
        			+ " REQUEST_TYPE = "+l_RequestType+""
        			+ " REQUEST_MODE = "+l_RequestMode+""
        			+ "RETRY_POLICY = "+l_RetryPolicy+""
        			+ " STRING_PARAM1 = "+l_StringParams[0]+""
        			+ " STRING_PARAM2 = "+l_StringParams[1]+""
        			+ "STRING_PARAM3 = "+l_StringParams[2]+""
        			+ " STRING_PARAM4 = "+l_StringParams[3]+""
        			+ " STRING_PARAM5 = "+l_StringParams[4]+""
        			+ " INTEGER_PARAM1 = "+l_IntegerParams[0]+""
        			+ " INTEGER_PARAM2 = "+l_IntegerParams[1]+""
        			+ " INTEGER_PARAM3 = "+l_IntegerParams[2]+""
        			+ " LONG_PARAM1 = "+l_LongParams[0]+""
        			+ " LONG_PARAM2 = "+l_LongParams[1]);
        }
        //retrieve the bundle
        l_BundleParams = a_Intent.getBundleExtra("_bundle_param");
        
        //retrieve the retried part if it exists
        int l_Retried = a_Intent.getIntExtra("_retried", 0);
        if(LOCAL_DEBUG)
        	Log.d(CoreConfig.TAG_APP, TAG + "myAddRequest() RETRIED = "+l_Retried);
        
        return addRequest(l_RequestFactory , -1, l_OperationId, l_RequestType, l_RequestMode, l_RetryPolicy, l_StringParams, l_IntegerParams, l_LongParams, l_BundleParams, l_Retried);
    }
    
    //create a new request based on a TRequestData Object
    private void addRequestFromRequestData(TRequestData a_RequestData, int a_Retried){
    	// Rebuilds the fixed-size arrays and the Bundle from the stored fields and calls
    	// addRequest with the stored DatabaseId, so no new row is inserted unless that id is -1.
    	if(LOCAL_DEBUG){
    		Log.d(CoreConfig.TAG_APP, TAG + "addRequestFromRequestData() RETRIED = "+a_Retried);	
    	}
    	String[] l_StringParams = new String[] {a_RequestData.StringParam1
                ,a_RequestData.StringParam2
                ,a_RequestData.StringParam3
                ,a_RequestData.StringParam4
                ,a_RequestData.StringParam5
                };
    	if(LOCAL_DEBUG){
        	Log.d(CoreConfig.TAG_APP, TAG + "addRequestFromRequestData() STRING_PARAMS = "+Arrays.toString(l_StringParams));	
    	}
        int[] l_IntegerParams = new int[] {a_RequestData.IntegerParam1
                ,a_RequestData.IntegerParam2
                ,a_RequestData.IntegerParam3
                };
        if(LOCAL_DEBUG){
        	Log.d(CoreConfig.TAG_APP, TAG + "addRequestFromRequestData() INTEGER_PARAMS = "+Arrays.toString(l_IntegerParams));	
        }
        long[] l_LongParams = new long[] {a_RequestData.LongParam1
                ,a_RequestData.LongParam2
                };
        if(LOCAL_DEBUG){
        	Log.d(CoreConfig.TAG_APP, TAG + "addRequestFromRequestData() LONG_PARAMS = "+Arrays.toString(l_LongParams));	
        }
        Bundle l_BundleParams = null;
        byte[] l_BytesBundle = a_RequestData.BundleParam;
        if (l_BytesBundle != null)
        {
          Parcel parcel = Parcel.obtain();
          parcel.setDataSize(l_BytesBundle.length);
          parcel.unmarshall(l_BytesBundle, 0, l_BytesBundle.length);
          // The Parcel is rewound to position 0 after unmarshall, so readFromParcel reads from the
          // start of the copied bytes.
          parcel.setDataPosition(0);
          l_BundleParams = new Bundle();
          l_BundleParams.readFromParcel(parcel);
        }
        addRequest(a_RequestData.RequestFactory , a_RequestData.DatabaseId, a_RequestData.OperationId, a_RequestData.RequestType, a_RequestData.RequestMode, a_RequestData.RetryPolicy, l_StringParams, l_IntegerParams, l_LongParams, l_BundleParams, a_Retried);
    }
    
    
    private void myDeleteRequest(Intent a_Intent){
        int l_OperationId;
    	
        if(a_Intent == null)
        {
            Log.e(CoreConfig.TAG_APP, TAG + "myDeleteRequest() a_Intent null");
            return;
        }
        
        // The database row is deleted first; the queued runnable, the connector and both map
        // entries are cleared only when at least one row went away. Without an _operation_id
        // extra, the delete uses -1.
        int l_result = RequestTools.deleteRequest(_context, a_Intent.getIntExtra("_operation_id", -1), true);
        if (l_result > 0)
        {
          l_OperationId = a_Intent.getIntExtra("_operation_id", 0);
          if(LOCAL_DEBUG){
          	Log.d(CoreConfig.TAG_APP, TAG + "myDeleteRequest() OperationId = "+l_OperationId);
          }
          myOperationRemoved(l_OperationId);
          cancelConnector(l_OperationId);
          connectorRemoved(l_OperationId);
        }
    }
    
    private void myCancelRequest(Intent a_Intent){
        int l_OperationId;
        long l_TransferedSize;
    	
        if(a_Intent == null){
            Log.e(CoreConfig.TAG_APP, TAG + "myCancelRequest() a_Intent null");
            return;
        }
        
        l_OperationId = a_Intent.getIntExtra("_operation_id", 0);
        l_TransferedSize = a_Intent.getLongExtra("_transfer_size", 0);
        
        // Suspends the row with the transferred size, then cancels the connector that has started.
        // Unlike delete, both map entries are left in place.
        int l_result = RequestTools.suspendRequest(_context, l_OperationId, l_TransferedSize);
        if (l_result > 0){
        	if(LOCAL_DEBUG){
        		Log.d(CoreConfig.TAG_APP, TAG + "myCancelRequest() OperationId = "+l_OperationId);
        	}
        	cancelConnector(l_OperationId);
        }
    }
    
    private void cancelConnector(int a_operationID){
    	if(LOCAL_DEBUG)
    		Log.d(CoreConfig.TAG_APP, TAG + "cancelConnector() OperationId = "+a_operationID);
    	// Only a connector registered by run can be cancelled; a request still waiting in a pool
    	// queue has none, and the miss is only logged.
    	BAbstractRequestConnector l_connector = getRequestConnector(a_operationID);
    	if(l_connector != null){
    		l_connector.cancel();
    	}else{
    		Log.e(CoreConfig.TAG_APP, TAG + "cancelConnector() connector null");
    	}
    }
    
    private void dumpOngoingOperations(String a_step)
    {
      if (LOCAL_DUMP_DEBUG)
      {
        // Takes the same lock that guards the puts and removes on _ongoingOperations.
        synchronized (_ongoingOperations)
        {
          Log.d(CoreConfig.TAG_APP, TAG + "DUMP ========================= dumpOngoingOperations ==========================");
          Log.d(CoreConfig.TAG_APP, TAG + "DUMP " + a_step);
          for (int i = 0 ; i < _ongoingOperations.size() ; i++)
          {
            int l_key = _ongoingOperations.keyAt(i);
            Log.d(CoreConfig.TAG_APP, TAG + "DUMP " + "key = " + l_key);
          }
          Log.v(CoreConfig.TAG_APP, TAG + "DUMP ==========================================================================");
        }
      }
    }
    
    
    /**
     * Logs the given step and the keys of the ongoing operations
     */
    private void dumpOngoingConnectors(String a_step) {
      // Gated by LOCAL_DEBUG; while holding the connectors lock, it lists the keys of
      // _ongoingOperations.
      if (LOCAL_DEBUG) {

        synchronized (_ongoingConnectors) {
          Log.d(CoreConfig.TAG_APP, TAG
              + "DUMP ========================= dumpOngoingConnectors ==========================");
          Log.d(CoreConfig.TAG_APP, TAG + "DUMP " + a_step);

          for (int i = 0; i < _ongoingOperations.size(); i++) {
            int l_key = _ongoingOperations.keyAt(i);
            Log.d(CoreConfig.TAG_APP, TAG + "DUMP " + "key = " + l_key);
          }
          Log.d(CoreConfig.TAG_APP, TAG
              + "DUMP ==========================================================================");
        }
      }
    }
    
    private void initializeSpecificHeaders() throws IOException{
		//read the existing file containing a map of specific request headers
		File l_specificsyncheaders = _context.getFileStreamPath(FILENAME_SPECIFIC_HEADERS);
		FileInputStream l_fileIn = null;
		ObjectInputStream l_in = null;
		
		//if the headers file exists read the object into the map
		if(l_specificsyncheaders != null && l_specificsyncheaders.exists())
        {
			// Reads one serialized Map from the private file. ClassNotFoundException and
			// ClassCastException leave _headers as it was, and an IOException goes up to onCreate;
			// both streams are closed in the finally block.
			try{
				l_fileIn = _context.openFileInput(FILENAME_SPECIFIC_HEADERS);
				l_in = new ObjectInputStream(l_fileIn);
				_headers = (Map <String , String>)l_in.readObject();
			}catch (ClassNotFoundException e) {
				//ignore
			} catch (ClassCastException e) {
				//ignore
			}finally{
				if(l_in != null){
					l_in.close();
				}
				if(l_fileIn != null){
					l_fileIn.close();
				}
			}
        }
	}
    
	private void saveSpecificHeaders()
	{
		 // Overwrites the whole file on each call. openFileOutput with mode 0 keeps it private to
		 // the app. Errors are only logged, while the in-memory map has already been replaced by
		 // setHeaders.
		 ObjectOutputStream l_out = null;
         try
         {
           File l_specificHeaders = _context.getFileStreamPath(FILENAME_SPECIFIC_HEADERS);
           if (l_specificHeaders != null)
           {
             if (!l_specificHeaders.exists())
             {
               l_specificHeaders.createNewFile();
             }
             FileOutputStream l_fileOutput = _context.openFileOutput(FILENAME_SPECIFIC_HEADERS, 0);
             l_out = new ObjectOutputStream(l_fileOutput);
             if (_headers != null)
             {
               l_out.writeObject(_headers);
             } else{
            	 l_out.writeObject(new HashMap <String, String>());
             }
             // Closed here on success; the finally block closes it when an exception came first.
             l_out.close();
             if(LOCAL_DEBUG)
            	 Log.d(CoreConfig.TAG_APP, TAG + "saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS the configured headers map has been successfully saved");
           }
         }
         catch (FileNotFoundException e)
         {
           Log.e(CoreConfig.TAG_APP, TAG + "saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS file specificsyncheaders not found: ", e);
         }
         catch (IOException e)
         {
           Log.e(CoreConfig.TAG_APP, TAG + "saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS An IOException occured when saving map: ", e);
         }
         finally
         {
           try
           {
             if (l_out != null)
             {
               l_out.close();
             }
           }
           catch (IOException e)
           {
             Log.e(CoreConfig.TAG_APP, TAG + "onNewCommand", e);
           }
         }		
	}
}
