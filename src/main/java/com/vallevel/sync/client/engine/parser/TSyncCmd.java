package com.vallevel.sync.client.engine.parser;

/**
 * An Add (8), Replace (4), Delete (3) or Move (14) command of a Sync.
 */
public class TSyncCmd extends TCmd
{
	public int Cmd;
	public boolean SoftDelete;
	public boolean FieldLevel;
	public String EMI;

	public TSyncCmd(int cmd)
	{
		Cmd = cmd;
	}

	/**
	 * Meta of the command: type and version of its items, the full size of a split item and the
	 * offset; null when nothing is set.
	 */
	public TMetaInf getMetaInf()
	{
		if (EncodingType == null && EncodingVersion == null && Size <= 0 && EMI == null && Offset <= 0 && !FieldLevel)
			return null;
		TMetaInf meta = new TMetaInf();
		meta.Type = EncodingType;
		meta.Version = EncodingVersion;
		if (Size > 0)
			meta.Size = Integer.toString(Size);
		meta.EMI = EMI != null ? EMI : (Offset > 0 ? Integer.toString(Offset) : null);
		meta.FieldLevel = FieldLevel;
		return meta;
	}
}
