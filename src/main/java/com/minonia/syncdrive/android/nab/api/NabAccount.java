package com.minonia.syncdrive.android.nab.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

/**
 *
 * A representation of an account.
 *
 * @hide
 *
 */
public class NabAccount implements Parcelable{
	private static final String TAG = "NabAccount";
	
	/**
	 * Display name of this account (possible used to populate UI)
	 */
	private String mAccountDisplayName = null;
	
	/**
	 * Account name is the internal identity of this account,
	 */
	private String mAccountName = null;
	
	/**
	 * Type of the account
	 */
	private String mAccountType = null;
	
	/**
	 * Is the default account for this account type
	 */
	private boolean mIsDefault;
	
	/**
	 * Is read/write account
	 */
	private boolean mIsReadWrite;
	
	/**
	 * Has contacts synchronized for this account
	 */
	private boolean mIsSynced;
	
	/**
	 * number of contact for this account
	 */
	private int mContactsCount = 0;
	
	/**
	 * New Nab account
	 */
	protected NabAccount() {}
	
	public NabAccount(String accountDisplayName, String accountName, String accountType, boolean isDefault, boolean isReadWrite, boolean isSynced) {
		mAccountDisplayName = accountDisplayName;
		mAccountName = accountName;
		mAccountType = accountType;
		mIsDefault = isDefault;
		mIsReadWrite = isReadWrite;
		mIsSynced = isSynced;
	}
	
	public NabAccount(String accountDisplayName, String accountName, String accountType, boolean isDefault, boolean isReadWrite, boolean isSynced, int countContact) {
		mAccountDisplayName = accountDisplayName;
		mAccountName = accountName;
		mAccountType = accountType;
		mIsDefault = isDefault;
		mIsReadWrite = isReadWrite;
		mIsSynced = isSynced;
		mContactsCount = countContact;
	}
	
	/**
	 * Booleans are stored as ints, 1 for true and 0 for false.
	 */
	private void writeBooleanToParcel(Parcel out, boolean bool) {
    	if (bool) {
    		out.writeInt(1);
    	} else {
    		out.writeInt(0);
    	}
    }
    
    private boolean readBooleanFromParcel(Parcel in) {
    	final int value = in.readInt();
    	// Any positive int reads as true, so only 0 or a negative value gives false.
    	return (value > 0);
    }
	
	@Override
	public boolean equals(Object o) {
		// A null argument fails the instanceof test and returns false.
		if (!(o instanceof NabAccount)) return false;
		NabAccount nabAcc = (NabAccount) o;
		// TextUtils.equals treats two null values as equal, so two accounts that both lack a type
		// and a name compare equal.
		if (TextUtils.equals(nabAcc.mAccountType, mAccountType)
				&& TextUtils.equals(nabAcc.mAccountName, mAccountName))
			return true;
		return false;
	}

    /**
     * The order of the fields here must match readFromParcel exactly, because a Parcel has no
     * field names.
     */
    public void writeToParcel(Parcel out, int flags) {
    	try{
        out.writeString(mAccountDisplayName);
        out.writeString(mAccountName);
        out.writeString(mAccountType);
        writeBooleanToParcel(out,mIsDefault);
        writeBooleanToParcel(out,mIsReadWrite);
        writeBooleanToParcel(out,mIsSynced);
        out.writeInt(mContactsCount);
    	}catch(Exception e){
			Log.e(TAG, "writeToParcel - Exception: ", e);
		}
    }

    public void readFromParcel(Parcel in) {
    	try{
    		mAccountDisplayName = in.readString();
    		mAccountName = in.readString();
    		mAccountType = in.readString();
	        mIsDefault = readBooleanFromParcel(in);
	        mIsReadWrite = readBooleanFromParcel(in);
	        mIsSynced = readBooleanFromParcel(in);
	        mContactsCount = in.readInt();
    	}catch(Exception e){
    		Log.e(TAG, "writeToParcel - readFromParcel: ", e);
    	}
    }
	
	/**
	 * Return the account display name 
	 * @return The account display name
	 */
	public String getAccountDisplayName(){
		return mAccountDisplayName;
	}
	
	/**
	 * Returns the account name
	 * @return The account name
	 */
	public String getAccountName(){
		return mAccountName;
	}
	
	/**
	 * Returns the account type
	 * @return The account type
	 */
	public String getAccountType(){
		return mAccountType;
	}
	
	/**
	 * Returns <code>true</code> if this account type is the default account type 
	 * @return <code>true</code> if this account type is the default account type
	 */
	public boolean isDefault(){
		return mIsDefault;
	}
	
	public boolean isReadWrite() {
		return mIsReadWrite;
	}
	
	/**
	 * Has contacts that are synchronized for this account
	 * @return <code>true</code> if contacts are synchronized for this account 
	 */
	public boolean isSynchronizable() {
		return mIsSynced;
	}
	
	public void setSynchronizable(boolean isSynced) {
		mIsSynced = isSynced;
	}
	
	public void setCountContact(int countContact) {
		mContactsCount = countContact;
	}
	
	public int getContactsCount() {
		return mContactsCount;
	}
		
	
    @Override
	public String toString() {
		String s = System.getProperty("line.separator");
		return  " Account" + " {" + s +
				" AccountDisplayName: " + mAccountDisplayName + s +
				" AccountName: " + mAccountName + s +
				" AccountType: " + mAccountType + s +
				" IsDefault: " + mIsDefault + s +
				" IsReadWrite: " + mIsReadWrite + s +
				" IsSynced: " + mIsSynced + s +
				" ContactsCount: " + mContactsCount + s	+		
				"}";
	}

	public static final Parcelable.Creator<NabAccount> CREATOR = new Parcelable.Creator<NabAccount>() {

        public NabAccount createFromParcel(Parcel in) {
            return newAccountFromParcel(in);
        }

        public NabAccount[] newArray(int size) {
            return newAccountArray(size);
        }

        public NabAccount newAccountFromParcel(Parcel in) {
        	// Uses the protected no-argument constructor, then fills every field from the parcel.
        	NabAccount account = new NabAccount();
            account.readFromParcel(in);
            return account;
        }

        public NabAccount[] newAccountArray(int size) {
            return new NabAccount[size];
        }
    };

    public int describeContents() {
        return 0;
    }

	/**
	 * A constant hash keeps equal accounts in the same bucket, as equals requires; every account
	 * shares one bucket.
	 */
	@Override
	public int hashCode() {
		return 0;
	}
}
