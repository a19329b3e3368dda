package com.vallevel.api.userdirectory.impl;

import com.vallevel.api.impl.AbstractObserverList;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;

import java.util.Map;

/**
 * The registered UserDirectoryObservers.
 */
public class UserDirectoryObserverList extends AbstractObserverList
{
	@SuppressWarnings("unchecked")
	@Override
	public void notify(Object observer, Object state, Map<? extends Object, Object> params)
	{
		if (observer instanceof UserDirectoryObserver && state instanceof UserState)
		{
			((UserDirectoryObserver) observer).onUserState((UserState) state, (Map<UserStateKey, Object>) params);
		}
	}
}
