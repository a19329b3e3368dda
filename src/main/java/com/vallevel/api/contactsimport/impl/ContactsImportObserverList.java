package com.vallevel.api.contactsimport.impl;

import com.vallevel.api.contactsimport.ContactsImportObserver;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.api.contactsimport.ContactsImportStateKey;
import com.vallevel.api.impl.AbstractObserverList;

import java.util.Map;

/**
 * The registered ContactsImportObservers.
 */
public class ContactsImportObserverList extends AbstractObserverList
{
	@SuppressWarnings("unchecked")
	@Override
	public void notify(Object observer, Object state, Map<? extends Object, Object> params)
	{
		if (observer instanceof ContactsImportObserver && state instanceof ContactsImportState)
		{
			((ContactsImportObserver) observer).onImportState((ContactsImportState) state, (Map<ContactsImportStateKey, Object>) params);
		}
	}
}
