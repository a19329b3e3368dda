package com.vallevel.api.userdirectory;

/**
 * Keys of the account parameters given to createAccount and setAuthentication.
 */
public enum AccountParameterKey
{
	LOGIN,
	PASSWORD,
	EMAIL,
	FIRSTNAME,
	LASTNAME,
	MSISDN,
	AUTH_TOKEN,
	URL,
	PUSH_TOKEN,
	HTTP_HEADERS
}
