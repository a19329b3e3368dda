/*
 * Adapts IImplementation to the Countly library, buffering events in a deque until a successful
 * initialise. Once initialise succeeds, the buffer is drained through addEvent into the live path.
 * initialise accepts only a CountlyConfiguration, and destroy clears the initialised flag so later
 * events are buffered again. initialise, addEvent and destroy are synchronized on the instance,
 * and the buffer is also locked on itself while it is read or changed.
 */
package com.minonia.android.instrumentation.countly;

import com.minonia.android.instrumentation.IConfiguration;
import com.minonia.android.instrumentation.IImplementation;
import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

import ly.count.android.api.Countly;

public class CountlyImplementation implements IImplementation {

	static final String  TAG = "CountlyImplementation";
	
	/**
	 * Limits how many events are buffered while not yet initialised.
	 */
	static final int EVENT_UPPER_LIMIT = 512;
	
	Deque<IEvent> events = new ArrayDeque<IEvent> ();

	CountlyConfiguration configuration;
	boolean forceSendEvents;
	Log logging;
	boolean initialised;
	
	@Override
	public synchronized void initialise(IConfiguration configuration, Log logging) {
		this.logging = logging;
		logging.d(TAG, "CountlyImplementation.initialise");
		
		if (configuration instanceof CountlyConfiguration) {
			this.configuration = (CountlyConfiguration) configuration;
			initialise();
		}
		else {
			throw new IllegalArgumentException("only a CountlyConfiguration object can be passed");
		}
	}
	
	@Override
	public synchronized boolean addEvent(IEvent event) {
		boolean returnCode = false;
		if( event != null ) {
			logging.d( TAG, "CountlyImplementation.addEvent : "+ event.toString() );
			if (!initialised) {
				// We're not initialised
				synchronized(events) {
					// The size check runs before the push, so up to 513 events can be buffered;
					// beyond that, events are dropped and false is returned.
					if (events.size() <= EVENT_UPPER_LIMIT) {
						// We can add to the buffer
						events.push(event);
						returnCode = true;
					}
				}
			}
			else if ( event.getTable() != null ) {
				Countly.a().a( event.getTable(), event.getValues(), 1);
				returnCode = true;
			}
			else {
				logging.d(TAG, "CountlyImplementation.addEvent event parameter" );
			}
		}
		else {
			logging.d(TAG, "CountlyImplementation.addEvent invalid parameter" );
		}
		
		return returnCode;
	}
	
	@Override
	public synchronized void destroy() {
		logging.d(TAG, "CountlyImplementation.destroy" );
		if (initialised) {
			Countly.a().e();	
			Countly.a().b();
			initialised = false;
		}
	}

	@Override
	public Object getUnderlyingProvider() {
		return Countly.a();
	}
	
	@Override
	public void setForceSendEvents(boolean forceSendEvents) {
		this.forceSendEvents = forceSendEvents;
	}

	private void initialise() {
		// After a successful setup, repeat calls do nothing here, though the public initialise has
		// already replaced the stored configuration.
		if (!initialised)
			try {
				Countly.a().a(configuration.getContext(), configuration.getServer(), configuration.getAppId());
				Countly.a().c();

				// Set only after both library calls return and before the drain, so drained events
				// take the live branch of addEvent instead of being buffered again; on an
				// exception the flag stays false and buffered events are kept.
				initialised = true;
				addEvents();
			}
			catch(Exception ex) {
				logging.e( TAG, "CountlyImplementation.initialise", ex );
			}
		}
	
	private void addEvents() {
		synchronized(events) {
			while(!events.isEmpty()) {
				addEvent(events.pop());
			}
		}
	}
	
}
