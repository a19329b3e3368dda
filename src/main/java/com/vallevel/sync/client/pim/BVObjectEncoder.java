/*
 * Serializes a record's fields into a vCard-style text object and parses such text back into the
 * record. Subclasses supply the field table, the value getters and setters, and the grouping
 * rules. encode() walks the filled fields and writes each value through encode(OutputStream, ...)
 * and encodeValue, adding TYPE, CHARSET and ENCODING parameters and quoted-printable or Base64
 * payloads. decode() scans lines with nextField, splits values with tokenize, joins
 * "G<n>."-prefixed line pairs into one value array, and hands the results to the setters.
 * _bufferOut and _groupIndex are shared state that encode() resets on each call.
 */
package com.vallevel.sync.client.pim;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.tools.Base64;
import com.vallevel.tools.ImageTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BVObjectEncoder {
	/**
	 * Prefix of generated group names; encode writes "G" plus _groupIndex plus "." ahead of both
	 * lines of a pair, e.g. "G0.".
	 */
	private static final String GROUPING_NAME = "G";
	private static final byte[] TYPE = "TYPE=".getBytes();
	private static final byte[] ENCODING = "ENCODING=".getBytes();
	private static final byte[] CHARSET = "CHARSET=".getBytes();
	private static final byte[] BASE64 = "BASE64".getBytes();
	/**
	 * Short form accepted as a Base64 marker only when parsing parameters; encoding always writes
	 * BASE64.
	 */
	private static final byte[] BASE64_WEBDAV = "B".getBytes();
	private static final byte[] QUOTED_PRINTABLE = "QUOTED-PRINTABLE".getBytes();
	/**
	 * Hex digits indexed by a nibble when a byte is written as "=XY" in quoted-printable output.
	 */
	private static final byte[] CODES = "0123456789ABCDEF".getBytes();

	protected static final String USASCII = "US-ASCII";
	protected static final String UTF8 = "UTF-8";
	/**
	 * Written verbatim before and after every encoded object, converted with _defaultCharset in
	 * the constructor.
	 */
	private byte[] _vobjectHeader;
	private byte[] _vobjectFooter;

	protected BFields _fields;
	/**
	 * Charset for field names, parameter names and parsed names and parameters; values use
	 * _charset instead.
	 */
	protected String _defaultCharset = USASCII;
	private BQPEncoder _qpEncoder;
	/**
	 * Counter for group prefixes, reset to 0 at the start of each encode() so numbering restarts
	 * per object.
	 */
	protected int _groupIndex;
	/**
	 * Single output buffer reused by every encode() call, so the returned array is a copy taken
	 * before the next call resets it.
	 */
	protected ByteArrayOutputStream _bufferOut;
	protected String _charset;
	protected byte[] _charsetAsBytes;
	protected boolean _SendOnlyJpg;
	/**
	 * When true and no image is written, attributes go out as bare ";A;B" parameters, and parsing
	 * collects bare parameters into Type.
	 */
	protected boolean _oldEncoding;

	/**
	 * Header and footer bytes use US-ASCII, and the "Charset" entry picks the value charset,
	 * falling back to UTF-8 when missing or empty.
	 */
	public BVObjectEncoder(String header, String footer,
			Map<String, String> configuration) {
		try {
			_vobjectHeader = header.getBytes(_defaultCharset);
			_vobjectFooter = footer.getBytes(_defaultCharset);
		} catch (Exception e) {
		}
		_qpEncoder = new BQPEncoder();
		_bufferOut = new ByteArrayOutputStream(1024);
		_charset = configuration.get("Charset");
		if (_charset == null || _charset.length() == 0)
			_charset = UTF8;
		_charsetAsBytes = _charset.getBytes();
		// parseBoolean yields false for a missing key, so JPEG conversion is off unless
		// configured.
		_SendOnlyJpg = Boolean.parseBoolean(configuration.get("SendOnlyJpg"));
	}

	public BFields getFields() {
		return _fields;
	}

	/**
	 * Without a field table nothing is supported, so encode routes every value to checkUnsupported
	 * and decode drops every field.
	 */
	public boolean isSupported(int field, int attributes) {
		if (_fields != null)
			return _fields.isSupported(field, attributes);
		return false;
	}

	protected String getFieldName(int field) {
		if (_fields != null)
			return _fields.getFieldName(field);
		return null;
	}

	protected String getAttributesName(int field, int attributes) {
		if (_fields != null)
			return _fields.getAttributesName(field, attributes);
		return null;
	}

	/**
	 * -1 is the "unknown field" result that decode() tests to skip a line.
	 */
	protected int getFieldId(String fieldName) {
		if (getFields() != null)
			return _fields.getFieldId(fieldName);
		return -1;
	}

	protected int getAttributesId(String fieldName, String embeddedTO) {
		if (getFields() != null)
			return _fields.getAttributesId(fieldName, embeddedTO);
		return -1;
	}

	protected abstract int[] getFilledFields();

	protected abstract String getString(int field, int value);

	protected abstract long getDate(int field, int value);

	protected abstract int getInt(int field, int value);

	protected abstract String getBoolean(int field, int value);

	protected abstract byte[] getBinary(int field, int value);

	protected abstract int countValues(int field);

	protected abstract int getItemType();

	protected abstract int getAttributes(int field, int value);

	protected abstract int getFieldType(int field);

	protected abstract int getGroupingField(int field);

	protected abstract boolean isGroupingField(int field);

	protected abstract void removeField(int field);

	protected abstract void setForUpdate(boolean forUpdate);

	protected int getRevisionId() {
		return -1;
	}

	/**
	 * Returning false keeps ';' and '\' literal in decoded values, so only compound fields get
	 * split into several tokens.
	 */
	protected boolean isCompound(int field) {
		return false;
	}

	/**
	 * 
	 * @param field
	 * @param referenceField
	 * @return position of the value of referenceField contained in the
	 *         String array field
	 */
	protected abstract int groupingArrayPos(int field, int referenceField);

	/**
	 * Writes header, every supported value of every filled field, then footer into _bufferOut. A
	 * failing value or field is logged and skipped; only header or footer write errors abort with
	 * SyncException.
	 */
	protected byte[] encode() throws SyncException {
		_groupIndex = 0;
		int[] fields = getFilledFields();

		try {
			// Clears output left from a previous call before the header is written.
			_bufferOut.reset();
			_bufferOut.write(_vobjectHeader);
		} catch (UnsupportedEncodingException uee) {
			Log.e(CoreConfig.TAG_APP, "SYNC ", uee);
			throw new SyncException(12);
		} catch (Exception e) {
			Log.e(CoreConfig.TAG_APP, "SYNC ", e);
			throw new SyncException(12);
		}

		for (int i = 0; i < fields.length; i++) {
			try {
				int valueCount = countValues(fields[i]);
				int type = getFieldType(fields[i]);

				// Fields of type 0 produce no output at all, not even through checkUnsupported.
				if (type == 0)
					continue;

				for (int j = 0; j < valueCount; j++) {
					int attr = getAttributes(fields[i], j);
					// Unsupported field and attribute pairs are handed to the subclass, which may
					// write them itself into the same stream.
					if (!isSupported(fields[i], attr)) {
						checkUnsupported(fields, _bufferOut, fields[i], attr);
						continue;
					}
					// Type 1 holds binary data and is written Base64-encoded; an empty or null
					// array writes nothing.
					if (type == 1) {
						try {
							byte[] image = getBinary(fields[i], j);
							if ((image != null) && (image.length > 0))
								encode(_bufferOut, fields[i], attr, null,
										image, null);
						} catch (SyncException se) {
							Log.e(CoreConfig.TAG_APP, se.getMessage()
									+ ", continue to encode field at position +1",
									se);
						}
					} else {
						// For type 5, encodeStringArray writes the value with its group line when
						// the grouping field is supported; if it returns false, the code below
						// writes the same array through get() without a group.
						if (type == 5) {
							try {
								if (encodeStringArray(type, fields[i], j, attr)) {
									if (BPimConnector.LOCAL_DEBUG) {
										Log.d(CoreConfig.TAG_APP,
												"encodeStringArray ");
									}
									// The value was already written with its group, so the plain
									// path below must be skipped to avoid a duplicate line.
									continue;
								}
							} catch (SyncException se) {
								Log.e(CoreConfig.TAG_APP, se.getMessage()
										+ ", continue to encode field at position +1",
										se);
								continue;
							}
						}

						try {
							// get() returns null for type codes it does not handle, and null or
							// empty values write no line.
							String fieldValue = get(type, fields[i], j);
							if ((fieldValue != null) && (fieldValue.length() > 0))
								encode(_bufferOut, fields[i], attr, fieldValue, null, null);
						} catch (SyncException se) {
							Log.e(CoreConfig.TAG_APP, se.getMessage()
									+ ", continue to encode field at position +1",
									se);
						}
					}
				}
			} catch (Exception e) {
				Log.e(CoreConfig.TAG_APP, e.getMessage()
						+ ", continue to encode other fields", e);
			}
		}

		// toByteArray returns a new array, so the caller keeps its result after the next encode()
		// resets the buffer.
		try {
			_bufferOut.write(_vobjectFooter);
			return _bufferOut.toByteArray();
		} catch (UnsupportedEncodingException uee) {
			Log.e(CoreConfig.TAG_APP, "SYNC ", uee);
			throw new SyncException(12);
		} catch (IOException ioe) {
			Log.e(CoreConfig.TAG_APP, "SYNC ", ioe);
			throw new SyncException(12);
		}
	}

	/**
	 * Encode String array field.
	 * 
	 * @param type
	 * @param fieldId
	 * @param fieldIndex
	 *            index in field id
	 * @param attributes
	 *            field attributes
	 * @return will ignore field if:
	 *         <ul>
	 *         <li>field isn't supported, checking grouping field</li>
	 *         <li>concat of all fields is empty</li>
	 *         </ul>
	 *         <p>
	 *         if grouping field isn't supported, field isn't encoded, signifying
	 *         that caller have to encode it, encoding it in non-grouping mode.
	 *         </p>
	 *         <p>
	 *         On field containing only one value, it write value "as is", else
	 *         it escape values like setStringArray should do
	 * @throws SyncException
	 */
	protected boolean encodeStringArray(int type, int fieldId, int fieldIndex,
			int attributes) throws SyncException {
		// we're still verifying unsupported field if storing groups isn't
		// activated
		if (isSupported(getGroupingField(fieldId), 0)) {
			// Reached only when the grouping field is supported. The group value is read from the
			// same array at the slot groupingArrayPos reports, and that slot stays in the joined
			// value.
			String[] arrayValues = getStringArray(fieldId, fieldIndex);
			String groupValue = null;
			int groupPosition = groupingArrayPos(fieldId,
					getGroupingField(fieldId));
			if (arrayValues != null && arrayValues.length > groupPosition) {
				groupValue = arrayValues[groupPosition];
			}
			// The joined length comes from stringArraySize, not from the array, so the two must
			// agree or indexing fails.
			final int arrayLength = stringArraySize(fieldId);
			StringBuilder concatedFieldValue = new StringBuilder(300);
			boolean haveOneValueAtLeast = concatStringArray(arrayValues,
					arrayLength, concatedFieldValue);
			// An array whose slots are all null or empty writes nothing and returns false, so
			// encode() retries it through get(), which then also yields null.
			if (haveOneValueAtLeast) {
				encode(_bufferOut, fieldId, attributes,
						concatedFieldValue.toString(), null, groupValue);
			}
			return haveOneValueAtLeast;
		} else
			return false;
	}

	/**
	 * Joins the first arrayLength slots with ';', keeping empty slots as empty positions. For
	 * example {"Doe", "", "John"} with length 3 gives "Doe;;John". A single slot is appended
	 * without escaping, so {"a;b"} gives "a;b". Returns whether any slot had text.
	 */
	private boolean concatStringArray(String[] results, int arrayLength,
			StringBuilder concatedFieldValue) throws SyncException {
		boolean haveOneValueAtLeast = false;
		for (int index = 0; index < arrayLength; index++) {
			if (index > 0) {
				concatedFieldValue.append(";");
			}
			if (results[index] != null && results[index].length() > 0) {
				if (arrayLength == 1) {
					concatedFieldValue.append(results[index]);
				} else {
					concatedFieldValue.append(escape(results[index]));
				}
				haveOneValueAtLeast = true;
			}
		}
		return haveOneValueAtLeast;
	}

	/**
	 * Converts one value to text by type code: 4 string, 3 date through dateToUTC, 2 int, 6
	 * boolean, 5 joined string array; any other code yields null.
	 */
	protected String get(int type, int field, int value) throws SyncException {
		String fieldValue = null;

		switch (type) {
		case 4:
			fieldValue = getString(field, value);
			break;
		case 3:
			fieldValue = dateToUTC(getDate(field, value));
			break;
		case 2:
			fieldValue = String.valueOf(getInt(field, value));
			break;
		case 6:
			fieldValue = getBoolean(field, value);
			break;
		case 5:
			// Same joining as encodeStringArray but with no group line; an all-empty array leaves
			// the result null.
			String[] results = getStringArray(field, value);
			final int arrayLength = stringArraySize(field);
			StringBuilder concatedFieldValue = new StringBuilder(300);
			boolean haveOneValueAtLeast = concatStringArray(results,
					arrayLength, concatedFieldValue);
			if (haveOneValueAtLeast) {
				fieldValue = concatedFieldValue.toString();
			}
			break;
		}
		return fieldValue;
	}

	protected abstract int stringArraySize(int field);

	protected abstract String[] getStringArray(int field, int value);

	/**
	 * Writes one complete line: optional group line, name, attributes, then either a Base64 image
	 * or an encoded text value, ending in CRLF. A field with no name in the table writes nothing.
	 */
	protected void encode(OutputStream fos, int field, int attributes,
			String value, byte[] image, String groupValue)
			throws SyncException {
		String fieldName = getFieldName(field);
		if ((fieldName == null) || (fieldName.length() < 1))
			return;

		try {
			String group = null;
			// A group value first emits its own line, e.g. "G0.<grouping name>:value", and then
			// reuses the "G0." prefix for the main line so the decoder can pair them.
			if (groupValue != null && groupValue.length() > 0) {
				final StringBuilder sb = new StringBuilder();
				sb.append(GROUPING_NAME).append(_groupIndex).append(".");
				_groupIndex++;
				group = sb.toString();
				StringBuilder tmp = new StringBuilder();
				tmp.setLength(0);
				String groupField = tmp.append(sb.toString())
						.append(getFieldName(getGroupingField(field))).toString();
				fos.write(groupField.getBytes(_defaultCharset));
				encodeValue(fos, groupValue);
				fos.write('\r');
				fos.write('\n');
			}
			if (group != null && group.length() > 0)
				fos.write(group.toString().getBytes(_defaultCharset));

			fos.write(fieldName.getBytes(_defaultCharset));

			String attributesName = getAttributesName(field, attributes);
			if (attributesName != null) {
				fos.write(';');
				// Images always get the "TYPE=" form. In the old form commas become separators, so
				// "HOME,WORK" is written as ";HOME;WORK".
				if (!_oldEncoding || image != null) {
					fos.write(TYPE);
				} else {
					// remove standard multi attributes value separator
					attributesName = attributesName.replace(",", ";");
				}
				fos.write(attributesName.getBytes(_defaultCharset));
			}

			// Image lines carry only ENCODING=BASE64 and never pass through encodeValue, so they
			// get no CHARSET and no quoted-printable line folding.
			if (image != null) {
				fos.write(';');
				fos.write(ENCODING);
				fos.write(BASE64);
				fos.write(':');
				int imageType = ImageTools.getImageType(image);

				// When only JPEG may be sent, convert other image types.
				if (imageType != 0 && _SendOnlyJpg) {
					image = ImageTools.convertToJpg(image);
				}

				// Base64-encode unless the image type is -1.
				if (imageType != -1) {
					image = Base64.encodeBase64(image);
				}

				if (image != null) {
					fos.write(image);
				}
			} else {
				// encodeValue writes the ':' itself, possibly preceded by CHARSET and ENCODING
				// parameters.
				encodeValue(fos, value);
			}
			fos.write('\r');
			fos.write('\n');

		} catch (UnsupportedEncodingException uee) {
			Log.e(CoreConfig.TAG_APP, "SYNC", uee);
			throw new SyncException(12);
		} catch (IOException ioe) {
			Log.e(CoreConfig.TAG_APP, "SYNC", ioe);
			throw new SyncException(12);
		}
	}

	/**
	 * Escapes a value of a string array.
	 * 
	 * @param value
	 *            raw value of the array
	 * @return UTF-8 string of all bytes escaped, i.e by adding '\' before each
	 *         ';' and '\'
	 * @throws SyncException
	 */
	public String escape(String value) throws SyncException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			final byte[] array = value.getBytes("UTF-8");
			// Each ';' or '\' gets a preceding '\', so a;b\c becomes a\;b\\c; tokenize undoes this
			// for compound fields.
			for (int i = 0; i < array.length; i++) {
				if (array[i] == ';' || array[i] == '\\') {
					out.write('\\');
					out.write(array[i]);
				} else {
					out.write(array[i]);
				}
			}
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC ", e);
			throw new SyncException(12);
		}
	}

	/**
	 * Encodes with the configured value charset rather than _defaultCharset.
	 */
	private void encodeValue(OutputStream fos, String value)
			throws SyncException {
		encodeValue(fos, value, _charset, _charsetAsBytes);
	}

	/**
	 * Writes the value into the stream, quoted-printable encoded with the
	 * given charset when it holds non-printable bytes or is longer than 76
	 * bytes.
	 * 
	 * @param fos
	 *            stream to write to
	 * @param value
	 *            data to encode
	 * @param charset
	 *            charset used to get the bytes of the value
	 * @param charsetAsBytes
	 *            charset name written in the CHARSET parameter
	 * @throws SyncException
	 */
	public static void encodeValue(OutputStream fos, String value,
			String charset, byte[] charsetAsBytes) throws SyncException {
		try {
			// Java bytes are signed, so every byte at or above 0x80 is negative and the test below
			// catches it as below 32.
			byte[] bytes = value.getBytes(charset);
			boolean encoding = false;
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] < 32 || bytes[i] > 127) {
					encoding = true;
					break;
				}
			}

			if (bytes.length > 76) {
				// Line length should not be greater than 76
				encoding = true;
			}

			// The parameters must come before the ':' written next, because the value itself
			// starts right after it.
			if (encoding) {
				fos.write(';');
				fos.write(CHARSET);
				fos.write(charsetAsBytes);
				fos.write(';');
				fos.write(ENCODING);
				fos.write(QUOTED_PRINTABLE);
			}
			fos.write(':');

			// Counts only bytes of the value, not the name or parameters already written on the
			// line, when deciding on soft breaks.
			int bufferSize = 0;
			for (int idx = 0; idx < bytes.length; idx++) {
				// Printable bytes other than '=' are copied, line breaks become =0D=0A, and
				// everything else, '=' included, becomes a three-byte hex escape.
				if (encoding) {
					if (bytes[idx] != '=' && bytes[idx] >= 32
							&& bytes[idx] <= 127) {
						bufferSize = addNewLineIfNeeded(fos, bufferSize, 1);
						fos.write(bytes[idx]);
					} else if (bytes[idx] == '\r'
							|| bytes[idx] == '\n') {
						// Reserves six columns so the =0D=0A sequence is never split by a soft
						// break.
						bufferSize = addNewLineIfNeeded(fos, bufferSize, 6);
						/*
						 * write CRLF in QP strings
						 */
						fos.write('=');
						fos.write('0');
						fos.write('D');
						fos.write('=');
						fos.write('0');
						fos.write('A');
						// A "\r\n" pair is emitted once, while a lone '\r' or lone '\n' each also
						// become =0D=0A.
						if (bytes[idx] == '\r' && (idx + 1) < bytes.length && bytes[idx + 1] == '\n') {
							idx++;
						}
					} else {
						bufferSize = addNewLineIfNeeded(fos, bufferSize, 3);
						fos.write('=');
						// The mask removes sign extension: byte 0xE9 is -23, (-23 >> 4) & 0xf is
						// 14 and -23 & 0xf is 9, giving "=E9".
						fos.write(CODES[((bytes[idx] >> 4) & 0xf)]);
						fos.write(CODES[(bytes[idx] & 0xf)]);
					}
				} else {
					// A value on this path is at most 76 bytes, so the counter tops out at 76 and
					// no soft break is ever inserted here.
					bufferSize = addNewLineIfNeeded(fos, bufferSize, 1);
					fos.write(bytes[idx]);
				}
			}
			return;
		} catch (UnsupportedEncodingException uee) {
			Log.e(CoreConfig.TAG_APP, "SYNC ", uee);
			throw new SyncException(12);
		} catch (IOException ioe) {
			Log.e(CoreConfig.TAG_APP, "SYNC", ioe);
			throw new SyncException(12);
		}

	}

	/**
	 * Inserts a quoted-printable soft line break when the next chunk would push the line past 76
	 * bytes. For example, 75 plus 3 gives 78, so "=\r\n" is written and 3 is returned.
	 */
	private static int addNewLineIfNeeded(OutputStream fos, int bufferSize,
			int bytesToAdd) throws IOException {
		if (bufferSize + bytesToAdd > 76) {
			fos.write('=');
			fos.write('\r');
			fos.write('\n');
			bufferSize = 0;
		}
		bufferSize += bytesToAdd;

		return bufferSize;
	}

	/**
	 * Byte comparison that stops at the end of either array; running out of buffer before the
	 * pattern ends still returns true.
	 */
	private boolean startsWith(byte[] buffer, int from, byte[] pattern) {
		int i = from, j = 0;
		while (i < buffer.length && j < pattern.length) {
			if (buffer[i] != pattern[j])
				return false;
			i++;
			j++;
		}

		return true;
	}

	/**
	 * Reads each parameter between separators[i] and separators[i + 1]; the ':' position stored at
	 * separators[nbSeparators] closes the last parameter.
	 */
	private void setParameters(byte[] buffer, TField field, int[] separators,
			int nbSeparators) throws UnsupportedEncodingException {
		for (int i = 0; i < nbSeparators; i++) {
			// "ENCODING=B" matches both "B" and "BASE64", and both set B64.
			if (startsWith(buffer, separators[i] + 1, ENCODING)) {
				if (startsWith(buffer, separators[i] + ENCODING.length + 1,
						BASE64)
						|| startsWith(buffer, separators[i]
								+ ENCODING.length + 1, BASE64_WEBDAV))
					field.B64 = true;
				else if (startsWith(buffer, separators[i] + ENCODING.length + 1,
						QUOTED_PRINTABLE))
					field.QP = true;
			} else if (startsWith(buffer, separators[i] + 1, CHARSET)) {
				// The charset name runs from just after "CHARSET=" up to the next ';' or ':'.
				field.Charset = new String(buffer, separators[i]
						+ CHARSET.length + 1, separators[i + 1] - separators[i]
						- CHARSET.length - 1, _defaultCharset);
			} else if (startsWith(buffer, separators[i] + 1, TYPE)) {
				// A later TYPE= parameter replaces an earlier one here; only the old-encoding
				// branch below accumulates values.
				field.Type = new String(buffer, separators[i] + TYPE.length + 1,
						separators[i + 1] - separators[i] - TYPE.length - 1,
						_defaultCharset);
			} else if (_oldEncoding) {
				// old encoding uses format like
				// FIELD;TYPE1;TYPE2 instead of FIELD;TYPE=TYPE1,TYPE2
				if (field.Type == null)
					field.Type = new String(buffer, separators[i] + 1,
							separators[i + 1] - separators[i] - 1,
							_defaultCharset);
				else
					field.Type += "," + new String(buffer, separators[i] + 1,
							separators[i + 1] - separators[i] - 1,
							_defaultCharset);
			}
		}
	}

	// Read the next field of the VObject buffer.
	// A field must be formated:
	// FIELD DELIMITER ATTRIBUTES SEPARATOR VALUE
	// Example: n;Type1;Type2:Value1;Value2
	// FIELD: n
	// ATTRIBUTES: , Type1, Type2
	// VALUE: Value1, Value2

	protected boolean nextField(byte[] buf, TField field) {
		// Every per-line result is cleared, so a line without a ':' leaves Value at -1 for the
		// caller to test.
		field.Name = null;
		field.Grouping = null;
		field.Type = null;
		field.B64 = false;
		field.QP = false;
		field.Charset = null;
		field.Value = -1;

		// Scanning starts at Next, which the caller has moved past the previous line's CRLF.
		int i = field.Next;
		int[] separators = new int[10];
		int nbSeparators = 0;
		int end = -1;

		// One pass records ';' positions and the first ':' of the line, then finds the ending
		// '\r', skipping soft breaks inside quoted-printable values.
		while (end == -1) {
			if (i < buf.length) {
				/* looking for end of field */
				if (buf[i] == '\r') {
					// A '\r' before any ':' means the line has no value. Its start is moved past
					// the CRLF and its separators are discarded, so such lines are skipped.
					if (field.Value == -1) {
						/*
						 * Field has no value there, it should be an empty field
						 * so check next one.
						 */
						field.Next = i + 2;
						i += 2;
						nbSeparators = 0;
					} else if (i > 0 && buf[i - 1] == '=' && field.QP) {
						// Quoted printable soft line break, the field
						// continues on the next line.
						i++;
					} else {
						/* end of field */
						end = i;
						// Stops at the '\r'; the caller adds 2 to step over CRLF.
						i++;
					}
				} else if (field.Value == -1) {
					/* looking for end of field/beginning of value */
					if (buf[i] == ':') {
						/* end of field, beginning of value */
						field.Value = i + 1;
						// Storing the ':' position as the last separator lets setParameters
						// measure the final parameter.
						separators[nbSeparators] = i;
						try {
							setParameters(buf, field, separators, nbSeparators);
						} catch (UnsupportedEncodingException e) {
							/*
							 * Not supported character encoding, let's skip and
							 * continue
							 */
							field.Next = end + 2;
							return nextField(buf, field);
						}
						i++;
					} else if (buf[i] == ';') {
						separators[nbSeparators] = i;
						nbSeparators++;
						// Grows the array as soon as it is full, which keeps a free slot for the
						// ':' position written above.
						if (nbSeparators == separators.length) {
							int[] tmp = new int[separators.length + 10];
							for (int j = 0; j < nbSeparators; j++)
								tmp[j] = separators[j];
							separators = tmp;
						}
						i++;
					} else
						i++;
				} else
					i++;
			} else
				end = i;
		}

		// Reached when the buffer ended before any ':' was seen.
		if (field.Value == -1) {
			/* has no value, perhaps just a grouping info */
			return false;
		}

		try {
			// The name spans from line start to the first ';' or ':', and a dotted prefix such as
			// "G0.TEL" splits into Grouping "G0" and Name "TEL".
			String name = new String(buf, field.Next, separators[0]
					- field.Next, _defaultCharset);
			BStringTokenizer tokens = new BStringTokenizer(name, ".", true);
			if (tokens.getNbTokens() > 1) {
				field.Grouping = tokens.getNextToken();
			}
			field.Name = tokens.getNextToken();
		} catch (UnsupportedEncodingException e) {
			/* continue to nextField */
			field.Next = end + 2;
			return nextField(buf, field);
		}

		// Fewer than three bytes after the '\r' means no further line follows. Next then still
		// points at this line's start, so decode() sees Value >= Next and does not store the line.
		if (buf.length - end < 3)
			return false;
		// Next now marks the value's end, the '\r', which decode() uses as the exclusive end of
		// the value bytes.
		field.Next = end;
		return true;
	}

	/**
	 * Decodes bytes [start, end) into strings with the given charset, or _defaultCharset when it
	 * is null. Compound fields split on unescaped ';' and unescape "\;" and "\\". For example,
	 * a\;b;c yields {"a;b", "c"}.
	 */
	protected String[] tokenize(byte[] array, int field, int start, int end,
			String charset, boolean isCompound) {
		ArrayList<String> at = new ArrayList<String>();

		ByteArrayOutputStream bufferOut = new ByteArrayOutputStream(1024);
		if (charset == null)
			charset = _defaultCharset;
		for (int i = start; i < end; i++) {
			// The end - i >= 2 check keeps i + 1 inside the range; a backslash not followed by ';'
			// or '\' is kept as is.
			if (array[i] == '\\') {
				if (isCompound 
						&& end - i >= 2
						&& (array[i + 1] == ';' || array[i + 1] == '\\')) {
					// unescaping ';' and '\'
					i += 1;
				}
				bufferOut.write(array[i]);
			} else if (isCompound && array[i] == ';') {
				try {
					at.add(new String(bufferOut.toByteArray(), charset));
				} catch (UnsupportedEncodingException uee) {
					Log.e(CoreConfig.TAG_APP, "SYNC", uee);
					at.add("");
				}
				bufferOut.reset();
			} else
				bufferOut.write(array[i]);
		}

		// The final token is added even when empty, so "a;" yields {"a", ""}.
		if (end > start) {
			try {
				at.add(new String(bufferOut.toByteArray(), charset));
			} catch (UnsupportedEncodingException uee) {
				Log.e(CoreConfig.TAG_APP, "SYNC", uee);
				at.add("");
			}
		}

		// An empty range yields null, which decode() reports with error code 3.
		String[] res = null;
		if (at.size() > 0) {
			res = new String[at.size()];
			at.toArray(res);
		}

		return res;
	}

	/**
	 * Used before an update so values missing from the incoming object do not survive. Every
	 * supported filled field except the revision field is cleared.
	 */
	private void removeFields() {
		int[] fields = getFilledFields();
		if (fields == null)
			return;
		int revField = getRevisionId();
		for (int i = 0; i < fields.length; i++) {
			// don't need to remove rev field
			if ((revField != fields[i])
					&& (isSupported(fields[i], 0))) {
				// supported field
				// delete all occurrences
				removeField(fields[i]);
			}
		}
	}

	/**
	 * Parses an encoded object into the record and returns the subclass's item type. With
	 * forUpdate set, supported fields are cleared first.
	 */
	protected int decode(boolean forUpdate, byte[] objectAsBytes) {
		HashMap<String, TGroupingField> group = new HashMap<String, TGroupingField>();

		setForUpdate(forUpdate);
		// Clearing must happen before the parse loop, or freshly set values would be removed.
		if (forUpdate)
			removeFields();
		TField field = new TField();
		field.Next = 0;
		boolean hasNext = true;
		// Each pass reads one line; every path that skips the line still advances Next past its
		// CRLF, directly or through nextField's empty-line handling.
		while (hasNext) {
			hasNext = nextField(objectAsBytes, field);
			if (field.Value == -1)
				break;
			// Value >= Next means the line has no stored value end, as with the last line when
			// nextField returned false.
			if (field.Value >= field.Next) {
				if (hasNext)
					field.Next += 2;
				continue;
			}

			// Each of the three rejection checks below hands the line to
			// onUnsupportedFieldAttribute with its own code: 0 unknown name, 1 unknown attributes,
			// 2 unsupported pair.
			int fieldId = getFieldId(field.Name);
			if (fieldId == -1) {
				if (hasNext)
					field.Next += 2;
				onUnsupportedFieldAttribute(field, fieldId, -1, 0);
				continue;
			}

			int attrId = getAttributesId(field.Name, field.Type);
			if (attrId == -1) {
				if (hasNext)
					field.Next += 2;
				onUnsupportedFieldAttribute(field, fieldId, attrId, 1);
				continue;
			}
			if (!isSupported(fieldId, attrId)) {
				onUnsupportedFieldAttribute(field, fieldId, attrId, 2);
				continue;
			}

			// Text values end at Next, the line's '\r'; quoted-printable data is decoded to raw
			// bytes first, so tokenize gets offsets within the decoded array.
			if (!field.B64) {
				String[] fieldValues = null;
				if (field.QP) {
					byte[] data = _qpEncoder.decode(objectAsBytes, field.Value,
							field.Next);
					fieldValues = tokenize(data, fieldId, 0, data.length,
							field.Charset, isCompound(fieldId));
				} else {
					fieldValues = tokenize(objectAsBytes, fieldId,
							field.Value, field.Next, field.Charset,
							isCompound(fieldId));
				}

				if (fieldValues == null || fieldValues.length < 1) {
					onUnsupportedFieldAttribute(field, fieldId, attrId, 3);
					continue;
				}

				// A line whose tokens are all null or empty is skipped without calling the
				// setters.
				boolean cont = true;
				for (int i = 0; i < fieldValues.length; i++) {
					if (fieldValues[i] == null || fieldValues[i].length() <= 0)
						continue;
					cont = false;
					break;
				}

				if (cont)
					continue;
				String[] groupValues = null;
				// Lines that share a group prefix are paired. The first one seen waits in the map,
				// and when its partner arrives the two are merged into a single array holding one
				// extra slot for the grouping value.
				if (field.Grouping != null && field.Grouping.length() > 0) {
					// The current line is the grouping field, so the waiting line holds the main
					// field. Its id, attributes and values are used, and the current first token
					// fills the grouping slot.
					if (isGroupingField(getFieldId(field.Name))) {
						if (!group.containsKey(field.Grouping)) {
							TGroupingField tmp = new TGroupingField();
							tmp.FieldId = fieldId;
							tmp.AttributesId = attrId;
							tmp.Values = fieldValues;
							group.put(field.Grouping, tmp);
							continue;
						} else {
							TGroupingField tmp = group.remove(field.Grouping);
							groupValues = new String[tmp.Values.length + 1];
							for (int k = 0; k < tmp.Values.length; k++)
								groupValues[k] = tmp.Values[k];
							if (isSupported(getGroupingField(tmp.FieldId), 0)) {
								groupValues[groupingArrayPos(tmp.FieldId,
										getGroupingField(tmp.FieldId))] = fieldValues[0];
							}
							fieldId = tmp.FieldId;
							attrId = tmp.AttributesId;
						}
					} else {
						if (!group.containsKey(field.Grouping)) {
							TGroupingField tmp = new TGroupingField();
							tmp.FieldId = fieldId;
							tmp.AttributesId = attrId;
							tmp.Values = fieldValues;
							group.put(field.Grouping, tmp);
							continue;
						} else {
							// The current line is the main field, and the waiting line's first
							// token fills the grouping slot.
							TGroupingField tmp = group.remove(field.Grouping);
							groupValues = new String[fieldValues.length + 1];
							for (int k = 0; k < fieldValues.length; k++) {
								groupValues[k] = fieldValues[k];
							}
							if (isSupported(getGroupingField(fieldId), 0)) {
								groupValues[groupingArrayPos(fieldId,
										getGroupingField(fieldId))] = tmp.Values[0];
							}
						}
					}
				} else
					groupValues = fieldValues;

				// Single-value types use only the first token. Setter failures are logged so one
				// bad line does not stop the parse.
				try {
					switch (getFieldType(fieldId)) {
					case 4:
						setString(fieldId, attrId, groupValues[0]);
						break;
					case 2:
						setInt(fieldId, attrId, groupValues[0]);
						break;
					case 3:
						setDate(fieldId, attrId, groupValues[0]);
						break;
					case 5:
						setStringArray(fieldId, attrId, groupValues);
						break;
					case 6:
						setBoolean(fieldId, attrId, groupValues[0]);
						break;
					}
				} catch (Exception ee) {
					Log.d(CoreConfig.TAG_APP, "SYNC - decode - problem setting value to field " + fieldId + "/" + getFieldName(fieldId), ee);
				}
			} else {
				// Base64 bytes run from Value up to the '\r' at Next and are decoded before
				// reaching setBinary.
				byte[] data = new byte[field.Next - field.Value];
				System.arraycopy(objectAsBytes, field.Value, data, 0,
						data.length);
				setBinary(fieldId, attrId, Base64.decodeBase64(data));
			}

			// Skipped when nextField reported no further line, so Next is not moved past the
			// buffer.
			if (hasNext)
				field.Next += 2;
		}

		// Main fields whose grouping partner never appeared are stored on their own; waiting
		// grouping-field lines with no main field are dropped.
		if (!group.isEmpty()) {
			Iterator<Map.Entry<String, TGroupingField>> iterator = group.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				TGroupingField leftOver = iterator.next().getValue();
				if (isGroupingField(leftOver.FieldId))
					continue;
				try {
					switch (getFieldType(leftOver.FieldId)) {
					case 4:
						setString(leftOver.FieldId, leftOver.AttributesId,
								leftOver.Values[0]);
						break;
					case 2:
						setInt(leftOver.FieldId, leftOver.AttributesId,
								leftOver.Values[0]);
						break;
					case 3:
						setDate(leftOver.FieldId, leftOver.AttributesId,
								leftOver.Values[0]);
						break;
					case 5:
						setStringArray(leftOver.FieldId, leftOver.AttributesId,
								leftOver.Values);
						break;
					case 6:
						setBoolean(leftOver.FieldId, leftOver.AttributesId,
								leftOver.Values[0]);
						break;
					}
				} catch (Exception ee) {
					Log.d(CoreConfig.TAG_APP, "SYNC - decode - problem setting value to field " + leftOver.FieldId + "/" + getFieldName(leftOver.FieldId), ee);
				}
			}
		}

		return getItemType();
	}

	/**
	 * Hook for rejected lines, called with code 0 unknown name, 1 unknown attributes, 2
	 * unsupported pair, 3 no values.
	 */
	protected void onUnsupportedFieldAttribute(TField field, int fieldId,
			int attrId, int errorCode) {
		// no-op by default
	}

	protected abstract void setString(int field, int attributes, String value);

	protected abstract void setStringArray(int field, int attributes,
			String[] value);

	protected abstract void setDate(int field, int attributes, String value);

	protected abstract void setInt(int field, int attributes, String value);

	protected abstract void setBoolean(int field, int attributes, String value);

	protected abstract void setBinary(int field, int attributes, byte[] value);

	protected abstract void checkUnsupported(int[] filledFields,
			OutputStream fos, int field, int attr) throws SyncException;

	protected abstract String dateToUTC(long date);

	/**
	 * Parse cursor and per-line result shared between decode(), nextField and setParameters,
	 * reused for every line.
	 */
	public static class TField {
		/**
		 * Scan start on entry; after a successful nextField, the offset of the '\r' that ends the
		 * value.
		 */
		public int Next;
		public String Grouping;
		public String Name;
		public String Type;
		public boolean B64;
		public boolean QP;
		public String Charset;
		/**
		 * Offset of the first value byte, just after ':', or -1 when the line had no value.
		 */
		public int Value;
	}

	/**
	 * Holds the first line of a group pair until its partner line arrives, keyed by the group
	 * prefix.
	 */
	protected static class TGroupingField {
		public int FieldId = -1;
		public int AttributesId = -1;
		public String[] Values;

		public TGroupingField() {
		}
	}
}
