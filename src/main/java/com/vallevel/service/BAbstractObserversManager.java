/*
 * Loads notification observers named in the service configuration and keeps them in a table keyed
 * by an integer type. It also keeps per-type lists of listeners that other components reach
 * through a share object. onCreate stores the context, then builds each entry under "listeners" by
 * reflection, hands it its parameters and a back reference to this manager, and files it under its
 * numeric type. onDestroy calls onDestroy on every stored observer and empties the table.
 * Registration through the share object goes to addListener and removeListener, which lock the
 * per-type list while they check and change it.
 */
package com.vallevel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.ServiceParserConfig.TServiceParameters;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BAbstractObserversManager extends BAbstractServiceComponent
{
	/**
	 * Marker type with no methods; any class implementing it can be stored in the listener lists.
	 */
	public interface INotificationListener
	{
	}

	public interface INotificationObserver
	{
		/**
		 * Receives the whole configuration entry, so the "value" and "type" keys read by
		 * createObservers are in the map too.
		 */
		public void onCreate(Context aContext, Map<String, String> aParameters);

		public void onDestroy();

		public void enable(boolean aEnable);

		public boolean isEnabled();

		public void setManager(BAbstractObserversManager aManager);

		public void onNewCommand(Intent aIntent);
	}

	private static final String TAG = "BAbstractObserversManager - ";

	private static final String LISTENERS_ENTRY = "listeners";

	private static boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;

	/**
	 * Subclasses supply the concrete share object and store it in _observersManagerShareObject,
	 * which getShareObject returns.
	 */
	public abstract class BObserversManagerShareObject extends ShareObject
	{
		public BObserversManagerShareObject(String aName, Object aOwner)
		{
			super(aName, aOwner);
		}

		/**
		 * 
		 * @param aType is the type of notification to listen to.
		 * 
		 * @param aListener is a reference on the class the listen the notification.
		 */
		protected void registerListener(int aType, INotificationListener aListener)
		{
			// A null listener is only logged, so no null ever reaches the per-type lists.
			if (aListener != null)
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + "registerListener - register listener name='" + aListener.getClass().getName()
							+ "' on type=" + aType);

				addListener(aListener, aType);
			} else
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + "registerListener - Can not register because listener is null.");
			}
		}

		/**
		 * Allow to remove a specific listener.
		 * 
		 * @param aType is the type of notification the listener was registered on.
		 * 
		 * @param aListener is a reference on the class that is listening notification. 
		 */
		protected void unregisterListener(int aType, INotificationListener aListener)
		{
			if (aListener != null)
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP,
							TAG + "unregisterListener - register listener name='" + aListener.getClass().getName() + "' on type="
									+ aType);

				removeListener(aListener, aType);
			} else
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP,
							TAG + "unregisterListener - Can not register because listener is null.");
			}

		}
	}

	/** List of observers managed. */
	protected Hashtable<Integer, INotificationObserver> _observers;

	/** List of listeners to be sure that they will get notifications.*/
	protected ConcurrentHashMap<Integer, ArrayList<INotificationListener>> _listeners;

	/** Share object use to allow other component to register its listener.*/
	protected BObserversManagerShareObject _observersManagerShareObject;

	/**
	 * Set in onCreate from the service manager before the observers are built, because each
	 * observer's onCreate receives it.
	 */
	protected Context _context;

	public BAbstractObserversManager()
	{
	}

	@Override
	public void onCreate(IServiceManager aServiceManager, TServiceParameters aParameters, Map<String, ShareObject> aInShareIn)
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");

		// The superclass call comes first so that the service manager and the API launcher class
		// are set before any observer is built.
		super.onCreate(aServiceManager, aParameters, aInShareIn);
		
		_context = aServiceManager.getContext();
		createObservers(aParameters);
	}

	@Override
	public void onStart(Bundle aBundle)
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onUpgrade");
	}

	@Override
	public void onDestroy()
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onDestroy");
		
		destroyObservers();
	}

	@SuppressWarnings("unchecked")
	private void createObservers(TServiceParameters aParameters)
	{
		// A new table is made on each call, so observers from an earlier onCreate are no longer
		// reachable from here.
		_observers = new Hashtable<Integer, INotificationObserver>();

		Map<String, Map<String, String>> listeners = aParameters.getParametersList(LISTENERS_ENTRY);
		if (listeners == null || listeners.isEmpty())
		{
			Log.e(CoreConfig.TAG_APP, TAG + "createObservers - No listener defined in config file.");
		} else
		{
			// Each entry is handled on its own; a missing class, a failed instantiation or an
			// empty type skips that entry and the loop goes on.
			for (Map.Entry<String, Map<String, String>> entry : listeners.entrySet())
			{
				Map<String, String> parameters = entry.getValue();

				String listenerClassName = parameters.get("value");
				String listenerType = parameters.get("type");

				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + "createObservers - class name=" + listenerClassName);

				if (listenerClassName != null)
				{
					try
					{
						// Needs a public no-argument constructor; otherwise the
						// InstantiationException or IllegalAccessException branches below log the
						// failure.
						INotificationObserver observer = (INotificationObserver) Class.forName(listenerClassName).newInstance();

						if (observer != null)
						{
							// The observer is created and linked to this manager before its type
							// is checked, so an entry with an empty type is still created but
							// never stored.
							observer.onCreate(_context, parameters);
							observer.setManager(BAbstractObserversManager.this);

							if (LOCAL_DEBUG)
								Log.d(CoreConfig.TAG_APP, TAG + "createObservers - add observer for class name="
										+ listenerClassName + " type " + listenerType);

							if (!TextUtils.isEmpty(listenerType))
							{
								// The type text is parsed as a decimal integer, for example "3" is
								// stored under key 3. A later entry with the same type replaces
								// the earlier observer.
								_observers.put(Integer.valueOf(listenerType), observer);
							} else
							{
								Log.e(CoreConfig.TAG_APP,
										TAG + "createObservers - add observer invalid parameter");
							}
						} else
						{
							if (CoreConfig.DEBUG)
								Log.d(CoreConfig.TAG_APP, TAG
										+ "createObservers - Can not instanciate observer with class name='"
										+ listenerClassName + "'");
						}
					} catch (InstantiationException e)
					{
						Log.e(CoreConfig.TAG_APP, TAG + "createObservers - InstantiationException: " + e);
					} catch (IllegalAccessException e)
					{
						Log.e(CoreConfig.TAG_APP, TAG + "createObservers - IllegalAccessException: " + e);
					} catch (ClassNotFoundException e)
					{
						Log.e(CoreConfig.TAG_APP, TAG + "createObservers - The class '" + listenerClassName + "' is not found: " + e);
					}
				} else
				{
					if (CoreConfig.DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + "createObservers - Can not found a classname in values.");

				}
			}
		}
	}
	
	/**
	 * @param aListenerType is the type of listener the observer was registered with.
	 */
	protected INotificationObserver getObserver(int aListenerType)
	{
		// Returns null when no observer was stored for the type.
		return _observers.get(aListenerType);
	}

	private void destroyObservers()
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "destroyObservers");

		for (INotificationObserver o : _observers.values())
		{
			if (o != null)
				o.onDestroy();
		}

		// Clearing after the loop means getObserver returns null for every type once destroy has
		// run.
		_observers.clear();
	}

	@Override
	public ShareObject getShareObject()
	{
		return _observersManagerShareObject;
	}

	private void addListener(INotificationListener aListener, int aListenerType)
	{
		// The list for a type must already be in _listeners; when there is none, the call does
		// nothing and logs nothing.
		ArrayList<INotificationListener> listeners = _listeners.get(aListenerType);

		if (listeners != null)
		{
			// Locking the list keeps the contains check and the add together, so two threads
			// cannot both add the same listener.
			synchronized (listeners) {
			if (!listeners.contains(aListener))
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + "addListener - register listener '" + aListener.getClass().getName()
							+ "' on a_Type=" + aListenerType);

				listeners.add(aListener);
			} else
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + "addListener - listener '" + aListener.getClass().getName()
							+ "' already registered on a_Type=" + aListenerType);
			}
			}
		}
	}

	private void removeListener(INotificationListener aListener, int aListenerType)
	{
		// As in addListener, a type with no list is ignored; the lock keeps the contains check and
		// the remove together.
		ArrayList<INotificationListener> listeners = _listeners.get(aListenerType);

		if (listeners != null)
		{
			synchronized (listeners) {
			if (listeners.contains(aListener))
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + "removeListener - remove listener '" + aListener.getClass().getName()
							+ "' on a_Type=" + aListenerType);

				listeners.remove(aListener);
			} else
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + "removeListener - can not remove listener '"
							+ aListener.getClass().getName() + "' because it is not registered on a_Type=" + aListenerType);
			}
			}
		}
	}


}
