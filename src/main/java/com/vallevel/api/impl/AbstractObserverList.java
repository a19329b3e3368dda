/*
 * Keeps an ordered list of observers without duplicates and sends a state plus a parameter map to
 * each one through the subclass's notify. While a notification is running, add and remove calls
 * are queued instead of changing the list being iterated. When the outermost notifyObservers
 * finishes, the queued adds are replayed first and the queued removes after them. _bLockRead marks
 * an ongoing notification and _bLockModify marks the replay of queued changes.
 */
package com.vallevel.api.impl;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractObserverList
{
	private static final String TAG = "AbstractObserverList - ";

	private final static boolean LOCAL_DEBUG = DefaultApiLauncher.LOCAL_DEBUG;

	/**
	 * True while notifyObservers is iterating; add and remove check it to choose between changing
	 * _observers and queueing.
	 */
	private boolean _bLockRead = false;
	/**
	 * True only while queued changes are being applied; a notifyObservers call that starts during
	 * that time also stores its arguments so they can be sent again afterwards.
	 */
	private boolean _bLockModify = false;

	private ArrayList<Object> _observers;
	/**
	 * Filled by add and remove while _bLockRead is set, and emptied after the outermost
	 * notification.
	 */
	private ArrayList<Object> _bufferedAdd;
	private ArrayList<Object> _bufferedRemove;

	public AbstractObserverList()
	{
		_observers = new ArrayList<Object>();
		_bufferedAdd = new ArrayList<Object>();
		_bufferedRemove = new ArrayList<Object>();
	}

	public boolean isEmpty()
	{
		if (_observers == null)
		{
			return false;
		}
		else
		{
			return _observers.isEmpty();
		}
	}

	public void clear()
	{
		// We clear all observers.

		if (_observers != null && _observers.isEmpty() == false)
		{
			_observers.clear();
		}

		// We clear buffers.

		if (_bufferedAdd != null && _bufferedAdd.isEmpty() == false)
		{
			_bufferedAdd.clear();
		}

		if (_bufferedRemove != null && _bufferedRemove.isEmpty() == false)
		{
			_bufferedRemove.clear();
		}
	}

	public void add(Object observer)
	{
		// Queued entries are not checked for duplicates here; the replay calls add again, which
		// drops an observer that is already present.
		if (_bLockRead)
		{
			_bufferedAdd.add(observer);
		}
		else
		{
			if (_observers != null)
			{
				// An observer equal to one already registered is ignored, so each observer is
				// notified at most once per notification.
				if (_observers.contains(observer))
				{
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + "add - listener '" + observer.getClass().getName() + "' already registered.");
				}
				else
				{
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + "add - register listener '" + observer.getClass().getName() + "'");
					_observers.add(observer);
				}
			}
		}
	}

	public void remove(Object observer)
	{
		if (_bLockRead)
		{
			_bufferedRemove.add(observer);
		}
		else
		{
			if (_observers != null)
			{
				if (_observers.contains(observer))
				{
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + "remove - remove listener '" + observer.getClass().getName() + "'");
					_observers.remove(observer);
				}
				else
				{
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + "remove - can not remove listener '" + observer.getClass().getName() + "' because it is not registered.");
				}
			}
		}
	}

	public void notifyObservers(Object state, Map<? extends Object, Object> params)
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "notifyObservers");

		// A null state notifies nobody and leaves the queues as they are until a later
		// notification.
		if (state == null)
		{
			Log.w(CoreConfig.TAG_APP, TAG + "notifyObservers - Can not notify observers because the state is null.");
		}
		else
		{
			Object futureState = null;
			Map<? extends Object, Object> futureParams = null;

			// If the observers list is locked for any modification by an ongoing notification,
			// we save the necessary data for sending a new notification after the end of the ongoing notification.

			if (_bLockModify)
			{
				futureState = state;
				futureParams = params;
			}

			// Saving the previous flag lets a nested notifyObservers call, made from inside an
			// observer, finish without releasing the lock early; only the outermost call applies
			// the queues.
			boolean bWasLocked = _bLockRead;
			try
			{
				_bLockRead = true;

				// We notify each observer.

				for (Object observer : _observers)
				{
					try
					{
						// Each observer is isolated: its exception is logged and the loop goes on
						// with the next observer.
						notify(observer, state, params);
					}
					catch (Exception e)
					{
						Log.e(CoreConfig.TAG_APP, TAG + "notifyObservers catch exception", e);
					}
				}
			}
			catch (Exception e)
			{
				Log.e(CoreConfig.TAG_APP, TAG + "notifyObservers catch exception", e);
			}
			finally
			{
				_bLockRead = bWasLocked;

				// After the outermost notification, we make the buffered modifications.
				if (!bWasLocked)
				{

				_bLockModify = true;
				// Iterates over a copy because add is called for each entry and _bufferedAdd is
				// cleared only after the loop.
				List<Object> bufferedAdd = new ArrayList<Object>(_bufferedAdd);
				bufferedAdd = Collections.unmodifiableList(bufferedAdd);
				for (Object observer : bufferedAdd)
				{
					try
					{
						add(observer);
					}
					catch (Exception e)
					{
						Log.e(CoreConfig.TAG_APP, TAG + "notifyObservers catch exception", e);
					}
				}
				_bufferedAdd.clear();

				// Removes run after adds, so an observer x that called remove(x) and then add(x)
				// during one notification ends up removed: the add finds x present and skips it,
				// then the remove drops it.
				List<Object> bufferedRemove = new ArrayList<Object>(_bufferedRemove);
				bufferedRemove = Collections.unmodifiableList(bufferedRemove);
				for (Object observer : bufferedRemove)
				{
					try
					{
						remove(observer);
					}
					catch (Exception e)
					{
						Log.e(CoreConfig.TAG_APP, TAG + "notifyObservers catch exception", e);
					}
				}
				_bufferedRemove.clear();

				// The modification of observers list is now accepted.

				_bLockModify = false;
				}

				// If a notification was requested while the list was locked for modification,
				// we send it again now.

				if (futureState != null && futureParams != null)
				{
					notifyObservers(futureState, futureParams);
				}
			}
		}
	}

	public abstract void notify(Object observer, Object state, Map<? extends Object, Object> params);
}
