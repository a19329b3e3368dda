/*
 * Defines a provider contract whose methods return the data for each kind of request, rather than
 * receiving results as the IClientRequestCallback subtypes do. Most methods take a string map of
 * headers. getFeedbackScore takes no arguments, and getChunkedItem takes a ChunkedRequest instead.
 * Results are objects, arrays, a boolean, or InputStreams for the caller to read. message,
 * inventoryFilterReceived, unAuthorizedAccess and ping return nothing and only deliver an event
 * with its headers.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.CapabilitiesMatrix;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.InventoryItems;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.StorageSpace;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.DeviceInfo;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.server.ChunkedRequest;
import com.minonia.p2p.handlers.server.ChunkedResponse;

import java.io.InputStream;
import java.util.Map;

public interface IServerCallback {
	void message(Status status, Map<String, String> headers);
	Settings getSettings(Map<String, String> headers);
	Item getItem(String identify, Map<String, String> headers);
	FeedbackScore getFeedbackScore();
	String generatePin(int pinLength, Map<String, String> headers);
	InputStream getVCards(int depth, int count, Map<String, String> headers);
	/**
	 * There are two getMessages overloads: this one selects by a days string, and the next selects
	 * by limit, count and a parent string.
	 */
	InputStream getMessages(String days, Map<String, String> headers);
	InputStream getMessages(int limit, int count, String parent, Map<String, String> headers);
	InputStream getMessagesAttachments(Map<String, String> headers);
	Contact[] getContacts(Map<String, String> headers);
	InputStream getCalls(int limit, Map<String, String> headers);
	/**
	 * Returns a GetContactsInfo that bundles a count, an inaccessible count and a file string,
	 * rather than a stream.
	 */
	GetContactsInfo getContactsCards(Map<String, String> headers);
	/**
	 * Besides the headers, it takes a preview flag, an int num, and a second string map named
	 * multiItemProviders.
	 */
	IGetItemCollectionResult getItems(boolean preview, int num, Map<String, String> headers, Map<String, String> multiItemProviders);
	InputStream getAggregatedContacts(Map<String, String> headers);
	ChunkedResponse getChunkedItem(ChunkedRequest req);
	RawContentResult getRawContent(String item, Map<String, String> headers);
	IRawStreamResponse getRawStream(Map<String, String> headers);
	InputStream getApplicationShortcuts(Map<String, String> headers);
	boolean getGlobalStatus(Map<String, String> headers);
	DataCollection getDataCollection(Map<String, String> headers);
    CapabilitiesMatrix getCapabilitiesMatrix(Map<String, String> headers);
	DeviceInfo getDeviceInfo(Map<String, String> headers);
	StorageSpace getStorageSpace(Map<String, String> headers);
	SourceInfo getSourceInfo(Map<String, String> headers);
	void inventoryFilterReceived(InventoryItems inventory, Map<String, String> headers);
	void unAuthorizedAccess(Object id, Map<String, String> headers);
	/**
	 * This is the only method that receives an int sessionId alongside the headers.
	 */
	void 		    ping(Map<String, String> headers, int sessionId);
    Content         getItemThumb(String identify, Map<String, String> headers);

    /**
     * Nested result type for getRawStream that exposes only the InputStream to read.
     */
    public static interface IRawStreamResponse {
		public InputStream getInputStream();
	}
}
