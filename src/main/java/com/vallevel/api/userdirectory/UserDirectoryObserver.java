package com.vallevel.api.userdirectory;

import java.util.Map;

/**
 * Told of the end of each user directory request, with its values.
 */
public interface UserDirectoryObserver
{
	void onUserState(UserState state, Map<UserStateKey, Object> dataMap);
}
