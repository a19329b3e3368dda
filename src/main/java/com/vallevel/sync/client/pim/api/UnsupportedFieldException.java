package com.vallevel.sync.client.pim.api;

/**
 * The list does not support the field.
 */
public class UnsupportedFieldException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
