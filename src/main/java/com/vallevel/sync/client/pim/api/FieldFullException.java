package com.vallevel.sync.client.pim.api;

/**
 * A value was added to a field that already holds its maximum number of values.
 */
public class FieldFullException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
