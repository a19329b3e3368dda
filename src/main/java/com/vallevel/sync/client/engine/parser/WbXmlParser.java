/*
 * Decodes a WBXML byte input into start, end and data events sent to an IWbXmlEvent. parseBuffer
 * or parseStream resets the size and position, then parse reads the header and string table and
 * picks the starting code page. process then loops over getNextToken, which yields tags (built by
 * getNextTag on a shared tag stack), strings or opaque data. When startElement returns an output
 * stream, opaque data is copied into it rather than returned. An opaque value longer than the
 * bytes left is cut short and its full length kept in _sizeData, so resume(byte[]) can deliver the
 * rest.
 */
package com.vallevel.sync.client.engine.parser;

import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

public class WbXmlParser {
	private static final boolean LOCAL_DEBUG = false;
	
	private static final String TAG = "WbXmlParser - SYNC - ";

	public static class WbXmlVersions {
		public static final int VERSION11 = 0x01;
	}

	// Constantes
	public static final byte SWITCH_PAGE = 0x00;
	public static final byte END = 0x01;
	public static final byte ENTITY = 0x02;
	public static final byte STR_I = 0x03;
	public static final byte LITERAL = 0x04;
	public static final byte EXT_I_0 = 0x40;
	public static final byte EXT_I_1 = 0x41;
	public static final byte EXT_I_2 = 0x42;
	public static final byte EXT_T_0 = (byte) 0x80;
	public static final byte EXT_T_1 = (byte) 0x81;
	public static final byte EXT_T_2 = (byte) 0x82;
	public static final byte STR_T = (byte) 0x83;
	public static final byte EXT_0 = (byte) 0xC0;
	public static final byte EXT_1 = (byte) 0xC1;
	public static final byte EXT_2 = (byte) 0xC2;
	public static final byte OPAQUE = (byte) 0xC3;

	public static final byte UNKNOWN_PUBLIC_IDENTIFIER = 0x01;
	public static final byte TERM_STR = 0x00;

	public static class Attribute {
		public String key;
		public Integer id;
		public String value;
	}

	/**
	 * Pairs a code page with the tag-stack depth at which it became active; getNextTag compares
	 * that depth to mark the first content tag opened under the switch.
	 */
	private static class Extension {
		public int codePage;
		public int depth;

		public Extension() {
			codePage = 0;
			depth = 0;
		}

		public Extension(int codePage, int depth) {
			this.codePage = codePage;
			this.depth = depth;
		}
	}

	private static class Tag {
		public int codePage;
		public int tagId;
		public boolean hasAttributes;
		public boolean hasContent;
		public boolean closed;
		public boolean extensionRoot;
		public boolean extensionSwitched;
		public Hashtable<Integer, Attribute> attributes;

		public Tag() {
			attributes = new Hashtable<Integer, Attribute>();
		}
	}

	protected int _charset;
	protected IWbXmlEvent _wbxmlEvent;
	protected TWbXmlExtension _wbxmlExtension;

	protected byte _version;
	protected int _publicIdentifier;
	protected int _publicIdentifierIndex;
	protected Stack<Extension> _stackExtension;
	protected Extension _currentExtension;
	protected Tag _currentTag;
	protected Stack<Tag> _stackTag;
	protected InputStream _dataInput;
	protected int _size;
	/**
	 * Full length of an opaque value that did not fit in the current input, or -1 when it fit.
	 */
	protected int _sizeData;
	/**
	 * Counts the bytes consumed from the current input, and is compared with _size to clamp opaque
	 * reads.
	 */
	protected int _pos;

	protected SparseArray<String> _stringTable;
	/**
	 * Set from each startElement return; when non-null, opaque data is streamed into it and
	 * getBytes returns null.
	 */
	protected TOutputStream _outputStream;

	public WbXmlParser(IWbXmlEvent wbxmlEvent, TWbXmlExtension wbxmlExtension) {
		_wbxmlEvent = wbxmlEvent;
		_stringTable = new SparseArray<String>();
		_stackTag = new Stack<Tag>();
		_stackExtension = new Stack<Extension>();
		_currentExtension = new Extension();
		_wbxmlExtension = wbxmlExtension;
	}

	public void setWbXmlEvent(IWbXmlEvent wbXmlEvent) {
		_wbxmlEvent = wbXmlEvent;
	}

	static class Token {
		public int type;
		public Tag tag;
		public String text;
		public byte[] data;
	}

	/**
	 * For END, pops the latest tag with content and marks it closed. Otherwise the token's low 6
	 * bits give the tag id, bit 0x80 means attributes follow, and bit 0x40 means content follows.
	 * For example, 0x45 gives id 5 with content and no attributes.
	 */
	private Tag getNextTag(byte token) throws IOException {
		Tag tag;
		if (token == END) {
			// Remove the current tag from the stack
			tag = _stackTag.pop();
			tag.closed = true;
		} else {
			tag = new Tag();
			tag.codePage = _currentExtension.codePage;
			tag.tagId = (token & 0x3f);
			if ((token & 0x80) != 0) {
				tag.hasAttributes = true;
			}
			if ((token & 0x40) != 0) {
				// Current content relevant, push it onto the stack
				if (_currentExtension.depth == _stackTag.size()) {
					tag.extensionRoot = true;
				}

				tag.hasContent = true;
				_stackTag.push(tag);
			}

			if (tag.hasAttributes) {
				token = getByte();
				while (token != END) {
					// The new attribute code page byte is read and discarded.
					while (token == SWITCH_PAGE) {
						// Switch code page for attribute
						getByte();
						token = getByte();
					}

					// Processing one attribute
					Attribute attr = new Attribute();
					// TODO: Do we have to consider here the current code page
					// also ?
					if (token == LITERAL) {
						// IE: token is a literal
						attr.key = _stringTable.get(getInteger());
					} else {
						// IE: token is an index
						attr.id = (int) token;
					}

					token = getByte();

					// Consumes value tokens until one outside this set appears; that token is
					// either END or the start of the next attribute.
					while (token > 0x80 || token == TERM_STR || token == ENTITY
							|| token == STR_I || token == STR_T
							|| (token >= EXT_I_0 && token <= EXT_I_2)
							|| (token >= EXT_T_0 && token <= EXT_T_2)) {
						// IE: we have a series of token in the attribute value
						switch (token) {
						case SWITCH_PAGE:
							// Switch code page for attribute value
							getByte();
							break;
						case ENTITY:
							getInteger();
							break;
						case STR_I:
							attr.value = getString();
							break;
						case EXT_I_0:
						case EXT_I_1:
						case EXT_I_2:
						case EXT_T_0:
						case EXT_T_1:
						case EXT_T_2:
						case STR_T:
						case EXT_0:
						case EXT_1:
						case EXT_2:
						case OPAQUE:
							// Not handled, token ignored
							break;
						default:
							if ((token & 0x7f) == LITERAL) {
								// Literal: skip the string table index
								getInteger();
							}
							break;
						}

						token = getByte();
					}

					// Insert the attribute/value into the attribute table
					if (attr.id != null) {
						tag.attributes.put(attr.id, attr);
					}
				}
			}
		}

		return tag;
	}

	/**
	 * Turns end of input into an IOException, so callers never see -1.
	 */
	private byte getByte() throws IOException {
		_pos++;
		int b = _dataInput.read();
		if (b < 0) {
			throw new IOException("Invalid data received in wbxml.");
		}
		return (byte) b;
	}

	/**
	 * Builds a multi-byte integer of 7 bits per byte, where a set high bit means another byte
	 * follows. For example, bytes 0x81 0x20 give (1 << 7) | 0x20 = 160.
	 */
	private int getInteger() throws IOException {
		int value = 0;
		byte oct;

		do {
			oct = getByte();
			value <<= 7;
			value = (value | (oct & 0x7f));
		} while ((oct & 0x80) != 0);

		return value;
	}

	/**
	 * Reads up to the zero terminator, which is excluded, and decodes the bytes as UTF-8.
	 */
	private String getString() throws IOException {
		byte c;
		String value;
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		do {
			c = getByte();
			if (c != 0) {
				byteBuffer.write((int) c);
			}
		} while (c != 0);

		value = new String(byteBuffer.toByteArray(), "UTF-8");
		return value;
	}

	/**
	 * Returns null when ref is not the offset of a string start in the table.
	 */
	private String getString(int ref) {
		if (_stringTable == null) {
			return null;
		}

		return _stringTable.get(ref);
	}

	/**
	 * Reads a length prefix and clamps it to the bytes left per _size. For example, 12000 declared
	 * with 8000 left sets _sizeData to 12000 and reads 8000.
	 */
	private byte[] getBytes() throws IOException {
		int length = getInteger();
		if (length < 0) {
			throw new IOException("Invalid data received in wbxml.");
		}
		if (length > _size - _pos) {
			_sizeData = length;
			length = _size - _pos;
		} else
			_sizeData = -1;

		if (_outputStream != null) {
			int read = 0;
			int cpt = 0;
			final int PACKETSIZE = 10 * 500;
			int intSize = (length <= PACKETSIZE) ? length : PACKETSIZE;
			byte[] value = new byte[intSize];

			long totalRead = 0;
			do {
				if ((read = _dataInput.read(value, 0, value.length)) <= 0) {
					Log.e(CoreConfig.TAG_APP,
							TAG
									+ "getBytes(): read = "
									+ read
									+ " => IOException!");

					throw new IOException();
				}
				totalRead += read;
				_outputStream.currentSize += read;
				// Caps the running count at totalSize and writes only the part of this chunk that
				// still fits.
				if (_outputStream.currentSize > _outputStream.totalSize) {
					if (LOCAL_DEBUG) {
						Log.v(CoreConfig.TAG_APP, TAG
								+ "getBytes(): adjust -- read initial=" + read
								+ ", final= "
								+ (read - (_outputStream.currentSize - _outputStream.totalSize))
								+ ", total=" + totalRead + ", current size="
								+ _outputStream.currentSize + ", total size="
								+ _outputStream.totalSize);
					}
					
					read -= (int) (_outputStream.currentSize - _outputStream.totalSize);
					_outputStream.currentSize = _outputStream.totalSize;
					
				} else if (LOCAL_DEBUG) {
					Log.v(CoreConfig.TAG_APP, TAG + "getBytes(): read= " + read
							+ ", total=" + totalRead + ", current size="
							+ _outputStream.currentSize + ", total size="
							+ _outputStream.totalSize);
				}

				cpt = 0;
				boolean retry = false;
				do {
					try {
						retry = false;
						_outputStream.outputStream.write(value, 0, read);

					} catch (IllegalArgumentException e) {
						Log.e(CoreConfig.TAG_APP,
								"getBytes(): IllegalArgumentException - read = "
										+ read);
						Log.e(CoreConfig.TAG_APP, e.getMessage());
						// Tries the write at most three times, with a 500 ms pause between tries;
						// a third failure becomes an IOException.
						cpt++;
						if (cpt >= 3) {
							Log.e(CoreConfig.TAG_APP, TAG
									+ "getBytes(): IllegalArgumentException - redo - cpt = "
									+ cpt);
							throw new IOException(e);

						} else
							retry = true;

						// Generate a sleep system
						try {
							Thread.sleep(500);

						} catch (Exception e1) {
							// Nothing
						}
					}

				} while (retry);

				_pos += read;

				// Shrinks the last chunk to the bytes still owed. For example, 8000 bytes with a
				// 5000 buffer gives a second chunk of 3000.
				if (totalRead < length) {
					long remaining = length - totalRead;
					intSize = (remaining > value.length) ? value.length : (int) remaining;
					value = new byte[intSize];
				}
			} while (totalRead < length);

			return null;

		} else {
			byte[] value = new byte[length];
			for (int i = 0; i < value.length; i++) {
				value[i] = getByte();
			}

			return value;
		}
	}

	/**
	 * Applies the same clamp as the length-prefixed variant, but takes the length directly;
	 * resume(byte[]) passes the outstanding _sizeData.
	 */
	private byte[] getBytes(int length) throws IOException {
		if (length > _size - _pos) {
			_sizeData = length;
			length = _size - _pos;
		} else
			_sizeData = -1;

		byte[] value = new byte[length];
		for (int i = 0; i < value.length; i++) {
			value[i] = getByte();
		}

		return value;
	}

	/**
	 * Returns type 1 for text, 2 for opaque data and 0 for a tag; a code-page switch is consumed
	 * before its tag.
	 */
	private Token getNextToken() throws IOException {
		Token result = new Token();
		byte token = 0;

		token = getByte();
		if (token == STR_I) {
			// IE: Inline String
			result.type = 1;
			result.text = getString();
		} else if (token == STR_T) {
			// IE: String in string table
			result.type = 1;
			int value = getInteger();
			result.text = getString(value);
		} else if (token == OPAQUE) {
			// IE: Opaque value after the end of the token
			result.type = 2;
			result.data = getBytes();
		} else {
			// IE: One or more consecutive Switch_page tokens
			if (token == SWITCH_PAGE) {
				// Switch code page
				byte newCodePage = getByte();
				// Switching back to the page on top of the stack pops it, so nested switches
				// unwind in order. Any other page pushes the current one and records the current
				// tag depth.
				if (newCodePage != _currentExtension.codePage) {
					if (_stackExtension.size() != 0
							&& _stackExtension.peek().codePage == newCodePage) {
						// The new extension is already present in the
						// extension stack
						// => we retrieve it
						_currentExtension = _stackExtension.pop();
					} else {
						// The new extension is not yet present in the stack,
						// push the current one
						_stackExtension.push(_currentExtension);
						// And create a new current extension
						_currentExtension = new Extension(newCodePage,
								_stackTag.size());
						// Tell to the top tag that his son are switching the
						// extension
						if (_currentTag != null) {
							_currentTag.extensionSwitched = true;
						}
					}
				}
				// New extension processed
				// get next one
				token = getByte();
			}

			result.type = 0;
			result.tag = getNextTag(token);
			_currentTag = result.tag;
		}

		return result;
	}

	/**
	 * Header order is version, public identifier, charset and string table length. A public
	 * identifier of 0 means a string-table index follows.
	 */
	private void parse(InputStream dataInput) throws IOException {
		_currentExtension = null;
		_dataInput = dataInput;
		_version = getByte();
		_publicIdentifier = getInteger();
		if (_publicIdentifier == 0) {
			_publicIdentifierIndex = getInteger();
		}
		_charset = getInteger();
		// Get the table length
		int stringTableLength = getInteger();
		// The length is only checked against the remaining size when _size is positive.
		if (stringTableLength < 0
				|| (_size > 0 && stringTableLength > _size - _pos)) {
			throw new IOException("Invalid data received in wbxml.");
		}
		// Analyze the public identifier to determine witch extension
		// we are using
		if (_publicIdentifier > 0 && _publicIdentifier == _wbxmlExtension.IdIdentifier) {
			_currentExtension = new Extension(_wbxmlExtension.Extension, 0);
		}
		if (stringTableLength > 0) {
			byte[] stringTable = new byte[stringTableLength];
			int read = 0;
			int count;
			while (read < stringTableLength
					&& (count = _dataInput.read(stringTable, read, stringTableLength - read)) > 0) {
				read += count;
			}
			_pos += read;
			byte a;
			if (read != stringTableLength) {
				Log.e(CoreConfig.TAG_APP, TAG
						+ "parse(): read from table=" + stringTableLength
						+ ", read actual= " + read);
				throw new IOException("Invalid data received in wbxml.");
			} else {
				if (LOCAL_DEBUG) {
					Log.v(CoreConfig.TAG_APP, TAG
							+ "parse(): read from table=" + read);
				}
			}

			int index = 0;
			StringBuffer buffer = new StringBuffer(stringTableLength);
			// Splits the table at zero bytes and keys each string by the offset of its first byte,
			// which STR_T references use; each byte becomes one char. For example, "ab\0cd\0"
			// yields 0:"ab" and 3:"cd".
			for (int i = 0; i < stringTableLength; i++) {
				a = stringTable[i];
				if (a == 0) {
					// IE: End of string, add to table
					if (buffer.length() > 0) {
						_stringTable.put(index, buffer.toString());
						buffer = new StringBuffer(stringTableLength);
					}
				} else {
					if (buffer.length() == 0) {
						// IE: Beginning of string
						index = i;
					}
					buffer.append((char) a);
				}
			}

			if (buffer.length() > 0) {
				_stringTable.put(index, buffer.toString());
			}

			// If no extension matched, the public identifier string from the table selects code
			// page 0 or 2.
			if (_publicIdentifier == 0 && _stringTable.size() > 0
					&& _currentExtension == null
					&& _stringTable.get(_publicIdentifierIndex)
							.equalsIgnoreCase("-//SYNCML//DTD SyncML 1.2//EN")) {
				_currentExtension = new Extension(0, 0);
			} else if (_publicIdentifier == 0 && _stringTable.size() > 0
					&& _currentExtension == null
					&& _stringTable.get(_publicIdentifierIndex)
							.equalsIgnoreCase("-//SYNCML//DTD DevInf 1.2//EN")) {
				_currentExtension = new Extension(2, 0);
			}
		}

		// Without a starting code page, no event is sent.
		if (_currentExtension == null) {
			throw new IOException("Invalid data received in wbxml.");
		}
		process();
	}

	private void process() throws IOException {
		Token elem;
		boolean stopProcess = false;

		// Stops when the input reports no available bytes or a text event asks to stop.
		while (_dataInput.available() > 0 && !stopProcess) {
			elem = getNextToken();
			switch (elem.type) {
			case 0:
				// IE: Tag
				if (elem.tag.closed) {
					_wbxmlEvent.endElement(elem.tag.codePage, elem.tag.tagId);
				} else {
					// Tags without content get their endElement right after startElement.
					_outputStream = _wbxmlEvent.startElement(elem.tag.codePage,
							elem.tag.extensionRoot, elem.tag.tagId,
							elem.tag.attributes);
					if (!elem.tag.hasContent) {
						_wbxmlEvent.endElement(elem.tag.codePage,
								elem.tag.tagId);
					}
				}
				break;

			case 1:
				// IE: Text
				stopProcess = _wbxmlEvent.dataElement(elem.text);
				break;

			case 2:
				// IE: Data
				if (_sizeData == -1) {
					_wbxmlEvent.dataElement(elem.data);
				} else {
					_wbxmlEvent.dataElement(elem.data, _sizeData);
					if (elem.data != null) {
						_sizeData -= elem.data.length;
					}
				}
				break;

			default:
				break;
			}
		}
	}

	public void parseBuffer(byte[] buffer, int length) throws IOException {
		_size = length;
		_pos = 0;
		parse(new ByteArrayInputStream(buffer, 0, length));
	}

	public void parseStream(InputStream dataInput, int size) throws IOException {
		_size = size;
		_pos = 0;
		parse(dataInput);
	}

	/**
	 * Continues token processing after a text event paused it.
	 */
	public void resume() throws IOException {
		process();
	}

	/**
	 * Treats the buffer as the continuation of a cut-short opaque value. For example, with 4000
	 * owed and a 10000-byte buffer, it delivers 4000 bytes and parses the rest. With a 3000-byte
	 * buffer, it delivers 3000 and leaves 1000 owed.
	 */
	public void resume(byte[] buffer) throws IOException {
		_size = buffer.length;
		_pos = 0;
		_dataInput = new ByteArrayInputStream(buffer);
		byte[] value = getBytes(_sizeData);
		if (_sizeData == -1) {
			_wbxmlEvent.dataElement(value);
			process();
		} else {
			_wbxmlEvent.dataElement(value, _sizeData);
			_sizeData -= value.length;
		}
	}
}
