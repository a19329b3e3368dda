package com.vallevel.transfer;

import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The host's part for the transfer stream's XmlParser: Android's SAX parser (Expat) reports each
 * line end of a text as a chunk of its own at offset 0, which XmlParser writes back as CRLF; the
 * JDK's parser that Robolectric gives reports the lines in one chunk. This factory wraps the JDK's
 * parser and reports text as Android's does. Tests set it as the
 * "javax.xml.parsers.SAXParserFactory" system property.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();
        jdk.setNamespaceAware(isNamespaceAware());
        final SAXParser parser = jdk.newSAXParser();
        return new SAXParser() {
            @Override
            public XMLReader getXMLReader() throws SAXException {
                return new XMLFilterImpl(parser.getXMLReader()) {
                    @Override
                    public void characters(char[] ch, int start, int length) throws SAXException {
                        int from = start;
                        for (int i = start; i <= start + length; i++) {
                            if (i == start + length || ch[i] == '\n') {
                                if (i > from) {
                                    super.characters(Arrays.copyOfRange(ch, from, i), 0, i - from);
                                }
                                if (i < start + length) {
                                    super.characters(new char[] {'\n'}, 0, 1);
                                }
                                from = i + 1;
                            }
                        }
                    }
                };
            }

            @Override
            @SuppressWarnings("deprecation")
            public Parser getParser() throws SAXException {
                return parser.getParser();
            }

            @Override
            public boolean isNamespaceAware() {
                return parser.isNamespaceAware();
            }

            @Override
            public boolean isValidating() {
                return parser.isValidating();
            }

            @Override
            public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
                parser.setProperty(name, value);
            }

            @Override
            public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
                return parser.getProperty(name);
            }
        };
    }

    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException {
        throw new SAXNotRecognizedException(name);
    }

    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException {
        throw new SAXNotRecognizedException(name);
    }
}
