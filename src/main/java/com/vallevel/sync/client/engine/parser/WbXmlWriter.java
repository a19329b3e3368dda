/*
 * Serializes a document into WBXML bytes on an output stream, writing a header, tags, inline
 * strings and opaque data, with each byte passing through the private write methods so _size
 * tracks how many bytes have been written. startDocument must come first; it saves the previous
 * code page state and endDocument restores it. Tags are resolved through SYNCMLENUM.TagTable, and
 * a page switch is emitted only when an extension root differs from _currentExtension. Most public
 * methods log IOException instead of throwing, so a failed write leaves partial output.
 */
package com.vallevel.sync.client.engine.parser;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WbXmlWriter {
	/**
	 * Receives every byte; getData works only when this is a ByteArrayOutputStream, as built by
	 * the sized constructor.
	 */
	protected OutputStream _output;

	/**
	 * Code page saved by startDocument and restored by endDocument; only one level is kept.
	 */
	protected int _oldExtension;
	protected int _oldRootExtension;
	protected int _rootExtension;
	protected int _currentExtension;
	/**
	 * Bytes written since construction, setOutput or the last getData.
	 */
	protected int _size;
	
	protected static final int MAX_BUFFER_SIZE = 2048;

	public WbXmlWriter(int BufferSize) {
		this();
		_output = new ByteArrayOutputStream(BufferSize);
	}

	public WbXmlWriter() {
		_oldExtension = -1;
		_oldRootExtension = -1;
		_output = null;
		_currentExtension = 0;
		_size = 0;
	}

	public void setOutput(OutputStream output) {
		_oldExtension = -1;
		_oldRootExtension = -1;
		_output = null;
		_output = output;
		_currentExtension = 0;
		_size = 0;
	}

	/**
	 * Returns the buffered bytes and empties the buffer, so the next call returns only bytes
	 * written after this one.
	 */
	public byte[] getData() {
		byte[] data = ((ByteArrayOutputStream) _output).toByteArray();
		((ByteArrayOutputStream) _output).reset();
		_size = 0;
		return data;
	}
	
	public int size() {
		return _size;
	}

	/**
	 * Writes the WBXML header: version byte, public identifier, charset 0x6A (the UTF-8 MIBenum)
	 * and a string table. When useStringIdentifier is true, no lookup is done and the number
	 * itself is written.
	 */
	public void startDocument(int rootExtension, int publicIdentifier,
			boolean useStringIdentifier) {
		_oldExtension = _currentExtension;
		_oldRootExtension = _rootExtension;
		_currentExtension = _rootExtension = rootExtension;
		String publicIdentifierString;
		if (useStringIdentifier) {
			publicIdentifierString = null;
		} else {
			publicIdentifierString = SYNCMLENUM.SyncMLParam
					.getStringIdentifier(publicIdentifier);
		}
		try {
			write(0x02);
			if (publicIdentifierString == null) {
				writeInteger(publicIdentifier);
			} else {
				writeInteger(0x00);
				writeInteger(0x00);
			}
			writeInteger(0x6A);
			if (publicIdentifierString == null) {
				writeInteger(0x00);
			} else {
				int sl = publicIdentifierString.length();
				writeInteger(sl);
				byte[] data = publicIdentifierString.getBytes();
				write(data);
			}
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}

	public void endDocument() {
		_rootExtension = _oldRootExtension;
		_currentExtension = _oldExtension;
	}

	private void write(int oct) throws IOException {
		_output.write(oct);
		_size++;
	}

	private void write(byte[] data) throws IOException {
		_output.write(data);
		_size += data.length;
	}
	
	private void write(byte[] data, int size) throws IOException {
		_output.write(data, 0, size);
		_size += size;
	}
	
	private void write(byte[] data, int offSet, int size) throws IOException {
		_output.write(data, offSet, size);
		_size += size;
	}

	public void startElement(int extension, boolean isExtensionRoot, int wbxmlTag) {
		int tag = SYNCMLENUM.TagTable.getWbxmlId(extension, wbxmlTag);
		try {
			// Emits SWITCH_PAGE (0x00) plus the page number only when the page changes, so
			// consecutive tags on one page share a single switch.
			if (isExtensionRoot && (_currentExtension != extension)) {
				_currentExtension = extension;
				write(0x00);
				write(extension);
			}
			// Bit 0x40 marks the tag as having content, which a later END (0x01) must close.
			write(0x40 | tag);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}

	/**
	 * Writes END regardless of its arguments.
	 */
	public void endElement(int extension, int tag) {
		try {
			write(0x01);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}

	/**
	 * Writes the tag without the content bit, giving an empty element that takes no END.
	 */
	public void element(int extension, boolean isExtensionRoot, int wbxmlTag) {
		int tag = SYNCMLENUM.TagTable.getWbxmlId(extension, wbxmlTag);
		try {
			if ((isExtensionRoot) && (_currentExtension != extension)) {
				_currentExtension = extension;
				write(0x00);
				write(extension);
			}
			write(tag);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}

	/**
	 * Inline string (STR_I, 0x03) terminated by 0x00; an encoding failure is logged and only the
	 * markers are written.
	 */
	public void dataElement(String text) throws IOException {
		write(0x03);
		byte[] data = null;
		try {
			data = text.getBytes("UTF-8");
			write(data);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}

		write(0x00);
	}
	
	/**
	 * Opaque data (0xC3) followed by its length as a multi-byte integer.
	 */
	public void dataElement(byte[] data) throws IOException {
		write(0xC3);
		writeInteger(data.length);
		write(data);
	}
	
	/**
	 * Copies size bytes in chunks of at most 2048; for size 5000, two full chunks are read and
	 * then 904 bytes. readFully throws EOFException if the stream ends early.
	 */
	private void write(InputStream dataInput, int size) throws IOException {
		int bufferSize, nb, remaining;
		if(size > MAX_BUFFER_SIZE){
			nb = size / MAX_BUFFER_SIZE;
			remaining = size - nb * MAX_BUFFER_SIZE;
			bufferSize = MAX_BUFFER_SIZE;
		}
		else {
			nb = 1;
			remaining = 0;
			bufferSize = size;
		}
		
		byte[] buffer = new byte[bufferSize];
		DataInputStream input = new DataInputStream(dataInput);
		for(int i = 0; i < (nb) ; i++){
			input.readFully(buffer);
			write(buffer);
		}
		
		if(remaining > 0){
			input.readFully(buffer, 0, remaining);
			write(buffer, remaining);
		}
	}
	
	public void dataElement(int lengthData, InputStream dataInput, int size) throws IOException {
		write(0xC3);
		writeInteger(lengthData);
		write(dataInput, size);
	}
	
	public void dataElement(int lengthData, byte[] data, int offSet, int size) throws IOException {
		write(0xC3);
		writeInteger(lengthData);
		write(data, offSet, size);
	}

	/**
	 * Writes only the opaque marker and length; the caller must then supply exactly lengthData
	 * bytes through writeBytes.
	 */
	public void dataElementHeader(int lengthData) {
		try {
			write(0xC3);
			writeInteger(lengthData);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}
	
	public void dataElement(int lengthData, byte[] data) throws IOException {
		write(0xC3);
		writeInteger(lengthData);
		write(data);
	}

	/*****************
	 * Layer Command *
	 *****************/
	public void startElement(int wbxmlTag) {
		startElement(_rootExtension, true, wbxmlTag);
	}

	public void endElement(int wbxmlTag) {
		endElement(_rootExtension, wbxmlTag);
	}

	public void element(int wbxmlTag, String text) {
		try {
			if (text != null) {
				startElement(_rootExtension, true, wbxmlTag);
				dataElement(text);
				endElement(_rootExtension, wbxmlTag);
			} else {
				element(_rootExtension, true, wbxmlTag);
			}
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}
	
	public void element(int wbxmlTag, byte[] data) {
		try {
			if (data != null) {
				startElement(_rootExtension, true, wbxmlTag);
				dataElement(data);
				endElement(_rootExtension, wbxmlTag);
			} else {
				element(_rootExtension, true, wbxmlTag);
			}
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}
	
	/**
	 * When fewer bytes than lengthData are supplied, the element is left open so the caller can
	 * append the rest with writeBytes and close it with endElement.
	 */
	public void element(int wbxmlTag, int lengthData, byte[] data) {
		if (data != null) {
			try {
				startElement(_rootExtension, true, wbxmlTag);
				dataElement(lengthData, data);
				if(data.length == lengthData) {
					endElement(_rootExtension, wbxmlTag);
				}
			} catch (IOException e) {
				Log.e(CoreConfig.TAG_APP, "SYNC", e);
			}
		}
	}
	
	public void element(int wbxmlTag, int lengthData, InputStream dataInput, int size) {
		if (dataInput != null) {
			try {
				startElement(_rootExtension, true, wbxmlTag);
				dataElement(lengthData, dataInput, size);
				// Closing is decided by size alone, so a partial first chunk leaves the element
				// open.
				if(size == lengthData) {
					endElement(_rootExtension, wbxmlTag);
				}
			} catch (IOException e) {
				Log.e(CoreConfig.TAG_APP, "SYNC", e);
			}
		}
	}
	
	public void element(int wbxmlTag, int lengthData, byte[] data, int offSet, int size) {
		if (data != null) {
			try {
				startElement(_rootExtension, true, wbxmlTag);
				dataElement(lengthData, data, offSet, size);
				if(size == lengthData) {
					endElement(_rootExtension, wbxmlTag);
				}
			} catch (IOException e) {
				Log.e(CoreConfig.TAG_APP, "SYNC", e);
			}
		}
	}

	public void element(int wbxmlTag) {
		element(_rootExtension, true, wbxmlTag);
	}

	public void element(int extension, boolean isExtensionRoot, int wbxmlTag, String text) {
		try {
			if (text != null) {
				startElement(extension, isExtensionRoot, wbxmlTag);
				dataElement(text);
				endElement(extension, wbxmlTag);
			} else {
				element(extension, isExtensionRoot, wbxmlTag);
			}
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}
	
	public void writeBytes(InputStream dataInput, int size){
		try {
			write(dataInput, size);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}
	
	public void writeBytes(byte[] data){
		try {
			write(data);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}
	
	public void writeBytes(byte[] data, int offSet, int size){
		try {
			write(data, offSet, size);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
	}

	/**
	 * Encodes as a WBXML multi-byte integer: 7-bit groups, most significant first, each but the
	 * last having bit 0x80 set. For 300: octets[0]=0x2C, octets[1]=0x02, written as 0x82 0x2C.
	 * Expects a non-negative value.
	 */
	public void writeInteger(int theData) throws IOException {
		byte octets[] = new byte[5];
		int i = 0;

		do {
			octets[i++] = (byte) (theData & 0x7F);
			theData = theData >> 7;
		} while (theData != 0);

		// Walks the collected groups in reverse, because they were collected least significant
		// first.
		while (i > 1) {
			write(octets[--i] | 0x80);
		}

		write(octets[0]);
	}
	
	/**
	 * Returns how many octets writeInteger would use; for example, 300 gives 2 and 0 gives 1.
	 */
	public static int getSize(long size){
		int i = 0;
		do {
			i++;
			size = size >> 7;
		} while (size != 0);
		
		return i;
	}
}
