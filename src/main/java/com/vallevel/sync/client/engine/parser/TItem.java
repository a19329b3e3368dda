package com.vallevel.sync.client.engine.parser;

public class TItem
{
	public TSourceTarget Target;
	public TSourceTarget TargetParent;
	public TSourceTarget Source;
	public TSourceTarget SourceParent;
	public TMetaInf Meta;
	/** Anchors written as the item's Data (status of an Alert). */
	public TMetaInf MetaData;
	public byte[] Data;
	public TDevInf DevInf;
	public TProperty[] Properties;
	/** Streams the item's data in place of Data. */
	public IItemWriter Writer;
	public boolean Truncated;

	/**
	 * Writes an item's data straight into the message; getEncodedSize must give the number of
	 * bytes encode writes.
	 */
	public interface IItemWriter
	{
		int getEncodedSize();

		/** Size of the item's data before encoding. */
		int getDataSize();

		void encode(WbXmlWriter writer) throws SyncParserException;
	}
}
