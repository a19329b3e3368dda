package com.vallevel.tools.xml;

import java.util.Map;

/**
 * Receives the elements that BXmlParser reads: start with attributes, text, end.
 */
public interface IXmlEvent
{
	void startElement(String tagname, Map<String, String> attributes);

	void endElement(String tagname);

	void dataElement(String value);
}
