package com.vallevel.sync.client.engine.parser;

/**
 * A WBXML document kind: its public identifier and the code page (extension) its tags start in.
 */
public class TWbXmlExtension
{
	public int IdIdentifier;
	public int Extension;

	public TWbXmlExtension(int idIdentifier, int extension)
	{
		IdIdentifier = idIdentifier;
		Extension = extension;
	}
}
