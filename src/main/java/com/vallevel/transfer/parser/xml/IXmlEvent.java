package com.vallevel.transfer.parser.xml;

import java.util.Map;

/**
 * Receives the elements that XmlParser reads; endElement returns true to stop the parsing.
 */
public interface IXmlEvent {

	void startElement(String tag, Map<String, String> attrs);

	boolean endElement(String tag);

	void dataElement(byte[] buf);
}
