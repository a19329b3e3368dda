package com.vallevel.api.contactsimport;

import java.util.Map;

/**
 * Told of each state of a contacts import.
 */
public interface ContactsImportObserver
{
	void onImportState(ContactsImportState aState, Map<ContactsImportStateKey, Object> aData);
}
