package com.vallevel.sync.client.engine.engineclient;

import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TOutputStream;

import java.util.List;

/**
 * An item exchanged between the engine and a connector: the client and server ids, the encoded
 * data (or a stream or writer for large data) and its encoding.
 */
public class TSyncItem
{
	public String ClientId;
	public String ClientParentId;
	public String ServerId;
	public String ServerParentId;
	public String ServerEtag;
	public Long AccountId;
	public String Display;
	public boolean Folder;
	/** 1 when the item is new, 4 when it was deleted (TSyncId state). */
	public int State;

	public byte[] Data;
	public String EncodingType;
	public String EncodingVersion;
	public boolean FieldLevel;
	/** Full size of the data when it is sent in several parts. */
	public int Size;
	public int Offset;
	public boolean Truncated;
	/** Receives the data of a large item as it is read. */
	public TOutputStream Output;
	/** Writes the data of a large item into the message. */
	public TItem.IItemWriter Writer;
	/** Fields of the received data the local store could not take. */
	public List<TUnsupportedField> UnsupportedFields;
}
