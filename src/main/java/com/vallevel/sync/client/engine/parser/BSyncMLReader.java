/*
 * Builds SyncML command objects from a WBXML parse and hands each finished one to an ISyncHandler.
 * processData runs a WbXmlParser over either a byte buffer or a stream, with this reader receiving
 * the parser's start, data and end callbacks. Each start maps the page/token pair to a SyncML id
 * and may open a new object as _currentObject, pushing the enclosing object onto _stackObject when
 * the new one is a child. Text is routed by the current object's type and by _currentTag, the most
 * recently opened id. On close, a child is attached to the parent it pops, and a top-level command
 * is delivered to the handler.
 */
package com.vallevel.sync.client.engine.parser;

import com.vallevel.sync.client.engine.engineclient.SyncException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class BSyncMLReader extends BSyncMLCommonReader implements IWbXmlEvent {
	protected ISyncHandler _syncHandler;
	/**
	 * When both a buffer and a stream are set, processData parses only this buffer.
	 */
	protected byte[] _data;
	/**
	 * Cleared when a token-42 object starts and set by token 15, so endMessage at token 41 reports
	 * whether token 15 appeared in this message.
	 */
	protected boolean _final;
	protected InputStream _inputStream;
	/**
	 * Byte count handed to the parser for whichever source is set.
	 */
	protected int _size;
	/**
	 * Destination for one item's data; startSyncMLElement sets it to null once an item's source
	 * differs from its id, so later items in the same parse are not streamed.
	 */
	protected TOutputStream _outputStream;
	/**
	 * True while inside a token-12 element; together with _tagItem it decides whether data bytes
	 * are kept raw.
	 */
	protected boolean _tagData;
	protected boolean _tagItem;
	/**
	 * Records whether startSync was already sent for the current TStartSync, so the end of token
	 * 40 sends it at most once more.
	 */
	protected boolean _callStartSync;

	public BSyncMLReader(final ISyncHandler syncHandler) {
		super();
		_syncHandler = syncHandler;
	}

	public void setOutputStream(final TOutputStream outputStream) {
		_outputStream = outputStream;
	}

	public void setData(final byte[] data, final int size) {
		_data = data;
		_size = size;
	}

	public void setData(final InputStream inputStream, final int size) {
		_inputStream = inputStream;
		_size = size;
	}

	/**
	 * With neither a buffer nor a stream set, nothing is parsed and no handler method is called.
	 */
	public void processData() throws IOException {
		final WbXmlParser parser = new WbXmlParser(this,
				SYNCMLENUM.SyncMlExtension);
		if (_data != null) {
			parser.parseBuffer(_data, _size);
		} else if (_inputStream != null) {
			parser.parseStream(_inputStream, _size);
		}
	}

	// Token values are the SyncML ids returned by SYNCMLENUM.TagTable
	public TOutputStream startElement(final int page, final boolean extension,
			final int token,
			final Hashtable<Integer, WbXmlParser.Attribute> attributes) {
		// An id of 0 means the page/token pair has no SyncML mapping; such elements are ignored
		// and null is returned, so the parser keeps no output stream for them.
		int syncMLToken = SYNCMLENUM.TagTable.getSyncMlId(page, token);
		TOutputStream item = null;
		if (syncMLToken != 0) {
			item = this.startSyncMLElement(syncMLToken);
			// Both flags stay set until the matching end, so nested token-12 and token-17 elements
			// can both be true at once.
			if (syncMLToken == 12) {
				_tagData = true;
			} else if (syncMLToken == 17) {
				_tagItem = true;
			}
		}
		return item;
	}

	public void endElement(final int page, final int token)
			throws SyncException {
		int syncMLToken = SYNCMLENUM.TagTable.getSyncMlId(page, token);
		if (syncMLToken != 0) {
			this.endSyncMLElement(syncMLToken);
			if (syncMLToken == 12) {
				_tagData = false;
			} else if (syncMLToken == 17) {
				_tagItem = false;
			}
		}
	}

	/**
	 * Always returns false regardless of the text; empty or null text is dropped before it reaches
	 * any object.
	 */
	public boolean dataElement(final String data) {
		if (data != null && data.length() > 0) {
			this.dataSyncMLElement(data);
		}
		return false;
	}

	public void dataElement(final byte[] data, final int size) {
	}

	public void dataElement(final byte[] data) {
		if (data != null && data.length > 0) {
			// Inside both an item (17) and token 12 the bytes reach item() unchanged, so binary
			// item data is not decoded; elsewhere they are turned into a String with the platform
			// default charset.
			if (_tagItem && _tagData) {
				this.dataSyncMLElement(data);
			} else {
				this.dataSyncMLElement(new String(data));
			}
		}
	}

	/**
	 * Returns the stream the parser should write the element's content to, or null. Tokens that
	 * create child objects push the enclosing object first; top-level commands replace
	 * _currentObject without pushing, so they never return to a parent.
	 */
	protected TOutputStream startSyncMLElement(final int syncMLToken) {
		TOutputStream item = null;
		switch (syncMLToken) {
		case 1:
			// A TSyncCmd that opens while a TStartSync is current means the start-sync header is
			// complete. It is delivered to the handler before the command replaces it, and
			// _callStartSync stops the end of token 40 from delivering it again.
			if (_currentObject != null
					&& _currentObject._object.getClass().isAssignableFrom(
							TStartSync.class)) {
				_syncHandler.startSync((TStartSync) _currentObject._object);
				_callStartSync = true;
			}
			// The previous current object is not pushed, so the command's end sets _currentObject
			// to null rather than restoring the TStartSync. Later commands therefore see null here
			// and do not call startSync again.
			_currentObject = new TObject(new TSyncCmd(8), syncMLToken);
			break;
		case 2:
			_currentObject = new TObject(new TAlert(), syncMLToken);
			break;
		case 11:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TCredential(), syncMLToken);
			break;
		case 12:
			// Stream the item data directly when it belongs to the expected source
			if (_outputStream != null && _outputStream.id != null
					&& _outputStream.outputStream != null
					&& _stackObject.size() > 0) {
				// When token 12 opens inside an item, _currentObject is the TItem pushed at token
				// 17 and the stack top is the command or results object that contains it.
				TObject object = _stackObject.peek();
				if (object._object.getClass().isAssignableFrom(TSyncCmd.class)
						&& _currentObject._object != null
						&& _currentObject._object.getClass().isAssignableFrom(
								TItem.class)) {
					if (((TSyncCmd) object._object).Cmd == PARSERENUM.SyncCmd.REPLACE
							|| ((TSyncCmd) object._object).Cmd == PARSERENUM.SyncCmd.ADD) {
						if (((TItem) _currentObject._object).Source != null
								&& ((TItem) _currentObject._object).Source.LocUri != null) {
							// Example: with _outputStream.id "x", an item whose Source.LocUri is
							// "x" gets the stream back so the parser writes its data there. An
							// item with LocUri "y" sets _outputStream to null instead. Items
							// without a Source or LocUri leave the stream untouched.
							if (((TItem) _currentObject._object).Source.LocUri
									.equals(_outputStream.id)) {
								item = _outputStream;
							} else {
								_outputStream = null;
							}
						}
					}
				} else if (object._object.getClass().isAssignableFrom(
						TResults.class)
						&& _currentObject._object != null
						&& _currentObject._object.getClass().isAssignableFrom(
								TItem.class)) {
					if (((TItem) _currentObject._object).Source != null
							&& ((TItem) _currentObject._object).Source.LocUri != null) {
						if (((TItem) _currentObject._object).Source.LocUri
								.equals(_outputStream.id)) {
							item = _outputStream;
						} else {
							_outputStream = null;
						}
					}
				}
			}
			break;
		// Same delivery of a pending TStartSync as token 1, only with a different command code
		// passed to TSyncCmd.
		case 13:
			if (_currentObject != null
					&& _currentObject._object.getClass().isAssignableFrom(
							TStartSync.class)) {
				_syncHandler.startSync((TStartSync) _currentObject._object);
				_callStartSync = true;
			}
			_currentObject = new TObject(new TSyncCmd(3), syncMLToken);
			break;
		case 15:
			// Token 15 opens no object; it only marks the message as final for endMessage.
			_final = true;
			break;
		case 16:
			_currentObject = new TObject(new TGet(), syncMLToken);
			break;
		case 17:
			// Token 17 always nests: the enclosing command, alert, get, put, results or status is
			// pushed, and setItem pops it back.
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TItem(), syncMLToken);
			break;
		case 21:
			_currentObject = new TObject(new TMap(), syncMLToken);
			break;
		case 22:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TMapItem(), syncMLToken);
			break;
		case 23:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TMetaInf(), syncMLToken);
			break;
		case 28:
			_currentObject = new TObject(new TPut(), syncMLToken);
			break;
		case 29:
			if (_currentObject != null
					&& _currentObject._object.getClass().isAssignableFrom(
							TStartSync.class)) {
				_syncHandler.startSync((TStartSync) _currentObject._object);
				_callStartSync = true;
			}
			_currentObject = new TObject(new TSyncCmd(4), syncMLToken);
			break;
		case 31:
			_currentObject = new TObject(new TResults(), syncMLToken);
			break;
		case 36:
			// This element has no object of its own. It only sets SoftDelete on the enclosing sync
			// command, which is the current object.
			if (_currentObject != null && _currentObject._object != null) {
				if (_currentObject._object.getClass().isAssignableFrom(TSyncCmd.class)) {
					((TSyncCmd) _currentObject._object).SoftDelete = true;
				}
			}
			break;
		case 37:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TSourceTarget(), syncMLToken);
			break;
		case 39:
			_currentObject = new TObject(new TStatus(), syncMLToken);
			break;
		case 40:
			_currentObject = new TObject(new TStartSync(), syncMLToken);
			// A new start-sync block resets the flag so its own startSync call happens either on
			// the first command or at its end.
			_callStartSync = false;
			break;
		case 42:
			_currentObject = new TObject(new TSyncHeader(), syncMLToken);
			// Each new header starts a new message, so the final flag from any previous message is
			// cleared here.
			_final = false;
			break;
		case 45:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TSourceTarget(), syncMLToken);
			break;
		case 101:
			if (_currentObject != null
					&& _currentObject._object.getClass().isAssignableFrom(
							TItem.class)) {
				((TItem) _currentObject._object).Truncated = true;
			}
			break;
		// Casts without a type check, so token 108 must open while a TMetaInf (token 23) is
		// current.
		case 108:
			((TMetaInf) _currentObject._object).FieldLevel = true;
			break;
		case 109:
			// Outside a type-70 reader, the first token 109 pushes the current object and wraps a
			// BDevInfPropertyReader as the current object. A nested 109 reuses the reader already
			// current, so only one is pushed per group.
			if (_currentObject != null && _currentObject._type != 70) {
				if (_currentObject._type != 109) {
					_stackObject.push(_currentObject);
					_currentObject = new TObject(new BDevInfPropertyReader(),
							syncMLToken);
				}
				((BDevInfPropertyReader) _currentObject._object)
						.start(syncMLToken);
			} else {
				// A null current object makes token 109 a no-op; otherwise an existing device-info
				// reader receives the start.
				if (_currentObject != null) {
					if (_currentObject._type == 70) {
						((BDevInfReader) _currentObject._object)
								.start(syncMLToken);
					} else if (_currentObject._type == 109) {
						((BDevInfPropertyReader) _currentObject._object)
								.start(syncMLToken);
					}
				}
			}
			break;
		case 119:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TSourceTarget(), syncMLToken);
			break;
		case 120:
			_stackObject.push(_currentObject);
			_currentObject = new TObject(new TSourceTarget(), syncMLToken);
			break;
		case 121:
			if (_currentObject != null
					&& _currentObject._object.getClass().isAssignableFrom(
							TStartSync.class)) {
				_syncHandler.startSync((TStartSync) _currentObject._object);
				_callStartSync = true;
			}
			_currentObject = new TObject(new TSyncCmd(14), syncMLToken);
			break;
		default:
			break;
		}
		// Remembered so text arriving next can be stored in the field matching this element; child
		// field elements change only this value, not _currentObject.
		_currentTag = syncMLToken;
		return item;
	}

	/**
	 * Completes the object the token opened, attaching it to the popped parent or passing it to
	 * the handler. _currentTag is then cleared so trailing text is not assigned to the closed
	 * element.
	 */
	protected void endSyncMLElement(final int syncMLToken)
			throws SyncException {
		switch (syncMLToken) {
		case 1:
		case 13:
		case 29:
		case 121:
			((TSyncCmd) _currentObject._object).Items = new TItem[_currentObject._itemList
					.size()];
			for (int i = 0; i < _currentObject._itemList.size(); i++) {
				((TSyncCmd) _currentObject._object).Items[i] = (TItem) _currentObject._itemList
						.get(i);
				// Each item missing Meta gets an empty TMetaInf so the defaults below can always
				// be written.
				if (((TSyncCmd) _currentObject._object).Items[i].Meta == null) {
					((TSyncCmd) _currentObject._object).Items[i].Meta = new TMetaInf();
				}
				// An item's own Type and Version take precedence; only missing ones inherit the
				// command-level values that setMeta copied from the command's Meta.
				if (((TSyncCmd) _currentObject._object).Items[i].Meta.Type == null) {
					((TSyncCmd) _currentObject._object).Items[i].Meta.Type = ((TSyncCmd) _currentObject._object).EncodingType;
				}
				if (((TSyncCmd) _currentObject._object).Items[i].Meta.Version == null) {
					((TSyncCmd) _currentObject._object).Items[i].Meta.Version = ((TSyncCmd) _currentObject._object).EncodingVersion;
				}
			}
			// The list is cleared before delivery, so the handler sees only the Items array.
			_currentObject._itemList.clear();
			_syncHandler.listSyncCmd((TSyncCmd) _currentObject._object);
			_currentObject = null;
			break;
		// toArray fills the presized array in place, giving the same order the items were added by
		// setItem.
		case 2:
			((TAlert) _currentObject._object).Items = new TItem[_currentObject._itemList
					.size()];
			_currentObject._itemList
					.toArray(((TAlert) _currentObject._object).Items);
			_currentObject._itemList.clear();
			_syncHandler.alert((TAlert) _currentObject._object);
			_currentObject = null;
			break;
		case 11:
			this.setCredential();
			break;
		case 12:
			// Token 12 also closes a property reader opened by token 109. Its parent is popped
			// and, when it is a TItem, receives the collected properties.
			if (_currentObject._type == 109) {
				TObject object = _stackObject.pop();
				if (object._object.getClass().isAssignableFrom(TItem.class)) {
					((TItem) object._object).Properties = ((BDevInfPropertyReader) _currentObject._object)
							.getProperties();
				}
				_currentObject = object;
			} else if (_currentObject._type == 70) {
				_currentObject = _stackObject.pop();
			}
			break;
		// Copies the items by hand into an array of exact size; zero items give an empty array,
		// not null.
		case 16: {
			int size = _currentObject._itemList.size();
			((TGet) _currentObject._object).Items = new TItem[size];
			for (int i = 0; i < size; i++) {
				((TGet) _currentObject._object).Items[i] = (TItem) _currentObject._itemList
						.get(i);
			}
		}
			_currentObject._itemList.clear();
			_syncHandler.get((TGet) _currentObject._object);
			_currentObject = null;
			break;
		case 17:
			this.setItem();
			break;
		case 21:
			((TMap) _currentObject._object).Items = new TMapItem[_currentObject._itemList
					.size()];
			_currentObject._itemList
					.toArray(((TMap) _currentObject._object).Items);
			_currentObject._itemList.clear();
			_syncHandler.map((TMap) _currentObject._object);
			break;
		// A map item is added to its parent's list, which token 21's end turns into the TMap's
		// Items array.
		case 22: {
			TObject object = _stackObject.pop();
			object._itemList.add(_currentObject._object);
			_currentObject = object;
		}
			break;
		case 23:
			this.setMeta();
			break;
		case 26:
			this.setNoResp();
			break;
		case 28:
			_syncHandler.put((TPut) _currentObject._object);
			_currentObject = null;
			break;
		case 31:
			((TResults) _currentObject._object).Items = new TItem[_currentObject._itemList
					.size()];
			for (int i = 0; i < _currentObject._itemList.size(); i++) {
				((TResults) _currentObject._object).Items[i] = (TItem) _currentObject._itemList
						.get(i);
				// && binds tighter than ||, so this is true when either the Results Meta or the
				// first item's Meta has the device-info type. Items[0] is already set during the
				// first pass, so the item check works from the start.
				if (((TResults) _currentObject._object).Meta != null
						&& ((TResults) _currentObject._object).Meta.Type != null
						&& ((TResults) _currentObject._object).Meta.Type
								.equals("application/vnd.syncml-devinf+wbxml")
						|| ((TResults) _currentObject._object).Items != null
						&& ((TResults) _currentObject._object).Items.length > 0
						&& ((TResults) _currentObject._object).Items[0] != null
						&& ((TResults) _currentObject._object).Items[0].Meta != null
						&& ((TResults) _currentObject._object).Items[0].Meta.Type != null
						&& ((TResults) _currentObject._object).Items[0].Meta.Type
								.equals("application/vnd.syncml-devinf+wbxml")) {
					// Each such item with data is parsed into a new TDevInf by a separate
					// BDevInfReader before the results reach the handler.
					if (((TResults) _currentObject._object).Items[i].Data != null) {
						((TResults) _currentObject._object).Items[i].DevInf = new TDevInf();
						BDevInfReader devInfReader = new BDevInfReader(
								((TResults) _currentObject._object).Items[i].DevInf);
						devInfReader
								.processData(
										null,
										((TResults) _currentObject._object).Items[i].Data,
										((TResults) _currentObject._object).Items[i].Data.length);
					}
				}
			}
			_currentObject._itemList.clear();
			_syncHandler.results((TResults) _currentObject._object);
			_currentObject = null;
			break;
		case 37:
			this.setSource();
			break;
		case 39:
			((TStatus) _currentObject._object).Items = new TItem[_currentObject._itemList
					.size()];
			_currentObject._itemList
					.toArray(((TStatus) _currentObject._object).Items);
			_currentObject._itemList.clear();
			_syncHandler.status((TStatus) _currentObject._object);
			_currentObject = null;
			break;
		case 40:
			// With no command inside the sync block, the TStartSync is still current and is
			// delivered now, then endSync follows.
			if (!_callStartSync) {
				_syncHandler.startSync((TStartSync) _currentObject._object);
			}
			_syncHandler.endSync();
			_currentObject = null;
			break;
		// Token 41 creates no object; it reports the final flag gathered for this message.
		case 41:
			_syncHandler.endMessage(_final);
			break;
		case 42:
			_syncHandler.startMessage((TSyncHeader) _currentObject._object);
			_currentObject = null;
			break;
		case 45:
			this.setTarget();
			break;
		case 119:
			this.setSourceParent();
			break;
		case 120:
			this.setTargetParent();
			break;
		// Ends of tokens with no case here go to a current device-info reader, so its nested
		// elements are closed by that reader.
		default: {
			if (_currentObject != null) {
				if (_currentObject._type == 70) {
					((BDevInfReader) _currentObject._object).end(syncMLToken);
				} else if (_currentObject._type == 109) {
					((BDevInfPropertyReader) _currentObject._object)
							.end(syncMLToken);
				}
			}
		}
			break;
		}
		_currentTag = 0;
	}

	/**
	 * Chooses the text handler by the type of the object being built, and each handler picks the
	 * field by _currentTag. Text with no current object, such as between commands, is dropped.
	 */
	protected void dataSyncMLElement(final String data) {
		if (_currentObject == null) {
			return;
		}
		switch (_currentObject._type) {
		case 1:
		case 13:
		case 29:
		case 121:
			this.addReplaceDeleteMove(data);
			break;
		case 2:
			this.alert(data);
			break;
		case 11:
			this.credential(data);
			break;
		case 16:
			this.get(data);
			break;
		case 17:
			// Item text is stored as bytes using the platform default charset.
			this.item(data.getBytes());
			break;
		case 21:
			this.map(data);
			break;
		case 23:
			this.meta(data);
			break;
		case 28:
			this.put(data);
			break;
		case 31:
			this.results(data);
			break;
		case 37:
			this.sourceTarget(data);
			break;
		case 39:
			this.status(data);
			break;
		case 40:
			this.sync(data);
			break;
		case 42:
			this.syncHdr(data);
			break;
		case 45:
			this.sourceTarget(data);
			break;
		case 70:
			((BDevInfReader) _currentObject._object).data(data);
			break;
		case 109:
			((BDevInfPropertyReader) _currentObject._object).data(data);
			break;
		case 119:
		case 120:
			this.sourceTarget(data);
			break;
		default:
			break;
		}
	}

	/**
	 * Only item data and device-info readers accept byte input; bytes for other object types are
	 * discarded.
	 */
	protected void dataSyncMLElement(final byte[] data) {
		switch (_currentObject._type) {
		case 17:
			this.item(data);
			break;
		case 109:
			((BDevInfPropertyReader) _currentObject._object)
					.data(new String(data));
			break;
		case 70:
			((BDevInfReader) _currentObject._object).data(new String(data));
			break;
		default:
			break;
		}
	}

	// Common element methods
	private void syncHdr(final String data) {
		// Example: inside a header, a token-24 child with text "3" leaves the header current and
		// _currentTag 24, so MsgId becomes 3. Non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		switch (_currentTag) {
		case 24:
			((TSyncHeader) _currentObject._object).MsgId = Integer
					.parseInt(data);
			break;
		case 30:
			((TSyncHeader) _currentObject._object).ResponseUri = data;
			break;
		case 35:
			((TSyncHeader) _currentObject._object).SessionId = data;
			break;
		case 47:
			((TSyncHeader) _currentObject._object).VersionDtd = data;
			break;
		case 48:
			((TSyncHeader) _currentObject._object).VersionProto = data;
			break;
		}
	}

	private void sourceTarget(final String data) {
		// Tokens 37, 45, 119 and 120 share this handler, since all four build a TSourceTarget.
		switch (_currentTag) {
		case 19:
			((TSourceTarget) _currentObject._object).LocName = data;
			break;
		case 20:
			((TSourceTarget) _currentObject._object).LocUri = data;
			break;
		}
	}

	private void credential(final String data) {
		// Only text under token 12 is kept as the credential data.
		if (_currentTag == 12) {
			((TCredential) _currentObject._object).Data = data;
		}
	}

	private void meta(final String data) {
		// Values are stored as raw strings; setMeta converts the numeric ones when the meta block
		// closes.
		switch (_currentTag) {
		case 50:
			((TMetaInf) _currentObject._object).EMI = data;
			break;
		case 51:
			((TMetaInf) _currentObject._object).Format = data;
			break;
		case 63:
			((TMetaInf) _currentObject._object).Type = data;
			break;
		case 62:
			((TMetaInf) _currentObject._object).Size = data;
			break;
		case 64:
			((TMetaInf) _currentObject._object).Version = data;
			break;
		case 59:
			((TMetaInf) _currentObject._object).Next = data;
			break;
		case 56:
			((TMetaInf) _currentObject._object).MaxMsgSize = data;
			break;
		case 102:
			((TMetaInf) _currentObject._object).MaxObjSize = data;
			break;
		case 60:
			((TMetaInf) _currentObject._object).NextNonce = data;
			break;
		case 54:
			((TMetaInf) _currentObject._object).Last = data;
			break;
		}
	}

	// Specific element methods
	private void get(final String data) {
		// Only the command id is read for a Get; other text inside it goes to the objects nested
		// within it.
		switch (_currentTag) {
		case 8:
			((TGet) _currentObject._object).CmdId = Integer.parseInt(data);
			break;
		}
	}

	private void alert(final String data) {
		// Token 12 text in an alert is parsed as the integer sync mode.
		switch (_currentTag) {
		case 8:
			((TAlert) _currentObject._object).CmdId = Integer.parseInt(data);
			break;
		case 12:
			((TAlert) _currentObject._object).SyncMode = Integer.parseInt(data);
			break;
		}
	}

	private void status(final String data) {
		// Cmd is converted through PARSERENUM.SyncCmd; the reference and id fields are parsed as
		// integers, while SourceRef and TargetRef stay strings.
		switch (_currentTag) {
		case 7:
			((TStatus) _currentObject._object).Cmd = PARSERENUM.SyncCmd
					.parseInt(data);
			break;
		case 8:
			((TStatus) _currentObject._object).CmdId = Integer.parseInt(data);
			break;
		case 9:
			((TStatus) _currentObject._object).CmdRef = Integer.parseInt(data);
			break;
		case 12:
			((TStatus) _currentObject._object).RetCode = Integer.parseInt(data);
			break;
		case 25:
			((TStatus) _currentObject._object).MsgRef = Integer.parseInt(data);
			break;
		case 38:
			((TStatus) _currentObject._object).SourceRef = data;
			break;
		case 46:
			((TStatus) _currentObject._object).TargetRef = data;
			break;
		}
	}

	private void put(final String data) {
		switch (_currentTag) {
		case 8:
			((TPut) _currentObject._object).CmdId = Integer.parseInt(data);
			break;
		}
	}

	private void results(final String data) {
		switch (_currentTag) {
		case 8:
			((TResults) _currentObject._object).CmdId = Integer.parseInt(data);
			break;
		case 9:
			((TResults) _currentObject._object).CmdRef = Integer.parseInt(data);
			break;
		case 25:
			((TResults) _currentObject._object).MsgRef = Integer.parseInt(data);
			break;
		case 46:
			((TResults) _currentObject._object).TargetRef = data;
			break;
		}
	}

	private void addReplaceDeleteMove(final String data) {
		switch (_currentTag) {
		case 8:
			((TSyncCmd) _currentObject._object).CmdId = Integer.parseInt(data);
			break;
		}
	}

	private void item(final byte[] data) {
		// The byte array is stored as given, so the item refers to the same array it received.
		switch (_currentTag) {
		case 12:
			((TItem) _currentObject._object).Data = data;
			break;
		}
	}

	private void sync(final String data) {
		// Token 100 text is the number of changes announced for the sync block.
		switch (_currentTag) {
		case 8:
			((TStartSync) _currentObject._object).CmdId = Integer.parseInt(data);
			break;
		case 100:
			((TStartSync) _currentObject._object).NumberOfChanges = Integer
					.parseInt(data);
			break;
		}
	}

	private void map(final String data) {
		switch (_currentTag) {
		case 8:
			((TMap) _currentObject._object).CmdId = Integer.parseInt(data);
			break;
		}
	}

	// Element methods
	private void setTarget() {
		// The source/target was pushed on top of its owner at start, so popping gives the object
		// it belongs to.
		TObject object = _stackObject.pop();
		switch (object._type) {
		case 17:
			((TItem) object._object).Target = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		case 21:
			((TMap) object._object).Target = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		case 22:
			((TMapItem) object._object).Target = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		case 40:
			((TStartSync) object._object).Target = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		case 42:
			((TSyncHeader) object._object).Target = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		}
	}

	private void setSource() {
		// Accepts the same owner types as setTarget and restores the owner as the current object.
		TObject object = _stackObject.pop();
		switch (object._type) {
		case 17:
			((TItem) object._object).Source = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		case 21:
			((TMap) object._object).Source = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		case 22:
			((TMapItem) object._object).Source = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		case 40:
			((TStartSync) object._object).Source = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		case 42:
			((TSyncHeader) object._object).Source = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		}
	}

	private void setSourceParent() {
		// Parent source and target are kept only for items.
		TObject object = _stackObject.pop();
		switch (object._type) {
		case 17:
			((TItem) object._object).SourceParent = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		}
	}

	private void setTargetParent() {
		TObject object = _stackObject.pop();
		switch (object._type) {
		case 17:
			((TItem) object._object).TargetParent = (TSourceTarget) _currentObject._object;
			_currentObject = object;
			break;
		}
	}

	private void setCredential() {
		// Credentials are attached only to a header.
		TObject object = _stackObject.pop();
		switch (object._type) {
		case 42:
			((TSyncHeader) object._object).Credential = (TCredential) _currentObject._object;
			_currentObject = object;
			break;
		}
	}

	private void setMeta() {
		// Meta is consumed differently per owner: items, results and status keep the whole
		// TMetaInf, while the others copy selected fields.
		TObject object = _stackObject.pop();
		switch (object._type) {
		case 13:
			((TSyncCmd) object._object).EncodingType = ((TMetaInf) _currentObject._object).Type;
			((TSyncCmd) object._object).EncodingVersion = ((TMetaInf) _currentObject._object).Version;
			_currentObject = object;
			break;
		case 11:
			((TCredential) object._object).Type = ((TMetaInf) _currentObject._object).Type;
			((TCredential) object._object).Format = ((TMetaInf) _currentObject._object).Format;
			_currentObject = object;
			break;
		case 121:
			((TSyncCmd) object._object).EncodingType = ((TMetaInf) _currentObject._object).Type;
			((TSyncCmd) object._object).EncodingVersion = ((TMetaInf) _currentObject._object).Version;
			_currentObject = object;
			break;
		case 16:
			((TGet) object._object).Type = ((TMetaInf) _currentObject._object).Type;
			_currentObject = object;
			break;
		case 17:
			((TItem) object._object).Meta = (TMetaInf) _currentObject._object;
			_currentObject = object;
			break;
		case 28:
			((TPut) object._object).Type = ((TMetaInf) _currentObject._object).Type;
			_currentObject = object;
			break;
		// Besides type and version, these commands take field level and two integers. Example:
		// Size "120" and EMI "40" give Size 120 and Offset 40; missing values leave the command's
		// fields as they were.
		case 1:
		case 29:
			((TSyncCmd) object._object).EncodingType = ((TMetaInf) _currentObject._object).Type;
			((TSyncCmd) object._object).EncodingVersion = ((TMetaInf) _currentObject._object).Version;
			((TSyncCmd) object._object).FieldLevel = ((TMetaInf) _currentObject._object).FieldLevel;
			if (((TMetaInf) _currentObject._object).Size != null) {
				((TSyncCmd) object._object).Size = Integer
						.parseInt(((TMetaInf) _currentObject._object).Size);
			}
			if (((TMetaInf) _currentObject._object).EMI != null) {
				((TSyncCmd) object._object).Offset = Integer
						.parseInt(((TMetaInf) _currentObject._object).EMI);
			}
			_currentObject = object;
			break;
		case 31:
			((TResults) object._object).Meta = (TMetaInf) _currentObject._object;
			_currentObject = object;
			break;
		case 39:
			((TStatus) object._object).Chal = (TMetaInf) _currentObject._object;
			_currentObject = object;
			break;
		// In a start-sync block, Size sets the item count rather than a size.
		case 40:
			if (((TMetaInf) _currentObject._object).MaxObjSize != null) {
				((TStartSync) object._object).MaxObjSize = Integer
						.parseInt(((TMetaInf) _currentObject._object).MaxObjSize);
			}
			if (((TMetaInf) _currentObject._object).Size != null) {
				((TStartSync) object._object).ItemsCount = Integer
						.parseInt(((TMetaInf) _currentObject._object).Size);
			}
			_currentObject = object;
			break;
		case 42:
			if (((TMetaInf) _currentObject._object).MaxMsgSize != null) {
				((TSyncHeader) object._object).MaxMsgSize = Integer
						.parseInt(((TMetaInf) _currentObject._object).MaxMsgSize);
			}
			_currentObject = object;
			break;
		// Meta under any other owner is dropped; the owner is still restored so nesting stays
		// balanced.
		default:
			_currentObject = object;
			break;
		}
	}

	private void setNoResp() {
		// Token 26 opens no object, so the flag goes on the object current at its end and nothing
		// is popped.
		if (_currentObject != null) {
			switch (_currentObject._type) {
			case 2:
				((TAlert) _currentObject._object).NoResponse = true;
				break;
			case 16:
				((TGet) _currentObject._object).NoResponse = true;
				break;
			case 28:
				((TPut) _currentObject._object).NoResponse = true;
				break;
			case 31:
				((TResults) _currentObject._object).NoResponse = true;
				break;
			case 40:
				((TStartSync) _currentObject._object).NoResponse = true;
				break;
			case 42:
				((TSyncHeader) _currentObject._object).NoResponse = true;
				break;
			}
		}
	}

	private void setItem() {
		// The item was pushed over its owner at token 17, so the pop returns the owner, which
		// becomes current again.
		TObject object = _stackObject.pop();
		switch (object._type) {
		case 1:
		case 13:
		case 29:
		case 121:
			object._itemList.add(_currentObject._object);
			_currentObject = object;
			break;
		case 2:
			object._itemList.add(_currentObject._object);
			_currentObject = object;
			break;
		case 16:
			object._itemList.add(_currentObject._object);
			_currentObject = object;
			break;
		case 28:
			// The Put item carries the device information
			((TPut) object._object).Source = ((TItem) _currentObject._object).Source;
			// Put items are not collected into a list; only their source and decoded device
			// information are kept on the Put.
			if (((TItem) _currentObject._object).Data != null) {
				new BDevInfReader(((TPut) object._object).DevInf).processData(
						null, ((TItem) _currentObject._object).Data,
						((TItem) _currentObject._object).Data.length);
			}
			_currentObject = object;
			break;
		case 31:
			object._itemList.add(_currentObject._object);
			_currentObject = object;
			break;
		case 39:
			object._itemList.add(_currentObject._object);
			_currentObject = object;
			break;
		}
	}
}
