/*
 * Fetches many items from a peer at once, running one GetItem per item and reporting each outcome,
 * tagged with its item, to one multi-item callback. The constructor used picks the mode: a list
 * starts one thread per item, a stack is drained by a bounded set of threads, and a thread count
 * alone makes workers pull items from the callback. Each worker runs GetItem on its own thread and
 * waits for it, so run returns as soon as threads are started, not when downloads finish. All
 * GetItem requests use the same status, timeout and encryption.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IGetMultipleItemsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class GetMultipleItems extends CallbackRequestHandler {
	final List<Item> items;
	final IGetMultipleItemsCallback callback;

	/**
	 * Shared by all stack workers; every empty check and pop happens while holding its lock, so
	 * two threads never take the same item.
	 */
	final Stack<Item> itemStack;
	/**
	 * Zero in the list constructor, where no thread limit applies.
	 */
	final int maxThreads;

	private final Status status;

	public GetMultipleItems(final ILogging logging, final IConfiguration config, final IPeer server, final String myToken, final Status status,
			final Encryption encryption, final int timeOut, final List<Item> items, final IGetMultipleItemsCallback callback) {
		super(logging, config, server, myToken, encryption, timeOut);
		this.items = items;
		this.callback = callback;
		this.status = status;

		this.itemStack = null;
		this.maxThreads = 0;
	}

	public GetMultipleItems(final ILogging logging, final IConfiguration config, final IPeer server, final String myToken, final Status status,
			final Encryption encryption, final int timeOut, final Stack<Item> itemStack, final int maxThreads,
			final IGetMultipleItemsCallback callback) {
		super(logging, config, server, myToken, encryption, timeOut);

		this.items = null;
		this.callback = callback;
		this.status = status;

		this.itemStack = itemStack;
		this.maxThreads = maxThreads;
	}

	public GetMultipleItems(final ILogging logging, final IConfiguration config, final IPeer server, final String myToken, final Status status,
			final Encryption encryption, final int timeOut, final int threadCount, final IGetMultipleItemsCallback callback) {
		super(logging, config, server, myToken, encryption, timeOut);

		this.items = null;
		this.callback = callback;
		this.status = status;

		this.itemStack = null;
		this.maxThreads = threadCount;
	}

	/**
	 * Used by every worker thread and every GetItem callback; the lock on this handler only covers
	 * reading the field, not the calls made on the callback.
	 */
	synchronized IGetMultipleItemsCallback getCallback() {
		return this.callback;
	}

	@Override
	protected void run() {
		if (this.items != null) {
			// one thread per item
			this.runList();
		} else if (this.itemStack != null) {
			// a bounded number of threads sharing the item stack
			this.runStack();
		} else {
			this.runCallback();
		}
	}

	void runList() {
		for (Item item : this.items) {
			new Thread(getItem(item)).start();
		}
	}

	void runCallback() {
		// Start a fixed number of threads; each keeps asking the callback for its next
		// item until none is left or the transfer is cancelled.
		for (int i = 0; i < this.maxThreads; i++) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// getNextItem is called from several threads at once; a worker stops at the
					// first null or once isCancelled is true, checked before each item, so an item
					// already started runs to completion.
					for (Item nextItem = getCallback().getNextItem(); nextItem != null && !getCallback().isCancelled(); nextItem = getCallback().getNextItem()) {
						createGetItem(nextItem).run();
					}
				}
			}).start();
		}
	}

	void runStack() {

		// number of threads to start
		int tcount = (this.maxThreads > this.itemStack.size()) ? this.itemStack.size() : this.maxThreads;
		// The thread count is the smaller of maxThreads and the stack size, e.g. 4 threads for 10
		// items but 2 threads for 2 items, so no thread starts with nothing to pop; an empty stack
		// starts none.
		for (int i = 0; i < tcount; i++) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Item item;
					synchronized (GetMultipleItems.this.itemStack) {
						item = (GetMultipleItems.this.itemStack.empty()) ? null : GetMultipleItems.this.itemStack.pop();
					}
					while (item != null && !getCallback().isCancelled()) {
						createGetItem(item).run();
						synchronized (GetMultipleItems.this.itemStack) {
							item = (GetMultipleItems.this.itemStack.empty()) ? null : GetMultipleItems.this.itemStack.pop();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Wraps one item in a GetItem whose callback forwards success, error and unauthorized to the
	 * shared callback with the item attached; the response headers given to success are dropped.
	 */
	GetItem createGetItem(final Item item) {
		return new GetItem(this.logging, this.configuration, this.server, this.token, this.status, this.encryption, this.timeOut, item,
				new IGetItemCallback() {

					@Override
					public void success(InputStream result, Map<String, List<String>> headers) {
						getCallback().success(item, result);

					}

					@Override
					public void error(P2PException e) {
						getCallback().error(item, e);
					}

					@Override
					public void onUnauthorized() {
						getCallback().unAuthorized(item);
					}
				});
	}

	/**
	 * runList uses this so each item gets its own thread.
	 */
	Runnable getItem(final Item item) {
		return new Runnable() {

			@Override
			public void run() {
				createGetItem(item).run();
			}
		};
	}

}
