package com.vallevel.transfer.parser.xml;

import org.xml.sax.SAXException;

/**
 * Thrown from the SAX handler when the listener asks to stop the parsing.
 */
public class SAXStopParsing extends SAXException {

	private static final long serialVersionUID = 1L;

	public SAXStopParsing() {
		super("parsing stopped");
	}
}
