package com.vallevel.sync.client.engine.parser;

import com.vallevel.sync.client.engine.engineclient.SyncException;

import java.util.Hashtable;

/**
 * Events of WbXmlParser. startElement may return a stream that receives the element's opaque
 * content; dataElement(String) returns true to stop the parsing.
 */
public interface IWbXmlEvent
{
	TOutputStream startElement(int page, boolean extension, int token, Hashtable<Integer, WbXmlParser.Attribute> attributes);

	void endElement(int page, int token) throws SyncException;

	boolean dataElement(String data);

	void dataElement(byte[] data);

	void dataElement(byte[] data, int size);
}
