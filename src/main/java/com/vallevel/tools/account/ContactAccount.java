/*
 * Holds one contacts account, identified by its name and type, together with display, sync and
 * access flags, and builds raw-contact queries for it. The constructors that take a type, and both
 * load methods, call setReadOnlyAuthority, which looks for a contacts sync adapter to set
 * authority and readOnly. loadDefaultAccount and loadFirstValidAccount walk the accounts from
 * AccountTools.getOrderedAccounts and copy the chosen one into this object, or fall back to the
 * empty sentinel values. Queries, label and icon lookup and counting go through mContext, which is
 * transient, so a deserialized instance needs setContext first. equals and hashCode use only name
 * and type.
 */
package com.vallevel.tools.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.database.TQuerySelection;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class ContactAccount implements Serializable
{
	public enum AccountInPrefs
	{
		LOCAL_ACCOUNT,
		SINGLE_ACCOUNT,
		NATIVE_ACCOUNT,
		MULTI_ACCOUNT
	};

	/**
	 * Sentinel values written by empty(); isEmpty() accepts them, and getQuerySelection turns them
	 * into IS NULL conditions.
	 */
	public static final String EMPTY_ACCOUNT_TYPE = "emptyaccounttype";
	public static final String EMPTY_ACCOUNT_NAME = "emptyaccountname";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * Account access mode: read only
	 */
	public static final int MODE_READONLY = 1;

	/**
	 * Account access mode: read and write
	 */
	public static final int MODE_READWRITE = 2;

	private static final String TAG = "ContactAccount - ";
	protected final static long serialVersionUID = 6034044314589513430L;

	/**
	 * ANDed with false, so the logs guarded by this flag never run whatever CoreConfig.DEBUG is.
	 */
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

	public String       name;
	public String       type;
	public String       authority;
	/**
	 * Transient, so it is null after deserialization, which lets setFullDataDescriptor load it
	 * again when the label is also empty.
	 */
	public transient Drawable icon = null;
	public CharSequence displayLabel;
	public boolean      readOnly;
	public boolean      excluded;
	public boolean      hidden;						// hidden account
	public int          forcetotarget;				// -1:not set
													// >0: if the SDK_INT is higher than or equal to
													// the one set in this attribute, then the target
													// is selected automatically (ie forced)
	public long 			syncAccountId;			// _id of the source account
	public boolean      isSim = false;
	//Do not calculate this everytime unless necessary, this is for use in views that display this type
	//and to not repeat the calculations every refresh
	public long 		contactCount = 0;

	/**
	 * Transient: null after deserialization and in the no-argument constructor, so call setContext
	 * before methods that query through it.
	 */
	protected transient Context mContext = null;

	/**
	 * Set only by its initializer and setNameVisible; the copy constructor does not copy it, so a
	 * copy always starts visible.
	 */
	protected boolean  mbNameVisisble = true;
	public boolean      isDefault;
	public boolean		mSlave;		//Says that this account comes from a master which has this disabled
	public boolean		mSimVirtualProvider = true;
	public String 		_model;
	public String 		_manufacturer;	  

	/**
	 * Leaves mContext null; forcetotarget and syncAccountId start at -1, meaning not set.
	 */
	public ContactAccount()
	{
		mContext        = null;
		name            = null;
		type            = null;
		authority       = null;
		displayLabel    = null;
		icon            = null;
		readOnly        = false;
		excluded        = false;
		hidden          = false;
		forcetotarget   = -1;
		syncAccountId   = -1;
		isSim			= false;
		mSimVirtualProvider = true;
	}

	public ContactAccount(Context context)
	{
		mContext        = context;
		name            = null;
		type            = null;
		authority       = null;
		displayLabel    = null;
		icon            = null;
		readOnly        = false;
		excluded        = false;
		hidden          = false;
		forcetotarget   = -1;
		syncAccountId   = -1;
		isSim			= false;
		mSimVirtualProvider = true;
	}

	/**
	 * Unlike the four-argument constructor, readOnly and authority come from the sync adapter
	 * registered for the type, not from a caller value.
	 */
	public ContactAccount(Context context, String name, String type)
	{
		mContext        = context;
		this.name       = name;
		this.type       = type;
		authority       = null;
		icon            = null;
		displayLabel    = null;
		excluded        = false;
		hidden          = false;
		forcetotarget   = -1;
		syncAccountId   = -1;
		isSim			= false;
		mSimVirtualProvider = true;
		setReadOnlyAuthority(this.type);
	}

	/**
	 * Takes readOnly as given, does no sync-adapter lookup and leaves authority null.
	 */
	public ContactAccount(Context context, String name, String type, boolean readOnly)
	{
		mContext        = context;
		this.name       = name;
		this.type       = type;
		icon            = null;
		displayLabel    = null;
		authority       = null;
		this.readOnly   = readOnly;
		excluded        = false;
		hidden          = false;
		forcetotarget   = -1;
		syncAccountId   = -1;
		isSim			= false;
		mSimVirtualProvider = true;
	}

	/**
	 * Copies every field except contactCount, mbNameVisisble, _model and _manufacturer, which keep
	 * their defaults; the icon Drawable reference is shared, not duplicated.
	 */
	public ContactAccount(ContactAccount copyFrom)
	{
		mContext        = copyFrom.mContext;
		name            = copyFrom.name;
		type            = copyFrom.type;
		icon            = copyFrom.icon;
		displayLabel    = copyFrom.displayLabel;
		authority       = copyFrom.authority;
		readOnly        = copyFrom.readOnly;
		excluded        = copyFrom.excluded;
		hidden          = copyFrom.hidden;
		forcetotarget   = copyFrom.forcetotarget;
		syncAccountId   = copyFrom.syncAccountId;
		isSim		   = copyFrom.isSim;
		isDefault       = copyFrom.isDefault;
		mSlave          = copyFrom.mSlave;
		mSimVirtualProvider = copyFrom.mSimVirtualProvider;
	}

	/**
	 * Matches equals by hashing only name and type, so two objects for "a@x"/"com.google" with
	 * different flags collide and compare equal.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals a plain ContactAccount
		// with the same name and type.
		if (getClass() != obj.getClass())
			return false;
		ContactAccount other = (ContactAccount) obj;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (type == null)
		{
			if (other.type != null)
				return false;
		}
		else if (!type.equals(other.type))
			return false;
		return true;
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	/**
	 * Resets identity and flags to the sentinel state but keeps mContext, isDefault, contactCount
	 * and mSimVirtualProvider.
	 */
	public void empty()
	{
		name          = EMPTY_ACCOUNT_NAME;
		type          = EMPTY_ACCOUNT_TYPE;
		icon          = null;
		displayLabel  = null;
		readOnly      = false;
		excluded      = false;
		hidden        = false;
		forcetotarget = -1;
		authority     = null;
		isSim		  = false;
		syncAccountId = -1;
		mSlave        = false;
	}

	public boolean isNameVisible()
	{
		return mbNameVisisble;
	}

	public void setNameVisible(boolean visible)
	{
		mbNameVisisble = visible;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public boolean isSim()
	{
		return isSim;
	}

	public void setSim(boolean sim)
	{
		isSim = sim;
	}

	public long getContactCount()
	{
		return contactCount;
	}

	public void setContactCount(int count)
	{
		contactCount = count;
	}

	/**
	 * Always false when the device brand is "google"; otherwise a forcetotarget of 26 gives true
	 * on SDK 28 and false on SDK 24, and -1 always gives false.
	 */
	public boolean isForceToTarget()
	{
		if("google".equalsIgnoreCase(Build.BRAND))
			return false;

		return (forcetotarget > 0) && Build.VERSION.SDK_INT >= forcetotarget;
	}

	public boolean isSlave()
	{
		return mSlave;
	}

	public boolean isSimVirtualProvider() {
		return mSimVirtualProvider;
	}

	/**
	 * setReadOnlyAuthority rewrites this object's readOnly, and authority when an adapter matches,
	 * for each candidate, so the loop stops at the first type whose adapter supports uploading; if
	 * none does, empty() clears everything.
	 */
	public void loadDefaultAccount(String readOnlyType)
	{
		ContactAccount[] accounts = AccountTools.getOrderedAccounts(mContext, readOnlyType);

		for (ContactAccount account : accounts)
		{
			setReadOnlyAuthority(account.type);
			if (!readOnly)
			{
				name = account.name;
				type = account.type;
				return;
			}
		}

		empty();
	}

	/**
	 * Returns the raw contact _id found by loadFirstValidAccount, or -1 when no writable account
	 * holds one.
	 */
	public long loadFirstValidAccountAndUpdateContact(String readOnlyType, long rawContactId)
	{
		long id = loadFirstValidAccount(readOnlyType, rawContactId);
		return id;
	}

	public TQuerySelection getQuerySelection()
	{
		return getQuerySelection(name, type);
	}

	public TQuerySelection getQuerySelection(long contactId)
	{
		return getQuerySelection(contactId,name,type);
	}

	/**
	 * rawContactId is matched against RawContacts.CONTACT_ID, so it acts as an aggregate contact
	 * id; the first writable account owning a raw contact of that contact is copied in and that
	 * row's _ID returned.
	 */
	protected long loadFirstValidAccount(String readOnlyType, long rawContactId)
	{
		ContactAccount[] accounts = AccountTools.getOrderedAccounts(mContext, readOnlyType);

		if (mContext == null)
			throw new IllegalArgumentException("Don't call loadFirstValidAccount with a null context");

		long validContactId = -1;

		// A zero or negative id skips the search and ends in the empty state with -1.
		if (rawContactId > 0)
		{
			Cursor cursor = null;
			try
			{
				for (ContactAccount account : accounts)
				{
					if (account.readOnly == false)
					{
						TQuerySelection querySelection = getQuerySelection(rawContactId, account.name, account.type);
						if(CoreConfig.CALLS_SQL_DEBUG)
						{
							SqlTools.logCall(TAG, "loadFirstValidAccount query uri=" + 
									ContactsContract.RawContacts.CONTENT_URI, StackTools.caller());
						}
						
						cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, 
								new String[] { ContactsContract.RawContacts._ID }, querySelection.selection.toString(),
								querySelection.getArgs(), null);
						
						// The cursor is closed for each account; validContactId stays -1 when no
						// row came back, so the loop moves on.
						if (cursor != null)
						{
							if (cursor.moveToFirst())
								validContactId = cursor.getLong(0);
							cursor.close();
						}

						if(validContactId != -1)
						{
							name = account.name;
							type = account.type;
							readOnly = account.readOnly;
							return validContactId;
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e(CoreConfig.TAG_APP, TAG + "loadFirstValidAccount: exception: ", e);
			}
		}

		empty();
		validContactId = -1;
		return validContactId;
	}

	/**
	 * Mixed values count as not empty: name "x" with the sentinel type returns false.
	 */
	public boolean isEmpty()
	{
		if(TextUtils.isEmpty(type) && TextUtils.isEmpty(name))
			return true;
		return EMPTY_ACCOUNT_TYPE.equals(type) && EMPTY_ACCOUNT_NAME.equals(name);
	}

	/**
	 * The id is written into the SQL text while name and type stay bound arguments, e.g.
	 * "contact_id=7 AND account_name=? AND account_type=?".
	 */
	private TQuerySelection getQuerySelection(long id, String accountName, String accountType)
	{
		TQuerySelection querySelection = new TQuerySelection();
		querySelection.selection.append(ContactsContract.RawContacts.CONTACT_ID);
		querySelection.selection.append("=");
		querySelection.selection.append(id);
		querySelection.selection.append(" AND ");
		querySelection.append(getQuerySelection(accountName, accountType));
		return querySelection;
	}

	/**
	 * ("a@x","com.google") gives "account_name=? AND account_type=?" with two args; null or
	 * sentinel values give "account_name IS NULL AND account_type IS NULL" with none, matching raw
	 * contacts stored without an account. The sentinel check here ignores case, unlike isEmpty.
	 */
	private TQuerySelection getQuerySelection(String accountName, String accountType)
	{
		TQuerySelection querySelection = new TQuerySelection();

		querySelection.selection.append(ContactsContract.RawContacts.ACCOUNT_NAME);

		if (!TextUtils.isEmpty(accountName) && (!accountName.equalsIgnoreCase(EMPTY_ACCOUNT_NAME)))
		{
			querySelection.selection.append("=?");
			querySelection.args.add(accountName);
		}
		else
		{
			querySelection.selection.append(" IS NULL");
		}

		querySelection.selection.append(" AND ");

		querySelection.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
		if (!TextUtils.isEmpty(accountType) && (!accountType.equalsIgnoreCase(EMPTY_ACCOUNT_TYPE)))
		{
			querySelection.selection.append("=?");		
			querySelection.args.add(accountType);
		}
		else
		{
			querySelection.selection.append(" IS NULL");
		}

		return querySelection;
	}

	/**
	 * Does nothing once a label or icon is present. Otherwise it reads the label and icon from the
	 * package of the authenticator whose type matches, falling back to "" and the default app
	 * icon. If no authenticator matches, both stay unset and a later call tries again.
	 */
	public void setFullDataDescriptor()
	{
		if (mContext == null)
		{
			Log.w(CoreConfig.TAG_APP, TAG + "setFullDataDescriptor: no context.");
			return;
		}

		if (!TextUtils.isEmpty(displayLabel) || (icon != null))
		{
			return;
		}

		try
		{
			AccountManager manager = AccountManager.get(mContext);
			AuthenticatorDescription[] descriptions = manager.getAuthenticatorTypes();
			for (AuthenticatorDescription description : descriptions)
			{
				if (description.type.equals(type))
				{
					String resPackageName = description.packageName;
					PackageManager pm = mContext.getPackageManager();

					if (description.labelId != 0)
					{
						displayLabel = pm.getText(resPackageName, description.labelId, null);
						if (displayLabel == null)
						{
							if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setFullDataDescriptor: LabelID provided, but label not found");
							displayLabel = "";
						}
					}
					else
					{
						displayLabel = "";
					}

					if (description.iconId != 0)
					{
						icon = pm.getDrawable(resPackageName, description.iconId, null);
						if (icon == null)
						{
							if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setFullDataDescriptor: IconID provided, but drawable not found");
							icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
						}
					}
					else
					{
						icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
					}

					break;
				}
			}
		}
		catch (Exception e)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "setFullDataDescriptor: exception ", e);
		}
	}

	/**
	 * Silently does nothing when name or type is empty; unlike the other sync methods there is no
	 * exception handling.
	 */
	public void enableAutoSync(boolean enable)
	{
		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
			return;

		Account account = new Account(name, type);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, enable);
	}

	/**
	 * Returns false whenever global auto-sync is off, whatever the per-account setting, and also
	 * on any exception.
	 */
	public boolean autoSyncEnabled()
	{
		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
			return false;

		try
		{
			if (ContentResolver.getMasterSyncAutomatically())
			{
				Account account = new Account(name, type);
				return ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
			}
			else
			{
				return false;
			}

		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "autoSyncEnabled: exception: ", e);
		}
		return false;
	}

	/**
	 * Marks the account syncable (1) or not (0) for the contacts authority; failures are only
	 * logged.
	 */
	public void enableSyncable(boolean enable)
	{
		Account account = new Account(name, type);

		try
		{
			if (enable)
			{
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			}
			else
			{
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
			}
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "enableSyncable: exception: ", e);
		}
	}

	/**
	 * Takes the first adapter whose authority matches the contacts authority ignoring case and
	 * whose account type matches exactly; readOnly is true when it cannot upload. With no match or
	 * an exception, readOnly becomes true and authority keeps its previous value.
	 */
	public void setReadOnlyAuthority(String accountType)
	{
		try
		{
			SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();

			for (SyncAdapterType adapter : syncAdapters)
			{
				if (ContactsContract.AUTHORITY.equalsIgnoreCase(adapter.authority) && adapter.accountType.equals(accountType))
				{
					authority = adapter.authority;
					readOnly = !adapter.supportsUploading();
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setReadOnlyAuthority: type=" + accountType + ", auth=" + authority + ", readonly=" + readOnly);
					return;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "setReadOnlyAuthority: exception: ", e);
		}

		readOnly = true;

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setReadOnlyAuthority: sync adapter not found for type=" + accountType + ", set readonly=" + readOnly);
	}

	public void setContactAuthority()
	{
		authority = ContactsContract.AUTHORITY;
	}

	/**
	 * Order: empty sentinel type first, then default accounts, then Google accounts, then by type
	 * string. For a Google and a default "x" account, the default one sorts first.
	 */
	transient public static final Comparator<ContactAccount> sAccountComparator = new Comparator<ContactAccount>()
	{
		public int compare(ContactAccount account1, ContactAccount account2)
		{
			if(ContactAccount.EMPTY_ACCOUNT_TYPE.equals(account1.type))
			{
				return -1;
			}
			else if(ContactAccount.EMPTY_ACCOUNT_TYPE.equals(account2.type))
			{
				return 1;
			}

			if(account1.isDefault && (!account2.isDefault))
			{
				return -1;
			}
			else if((!account1.isDefault) && account2.isDefault)
			{
				return 1;
			}

			if(ContactAccount.GOOGLE_ACCOUNT_TYPE.equals(account1.type))
			{
				return -1;
			}
			else if(ContactAccount.GOOGLE_ACCOUNT_TYPE.equals(account2.type))
			{
				return 1;
			}

			return account1.type.compareTo(account2.type);
		}
	};

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Prints "name/type", e.g. "null/null" for a fresh no-argument instance.
	 */
	public String toString()
	{
		return getName() + "/" + getType();
	}

	/**
	 * Adds the slave, excluded and forced-target flags, e.g. "a@x/com.google/false/false/false".
	 */
	public String toStringEx()
	{
		return getName() + "/" + getType() + "/" + isSlave() + "/" + excluded + "/" + isForceToTarget();
	}

	/**
	 * Counts non-deleted raw contacts for this exact name and type. Sentinel values are non-empty,
	 * so an emptied account is queried with them bound literally rather than turned into IS NULL.
	 */
	public void setContactsCount()
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "setContactsCount()");

		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
		{
			Log.e(CoreConfig.TAG_APP, TAG + "setContactsCount() invalid account");
			return;
		}

		Uri query = ContactsContract.RawContacts.CONTENT_URI;
		StringBuilder whereClause = new StringBuilder();
		ArrayList<String> whereArgs = new ArrayList<String>();

		// Builds "deleted<>1 AND ((account_name=? AND account_type=? ))" with args [name, type].
		whereClause.append(ContactsContract.RawContacts.DELETED)
		.append("<>1")
		.append(" AND (");

		whereClause.append("(" + ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? )");
		whereArgs.add(name);
		whereArgs.add(type);

		whereClause.append(")");
		try
		{

			Cursor c = null;
			String[] selectionArgs = new String[whereArgs.size()];
			whereArgs.toArray(selectionArgs);

			if(CoreConfig.CALLS_SQL_DEBUG)
				SqlTools.logCall(TAG, "startQuery uri=" + query + ", CALLER=", StackTools.caller());

			c = mContext.getContentResolver().query(query, new String[]{ContactsContract.RawContacts._ID}, whereClause.toString(), selectionArgs, null);
			if(c != null)
			{
				// Rows are counted without reading them; on a null cursor or an exception
				// contactCount keeps its previous value.
				this.contactCount = c.getCount();  
				c.close();
			}

		}
		catch(Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "setContactsCount ", e);
		} 
	}
}
