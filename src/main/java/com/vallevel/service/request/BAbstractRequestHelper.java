/*
 * Lets a client queue requests with a shared request manager and hear back when their rows change
 * in the request content provider. insertRequest packs the arguments into an Intent and hands it
 * to RequestManagerShareObject on a new thread. On success a RequestObserver is registered on the
 * returned row Uri; its onChange reads the row, may delete it and passes a RequestResponse to the
 * IResponseReceiver, directly or through MyResultReceiver when there is no share object. Observers
 * and receivers live in two lists, each guarded by synchronizing on the list itself, and close()
 * unregisters and clears both.
 */
package com.vallevel.service.request;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.BaseColumns;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.IResponse;
import com.vallevel.service.request.connector.RequestResponse;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BAbstractRequestHelper
{
	private final static String TAG = "BAbstractRequestHelper -  - ";
	private static final boolean LOCAL_DEBUG = RequestManager.LOCAL_DEBUG;
	/**
	 * Every RequestObserver still registered with the ContentResolver. The list is touched from
	 * worker threads and handler callbacks, so it is only accessed under synchronized
	 * (_observerList).
	 */
	protected ArrayList<RequestObserver> _observerList;
	/**
	 * ReceiverObserver entries, looked up by operation id and guarded by synchronized
	 * (_receiverList).
	 */
	protected ArrayList<ReceiverObserver> _receiverList;

	/**
	 * Created on the constructing thread, so RequestObserver callbacks run on that thread's
	 * Looper. new Handler() throws on a thread without a Looper, so the helper must be built on
	 * one that has it.
	 */
	protected Handler _handler;
	protected Context _context;
	protected IResponseReceiver _receiver;
	/**
	 * Set only when there is no share object. onChange then routes responses through it instead of
	 * calling _receiver directly.
	 */
	private MyResultReceiver _resultReceiver;
	protected RequestManager.RequestManagerShareObject _requestManagerShareObject = null;

	/**
	 * Callback for request responses. It runs on the Handler thread, or on the insert worker
	 * thread when an insert fails.
	 */
	public static interface IResponseReceiver
	{
		public void onResponseReceived(IResponse a_response);
	}

	/**
	 * With this constructor there is no share object, so insertRequest, deleteRequest and
	 * suspendRequest only log an error. _resultReceiver is always created here.
	 */
	public BAbstractRequestHelper(Context a_Context, IResponseReceiver a_Receiver)
	{
		_context = a_Context;
		_receiver = a_Receiver;
		_observerList = new ArrayList<RequestObserver>();
		_receiverList = new ArrayList<BAbstractRequestHelper.ReceiverObserver>();
		_handler = new Handler();
		_requestManagerShareObject = null;
		_resultReceiver = new MyResultReceiver(new Handler());
	}

	public BAbstractRequestHelper(Context a_Context, RequestManager.RequestManagerShareObject a_requestManagerShareObject,
			IResponseReceiver a_Receiver)
	{
		_context = a_Context;
		_receiver = a_Receiver;
		_observerList = new ArrayList<RequestObserver>();
		_receiverList = new ArrayList<BAbstractRequestHelper.ReceiverObserver>();
		_handler = new Handler();
		_requestManagerShareObject = a_requestManagerShareObject;
		// The result receiver exists only when the share object is missing, which matches the
		// branch in RequestObserver.onChange.
		if (_requestManagerShareObject == null)
		{
			_resultReceiver = new MyResultReceiver(new Handler());
		}
	}

	/**
	 * Removes and unregisters only the first entry with the given id. An id that is not found is
	 * silently ignored.
	 */
	public void unregisterReceiver(int a_OperationId)
	{
		ReceiverObserver l_ReceiverObserver;
		synchronized (_receiverList)
		{
			Iterator<ReceiverObserver> iterator = _receiverList.iterator();
			while (iterator.hasNext())
			{
				l_ReceiverObserver = iterator.next();
				if (l_ReceiverObserver._operationId == a_OperationId)
				{
					l_ReceiverObserver.unregister();
					iterator.remove();
					if (LOCAL_DEBUG)
					{
						Log.d(CoreConfig.TAG_APP, TAG + "remove and unregisterReceiver " + a_OperationId);
					}
					return;
				}
			}

		}// synchronized ReceiverObserverList
	}

	/**
	 * Builds a key from the type and parameters joined by ";", e.g. type 11 with {"a", null}
	 * hashes "11;a;". A null parameter and an empty string give the same key, and only the hash is
	 * kept, so different inputs can share an id.
	 */
	protected int getOperationId(int a_RequestType, String[] a_Params)
	{
		StringBuilder l_StringBuilder = new StringBuilder();
		l_StringBuilder.append(a_RequestType);

		if (a_Params != null)
		{
			for (int i = 0; i < a_Params.length; i++)
			{
				l_StringBuilder.append(";");
				if (a_Params[i] != null)
				{
					l_StringBuilder.append(a_Params[i]);
				}
			}
		}
		// Taking the absolute value keeps ids normally positive. setObserver(int, int) rejects any
		// id that is not above zero, including a hash of 0.
		return Math.abs(l_StringBuilder.toString().hashCode());
	}

	public void deleteRequest(int a_OperationId)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "deleteRequest() operation Id = " + a_OperationId);
		}

		// The manager finds the row to delete by the _operation_id extra alone. The call runs on a
		// new thread so the caller is not blocked.
		final Intent l_Intent = new Intent();
		l_Intent.putExtra("_operation_id", a_OperationId);

		if (_requestManagerShareObject != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					_requestManagerShareObject.deleteRequest(l_Intent);
				}
			}).start();
		}
		else
		{
			Log.e(CoreConfig.TAG_APP, TAG + "_requestManagerShareObject NULL");
		}
	}

	/**
	 * Deletes requests of this type whose status is 1, 2 or 3.
	 */
	public void deleteAllOngoingRequests(int a_RequestType)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "deleteAllOngoingRequests() Type = " + a_RequestType);
		}

		// Request status
		int[] l_Status = new int[3];
		l_Status[0] = 1;
		l_Status[1] = 2;
		l_Status[2] = 3;

		deleteRequests(a_RequestType, l_Status);
	}

	/**
	 * Queries the matching operation ids on a worker thread, then calls deleteRequest for each
	 * row, which starts one more thread per row.
	 */
	public void deleteRequests(final int a_RequestType, final int[] a_Status)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "deleteRequests() Type = " + a_RequestType);
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Builds the selection, e.g. type 5 with statuses {1, -1, 3} gives
				// "_request_type=5 AND (_status=1 OR _status=3)". Negative statuses are skipped,
				// and an empty array or all negatives leave only the type test.
				StringBuilder l_Where = new StringBuilder();
				l_Where.append("_request_type" + "=" + String.valueOf(a_RequestType));

				int l_Size = a_Status.length;
				if (l_Size > 0)
				{
					// Stays true until the first status is written, which chooses between the
					// opening " AND (" and the " OR " separator.
					boolean l_OneStatus = true;
					for (int i = 0; i < l_Size; i++)
					{
						if (a_Status[i] > -1)
						{
							if (!l_OneStatus)
							{
								l_Where.append(" OR ");
							}
							else
							{
								l_Where.append(" AND (");
							}
							l_Where.append("_status" + "=" + String.valueOf(a_Status[i]));
							l_OneStatus = false;
						}
					}
					// This ")" is added only when an " AND (" was written.
					if (!l_OneStatus)
					{
						l_Where.append(")");
					}
				}

				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "deleteRequests() where = " + l_Where.toString());
				}

				// The values are written into the selection itself, so no selectionArgs are
				// passed, and only the operation id column is fetched.
				Cursor l_Cursor = _context.getContentResolver().query(RequestTables.RequestData.CONTENT_URI,
				/* projection */new String[]
				{ "_operation_id" }, l_Where.toString(),
				/* selectionArgs */null,
				/* sortOrder */null);

				// The finally block closes the cursor whether or not the loop completes.
				try
				{
					if (l_Cursor != null)
					{
						while (l_Cursor.moveToNext())
						{
							deleteRequest(l_Cursor.getInt(0));
						}
					}
				} finally
				{
					if (l_Cursor != null)
					{
						l_Cursor.close();
					}
				}
			}
		}).start();
	}

	/**
	 * Suspends with a transfer size of 0.
	 */
	public void suspendRequest(int a_OperationId)
	{
		suspendRequest(a_OperationId, 0);
	}

	/**
	 * Sends the operation id and transfer size to the manager's cancelRequest on a new thread.
	 * Without a share object it only logs.
	 */
	public void suspendRequest(int a_OperationId, long a_TransferSize)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "suspendRequest() operation Id = " + a_OperationId);
		}

		final Intent l_Intent = new Intent();
		l_Intent.putExtra("_operation_id", a_OperationId);
		l_Intent.putExtra("_transfer_size", a_TransferSize);

		if (_requestManagerShareObject != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					_requestManagerShareObject.cancelRequest(l_Intent);
				}
			}).start();
		}
		else
		{
			Log.e(CoreConfig.TAG_APP, TAG + "_requestManagerShareObject NULL");
		}
	}

	/**
	 * This overload stores a retry policy of -1.
	 */
	protected void insertRequest(IRequestFactory a_IRequestFactory, int a_OperationId, int a_RequestType,
			int a_RequestMode, String a_StringParam1, String a_StringParam2, String a_StringParam3, String a_StringParam4,
			String a_StringParam5, int a_IntegerParam1, int a_IntegerParam2, int a_IntegerParam3, long a_LongParam1, long a_LongParam2,
			Bundle a_Bundle)
	{
		insertRequest(a_IRequestFactory, a_OperationId, a_RequestType, a_RequestMode, -1, a_StringParam1, a_StringParam2, a_StringParam3,
				a_StringParam4, a_StringParam5, a_IntegerParam1, a_IntegerParam2, a_IntegerParam3, a_LongParam1, a_LongParam2, a_Bundle);
	}

	/**
	 * Packs every argument into an Intent under fixed extra keys. The row Uri (content Uri plus
	 * operation id) goes under BaseColumns._ID, and the status starts at 1.
	 */
	protected void insertRequest(IRequestFactory a_IRequestFactory, int a_OperationId, int a_RequestType, int a_RequestMode,
			int a_RetryPolicy, String a_StringParam1, String a_StringParam2, String a_StringParam3, String a_StringParam4,
			String a_StringParam5, int a_IntegerParam1, int a_IntegerParam2, int a_IntegerParam3, long a_LongParam1, long a_LongParam2,
			Bundle a_Bundle)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "insertRequest()");
		}

		Intent l_intent = new Intent();

		Uri l_RequestUri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, Integer.toString(a_OperationId));
		l_intent.putExtra(BaseColumns._ID, l_RequestUri);

		// Only the factory's class name travels with the request. With a null factory the extra is
		// left out.
		if (a_IRequestFactory != null)
		{
			l_intent.putExtra("_request_factory", a_IRequestFactory.getClass().getName());
		}

		l_intent.putExtra("_operation_id", a_OperationId);

		l_intent.putExtra("_request_type", a_RequestType);
		l_intent.putExtra("_request_mode", a_RequestMode);

		l_intent.putExtra("_string_param1", a_StringParam1);
		l_intent.putExtra("_string_param2", a_StringParam2);
		l_intent.putExtra("_string_param3", a_StringParam3);
		l_intent.putExtra("_string_param4", a_StringParam4);
		l_intent.putExtra("_string_param5", a_StringParam5);

		l_intent.putExtra("_integer_param1", a_IntegerParam1);
		l_intent.putExtra("_integer_param2", a_IntegerParam2);
		l_intent.putExtra("_integer_param3", a_IntegerParam3);

		l_intent.putExtra("_long_param1", a_LongParam1);
		l_intent.putExtra("_long_param2", a_LongParam2);

		l_intent.putExtra("_bundle_param", a_Bundle);

		l_intent.putExtra("_status", 1);
		l_intent.putExtra("_retry_policy", a_RetryPolicy);

		insertRequest(l_intent);
	}

	/**
	 * Observes a request by operation id. Ids of zero or below are rejected with a log.
	 */
	private void setObserver(int a_OperationId, int a_RequestMode)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "setObserver() a_OperationId=" + a_OperationId + " RequestMode=" + a_RequestMode);
		}
		if (a_OperationId > 0)
		{
			Uri l_RequestUri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, Integer.toString(a_OperationId));
			setObserver(l_RequestUri, a_RequestMode);
		}
		else
		{
			Log.e(CoreConfig.TAG_APP, TAG + "setObserver() a_OperationId invalid parameter");
		}
	}

	/**
	 * Called from the insert worker thread after a successful add, and from setObserverReceiver
	 * with mode 0.
	 */
	private void setObserver(Uri a_UriRequest, int a_RequestMode)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "setObserver() uri=" + a_UriRequest + " RequestMode=" + a_RequestMode);
		}

		synchronized (_observerList)
		{
			// mode 1 always gets a new observer, other modes reuse an existing one
			if (a_RequestMode != 1)
			{
				// Matching by Uri means a repeated insert of the same operation id reuses the
				// first observer, so each change reaches the receiver only once.
				for (RequestObserver observer : _observerList)
				{
					if (observer != null && observer.isObserve(a_UriRequest))
					{
						if (LOCAL_DEBUG)
						{
							Log.d(CoreConfig.TAG_APP, TAG + "setObserver() uri=" + a_UriRequest + " already observed.");
						}
						return;
					}
				}
				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "setObserver() uri=" + a_UriRequest + " not observed: create new RequestObserver.");
				}
			}

			// The observer registers itself with the ContentResolver in its constructor. Keeping
			// it in the list lets close() unregister it later.
			RequestObserver l_NewOReqObserver = new RequestObserver(a_UriRequest);
			_observerList.add(l_NewOReqObserver);
		}
	}

	/**
	 * Replaces the receiver for later responses and watches an existing request by id. Mode 0 is
	 * not 1, so an observer already on that Uri is reused.
	 */
	public void setObserverReceiver(IResponseReceiver a_receiver, int a_OperationId)
	{
		_receiver = a_receiver;
		setObserver(a_OperationId, 0);
	}

	/**
	 * Only swaps the callback. Existing observers deliver to the new receiver because they read
	 * _receiver when a change arrives.
	 */
	public void setObserverReceiver(IResponseReceiver a_receiver)
	{
		_receiver = a_receiver;
	}

	/**
	 * Unregisters every observer and receiver and empties both lists. Observers removed here
	 * deliver no further responses.
	 */
	public void close()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "close");
		}

		synchronized (_observerList)
		{
			for (RequestObserver observer : _observerList)
			{
				_context.getContentResolver().unregisterContentObserver(observer);
			}
			_observerList.clear();
		}// synchronized ObserverList

		synchronized (_receiverList)
		{
			for (ReceiverObserver l_Observer : _receiverList)
			{
				l_Observer.unregister();
			}
			_receiverList.clear();
		}
	}

	/**
	 * Runs the add on a new thread. The returned row Uri decides whether the row is observed or
	 * the failure is reported.
	 */
	private void insertRequest(final Intent a_Intent)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "insertRequest()");
		}

		if (_requestManagerShareObject != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Uri l_RequestUri = _requestManagerShareObject.addRequest(a_Intent);
					if (l_RequestUri != null)
					{
						setObserver(l_RequestUri, a_Intent.getIntExtra("_request_mode", -1));
					}
					else
					{
						// A null Uri means the manager did not add the row. When the mode carries
						// the REQUEST_MODE_IGNORE_IF_ENQUEUE bit this is dropped silently.
						// Otherwise the receiver gets a RequestResponse with the request type and
						// status 11, on this worker thread.
						if ((a_Intent.getIntExtra("_request_mode", -1) & RequestManager.REQUEST_MODE_IGNORE_IF_ENQUEUE) == RequestManager.REQUEST_MODE_IGNORE_IF_ENQUEUE)
						{
							return;
						}
						Log.e(CoreConfig.TAG_APP,
								TAG + "sendRequest failed a_OperationId "
										+ a_Intent.getIntExtra("_operation_id", -1));
						if (_receiver != null)
						{
							RequestResponse l_response = new RequestResponse();
							l_response.setRequestType(a_Intent.getIntExtra("_request_type", -1));
							l_response.setStatus(11);
							_receiver.onResponseReceived(l_response);
						}
					}
				}
			}).start();
		}
		else
		{
			Log.e(CoreConfig.TAG_APP, TAG + "insertRequest() _requestManagerShareObject NULL");
		}
	}

	/**
	 * RequestObserver class which listen at the request uri
	 */
	private class RequestObserver extends ContentObserver
	{
		private final String TAG = "RequestObserver - ";

		/**
		 * The row Uri. Its last segment is the operation id, which onChange parses back.
		 */
		protected Uri _uri = null;

		/**
		 * Registers with notifyForDescendants true, so changes on child Uris of the row also
		 * trigger onChange. Callbacks arrive on the helper's _handler.
		 */
		private RequestObserver(Uri a_RequestUri)
		{
			super(_handler);

			if (LOCAL_DEBUG)
			{
				Log.v(CoreConfig.TAG_APP, TAG + "RequestObserver() - registerContentObserver on URI = " + a_RequestUri);
			}

			_uri = a_RequestUri;
			_context.getContentResolver().registerContentObserver(_uri, true, this);
		}

		/**
		 * Equality uses Uri.compareTo, which compares the string forms of the two Uris.
		 */
		public boolean isObserve(Uri a_Uri)
		{
			if (_uri.compareTo(a_Uri) == 0)
			{
				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "isObserve() - uri = " + _uri + " is observed.");
				}
				return true;
			}
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, TAG + "isObserve() - uri = " + _uri + " is not observed.");
			}
			return false;
		}

		/**
		 * Reads the row once per notification and builds a RequestResponse. It may delete the row,
		 * then delivers the response and decides whether to keep observing.
		 */
		@Override
		public void onChange(boolean a_SelfChange)
		{
			int l_Status = -1;
			int l_Mode = -1;
			int l_RetryPolicy = 0;
			int l_OperationId = -1;

			try
			{
				// A non-numeric last segment returns early, leaving this observer registered and
				// in the list.
				l_OperationId = Integer.valueOf(_uri.getLastPathSegment());
			} catch (NumberFormatException e)
			{
				Log.e(CoreConfig.TAG_APP, TAG + "RequestObserver.onChange() for uri = " + _uri + ": can not convert to int.");
				return;
			}

			try
			{
				Cursor l_Cursor = RequestTools.getRequest(_context, l_OperationId);
				if (l_Cursor != null)
				{
					try
					{
						RequestResponse l_response = new RequestResponse();
						if (l_Cursor.moveToFirst())
						{
							int l_RequestType = l_Cursor.getInt(RequestTables.RequestData.REQUEST_TYPE_COLUMN_INDEX);
							l_Mode = l_Cursor.getInt(RequestTables.RequestData.REQUEST_MODE_COLUMN_INDEX);
							if (LOCAL_DEBUG)
							{
								Log.d(CoreConfig.TAG_APP, TAG + "RequestObserver.onChange() MODE = " + l_Mode);
							}

							l_response.setRequestType(l_RequestType);
							l_Status = l_Cursor.getInt(RequestTables.RequestData.STATUS_COLUMN_INDEX);
							l_response.setStatus(l_Status);
							l_response.setResponseValue(l_Cursor.getString(RequestTables.RequestData.RESPONSE_VALUE_COLUMN_INDEX));
							l_response.setErrorType(l_Cursor.getInt(RequestTables.RequestData.ERROR_TYPE_COLUMN_INDEX));
							// The retry policy is read from column index 19. A value of 0 lets the
							// row be deleted below; any other value keeps it.
							l_RetryPolicy = l_Cursor.getInt(19);

							if (l_RetryPolicy == 0)
							{
								// A row whose mode has the persistable or suspendable bit is kept.
								// Any other row is deleted once its values have been read into the
								// response.
								if ((l_Mode & RequestManager.REQUEST_MODE_PERSISTABLE) == RequestManager.REQUEST_MODE_PERSISTABLE)
								{
									if (CoreConfig.DEBUG)
									{
										Log.d(CoreConfig.TAG_APP, TAG
												+ "RequestObserver.onChange() - NOT removing uri = " + _uri
												+ " because the request is persistable.");
									}
								}
								else if ((l_Mode & RequestManager.REQUEST_MODE_SUSPENDABLE) == RequestManager.REQUEST_MODE_SUSPENDABLE)
								{
									if (CoreConfig.DEBUG)
									{
										Log.d(CoreConfig.TAG_APP, TAG
												+ "RequestObserver.onChange() - NOT removing uri = " + _uri
												+ " because the request is suspendable.");
									}
								}
								else
								{
									if (LOCAL_DEBUG)
									{
										Log.d(CoreConfig.TAG_APP, TAG
												+ "RequestObserver.onChange()"
												+ " - request not persistable nor suspendable => deleting request for uri = " + _uri);
									}

									RequestTools.deleteRequest(_context, _uri);
								}
							}
							else
							{
								if (CoreConfig.DEBUG)
								{
									Log.d(CoreConfig.TAG_APP, TAG + "RequestObserver.onChange() - RETRIED so not removing uri = "
											+ _uri);
								}
							}

							// Delivery follows the constructor's choice. Without a share object
							// the response is posted through _resultReceiver to its handler;
							// otherwise _receiver is called on this thread.
							if (_requestManagerShareObject == null)
							{
								if (_resultReceiver != null)
								{
									if (CoreConfig.DEBUG)
									{
										Log.w(CoreConfig.TAG_APP, TAG + "onChange no _receiver");
									}
									Bundle l_bundle = new Bundle();
									l_bundle.putSerializable(MyResultReceiver.PARAM_RESULT_REQUEST_RESPONSE, l_response);
									_resultReceiver.send(BAbstractRequestHelper.RECEIVER_RESULT_INSERT_REQUEST, l_bundle);
								}
								else
								{
									Log.w(CoreConfig.TAG_APP, TAG + "onChange no _resultReceiver");
								}
							}
							else
							{
								if (_receiver != null)
								{
									_receiver.onResponseReceived(l_response);
								}
								else
								{
									Log.w(CoreConfig.TAG_APP, TAG + "onChange no _receiver");
								}
							}

						}
						else
						{
							// An empty cursor leaves l_Status at -1, so the observer is dropped
							// below.
							Log.e(CoreConfig.TAG_APP, TAG + "onChange error: no response");
						}

					} catch (Throwable t)
					{
						// A failure while reading or delivering is logged, the cursor is still
						// closed and the cleanup below still runs.
						Log.e(CoreConfig.TAG_APP, TAG + "onChange Throwable", t);
					} finally
					{
						if (l_Cursor != null)
						{
							l_Cursor.close();
						}
					}
				}
				else
				{
					Log.e(CoreConfig.TAG_APP, TAG + "onChange error: cursor null on query uri = " + _uri);
				}

			} catch (Exception e)
			{
				Log.e(CoreConfig.TAG_APP, TAG + "onChange - uri = " + _uri, e);
			}

			// status 2 keeps observing the request
			if (l_Status != 2)
			{
				// With retry policy 1 the ContentResolver registration and the receiver entry are
				// kept, but the object is still removed from _observerList.
				if (l_RetryPolicy != 1)
				{
					unregisterContentObserver();
					// The receiver entry shares the operation id, so the matching one is dropped
					// together with this observer.
					unregisterReceiver(l_OperationId);
				}
				synchronized (_observerList)
				{
					_observerList.remove(this);
				}
			}
		}

		private void unregisterContentObserver()
		{
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, TAG + "RequestObserver.unregisterContentObserver()"
						+ " - unregister from change on uri = " + _uri);
			}
			_context.getContentResolver().unregisterContentObserver(this);
		}
	}

	/**
	 * Result code used by onChange and checked by MyResultReceiver; only this code carries a
	 * response.
	 */
	public final static int RECEIVER_RESULT_INSERT_REQUEST = 1;
	public final static int RECEIVER_RESULT_DELETE_REQUEST = 2;

	public final static int RECEIVER_RESULT_CANCEL_REQUEST = 2;

	/**
	 * ResultReceiver that unpacks the serialized RequestResponse and passes it to _receiver on the
	 * thread of the Handler it was built with.
	 */
	@SuppressLint("ParcelCreator")
	public class MyResultReceiver extends ResultReceiver
	{
		public MyResultReceiver(Handler a_Handler)
		{
			super(a_Handler);
		}

		@Override
		protected void onReceiveResult(int a_ResultCode, Bundle a_ResultData)
		{
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, TAG + "onReceiveResult - a_ResultCode = " + a_ResultCode);
			}

			// Any code other than RECEIVER_RESULT_INSERT_REQUEST is ignored. A null bundle or a
			// missing receiver also means nothing is delivered.
			switch (a_ResultCode)
			{
			case BAbstractRequestHelper.RECEIVER_RESULT_INSERT_REQUEST:
				if (a_ResultData != null && _receiver != null)
				{
					_receiver.onResponseReceived((IResponse) a_ResultData.getSerializable(MyResultReceiver.PARAM_RESULT_REQUEST_RESPONSE));
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Bundle key shared by onChange when sending and by onReceiveResult when reading.
		 */
		private static final String PARAM_RESULT_REQUEST_RESPONSE = "PARAM_RESULT_REQUEST_RESPONSE_param";
	}

	/**
	 * BroadcastReceiver tracked per operation id in _receiverList.
	 */
	protected class ReceiverObserver extends BroadcastReceiver
	{
		protected int _operationId = -1;
		protected boolean _bIsRegistered = false;
		private final String TAG = "ReceiverObserver - ";

		/**
		 * Only sets _bIsRegistered. A second call logs an error and leaves the flag set.
		 */
		private void register()
		{
			if (_bIsRegistered == false)
			{
				_bIsRegistered = true;
			}
			else
			{
				Log.e(CoreConfig.TAG_APP, TAG + "register() - already registered!");
			}
		}

		/**
		 * Calls Context.unregisterReceiver only while the flag is set, then clears it; otherwise
		 * it only logs.
		 */
		public void unregister()
		{
			if (_bIsRegistered == true)
			{
				_context.unregisterReceiver(this);
				_bIsRegistered = false;
			}
			else
			{
				Log.e(CoreConfig.TAG_APP, TAG + "register() - not registered!");
			}
		}

		/**
		 * Stores the operation id and marks the receiver as registered.
		 */
		private ReceiverObserver(int a_OperationId)
		{
			if (LOCAL_DEBUG)
			{
				Log.v(CoreConfig.TAG_APP, TAG + "RequestObserver() - registerContentObserver on OperationId = " + a_OperationId);
			}

			_operationId = a_OperationId;

			register();

			if (LOCAL_DEBUG)
			{
				Log.v(CoreConfig.TAG_APP, TAG + "RequestObserver() - registerContentObserver DONE");
			}
		}

		public boolean isObserve(int a_OperationId)
		{
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, TAG + "isObserve() - compare observed _operationId =" + _operationId
						+ " with new a_OperationId=" + a_OperationId);
			}
			if (_operationId == a_OperationId)
			{
				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "isObserve() - a_OperationId = " + _operationId + " is observed.");
				}
				return true;
			}
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, TAG + "isObserve() - a_OperationId = " + _operationId + " is not observed.");
			}
			return false;
		}

		/**
		 * Reads the action and the operationId extra (defaulting to 0) and only logs them.
		 */
		@Override
		public void onReceive(Context context, Intent a_Intent)
		{
			String l_Action = a_Intent.getAction();
			int l_OperationId = a_Intent.getIntExtra("operationId", 0);
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, TAG + "a_Intent.getAction() =" + l_Action + " operationId " + l_OperationId);
			}
		}
	}
}
