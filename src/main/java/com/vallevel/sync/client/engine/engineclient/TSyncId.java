/*
 * Holds the sync engine's record of one item: its local id, server id and etag, parent id, change
 * hashes, modification and sync dates, account, folder and filter flags, an opaque parameters
 * object, a local change state and a server outcome status. Each constructor fills a different
 * subset of fields. Every constructor sets _serverEtag to null, and all but one set mStatus to
 * STATUS_ON_SERVER. Fields a constructor skips keep Java defaults, so an unset _state reads as
 * STATE_NO_CHANGE and an unset _accountId reads as 0. The state changes only through setState,
 * direct field writes or softDelete.
 */
package com.vallevel.sync.client.engine.engineclient;

public class TSyncId
{
   /**
    * The STATE_ values go in _state and say what the local side must do with the item. Because 0
    * is also the int default, a constructor that does not take a state leaves the item at
    * STATE_NO_CHANGE.
    */
   public static final int STATE_NO_CHANGE = 0;
   //à ajouter
   public static final int STATE_NEW = 1;
   //à remplacer
   public static final int STATE_UPDATED = 2;
   //à supprimer
   public static final int STATE_DELETED = 3;
   //à truncate
   public static final int STATE_TRUNCATED = 4;
   // à supprimer soft
   public static final int STATE_SOFT_DELETED = 5;

   /**
    * The STATUS_ values go in mStatus and are kept apart from _state. STATUS_ON_SERVER is 0, the
    * same as the int default.
    */
   public static final int STATUS_ON_SERVER = 0;
   public static final int STATUS_FAILED = 1;
   public static final int STATUS_TRY_AGAIN = 2;

   /**
    * Public with no setter, so after construction it changes only by writing the field directly.
    */
   public String _id;
   public String _streamHashCode;
   public String _serverEtag;

   /**
    * Public and also reachable through setState; softDelete reads it as a precondition.
    */
   public int _state;

   protected String _parentId;
   protected long _modificationDate;
   public String mServerId;
   protected boolean _folder;
   protected boolean _inFilter;
   protected Object _parameters;
   protected int mStatus;
   /**
    * A numeric change hash, kept separately from the string _streamHashCode. Every constructor
    * clears _streamHashCode or leaves it null.
    */
   public long _hashcode;
   protected long mSyncDate;
   protected boolean _sendingResults;
   /**
    * A primitive, so getAccountId boxes it and never returns null; 0 means no account was set.
    */
   protected long _accountId;

   //--------------------------------------------------------------------------
   public TSyncId (String id, String parentId, long hashcode, boolean folder, boolean inFilter, Object parameters)
   {
      // The second string is stored as the parent id, so mServerId stays null until setServerId is
      // called.
      _id = id;
      _parentId = parentId;
      _hashcode = hashcode;
      _folder = folder;
      _inFilter = inFilter;
      _parameters = parameters;
      _streamHashCode = null;
      mStatus = STATUS_ON_SERVER;
      _serverEtag = null;
   }

   //--------------------------------------------------------------------------
   public TSyncId (String id, String serverId, long hashcode, boolean folder, boolean inFilter, int status)
   {
      // The leading parameters match the parent-id constructor, but here the second string is the
      // server id. A call whose last argument is an int resolves here, while one ending in an
      // object or null resolves to the parent-id constructor.
      _id = id;
      mServerId = serverId;
      _hashcode = hashcode;
      _folder = folder;
      _inFilter = inFilter;
      _streamHashCode = null;
      this.mStatus = status;
      _serverEtag = null;
   }

   //--------------------------------------------------------------------------
   public TSyncId (String id, String serverId, long hashcode, boolean folder, boolean inFilter)
   {
      // Like the status constructor with mStatus fixed at STATUS_ON_SERVER; _parentId stays null.
      _id = id;
      mServerId = serverId;
      _hashcode = hashcode;
      _folder = folder;
      _inFilter = inFilter;
      _streamHashCode = null;
      mStatus = STATUS_ON_SERVER;
      _serverEtag = null;
   }

   //--------------------------------------------------------------------------
   public TSyncId (String id, Object parameters)
   {
      // From here on, constructors take no folder or filter flags and fix _folder false and
      // _inFilter true.
      _id = id;
      _parentId = null;
      _folder = false;
      _inFilter = true;
      _parameters = parameters;
      mStatus = STATUS_ON_SERVER;
      _serverEtag = null;
   }

   //--------------------------------------------------------------------------
   public TSyncId (String id, boolean sendingResults)
   {
      // The only constructor that sets _sendingResults; for every other constructor
      // isSendingResults returns false.
      _id = id;
      _parentId = null;
      _folder = false;
      _inFilter = true;
      _parameters = null;
      _streamHashCode = null;
      _sendingResults = sendingResults;
      mStatus = STATUS_ON_SERVER;
      _serverEtag = null;
   }

   //--------------------------------------------------------------------------
   public TSyncId (String id, long modificationDate, Object parameters)
   {
      // The second argument is a date here. A call such as (id, 2, params) with an int literal
      // resolves to the int state constructor instead, through overload resolution.
      _id = id;
      _parentId = null;
      _modificationDate = modificationDate;
      _folder = false;
      _inFilter = true;
      _parameters = parameters;
      _streamHashCode = null;
      mStatus = STATUS_ON_SERVER;
      _serverEtag = null;
   }

   //--------------------------------------------------------------------------
   public TSyncId (String id, int state, Object parameters)
   {
      // Takes one of the STATE_ constants. It must be passed as an int so that this overload is
      // chosen over the long modification-date one.
      _id = id;
      _parentId = null;
      _folder = false;
      _inFilter = true;
      _parameters = parameters;
      _state = state;
      _streamHashCode = null;
      mStatus = STATUS_ON_SERVER;
      _serverEtag = null;
   }

   //--------------------------------------------------------------------------
   public TSyncId (String id, long modificationDate, long hashcode)
   {
      // The same parameter list as the date-plus-parameters constructor, except the third argument
      // is a long hash; _parameters stays null.
      _id = id;
      _parentId = null;
      _modificationDate = modificationDate;
      _hashcode = hashcode;
      _folder = false;
      _inFilter = true;
      _streamHashCode = null;
      mStatus = STATUS_ON_SERVER;
      _serverEtag = null;
   }

   //--------------------------------------------------------------------------
   public String getId ()
   {
      return (_id);
   }

   //--------------------------------------------------------------------------
   public String getParentId ()
   {
      return (_parentId);
   }

   //--------------------------------------------------------------------------
   public void setParentId (String parentId)
   {
      _parentId = parentId;
   }

   //--------------------------------------------------------------------------
   public void setServerId (String serverId)
   {
      mServerId = serverId;

   }
   //--------------------------------------------------------------------------
   public String getServerId ()
   {
      return (mServerId);
   }
   //--------------------------------------------------------------------------
   public void setServerEtag (String serverEtag)
   {
      _serverEtag = serverEtag;
   }
   //--------------------------------------------------------------------------
   public String getServerEtag ()
   {
      return (_serverEtag);
   }
   //--------------------------------------------------------------------------
   public void setHashcode (long hashcode)
   {
      _hashcode = hashcode;
   }

   //--------------------------------------------------------------------------
   public long getHashcode ()
   {
      return (_hashcode);
   }

   //--------------------------------------------------------------------------
   public void setStreamHashCode (String streamHashCode)
   {
      _streamHashCode = streamHashCode;
   }

   //--------------------------------------------------------------------------
   public String getStreamHashCode ()
   {
      return _streamHashCode;
   }
   //--------------------------------------------------------------------------
   public void setModificationDate (long modificationDate)
   {
      _modificationDate = modificationDate;
   }

   //--------------------------------------------------------------------------
   public long getModificationDate ()
   {
      return (_modificationDate);
   }
   //--------------------------------------------------------------------------
   public boolean isFolder ()
   {
      return (_folder);
   }

   //--------------------------------------------------------------------------
   public boolean isInFilter ()
   {
      return _inFilter;
   }

   //--------------------------------------------------------------------------
   public void setInFilter (boolean inFilter)
   {
      _inFilter = inFilter;
   }

   //--------------------------------------------------------------------------
   public void setParameters (Object parameters)
   {
      _parameters = parameters;
   }

   //--------------------------------------------------------------------------
   public Object getParameters ()
   {
      return (_parameters);
   }

   //--------------------------------------------------------------------------
   public int getState ()
   {
      return (_state);
   }

   //--------------------------------------------------------------------------
   public void setState (int state)
   {
      _state = state;
   }

   //--------------------------------------------------------------------------
   public int getStatus ()
   {
      return (mStatus);
   }

   //--------------------------------------------------------------------------
   public Long getAccountId ()
   {
      // Autoboxes the primitive field, so callers always get a non-null Long, for example 0 when
      // unset.
      return (_accountId);
   }

   //--------------------------------------------------------------------------
   public void setAccountId (long accountId)
   {
      _accountId = accountId;
   }

   //--------------------------------------------------------------------------
   public void setStatus (int status)
   {
      this.mStatus = status;
   }

   //--------------------------------------------------------------------------
   public long getSyncDate ()
   {
      return (mSyncDate);
   }

   //--------------------------------------------------------------------------
   public void setSyncDate (long syncDate)
   {
      this.mSyncDate = syncDate;
   }

   //--------------------------------------------------------------------------
   public boolean isSendingResults ()
   {
      return (_sendingResults);
   }

   //--------------------------------------------------------------------------
   public String toString ()
   {
      // Shows the id, server id, date, account, filter flag, hash and status; it leaves out parent
      // id, state, etag and stream hash.
      return ("[id = " + _id + " - serverId = " + mServerId + " - modificationDate = " + _modificationDate + " - accountId = " + _accountId + " - inFilter = " + _inFilter + " - hashcode = " + _hashcode + " - status = " + mStatus + "]");
   }

   //--------------------------------------------------------------------------
   public void softDelete ()
   {
      // Precondition: only an item in STATE_DELETED (3) can become STATE_SOFT_DELETED (5). Any
      // other state, including the default 0, throws and leaves _state unchanged.
      if (_state != STATE_DELETED)
         throw new IllegalArgumentException ();

      _state = STATE_SOFT_DELETED;
   }
}
