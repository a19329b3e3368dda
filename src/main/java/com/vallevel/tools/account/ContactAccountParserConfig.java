package com.vallevel.tools.account;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.ServiceParserConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the contacts accounts config: an XML resource, or the XML file at the given path when
 * there is one. Its root "accounts" element carries the version and the account mode ("Mode" or
 * "mode": single, multi or rw, or the AccountMode name); each "account" element an account (name, type, displayname, default,
 * issim, excluded, slave, forcetotarget, manufacturer, model, direct-provider).
 */
public class ContactAccountParserConfig
{
	public enum AccountMode
	{
		SINGLE_ACCOUNT,
		MULTI_ACCOUNT,
		RW_ACCOUNT
	}

	private static final String TAG = "ContactAccountParserConfig - ";

	private final List<ContactAccount> _accounts = new ArrayList<ContactAccount>();

	private AccountMode _mode = AccountMode.RW_ACCOUNT;

	private int _version;

	public void loadAndParse(Context a_Context, int a_ResId, String a_FilePath)
	{
		_accounts.clear();
		InputStream fileStream = null;
		try
		{
			XmlPullParser parser;
			if (!TextUtils.isEmpty(a_FilePath) && new File(a_FilePath).exists())
			{
				fileStream = new FileInputStream(a_FilePath);
				parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(fileStream, null);
			}
			else if (a_ResId > 0)
			{
				parser = a_Context.getResources().getXml(a_ResId);
			}
			else
			{
				return;
			}
			parse(a_Context, parser);
			if (parser instanceof XmlResourceParser)
			{
				((XmlResourceParser) parser).close();
			}
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "loadAndParse", e);
		}
		finally
		{
			if (fileStream != null)
			{
				try
				{
					fileStream.close();
				}
				catch (Exception e)
				{
					Log.e(CoreConfig.TAG_APP, TAG + "loadAndParse close", e);
				}
			}
		}
	}

	private void parse(Context a_Context, XmlPullParser a_Parser) throws Exception
	{
		int event = a_Parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT)
		{
			if (event == XmlPullParser.START_TAG)
			{
				String tag = a_Parser.getName();
				if (ServiceParserConfig.ACCOUNTS.equalsIgnoreCase(tag))
				{
					String version = a_Parser.getAttributeValue(null, ServiceParserConfig.VERSION);
					_version = TextUtils.isEmpty(version) ? 0 : Integer.parseInt(version);
					String mode = a_Parser.getAttributeValue(null, ServiceParserConfig.MODE);
					if (mode == null)
					{
						mode = a_Parser.getAttributeValue(null, ServiceParserConfig.MODE.toLowerCase());
					}
					if ("single".equalsIgnoreCase(mode) || AccountMode.SINGLE_ACCOUNT.name().equalsIgnoreCase(mode))
					{
						_mode = AccountMode.SINGLE_ACCOUNT;
					}
					else if ("multi".equalsIgnoreCase(mode) || AccountMode.MULTI_ACCOUNT.name().equalsIgnoreCase(mode))
					{
						_mode = AccountMode.MULTI_ACCOUNT;
					}
					else
					{
						_mode = AccountMode.RW_ACCOUNT;
					}
				}
				else if (ServiceParserConfig.ACCOUNT.equalsIgnoreCase(tag))
				{
					ContactAccount account = new ContactAccount();
					account.name = a_Parser.getAttributeValue(null, ServiceParserConfig.NAME);
					account.type = a_Parser.getAttributeValue(null, ServiceParserConfig.TYPE);
					String displayName = a_Parser.getAttributeValue(null, ServiceParserConfig.DISPLAY_NAME);
					account.displayLabel = displayName != null ? displayName : account.name;
					account.isDefault = bool(a_Parser, ServiceParserConfig.DEFAULT);
					account.isSim = bool(a_Parser, ServiceParserConfig.ISSIM);
					account.excluded = bool(a_Parser, ServiceParserConfig.EXCLUDED);
					account.mSlave = bool(a_Parser, ServiceParserConfig.SLAVE);
					String direct = a_Parser.getAttributeValue(null, ServiceParserConfig.ACCOUNTS_SIM_DIRECT_PROVIDER);
					account.mSimVirtualProvider = direct == null || !Boolean.parseBoolean(direct);
					String forceToTarget = a_Parser.getAttributeValue(null, ServiceParserConfig.FORCETOTARGET);
					account.forcetotarget = TextUtils.isEmpty(forceToTarget) ? -1 : Integer.parseInt(forceToTarget);
					account._manufacturer = a_Parser.getAttributeValue(null, ServiceParserConfig.MANUFACTURER);
					account._model = a_Parser.getAttributeValue(null, ServiceParserConfig.MODEL);
					_accounts.add(account);
				}
			}
			event = a_Parser.next();
		}
	}

	private static boolean bool(XmlPullParser a_Parser, String a_Name)
	{
		return Boolean.parseBoolean(a_Parser.getAttributeValue(null, a_Name));
	}

	public List<ContactAccount> getContactAccountComponents()
	{
		return _accounts;
	}

	public AccountMode getMode()
	{
		return _mode;
	}

	public int getVersion()
	{
		return _version;
	}

	public boolean isSingleAccount()
	{
		return _mode == AccountMode.SINGLE_ACCOUNT;
	}
}
