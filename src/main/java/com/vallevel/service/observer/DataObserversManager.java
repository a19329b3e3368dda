package com.vallevel.service.observer;

import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Class DataObserversManager that listens for content changes events and informs the registered listeners.
 */
public class DataObserversManager extends BAbstractObserversManager {

	/** The Constant TAG. */
	private static final String TAG = "DataObserversManager - ";

	/** The Constant LOCAL_DEBUG. */
	protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;

	/**
	 * Ordinals key both the listener lists and the observers, so reordering the constants changes
	 * those keys.
	 */
	public enum NotificationContentChanged {
		CONTACT,
		EVENT,
		SMS,
		CALLLOG,
		MEDIA,
		SYNC_ACCOUNT,
		MMS
	}

	public static final String OBSERVERS_SHARE_OBJECT = "DataObserversManagerShareObject";

	/**
	 * The Interface IContentChangedNotificationListener.
	 */
	public interface IContentChangedNotificationListener extends INotificationListener {

		/**
		 * Content changed notification.
		 * 
		 * @param a_contentChanged
		 *            the content that has changed
		 * @param a_uri
		 *            Uri of the notification
		 * @param a_extras
		 *            the extras of the notification
		 */
		public void onContentChangedNotification(NotificationContentChanged a_contentChanged, Uri a_uri, Object a_extras);
	}

	/**
	 * Public handle that clients use to subscribe per content type; subscribing also switches the
	 * matching observer on or off.
	 */
	public class DataObserversManagerShareObject extends BObserversManagerShareObject {

		public DataObserversManagerShareObject(String a_key, Object a_owner) {
			super(a_key, a_owner);
		}

		/**
		 * Register an {@link INotificationListener} to be informed of the Data changes.
		 * 
		 * @param aType
		 *            The type of change to listen
		 * @param a_listener
		 *            The listener to inform on changes
		 */
		public void registerListener(NotificationContentChanged aType, INotificationListener a_listener) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "registerListener");
			// The listener is stored before the observer is enabled, so the first change it
			// reports can reach this listener.
			super.registerListener(aType.ordinal(), a_listener);
			INotificationObserver contentObserver = DataObserversManager.this.getObserver(aType.ordinal());
			if (contentObserver != null)

				contentObserver.enable(true);
			else {
				if (CoreConfig.DEBUG)
					Log.w(CoreConfig.TAG_APP, TAG + "registerListener contentObserver NULL");
			}
		}

		/**
		 * Unregister an {@link INotificationListener} from being informed of the Data changes.
		 * 
		 * @param aType
		 *            The type of change to listen
		 * @param a_listener
		 *            The listener to unregister
		 */
		public void unregisterListener(NotificationContentChanged aType, INotificationListener a_listener) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "unregisterListener");
			// The observer is disabled even if other listeners for this type remain registered.
			super.unregisterListener(aType.ordinal(), a_listener);
			INotificationObserver contentObserver = DataObserversManager.this.getObserver(aType.ordinal());
			if (contentObserver != null)
				contentObserver.enable(false);
			else {
				if (CoreConfig.DEBUG)
					Log.w(CoreConfig.TAG_APP, TAG + "unregisterListener contentObserver NULL");
			}
		}
	}

	@Override
	public void onCreate(IServiceManager a_parent, ServiceParserConfig.TServiceParameters a_parameters, Map<String, ShareObject> a_properties) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");
		super.onCreate(a_parent, a_parameters, a_properties);
		// Must follow super.onCreate; this replaces whatever share object the base class set.
		_observersManagerShareObject = new DataObserversManagerShareObject(OBSERVERS_SHARE_OBJECT, this);
		// Fills a list for every enum value, so lookups by ordinal in onContentChangedNotification
		// find a list for every type.
		createListenersList();
	}

	@Override
	public boolean backGroundRequired() {
		// True while any observer is registered, which keeps the service running to receive
		// changes.
		boolean bBackGroundRequired = false;
		if (_observers != null) {
			for (INotificationObserver contentObserver : _observers.values()) {
				if (contentObserver != null) {
					if (contentObserver.isEnabled()) {
						bBackGroundRequired = true;
						break;
					}
				}
			}
		}
		if (bBackGroundRequired) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "backGroundRequired " + bBackGroundRequired);
		}

		return bBackGroundRequired;
	}

	/**
	 * Create one listener list for each type of content change
	 */
	private void createListenersList() {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "createListenersList");

		_listeners = new ConcurrentHashMap<Integer, ArrayList<INotificationListener>>();
		for (NotificationContentChanged aType : NotificationContentChanged.values()) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "createListenersList" + " - Create list of listeners for contentChanged=" + aType.toString());
			_listeners.put(aType.ordinal(), new ArrayList<INotificationListener>());
		}
	}

	/**
	 * On new data notification.
	 * 
	 * @param a_contentChanged
	 *            the content that has changed
	 * @param a_uri
	 *            Uri of the notification
	 * @param a_extras
	 *            the extras of the notification
	 */
	public void onContentChangedNotification(NotificationContentChanged a_contentChanged, Uri a_uri, Object a_extras) {

		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onContentChangedNotification - a_Type=" + a_contentChanged);

		if (a_contentChanged != null) {

			ArrayList<INotificationListener> listeners = _listeners.get(a_contentChanged.ordinal());

			if (listeners != null) {
				// Every listener is cast to IContentChangedNotificationListener; one registered
				// with another type throws ClassCastException.
				for (INotificationListener listener : listeners) {
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + "onContentChangedNotification" + " - Send notification to listener "
								+ listener.getClass().getName());
					((IContentChangedNotificationListener) listener).onContentChangedNotification(a_contentChanged, a_uri, a_extras);
				}
			}
		} else {
			Log.e(CoreConfig.TAG_APP, TAG + "onContentChangedNotification - INVALID type");
		}
	}
}
