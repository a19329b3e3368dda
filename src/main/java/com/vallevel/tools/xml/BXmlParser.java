/*
 * Turns a SAX parse into calls on an IXmlEvent. The constructor builds a namespace-aware XMLReader
 * with external entities switched off and registers itself as that reader's content handler.
 * parseFile, parseBuffer and parseStream each feed one source to the reader and wrap IO and SAX
 * failures in XmlParserException. During the parse, characters gathers text in a shared buffer,
 * startElement clears that buffer and passes the local name and an attribute map, and endElement
 * delivers any gathered text through dataElement before it reports the end tag.
 */
package com.vallevel.tools.xml;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BXmlParser implements ContentHandler {
	/**
	 * The && false makes this false whatever CoreConfig.DEBUG is, so the guarded Log.d calls do
	 * not run.
	 */
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	private IXmlEvent _xmlEvent;
	private XMLReader _xmlReader;
	/**
	 * Created on the first characters call and shared by the callbacks; it is emptied at each
	 * start tag and after each delivery in endElement.
	 */
	private StringBuffer _xmlContent;

	public BXmlParser(IXmlEvent xmlEvent) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The callbacks read local names, which only a namespace-aware parser fills.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			_xmlReader = parser.getXMLReader();
			try {
				// Do not resolve external entities
				_xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				_xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException se) {
				// The reader does not support these features
			}
		} catch (Exception e) {
			// Creation failures are logged and not rethrown, so construction goes on to the
			// handler registration below.
			Log.e(CoreConfig.TAG_APP, "SYNC - BXmlParser: exception", e);
		}

		// Every parse method reuses this one reader, and the callbacks share _xmlContent, so
		// parses on the same instance must not overlap.
		_xmlReader.setContentHandler(this);
		_xmlEvent = xmlEvent;
	}

	/**
	 * Lets one parser send later parses to a different receiver; call it between parses, not
	 * during one.
	 */
	public void setXmlEvent(IXmlEvent xmlEvent) {
		_xmlEvent = xmlEvent;
	}

	/**
	 * A missing file becomes FILE_NOT_FOUND and IO or SAX errors become PARSING_ERROR. The reader
	 * is closed in finally, and a failure to close is only logged.
	 */
	public void parseFile(String fileName) throws XmlParserException {
		FileReader reader;
		try {
			reader = new FileReader(fileName);
		} catch (FileNotFoundException fe) {
			throw new XmlParserException(XmlParserException.FILE_NOT_FOUND, fe);
		}

		try {
			_xmlReader.parse(new InputSource(reader));
		} catch (IOException ex) {
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		} catch (SAXException se) {
			throw new XmlParserException(XmlParserException.PARSING_ERROR, se);
		} finally {
			try {
				reader.close();
			} catch (IOException ex) {
				Log.e(CoreConfig.TAG_APP, "SYNC", ex);
			}
		}
	}

	/**
	 * The bytes go in as a byte stream, so the parser works out the encoding from the data itself.
	 * Errors are logged and then rethrown as PARSING_ERROR.
	 */
	public void parseBuffer(byte[] buffer) throws XmlParserException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
		try {
			_xmlReader.parse(new InputSource(stream));
		} catch (IOException ex) {
			Log.e(CoreConfig.TAG_APP, "SYNC", ex);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		} catch (SAXException se) {
			Log.e(CoreConfig.TAG_APP, "SYNC", se);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, se);
		}
	}

	/**
	 * The stream is not closed here, so the caller keeps ownership of it.
	 */
	public void parseStream(InputStream stream) throws XmlParserException {
		try {
			_xmlReader.parse(new InputSource(stream));
		} catch (IOException ex) {
			Log.e(CoreConfig.TAG_APP, "SYNC", ex);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, ex);
		} catch (SAXException se) {
			Log.e(CoreConfig.TAG_APP, "SYNC", se);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, se);
		}
	}

	@Override
	public void characters(char[] ch, int start, int chLength) {
		if (_xmlContent == null) {
			_xmlContent = new StringBuffer();
		}

		// This runs only when the parser's array still holds '\r' just before the reported chunk.
		// In that case each leading '\n' becomes "\r\n". Example: ch = {'\r','\n','\n','a'}, start
		// 1, length 3 appends "\r\n\r\n" and then "a".
		if (start > 0 && ch[start] == '\n' && ch[start - 1] == '\r') {
			while (chLength > 0 && ch[start] == '\n') {
				// Preserve cr lf sequence in the XML file
				// otherwise it is replaced by \n in SAX
				_xmlContent.append("\r\n");
				start++;
				chLength--;
			}
		}

		if (chLength > 0) {
			_xmlContent.append(ch, start, chLength);
		}
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		// Empty text produces no dataElement call. Non-empty text arrives before endElement and is
		// then cleared so it does not carry over to the next element.
		if (_xmlContent != null && _xmlContent.length() > 0) {
			String data = _xmlContent.toString();

			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - data = " + data);

			_xmlEvent.dataElement(data);
			_xmlContent.delete(0, _xmlContent.length());
		}

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - </" + localName + ">");
		_xmlEvent.endElement(localName);
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
	}

	@Override
	public void processingInstruction(String target, String data) {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) {
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) {
		// Keyed by local name, so two attributes that share a local name across namespaces keep
		// only the later value.
		HashMap<String, String> mapattributes = new HashMap<String, String>(atts.getLength());
		for (int i = 0; i < atts.getLength(); i++) {
			mapattributes.put(atts.getLocalName(i), atts.getValue(i));
		}

		// Drops text gathered since the last end tag, for example whitespace between sibling
		// elements.
		if (_xmlContent != null) {
			// ensure that the content is reset
			_xmlContent.delete(0, _xmlContent.length());
		}

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - <" + localName + ">");
		_xmlEvent.startElement(localName, mapattributes);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}
}
