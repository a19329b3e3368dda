package com.vallevel.api.contactsimport;

/**
 * Keys of the values sent with a ContactsImportState.
 */
public enum ContactsImportStateKey
{
	ERROR_CODE,
	ITEMS_COUNT,
	ITEM_POSITION,
	ITEM_DISPLAY_NAME,
	ITEMS_IMPORTED,
	ITEMS_PARTIALLY_IMPORTED,
	ITEMS_NOT_IMPORTED
}
