package com.vallevel.api.contactsimport;

/**
 * A contacts account of the phone (or of the server) that contacts can be imported from or to.
 */
public interface Account
{
	String getAccountDisplayName();

	String getAccountName();

	String getAccountType();

	boolean getIsReadWrite();

	boolean isDefault();

	boolean isSim();

	boolean isSimVirtualProvider();

	boolean isSlave();

	long getContactCount();
}
