package com.vallevel.api.userdirectory;

import java.util.List;
import java.util.Map;

/**
 * The user directory API: login, account creation and provisioning, storage and devices of the
 * user on the server.
 */
public interface UserDirectory
{
	void login() throws UserDirectoryException;
	void logout() throws UserDirectoryException;
	void createAccount(Map<AccountParameterKey, Object> a_AccountParameter) throws UserDirectoryException;
	void finalizeAccount(String a_SmsCode) throws UserDirectoryException;
	void forgotPassword(String a_Email) throws UserDirectoryException;
	void setPushToken(String a_Token);
	void requestSmsCode();
	void setAuthentication(Map<AccountParameterKey, Object> a_AccountParameter) throws UserDirectoryException;
	void registerObserver(UserDirectoryObserver a_Observer) throws UserDirectoryException;
	void unregisterObserver(UserDirectoryObserver a_Observer) throws UserDirectoryException;
	User getUser();
	AuthenticationState getAuthenticationState();
	List<Device> getDevices();
	Storage retrieveStorage(boolean a_Refresh) throws UserDirectoryException;
	void retrieveRemoteAccounts();
}
