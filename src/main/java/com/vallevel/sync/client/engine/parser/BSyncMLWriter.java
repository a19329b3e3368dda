/*
 * Encodes SyncML message objects into binary XML through the wrapped WbXmlWriter, turning each T*
 * object into nested numbered elements. A message is built by calling startMessage, then command
 * methods such as alert, status, startSync with add, replace, delete or move and then endSync, map
 * or result, and last endMessage, which closes the body and root that startMessage left open. The
 * private helpers sourceTarget, filter, meta, metaData and item write the nested parts every
 * command shares. The data-carrying commands first estimate their encoded size against the room
 * left under the configured maximum. If it will not fit, they throw a buffer-overflow
 * SyncParserException before writing anything.
 */
package com.vallevel.sync.client.engine.parser;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.OutputStream;

public class BSyncMLWriter
{
	/**
	 * All output goes through this writer, and getSize, the free-size methods and getData read its
	 * current state.
	 */
	protected WbXmlWriter _writer;
	/**
	 * Upper bound in bytes for the encoded message. It stays 0 until setMaxBufferSize is called,
	 * so until then the size methods that subtract from it return negative values.
	 */
	protected int         _maxBufferSize;

	public BSyncMLWriter()
	{
		_writer = new WbXmlWriter();
	}
	
	/**
	 * This size is only passed to the WbXmlWriter. The limit used by the size checks is set
	 * separately through setMaxBufferSize.
	 */
	public BSyncMLWriter(int bufferSize)
	{
		_writer = new WbXmlWriter(bufferSize);
	}
	
	public void setMaxBufferSize(int maxBufferSize)
	{
		_maxBufferSize = maxBufferSize;
	}
	
	public int getMaxSize()
	{
		return _maxBufferSize; 
	}	
	
	/**
	 * Fixed byte reserves used in the size estimates: a base overhead for each kind of command,
	 * and _cmdMaxSize plus _cmdDeleteSize held back as headroom.
	 */
	static private final int _cmdDeleteSize = 80;
	static private final int _cmdStatusSize = 50;
	static private final int _cmdAddSize    = 90;
	static private final int _cmdReplaceSize= 90;
	static private final int _cmdMaxSize    = 90;
	static private final int _margeSize     = 80;
	
	protected int getCmdDeleteSize()
	{
		return BSyncMLWriter._cmdDeleteSize;
	}
	
	protected int getCmdStatusSize()
	{
		return BSyncMLWriter._cmdStatusSize; 
	}
	
	protected int getCmdAddSize()
	{
		return BSyncMLWriter._cmdAddSize; 
	}
	
	protected int getCmdReplaceSize()
	{
		return BSyncMLWriter._cmdReplaceSize; 
	}	
	
	public int getSize()
	{
		return _writer.size();
	}
	
	/**
	 * Room left for more commands after holding back one largest command and one delete. With a
	 * maximum of 4000 and 1000 bytes written, this gives 4000 - 1000 - 90 - 80 = 2830.
	 */
	public int getFreeSize()
	{
		return getMaxSize() - _writer.size() - _cmdMaxSize - _cmdDeleteSize;
	}

	public int getSyncDataSize()
	{
		return getMaxSize() - _cmdDeleteSize;
	}

	/**
	 * This is the fixed headroom of 90 + 80 = 170 that getFreeSize subtracts on top of the bytes
	 * already written.
	 */
	public int getLowerSize()
	{
		return _cmdMaxSize + _cmdDeleteSize;
	}
	
	/**
	 * The command methods check against this value. It holds back only the delete overhead, so
	 * with a maximum of 4000 and 1000 bytes written it is 2920, which is 90 more than getFreeSize.
	 */
	protected int getInternalFreeSize()
	{
		return getMaxSize() - _writer.size() - _cmdDeleteSize;
	}
	
	public String getDevInfTarget() 
	{
		return "./devinf12";
	}
	
	public void setOutput (OutputStream stream)
	{
		_writer.setOutput(stream);
	}
	
	public byte[] getData ()
	{
		return _writer.getData();
	}
	
	// ************************
	// High level methods
	private void sourceTarget(int tag_, TSourceTarget target_)
	{
		// A null target writes nothing. Otherwise LocUri, LocName and an optional filter are
		// wrapped in the tag the caller passes, so one helper serves source, target and both
		// parent elements.
		if (target_ != null)
		{
			_writer.startElement(tag_);
			if (target_.LocUri!= null) _writer.element(20,target_.LocUri);
			if (target_.LocName!= null) _writer.element(19,target_.LocName);
			// filter
			filter(target_.Filter);
			//
			_writer.endElement(tag_);
		}
	}
	
	private void filter (TFilter filter_)
	{
		if (filter_ != null)
		{
			_writer.startElement(106);
			// The filter's Type becomes a meta block that carries only that type.
			if (filter_.Type != null) meta(filter_.getMetaInf());
			// FilterType
			if (filter_.FilterType != null) _writer.element(122,filter_.FilterType);
			// Record
			if ((filter_.Record != null) &&(filter_.Record.length() > 0))
			{
				// The record goes out as one item built by TFilter.getItemRecord, with the record
				// bytes as its data and RecordGrammar as its meta type.
				_writer.startElement(107);
				// Data
				item(filter_.getItemRecord());
				// 
				_writer.endElement(107);
			}
			// FieldProperties
			if ((filter_.FieldProperties != null) && (filter_.FieldProperties.length > 0))
			{
				// getItemField sets Properties, so item serializes the field properties with
				// BDevInfPropertyWriter.
				_writer.startElement(123);
				// Data
				item(filter_.getItemField());
				_writer.endElement(123);
			}
			_writer.endElement(106);
		}
		
	}
	
	
	private void meta(TMetaInf meta_)
	{
		if (meta_ != null)
		{
			// Each field is written only when it is non-null, so an empty TMetaInf gives just the
			// opening and closing of the meta element.
			_writer.startElement(23);
			// Inner meta tags are written in code page 1
			if (meta_.MaxMsgSize != null) _writer.element(1, true, 56, meta_.MaxMsgSize);
			if (meta_.MaxObjSize != null) _writer.element(1, true, 102, meta_.MaxObjSize);
			if (meta_.Type != null) _writer.element(1, true, 63, meta_.Type);
			if (meta_.Format != null) _writer.element(1, true, 51, meta_.Format);
			if (meta_.Version != null) _writer.element(1, true, 64, meta_.Version);
			if (meta_.Size != null) _writer.element(1, true, 62, meta_.Size);
			if (meta_.EMI != null) _writer.element(1, true, 50, meta_.EMI);
			if (meta_.NextNonce != null) _writer.element(1, true, 60, meta_.NextNonce);
			// Last and Next share one wrapper that is written when either is set, with Last first.
			// The inner pair passes false as the second argument, where the other meta fields pass
			// true.
			if ((meta_.Next != null) || (meta_.Last != null))
			{
				_writer.startElement(1, true, 49);
				if (meta_.Last != null) _writer.element(1, false, 54, meta_.Last);
				if (meta_.Next != null) _writer.element(1, false, 59, meta_.Next);
				_writer.endElement(1, 49);
			}
			if (meta_.FieldLevel == true) _writer.element(1, true, 108);
			_writer.endElement(23);
		}
	}
	
	// Generate
	private void metaData(TMetaInf meta_)
	{
		if (meta_ != null)
		{
			_writer.startElement(12);
			// Unlike meta, this writes the anchor only when Next is set. A Last without a Next is
			// dropped and the data element stays empty.
			if (meta_.Next != null)
			{
				_writer.startElement(1, true, 49);
				if (meta_.Last != null) _writer.element(1, false, 54, meta_.Last);
				_writer.element(1, false, 59, meta_.Next);
				_writer.endElement(1, 49);
			}
			_writer.endElement(12);
		}
	}
	
	private void item(TItem[] items_)
	{
		if (items_ != null)
		{
			// Each entry is written in array order, and item skips null entries.
			for (int i = 0; i < items_.length; i++)
			{
				item(items_[i]);
			}
		}
	}
	
	private void item (TItem item_)
	{
		if (item_ != null)
		{
			_writer.startElement(17);
			if (item_.Target != null) sourceTarget(45, item_.Target);
			if (item_.TargetParent != null) sourceTarget(120, item_.TargetParent);
			if (item_.Source != null) sourceTarget(37, item_.Source);
			if (item_.SourceParent != null) sourceTarget(119, item_.SourceParent);
			// DevInf takes priority over Properties. Either one is serialized to bytes right here
			// and stored into item_.Data, replacing any data already set, so the branch below
			// writes those bytes.
			if (item_.DevInf != null)
			{
				BDevInfWriter writer = new BDevInfWriter();
				writer.write(item_.DevInf);
				item_.Data = writer.getData();
			}
			else
			if (item_.Properties != null)
			{
				BDevInfPropertyWriter writer = new BDevInfPropertyWriter();
				writer.write(item_.Properties);
				item_.Data = writer.getData();
			}
			if (item_.Meta != null) meta(item_.Meta);
			// Only one payload is written, chosen in this order: MetaData, then Data, then a
			// streaming Writer.
			if (item_.MetaData != null) { metaData( item_.MetaData); }
			else
			if (item_.Data != null)	_writer.element(12, item_.Data);
			else
			if (item_.Writer != null)
			{
				_writer.startElement(12);
				// The data header needs the length in advance, so the writer must report its
				// encoded size before encode streams the bytes.
				_writer.dataElementHeader(item_.Writer.getEncodedSize());
				try
				{
					item_.Writer.encode(_writer);
				}
				catch (SyncParserException ex) 
				{
					Log.e(CoreConfig.TAG_APP, "SYNC", ex);
					// item declares no checked exception, so an encoding failure is logged and
					// rethrown as an unchecked exception.
					throw new IllegalStateException("Item data encoding failed", ex);
				}
				_writer.endElement(12);
			}
			// Truncated adds an empty marker element after the payload.
			if (item_.Truncated) _writer.element(101);
			_writer.endElement(17);
		} 
	}
	
	public void startMessage(TSyncHeader header_, boolean isResponse_)
	{
		// Opens the document and the root, writes the header block, and then leaves the body
		// element open. Commands are added to that body until endMessage closes it.
		_writer.startDocument(0, 4609, isResponse_);
		_writer.startElement(43);
		//  data
		_writer.startElement(42);
		// 
		if (header_.VersionDtd != null) _writer.element(47, header_.VersionDtd);
		if (header_.VersionProto != null) _writer.element(48, header_.VersionProto);
		if (header_.SessionId != null) _writer.element(35, header_.SessionId);
		// MsgId is always written, even when it is 0.
		_writer.element(24, Integer.toString(header_.MsgId));
		sourceTarget(37,header_.Source);
		
		sourceTarget(45,header_.Target);
		// An empty ResponseUri is treated the same as a missing one.
		if ((header_.ResponseUri != null)&&(header_.ResponseUri.length() > 0)) 
			_writer.element(30,header_.ResponseUri);
		
		// Meta anchor
		meta(header_.getMetaInf());
		if (header_.Credential != null)
		{
			// The credential's meta and data are nested inside their own element.
			_writer.startElement(11);
			meta(header_.Credential.getMetaInf()); // MetaInf
			if (header_.Credential.Data != null) // Data
				_writer.element(12,header_.Credential.Data);
			// 
			_writer.endElement(11);
		}
		
		
		_writer.endElement(42);
		
		// body
		_writer.startElement(41);
	}
	
	public void endMessage (boolean lastMessage_)
	{
		// The empty final marker is written only for the last message. The body and root are then
		// closed in the reverse order of startMessage.
		if (lastMessage_) _writer.element(15);
		_writer.endElement(41);
		_writer.endElement(43);
	}
	
	public void startSync(TStartSync sync_)
	{
		// The sync element is left open so that add, replace, delete and move commands nest inside
		// it, and endSync closes it.
		_writer.startElement(40);
		_writer.element(8, Integer.toString(sync_.CmdId));
		if (sync_.NoResponse) _writer.element(26);
		sourceTarget(45, sync_.Target);
		sourceTarget(37, sync_.Source);
		meta(sync_.getMetaInf());
		// A NumberOfChanges of 0 is still written; only a negative value leaves it out.
		if (sync_.NumberOfChanges >= 0)
			_writer.element(100, Integer.toString(sync_.NumberOfChanges));
	}
	
	public void endSync()
	{
		_writer.endElement(40);
	}
	
	public void alert (TAlert alert_)
	{
		// This form names code page 0 explicitly, the same way meta names page 1 for its inner
		// elements.
		_writer.startElement(0, true, 2);
		_writer.element(8, Integer.toString(alert_.CmdId));
		_writer.element(12, Integer.toString(alert_.SyncMode));
		// TAlert.getItem returns the first item, or builds one from the alert's flat fields.
		item(alert_.getItem());
		_writer.endElement(2);
	}
	
	/**
	 * The checked exception can only come from PARSERENUM.SyncCmd.toString, because the other
	 * calls here also appear in methods that declare none.
	 */
	public void status(TStatus status_) throws SyncParserException
	{
		_writer.startElement(39);
		_writer.element(8, Integer.toString(status_.CmdId));
		_writer.element(25, Integer.toString(status_.MsgRef));
		_writer.element(9, Integer.toString(status_.CmdRef));
		_writer.element(7, PARSERENUM.SyncCmd.toString(status_.Cmd));
		if (status_.TargetRef != null) _writer.element(46, status_.TargetRef);
		if (status_.SourceRef != null) _writer.element(38, status_.SourceRef);

		if (status_.Chal != null)
		{
			// The challenge is a meta block nested inside its own element.
			_writer.startElement(6);
			meta(status_.Chal);
			_writer.endElement(6);
		}
		
		_writer.element(12, Integer.toString(status_.RetCode));
		item(status_.Items);
		
		_writer.endElement(39);
	}
	
	public void delete (TSyncCmd syncCmd_) throws SyncParserException
	{
		// The size check looks only at Items[0], so Items must have at least one element. For
		// example, with 2920 free, 80 base + a 20-character source URI + a 10-byte margin = 110,
		// which fits, so the command is written.
		int freeSize = getInternalFreeSize(); // -80
		int needSize = getCmdDeleteSize();
		if (syncCmd_.Items[0].Source != null && syncCmd_.Items[0].Source.LocUri != null)
			needSize += syncCmd_.Items[0].Source.LocUri.length();
		if (syncCmd_.Items[0].Target != null && syncCmd_.Items[0].Target.LocUri != null)
			needSize += syncCmd_.Items[0].Target.LocUri.length();
		if (syncCmd_.EMI != null)
			needSize += syncCmd_.EMI.length();
			
		needSize += 10; // margin size
		if (needSize > freeSize)
			throw new SyncParserException
				(new TBufferOverFlow(freeSize, needSize, needSize));
		
		//
		_writer.startElement(13);
		_writer.element(8, Integer.toString(syncCmd_.CmdId));
		if (syncCmd_.SoftDelete) _writer.element(36);
		meta(syncCmd_.getMetaInf());
		item(syncCmd_.Items);
		_writer.endElement(13);
	}
	
	public void replace (TSyncCmd syncCmd_) throws SyncParserException
	{
		// Requires Items[0].Source.LocUri. The overhead is 90 plus the URIs, the encoding name and
		// a 10-byte margin, and the item data counts only toward the total. Both figures go to
		// TBufferOverFlow, but the exception keeps only the free size.
		int freeSize = getInternalFreeSize(); // -80
		int needSize = getCmdAddSize();
	
		// We must have a Source.LocUri
		if (syncCmd_.Items[0].Source == null || syncCmd_.Items[0].Source.LocUri == null)
			throw new SyncParserException(SyncParserException.SOURCE_LOC_URI_MISSING);
		needSize += syncCmd_.Items[0].Source.LocUri.length() + 10;
		// Target.LocUri
		if (syncCmd_.Items[0].Target != null && syncCmd_.Items[0].Target.LocUri != null)
			needSize += syncCmd_.Items[0].Target.LocUri.length();
		
		// SourceParent
		if (syncCmd_.Items[0].SourceParent != null && syncCmd_.Items[0].SourceParent.LocUri != null)
			needSize += syncCmd_.Items[0].SourceParent.LocUri.length();

		// TargetParent
		if (syncCmd_.Items[0].TargetParent != null && syncCmd_.Items[0].TargetParent.LocUri != null)
			needSize += syncCmd_.Items[0].TargetParent.LocUri.length();
		
		if (syncCmd_.EncodingType != null)
			needSize += syncCmd_.EncodingType.length();
		
		int totalSize = needSize;
		if (syncCmd_.Items[0].Data != null)
			totalSize += syncCmd_.Items[0].Data.length;
			
		// 
		if (totalSize > freeSize)
			throw new SyncParserException
				(new TBufferOverFlow(freeSize, totalSize, needSize));
		
		//
		_writer.startElement(29);
		_writer.element(8, Integer.toString(syncCmd_.CmdId));
		meta(syncCmd_.getMetaInf());
		item(syncCmd_.Items);
		_writer.endElement(29);
	}

	public void add (TSyncCmd syncCmd_) throws SyncParserException
	{
		// The estimate adds up over every item. Each pass adds that item's URIs, a 10-byte margin
		// and the encoding name, checks the sum with the item's data included, and carries that
		// total forward. For two items with 5-character sources and 100 data bytes each:
		// 90+5+10=105, total 205; then 205+5+10=220, total 320.
		int freeSize = getInternalFreeSize();
		int needSize = getCmdReplaceSize();
		
		for (int i = 0; i < syncCmd_.Items.length; i++)
		{
			// Source
			if (syncCmd_.Items[i].Source != null && syncCmd_.Items[i].Source.LocUri != null)
				needSize += syncCmd_.Items[i].Source.LocUri.length();
			
			// Target
			if (syncCmd_.Items[i].Target != null && syncCmd_.Items[i].Target.LocUri != null)
				needSize += syncCmd_.Items[i].Target.LocUri.length();
		
			// SourceParent
			if (syncCmd_.Items[i].SourceParent != null && syncCmd_.Items[i].SourceParent.LocUri != null)
				needSize += syncCmd_.Items[i].SourceParent.LocUri.length();

			// TargetParent
			if (syncCmd_.Items[i].TargetParent != null && syncCmd_.Items[i].TargetParent.LocUri != null)
				needSize += syncCmd_.Items[i].TargetParent.LocUri.length();
			
			// Enc
			needSize += 10;
			if (syncCmd_.EncodingType != null)
				needSize += syncCmd_.EncodingType.length();
			
			int totalSize = needSize;
			if (syncCmd_.Items[i].Data != null)
				totalSize += syncCmd_.Items[i].Data.length;
			
			if (totalSize >  freeSize) 
				throw new SyncParserException(new TBufferOverFlow(freeSize, totalSize, needSize));
			needSize = totalSize;
		}

		_writer.startElement(1);
		_writer.element(8, Integer.toString(syncCmd_.CmdId));
		meta(syncCmd_.getMetaInf());
		item(syncCmd_.Items);
		_writer.endElement(1);
	}
	
	public void move(TSyncCmd syncCmd_) throws SyncParserException
	{
		// Requires both Source and SourceParent LocUri. The check then uses only the SourceParent
		// LocUri length plus 10, which replaces the base value set here.
		int freeSize = getInternalFreeSize(); // -80
		int needSize = getCmdDeleteSize();
	
		// We must have a Source.LocUri
		if (syncCmd_.Items[0].Source == null || syncCmd_.Items[0].Source.LocUri == null)
			throw new SyncParserException(SyncParserException.SOURCE_LOC_URI_MISSING);
		
		if (syncCmd_.Items[0].SourceParent == null || syncCmd_.Items[0].SourceParent.LocUri == null)
			throw new SyncParserException(SyncParserException.SOURCE_PARENT_LOC_URI_MISSING);
			
		needSize = syncCmd_.Items[0].SourceParent.LocUri.length() + 10;
		// 
		if (needSize > freeSize)
			throw new SyncParserException
				(new TBufferOverFlow(freeSize, needSize, needSize));
		
		//
		_writer.startElement(121);
		_writer.element(8, Integer.toString(syncCmd_.CmdId));
		meta(syncCmd_.getMetaInf());
		item(syncCmd_.Items);
		_writer.endElement(121);
	}
	
	public void result(TResults results_) throws SyncParserException
	{
		// The estimate adds up across items, including the data bytes of earlier items. For each
		// item it adds the TargetRef length and three 10-byte margins. sizeWithoutData is the
		// running total before the current item's data.
		int freeSize = getInternalFreeSize();
		int needSize = getCmdReplaceSize();
		TMetaInf meta = results_.getMetaInf();
		
		for (int i = 0; i < results_.Items.length; i++)
		{
			if (results_.Items[i].Source != null && results_.Items[i].Source.LocUri != null)
				needSize += results_.Items[i].Source.LocUri.length();
			
			if (results_.Items[i].Target != null && results_.Items[i].Target.LocUri != null)
				needSize += results_.Items[i].Target.LocUri.length();	
			
			if (results_.Items[i].SourceParent != null && results_.Items[i].SourceParent.LocUri != null)
				needSize += results_.Items[i].SourceParent.LocUri.length();

			if (results_.Items[i].TargetParent != null && results_.Items[i].TargetParent.LocUri != null)
				needSize += results_.Items[i].TargetParent.LocUri.length();

			if (results_.TargetRef != null)
				needSize += results_.TargetRef.length();
			
			// Enc
			needSize += 10;
			
			// Type
			needSize += 10 ;
			
			// Status
			needSize += 10;
			if (meta != null && meta.Type != null)
				needSize += meta.Type.length();
			
			int sizeWithoutData = needSize;
			// Data
			if (results_.Items[i].Data != null)
				needSize += results_.Items[i].Data.length;
			
			if (needSize > freeSize)
				throw new SyncParserException
					(new TBufferOverFlow(freeSize, needSize, sizeWithoutData));
		}
		_writer.startElement(31);
		_writer.element(8, Integer.toString(results_.CmdId));
		_writer.element(25, Integer.toString(results_.MsgRef));
		_writer.element(9, Integer.toString(results_.CmdRef));
		_writer.element(46, results_.TargetRef);
		meta(meta);
		item(results_.Items);
		_writer.endElement(31);
	}
	
	
	public void put(TPut put_)
	{
		_writer.startElement(28);
		_writer.element(8, Integer.toString(put_.CmdId));
		meta(put_.getMetaInf());
		// Only a DevInf produces an item: getItem supplies the Source, and item turns the DevInf
		// into data bytes. Without a DevInf, the put carries only its id and meta.
		if (put_.DevInf != null)
		{
			TItem item = put_.getItem();
			item.DevInf = put_.DevInf;
			item(item);
		}
		_writer.endElement(28);
	}
	
	public void get(TGet get_)
	{
		_writer.startElement(16);
		_writer.element(8, Integer.toString(get_.CmdId));
		if (get_.Lang != null)
			_writer.element(18, get_.Lang);
		meta(get_.getMetaInf());
		item(get_.Items);
		_writer.endElement(16);
	}
	
	/**
	 * A map with null or no items writes nothing at all, not even its element.
	 */
	public void map(TMap Map)
	{
		// Validate the structure
		if (Map.Items == null || Map.Items.length <= 0)
			return;
		//
		_writer.startElement(21);
		_writer.element(8, Integer.toString(Map.CmdId));
		sourceTarget(45, Map.Target);
		sourceTarget(37, Map.Source);
		// Each map item pairs a target and a source inside its own element.
		for (int i = 0; i < Map.Items.length; i++)
		{
			_writer.startElement(22);
			sourceTarget(45, Map.Items[i].Target);
			sourceTarget(37, Map.Items[i].Source);
			_writer.endElement(22);
		}
		_writer.endElement(21);
	}

	public void search(TSearch search_)
	{
		// A null search writes nothing.
		if (search_ != null)
		{
			_writer.startElement(32);
			_writer.element(8, Integer.toString(search_.CmdId));
			if (search_.NoResponse) _writer.element(26);
			if (search_.NoResults) _writer.element(27);
		
			sourceTarget(45, search_.Target);
			sourceTarget(37, search_.Source);
			if (search_.Meta != null) meta(search_.Meta);
			if (search_.Data != null) _writer.element(12, search_.Data);
			_writer.endElement(32);
		}
	}
}
