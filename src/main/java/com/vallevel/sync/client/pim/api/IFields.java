package com.vallevel.sync.client.pim.api;

/**
 * The fields (and their attributes and components) a sync takes into account.
 */
public interface IFields
{
	boolean isSupported(int fieldId, int attributeId);

	boolean hasAttributes(int fieldId);

	String getFieldName(int fieldId);

	boolean[] getSupportedComponents(int fieldId);
}
