/*
 * Streams XML through a SAX reader and forwards each element to an IXmlEvent listener.
 * startElement passes the local name and its attributes as a map, while character data is buffered
 * as UTF-8 bytes and handed over through dataElement just before endElement is reported. The same
 * reader and buffer serve every parse call. Failures are wrapped in XmlParserException with a type
 * code, and a listener can end parsing early by returning true from its endElement.
 */
package com.vallevel.transfer.parser.xml;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlParser implements ContentHandler {

	private static final boolean LOCAL_DEBUG = false;

	private XMLReader _xmlReader;
	private IXmlEvent _xmlEvent;
	/**
	 * Text bytes collected since the last start or end tag; created by the first characters call
	 * and emptied after each delivery or start tag.
	 */
	private ByteArrayOutputStream _xmlContent;

	public XmlParser(IXmlEvent xmlEvent) {

		// Init the SAX parser
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The callbacks read local names, which only a namespace-aware parser fills.
			factory.setNamespaceAware(true);
			_xmlReader = factory.newSAXParser().getXMLReader();
		} catch (Exception e) {
			Log.e(CoreConfig.TAG_APP, "SYNC - BXmlParser: exception", e);
		}

		// Sets the parser handlers
		_xmlReader.setContentHandler(this);

		_xmlEvent = xmlEvent;
	}

	public void setXmlEvent(IXmlEvent xmlEvent){
		_xmlEvent = xmlEvent;
	}

	// ///////////////////////////////////////
	// Parse methods
	// ///////////////////////////////////////

	public void parseFile(String fileName) throws XmlParserException {
		FileReader fileReader;
		try {
			fileReader = new FileReader(fileName);

		} catch (FileNotFoundException e) {
			throw new XmlParserException(XmlParserException.FILE_NOT_FOUND, e);
		}

		// The reader is closed in finally whether parsing succeeds or fails; a missing file is
		// reported as FILE_NOT_FOUND before any parsing starts.
		try {
			_xmlReader.parse(new InputSource(fileReader));
		} catch (IOException e) {
			throw new XmlParserException(XmlParserException.PARSING_ERROR, e);
		} catch (SAXException e) {
			throw new XmlParserException(XmlParserException.PARSING_ERROR, e);
		} finally {
			try {
				fileReader.close();
			} catch (IOException e) {
				Log.e(CoreConfig.TAG_APP, "SYNC", e);
			}
		}
	}

	public void parseBuffer(byte[] buffer) throws XmlParserException {

		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

		try {
			_xmlReader.parse(new InputSource(bais));
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, e);
		} catch (SAXException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, e);
		}
	}

	public void parseStream(InputStream inputStream) throws XmlParserException {

		try {
			// The stop signal from endElement is caught ahead of the general SAXException branch,
			// so it maps to PARSING_STOPPED without logging instead of PARSING_ERROR.
			_xmlReader.parse(new InputSource(inputStream));
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, e);
		} catch (SAXStopParsing e) { // User stops SAX
			throw new XmlParserException(XmlParserException.PARSING_STOPPED, e);
		} catch (SAXException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
			throw new XmlParserException(XmlParserException.PARSING_ERROR, e);
		}
	}

	// ///////////////////////////////////////
	// Content handler methods
	// ///////////////////////////////////////

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node across several calls, so chunks are appended to one buffer
		// until the next tag.
		if (null == _xmlContent) {
			_xmlContent = new ByteArrayOutputStream();
		}

		try{
			int i = start;
			byte[] strToAppend;
			
			// Leading line feeds following a carriage return are written as CRLF
			if (i > 0 && ch[i] == '\n'  && ch[i-1] == '\r'){
				while(length > 0 && ch[i] =='\n'){
					_xmlContent.write("\r\n".getBytes("UTF8"));
					i++;
					length--;
				}
			}
			
			// Leading line feeds at the start of the buffer are written as CRLF
			else if (i == 0 && ch[i] == '\n') {
				// Only the leading run of line feeds is converted: for a chunk "\n\nab" at start 0
				// this writes "\r\n\r\n" and then the bytes of "ab", while a line feed later in
				// the chunk stays a single byte.
				while(length > 0 && ch[i] =='\n'){
					_xmlContent.write("\r\n".getBytes("UTF8"));
					i++;
					length--;
				}
			}
						
			if(length > 0){
				// The remaining chars are encoded as UTF-8.
				strToAppend = new String(ch, i, length).getBytes("UTF8");

				_xmlContent.write(strToAppend);
			}
								
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}

	@Override
	public void endDocument() {}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXStopParsing {
		// Sends the data
		if (null != _xmlContent && 0 < _xmlContent.size()) {
			// The text is sent before the end callback so the listener can attach it to the
			// element being closed. The reset keeps it from being sent again with the parent, so
			// text after a child's end tag goes out with the parent's end tag.
			_xmlEvent.dataElement(_xmlContent.toByteArray());
			_xmlContent.reset();
		}

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, "SYNC - </" + localName + ">");
		}

		// A true result ends parsing by throwing SAXStopParsing, which only parseStream reports as
		// PARSING_STOPPED.
		if (_xmlEvent.endElement(localName)) {
			throw new SAXStopParsing();
		}
	}

	@Override
	public void endPrefixMapping(String prefix) {}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {}

	@Override
	public void processingInstruction(String target, String data) {}

	@Override
	public void setDocumentLocator(Locator locator) {}

	@Override
	public void skippedEntity(String name) {}

	@Override
	public void startDocument() {}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Puts the attributes in a map
		HashMap<String, String> map = new HashMap<String, String>(attributes.getLength());
		// Keys are local names, so two attributes sharing a local name in different namespaces
		// keep only the later value.
		for (int i = 0; i < attributes.getLength(); ++i) {
			map.put(attributes.getLocalName(i), attributes.getValue(i));
		}

		// Discards text collected before this start tag, so in mixed content the text preceding a
		// child element never reaches the listener.
		if (null != _xmlContent) {
			_xmlContent.reset();
		}

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, "SYNC - <" + localName + ">");
		}

		// Sends the element and its attributes
		_xmlEvent.startElement(localName, map);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {}

}
