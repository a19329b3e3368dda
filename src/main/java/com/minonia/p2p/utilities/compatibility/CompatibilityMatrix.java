/*
 * Parses an XML compatibility configuration from a stream into a Features object, using one
 * DocumentBuilderFactory shared by all instances and created on first use. features stays null
 * until initialise succeeds.
 */
package com.minonia.p2p.utilities.compatibility;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CompatibilityMatrix {
	Features features;
	static DocumentBuilderFactory factory;

	static DocumentBuilderFactory getDocumentBuilderFactory() {
		if (factory == null) {
			factory = DocumentBuilderFactory.newInstance(); 	
		}
		return factory;
	}
	
	public void initialise(InputStream config) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory dbf = getDocumentBuilderFactory();
		// These settings change the shared factory, so they carry over to every later builder.
		dbf.setValidating(false);
		dbf.setNamespaceAware(false);
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
			// parser does not support these features
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(config);
		features = new Features(doc);

	}
}
