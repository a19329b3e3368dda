/*
 * Restores backed-up categories onto the device and reports each one through TransferProgress and
 * a single system notification. Callers register RestoreCategoryInfo entries with addCategory and
 * then call run, which merges SMS and MMS into one messages category and passes the list to the
 * inherited run overload. Each processX method looks up its own category key in mCategories and
 * restores it through a helper: the vCard importer for contacts, MctMessagesUtil for messages,
 * call logs and settings, or the settings IO classes for bookmarks, dictionary and Wi-Fi. Most of
 * the methods that read the map remove their entry afterwards. Progress callbacks drive a
 * throttled notification. Completions build a running summary kept in the static mRestored and in
 * the RESTORE_DETAILS preferences.
 */
package com.minonia.mct.sdk.content.restore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.impl.ContactVcardImpl;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.contacts.ContactOperations;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.extraction.messages.Result;
import com.minonia.mct.sdk.content.extractors.settings.BookmarksIO;
import com.minonia.mct.sdk.content.extractors.settings.UserDictionaryIO;
import com.minonia.mct.sdk.content.extractors.settings.WifiIO;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.TransferManager;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.ApplicationShortcut;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.util.Log;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestoreManager extends TransferManager {

	/**
	 * Performs the message, call log, settings and wallpaper imports. Each call gets a listener
	 * from createIOProgress.
	 */
	private final MctMessagesUtil mMctMessagesUtil;
	/**
	 * Static summary shown in the completion notification. The constructor resets it to the
	 * localized base string, and every showCompleteNotification call may add a " count name" part
	 * to it.
	 */
	public static String mRestored;
	public static final String ACTION_CONTACTS_PARTIAL = "com.minonia.mct.sdk.content.restore.partiallyTransferredContacts";
	private static final int MCT_NOTIFICATION_ID = 23763;
	public static final int MCT_SNT_RESTORE_NOTIFICATION_ID = 23761;
	public static final int MCT_STANDALONE_NOTIFICATION_ID = 23762;
	/**
	 * Static flag written by each constructor call: true when this app targets Android O or later.
	 */
	public static boolean isDeviceCompatible;

	public static final String RESTORE_APP_SHORTCUTS = "RESTORE_APP_SHORTCUTS";
	public static final String RESTORE_RESTORED_SHORTCUTS_TIME = "RESTORED_SHORTCUTS_TIME";
	public static final String APP_SHORTCUT_ID_DELIM = "-";
	/**
	 * Static result of the last shortcut restore. Each constructor call resets it to null, and
	 * processAppShortcuts replaces it with the filtered list.
	 */
	private static ArrayList<ApplicationShortcut> appShortcuts;

	/**
	 * Static list set when an aggregated contacts restore ends. It stays null until that happens,
	 * and getPartiallyTransferredContactsCount treats null as zero.
	 */
	private static List< IPIMPartiallyTransferredItem > partiallyTransferredContacts;

	/**
	 * Pending restore work keyed by category name such as "contacts.sync" or "sms.sync". Adding a
	 * second entry with the same name replaces the first.
	 */
	private Map<String,RestoreCategoryInfo> mCategories = new HashMap<String,RestoreCategoryInfo>();
    private final Context mContext;
    private final String mCancelIntent;

    /**
     * RESTORE_DETAILS preferences, read by the contacts listener to detect a resumed restore.
     */
    private SharedPreferences mprefs;

    public static Notification notification;
	
	/**
	 * Counts completion notifications. It is also merged with the persisted "Resume_restore_count"
	 * so the separator logic survives a resumed restore.
	 */
	private int mRestoredCounter = 0;
	/**
	 * Contacts done so far in the aggregated path, counting duplicates. It is capped at the total
	 * reported by the importer.
	 */
	private int mContactsRestoredCounter = 0;
	private int current_count = 0;
	private final MctMessagesUtil.CancelHandler mCancelHandler;
	/**
	 * Start time of the current run in milliseconds. showProgressNotification uses it to throttle
	 * updates, and run sets it back to 0 when it finishes.
	 */
	private long restore_start_time = 0;
	private String cancelText = null;
	private int totalContactsCount = 0;
	/**
	 * Set when the listener starts during a resumed restore. The completion notification then
	 * shows the count including duplicates instead of the inserted count.
	 */
	private boolean showResumeCount = false;
	/**
	 * Chooses between the vCard-parsing standard contacts path and the aggregated importer in
	 * processContacts.
	 */
	private boolean restoreStandardContacts;
	private int standardContactCount;


	public RestoreManager(Context context, Log log, MctMessagesUtil mctMessagesUtil, String cancelIntent, MctMessagesUtil.CancelHandler cancelHandler) {
    	// No remote storage manager is passed to the base class, so restore does not use one.
    	super( log, null );
    	mContext = context;
		mMctMessagesUtil = mctMessagesUtil;
		mRestored = mContext.getString( R.string.mct_restore_notification_restored );
		mCancelIntent = cancelIntent;
		mCancelHandler = cancelHandler;
		isDeviceCompatible =  MctUtils.isTargetSDK_this(Build.VERSION_CODES.O, mContext);
		appShortcuts = null;
		// Same RESTORE_DETAILS file that the contacts and notification code read and write.
		mprefs= mContext.getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
    }


    public static List<IPIMPartiallyTransferredItem> getPartiallyTransferredContacts() {
	    return partiallyTransferredContacts;
    }

    public static ArrayList<ApplicationShortcut> getAppShortcuts() {
        return appShortcuts;
    }

    /**
     * Picks the ID so later notifications replace the earlier one. A standalone app always gets
     * 23762. Otherwise an agent request from an app targeting O or later gets 23761, and
     * everything else gets 23763.
     */
    public static final int getNotificationId(Context ctx, boolean isAgentRequest) {
		int id = MCT_NOTIFICATION_ID;
		if (!MctUtils.isStandaloneApp(ctx)) {
			if (MctUtils.isTargetSDK_this(Build.VERSION_CODES.O, ctx) && isAgentRequest) {
				id = MCT_SNT_RESTORE_NOTIFICATION_ID;
			}
		}
		else {
			id = MCT_STANDALONE_NOTIFICATION_ID;
		}
		return id;
	}

	/**
	 * Builds the progress or result notification and posts it. It also stores it in the static
	 * notification field. Passing max 0 and progress 0 shows no bar, which is how the complete and
	 * cancel notifications call it.
	 */
	public static void showNotification(Context context, String title, String text, int max, int progress, boolean cancelable, Intent intent) {
		String channelId = context.getString(R.string.mct_restore_notification_android_O_Channel);
		Intent notificationIntent=new Intent(context,RestoreManager.class);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent mPendingIntent=PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) ;

		NotificationCompat.Builder  builder;
		// Notification channels exist only from API 26. Creating a channel again with the same ID
		// just updates the existing one, so this is repeated on every call.
		if (MctUtils.isTargetSDK_this(Build.VERSION_CODES.O, context)) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.mct_restore_progress_notification_title_snt), NotificationManager.IMPORTANCE_HIGH);
			// Configure the notification channel.
			notificationChannel.setDescription(context.getString(R.string.mct_restore_notification_android_O_Channel));
			notificationManager.createNotificationChannel(notificationChannel);

			builder = new NotificationCompat.Builder(context, channelId);
			builder.setChannelId(channelId).setShowWhen(true);
		}
		else {
			builder = new NotificationCompat.Builder(context, channelId);
		}

		Bitmap appIcon= BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

		builder.setContentTitle((CharSequence) title)
				.setContentText(text)
				.setProgress(max, progress, false)
				.setSmallIcon(R.drawable.ic_notification)
				.setShowWhen(true)
				.setContentIntent(mPendingIntent);

		if (MctUtils.isStandaloneApp(context)) {
			builder.setLargeIcon(appIcon);
		}

		// the given intent is only used for cancelable notifications
		Intent contentIntent = cancelable ? intent : new Intent();

		notification = builder.build();
		// Replaces the content intent set on the builder above with one built from contentIntent.
		notification.contentIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Standalone apps pass false, and non-standalone apps pass true so the O-targeting SNT ID
		// can be chosen.
		if (MctUtils.isStandaloneApp(context)) {
			NotificationManager notificationmngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationmngr.notify(getNotificationId(context, false), notification);
		}
		else {
			NotificationManager notificationmngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationmngr.notify(getNotificationId(context, true), notification);
		}

	}

	public static int getPartiallyTransferredContactsCount(){
		if( partiallyTransferredContacts == null ) return 0 ;
		return partiallyTransferredContacts.size();
	}

	@Override
	protected String getTag() {
		return RestoreManager.class.getSimpleName();
	}

	@Override
	public void run( TransferProgress progress ) {
		// Builds a duplicate-free list of categories. Example: keys {"sms.sync", "mms.sync",
		// "contacts.sync"} become ["messages.sync", "contacts.sync"] in map iteration order.
		List<String> categories = new ArrayList<String>();
		for( String item : mCategories.keySet() ) {
			// sms and mms are restored together as messages
			if ( "sms.sync".equals( item ) || "mms.sync".equals( item ) ) {
				if ( !categories.contains("messages.sync") ) {
					categories.add( "messages.sync" );
				}
			}
			else {
				if ( !categories.contains( item ) ) {
					categories.add( item );
				}
			}
		}

		// The start time must be set before the work starts, because the notification throttle
		// measures elapsed seconds from it.
		restore_start_time = System.currentTimeMillis();
		run( categories, progress );
		// Resets the counters once the inherited run returns so the next run starts from zero.
		mRestoredCounter = 0;
		restore_start_time = 0;
	}	
	
	/**
	 * The category name from catInfo is the map key, so it must match the keys the processX
	 * methods look up.
	 */
	public void addCategory( RestoreCategoryInfo catInfo ) {
		mCategories.put( catInfo.getCategoryName(), catInfo );
	}	

	public void removeRestoreCategories( String categoryName ) {
		log.i( getTag(), "Removing data class to be restored " + categoryName);
		mCategories.remove( categoryName );
	}
	
	@Override
	public com.minonia.mct.sdk.transfer.File processFile( com.minonia.mct.sdk.transfer.File data, RemoteStorageManager.TransferCallback callback ) {
		// Returns null; restore does no per-file processing here.
		return null;
	}
	
	/**
	 * Imports the contacts file through the vCard importer. The anonymous listener turns its
	 * start, progress and end callbacks into category progress, notifications and persisted
	 * duplicate counts. Does nothing when no contacts category or file path is registered.
	 */
	void processAggregatedContacts( final TransferProgress progress ) {
		final RestoreCategoryInfo restoreCatInfo = mCategories.get( "contacts.sync" );
		IContactVcard contactVcard = null;
		if( restoreCatInfo != null && restoreCatInfo.getFilePath() != null ) {
			// The editor stays open for the listener, which persists the duplicate count on every
			// progress step.
			final SharedPreferences.Editor editor = mContext.getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE).edit();
			try {

			contactVcard = new ContactVcardImpl( mContext, R.xml.account ) ;
			final IContactVcard vcard = contactVcard;
			contactVcard.open();
			// One ProgressInfo object is reused across callbacks, so end() only changes the total
			// and keeps the transferred count from the last progress step.
			final ProgressInfo info = new ProgressInfo( 0, 0 );
			ITransferListener listener = new ITransferListener() {

				@Override
				public void end() {
					// Stores the importer's partial list for other code and broadcasts locally
					// only when there is one.
					partiallyTransferredContacts = vcard.getPartiallyTransferredContacts();
					if( partiallyTransferredContacts != null ) {
						Intent partialContactsIntent = new Intent( ACTION_CONTACTS_PARTIAL );
						MCTBroadcastManager.getInstance( mContext ).sendBroadcast( partialContactsIntent );
					}
					// Makes the final total equal to what was counted. Example: total 100, last
					// progress current 90 and duplicate 5 gives counter 95, so end reports 95 of
					// 95.
					if (mContactsRestoredCounter != totalContactsCount) {
						totalContactsCount = mContactsRestoredCounter;
						info.setTotalBytes(mContactsRestoredCounter);
					}
					progress.categoryProgress( "contacts.sync", info );
					log.i(getTag(), "Contacts Restore completed " + current_count + " current+duplicate count" + mContactsRestoredCounter + " " );
					// In a resumed restore the notification shows the count with duplicates (95 in
					// the example above), otherwise the inserted count (90).
					if (showResumeCount) {
						current_count = mContactsRestoredCounter;
					}
					if (!TransferHandler.cancelResumeRestore) {
						showCompleteNotification("contacts.sync", current_count);
					}

				}

				@Override
				public void start() {
					if (mprefs == null){
						mprefs =  mContext.getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
					}
					// The "RESUME_RESTORE" flag in RESTORE_DETAILS marks a restart. The flag only
					// changes which count the final notification shows.
					if (true == mprefs.getBoolean("RESUME_RESTORE", false)) {
						log.i(getTag(), "Contacts Restore restarting for resume restore case ");
						showResumeCount = true;
					}

				}


				@Override
				public void progress( int current, int total, int duplicate) {
					// Duplicates count toward progress. Example: current 40, duplicate 10, total
					// 45 gives 50, which is capped at 45.
					mContactsRestoredCounter = current + duplicate;
                    log.i(getTag(), "Contacts Restore completed " + current + " duplicate count" + duplicate + " =t=" + total);
                    totalContactsCount = total;
                    current_count = current;
					// commit() writes synchronously on each progress step, so the duplicate count
					// survives an interruption.
					editor.putInt("Duplicate_Contacts_Count", duplicate);
					editor.commit();
					if ( mContactsRestoredCounter > total ) mContactsRestoredCounter = total;
					info.setBytesTransferred( mContactsRestoredCounter );
					info.setTotalBytes( total );
					progress.categoryProgress( "contacts.sync", info );
					if (!TransferHandler.cancelResumeRestore) {
						showProgressNotification("contacts.sync", false, mContactsRestoredCounter, total);
					}

					// A cancel of data class 0 asks the importer to stop early.
					if (true == TransferHandler.mIsCanceled && TransferHandler.mstopDataclassName == 0) {
						log.i(getTag(), "shutdown vox sdk");
						vcard.setShuttingDown(true);
					}
				}
			};
			// The importer gets the listener and drives the callbacks above.
			contactVcard.insert(new FileInputStream(restoreCatInfo.getFilePath()), listener );
			}
			catch( IOException e ) {
				// Each exception branch reports the error and then shows completion with whatever
				// count was reached.
				progress.error( e );
				if (!TransferHandler.cancelResumeRestore) {
					showCompleteNotification("contacts.sync", mContactsRestoredCounter);
				}
			} catch (SecurityException se) {
				progress.error(se);
				if (!TransferHandler.cancelResumeRestore) {
					showCompleteNotification("contacts.sync", mContactsRestoredCounter);
				}
			}catch( Exception e ) {
				progress.error( e );
				if (!TransferHandler.cancelResumeRestore) {
					showCompleteNotification("contacts.sync", mContactsRestoredCounter);
				}
			}
			finally {
				// Closes the importer after success or failure.
				if( contactVcard != null ) {
					contactVcard.close();
				}
			}
		}
	}

	/**
	 * Parses the vCard file itself and inserts contacts one by one through ContactOperations,
	 * skipping the first getRestoreCounter() entries that an earlier run already restored. The
	 * expected total comes from the target-side database record for "contacts.sync".
	 */
	void processStandardContacts(final TransferProgress progress) {
		final RestoreCategoryInfo rci = mCategories.get("contacts.sync");
		final SharedPreferences.Editor editor = mContext.getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE).edit();
		if (rci != null && rci.getFilePath() != null) {
			DB_TARGET_SIDE db = new DB_TARGET_SIDE(mContext);
			Item contactsItem = db.getStandardItem("contacts.sync");
			// standardContactCount keeps its previous value when the database has no positive
			// count.
			if (contactsItem != null && contactsItem.getCount() > 0) {
				setStandardContactCount(contactsItem.getCount());
			}
			db.close();
			try {
				final FileReader fileReader = new FileReader(rci.getFilePath());
				final int iRestoreCounter = rci.getRestoreCounter();
				final VCardReader vCardReader = new VCardReader(fileReader);
				VCard vCard;
				// A one-element array, so the anonymous callback can increment the shared counter.
				final int[] counter = new int[]{0};
				final List<String> contactNames;
				ContactOperations co = new ContactOperations( mContext, log );
				// Gives ContactOperations the names already on the device for duplicate detection.
				// Without contacts permission the restore continues without that list.
				try {
					contactNames = fetchContactsForDeDuplication();
					co.setNamesList(contactNames);
				} catch(SecurityException se) {
					log.i(getTag(), "Android M- Contacts access permission denied: " + se.getMessage());
				}

				while ((vCard = vCardReader.readNext()) != null) {
					// The duplicate count is saved before each entry, so a resumed restore can
					// read it back.
					editor.putInt("Duplicate_Contacts_Count", co.getDuplicateCount());
					editor.commit();
					// skip the contacts already restored before
					if (counter[0] < iRestoreCounter) {
						counter[0]++;
						continue;
					}
					else {
						co.insertContact( vCard, new ContactOperations.ContactsRestoreCallback() {
							@Override
							public void processing() {
							}
							@Override
							public void processed() {
								// Pre-increments the shared counter, so skipped and newly inserted
								// contacts together make up the reported position.
								progress.categoryProgress(rci.getCategoryName(), new ProgressInfo(++counter[0], getStandardContactCount()));
								if (!TransferHandler.cancelResumeRestore) {
									showProgressNotification("contacts.sync", false, counter[0], getStandardContactCount());
								}
							}
							@Override
							public void error(Exception e) {
								progress.categoryError(rci.getCategoryName(), e);
							}
						});
					}
				}
				log.d( getTag(), "DONE w/standard contacts, total#=%d; about to notify", counter[0], "dup=" + co.getDuplicateCount() + "cur=" + co.getRestoredContactsCount());
				// Reports inserted contacts as processed minus duplicates, clamped at zero.
				// Example: 20 counted with 5 duplicates gives 15.
				int result = counter[0] - co.getDuplicateCount();
				if (result < 0) {
					result = 0;
				}
				if (!TransferHandler.cancelResumeRestore) {
					showCompleteNotification("contacts.sync", result);
				}
				fileReader.close();
				vCardReader.close();
			}
			catch ( ExceptionInInitializerError | IOException e) {
				// An ExceptionInInitializerError is wrapped in an Exception so progress.error gets
				// the same kind of argument as for an IOException.
				progress.error( e instanceof IOException ? (IOException) e : new Exception( e ) );
				if (!TransferHandler.cancelResumeRestore) {
					showCompleteNotification("contacts.sync", mContactsRestoredCounter);
				}
			}
		}
	}

	/**
	 * Returns the display name of every contact currently on the device. The list is empty if the
	 * query gives no cursor or no rows. A SecurityException without contacts permission reaches
	 * the caller.
	 */
	private List<String> fetchContactsForDeDuplication(){
		int counter = 0;
		Cursor contactCursor = null;
		List<String> contactsNamesList = new ArrayList<>();
		Uri CONTACT_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

		if (CONTACT_CONTENT_URI != null){
			contactCursor = mContext.getContentResolver().query(CONTACT_CONTENT_URI, null,
					null, null, null);
		}
		if (contactCursor != null) {
			counter = contactCursor.getCount();
		}
		if (counter > 0 && contactCursor != null) {
			while (contactCursor.moveToNext()) {
				String name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				contactsNamesList.add(name);
			}
		}
		return contactsNamesList;
	}

	@Override
	protected void processContacts(final TransferProgress transferProgress) {
		log.i(getTag(), "Contacts Restore starting " + TransferHandler.mIsCanceled + TransferHandler.mstopDataclassName);

		// The flag set through setRestoreStandardContacts chooses the path. Either way the
		// category is removed afterwards so it is not restored twice.
		if (restoreStandardContacts) {
			log.i(getTag(), "Contacts Restore completed standardContacts");
			processStandardContacts(transferProgress);
		}
		else{
			log.i(getTag(), "Contacts Restore completed AggregatedContacts");
			processAggregatedContacts(transferProgress);
		}
		mCategories.remove("contacts.sync");
	}

	@Override
	protected void processImages( TransferProgress progress ) {
	}

	@Override
	protected void processVideos( TransferProgress progress ) {
	}

	@Override
	protected void processMusic( TransferProgress progress ) {
	}

	@Override
	protected void processDocuments( TransferProgress progress ) {
	}

	@Override
	protected void processMessages( TransferProgress progress ) {
		// The SMS path goes in the second slot of Result and the MMS path in the third. Each
		// category's count and restore counter are passed so the helper can resume from where it
		// stopped.
		RestoreCategoryInfo smsCatInfo = mCategories.get( "sms.sync" );
		if( smsCatInfo != null ) {
			Result result = new Result( "", smsCatInfo.getFilePath(), "", "" );
			mMctMessagesUtil.resumeSms( mContext, result, createIOProgress( "sms.sync", progress ), mCancelHandler, smsCatInfo.getCategoryCount(), smsCatInfo.getRestoreCounter());
		}
		// Both message categories are removed even if absent, since run has already merged them
		// into one.
		mCategories.remove( "sms.sync" );

		RestoreCategoryInfo mmsCatInfo = mCategories.get( "mms.sync" );
		if( mmsCatInfo != null ){
			Result result = new Result( "", "", mmsCatInfo.getFilePath(), "" );
			// MMS attachments are linked only when a folder path was recorded.
			if( ! TextUtils.isEmpty( mmsCatInfo.getFolderPath() ) ) {
				result.setAttachmentsFolder( new File( mmsCatInfo.getFolderPath() ) );
			}
			mMctMessagesUtil.resumeMms( mContext, result, createIOProgress( "mms.sync", progress ), mCancelHandler, mmsCatInfo.getCategoryCount(), mmsCatInfo.getRestoreCounter());
		}
		mCategories.remove( "mms.sync" );		
	}

	@Override
	protected void processCallLogs( TransferProgress progress ) {
		
		RestoreCategoryInfo callLogCatInfo = mCategories.get( "calllogs.sync" );
		if( callLogCatInfo != null ) {
			// Call logs use the first slot of Result.
			Result result = new Result( callLogCatInfo.getFilePath(), "", "", "" );
			mMctMessagesUtil.resumeCallLogs( mContext, result, createIOProgress( "calllogs.sync", progress ), mCancelHandler, callLogCatInfo.getCategoryCount(), callLogCatInfo.getRestoreCounter());
		}		
		mCategories.remove("calllogs.sync");
	}

	@Override
	protected void processRingtones( TransferProgress progress ) {
	}

	@Override
	protected void processSettingDetails( TransferProgress progress ) {
		RestoreCategoryInfo settingDetailCatInfo = mCategories.get( "settings.sync" );
		if( settingDetailCatInfo != null ) {
			// The settings file goes in the fourth slot of Result.
			Result result = new Result( "", "", "", settingDetailCatInfo.getFilePath() );
			mMctMessagesUtil.importSettingDetails( mContext, result, createIOProgress( "settings.sync", progress ), mCancelHandler );				
		}	
		mCategories.remove("settings.sync");				
	}
	
	@Override
	protected void processWallpapers( TransferProgress progress ) {
		RestoreCategoryInfo wallpaperCatInfo = mCategories.get( "wallpapers" );
		if( wallpaperCatInfo != null ) {
			// Uses the fourth slot of Result like settings, but calls the wallpaper import.
			Result result = new Result( "", "", "", wallpaperCatInfo.getFilePath() );
			mMctMessagesUtil.importWSettingDetails( mContext, result, createIOProgress( "wallpapers", progress ), mCancelHandler );				
		}
	}

	@Override
	protected void processBookmarks( final TransferProgress progress ) {
		try {
			// getSettings throws when no settings exist, and the catch below reports that as a
			// bookmarks error.
			BookmarksIO bookmarksIO = new BookmarksIO( mContext, getSettings().getBookmarks() );
			// Every callback is reported under the fixed "bookmarks" category whatever category
			// the IO class passes. Completion and cancel are ignored.
			bookmarksIO.insert(new ContentProgress() {
				
				@Override
				public void progress( String category, ProgressInfo info ) {
					progress.categoryProgress( "bookmarks", info );					
				}
				@Override
				public void progress( ProgressInfo progressInfo ) {
					progress.categoryProgress( "bookmarks", progressInfo );
				}
				@Override
				public void error( String category, Exception ex ) {
					progress.categoryError( "bookmarks", ex );					
				}
				@Override
				public void error( Exception e ) {	
					progress.categoryError( "bookmarks", e );
				}
				@Override
				public void complete( String category, long count ) {
				}
				@Override
				public void complete() {
				}
				@Override
				public void cancelled() {
				}
			} );		
			
		} catch( Exception e ) {	
			progress.categoryError( "bookmarks", e );
		}
	}

	@Override
	protected void processUserDictionary( final TransferProgress progress ) {
		try {		
			// Same adapter pattern as bookmarks, reported under "userdictionary".
			UserDictionaryIO userDictionaryIO = new UserDictionaryIO( mContext, getSettings().getUserDictionary() );
			userDictionaryIO.insert(new ContentProgress() {
				
				@Override
				public void progress( String category, ProgressInfo info ) {
					progress.categoryProgress( "userdictionary", info );
				}
				@Override
				public void progress( ProgressInfo progressInfo ) {
					progress.categoryProgress( "userdictionary", progressInfo);
				}
				@Override
				public void error( String category, Exception ex ) {
					progress.categoryError( "userdictionary", ex );					
				}
				@Override
				public void error( Exception e ) {		
					progress.categoryError( "userdictionary", e );					
				}
				@Override
				public void complete( String category, long count ) {
				}					
				@Override
				public void complete() {
				}
				@Override
				public void cancelled() {
				}
			} );			
		}
		catch( Exception e ) {
			progress.categoryError( "userdictionary", e );
		}
			
	}

	@Override
	protected void processAppShortcuts(final TransferProgress progress) {
		// Imports shortcuts from the category's JSON file and keeps the filtered result in the
		// static appShortcuts. It then records the restore time in the RESTORE_APP_SHORTCUTS
		// preferences under RESTORED_SHORTCUTS_TIME.
		RestoreCategoryInfo restoreCatInfo = mCategories.get("application_shortcuts.sync");
		if (restoreCatInfo != null) {
			log.d(getTag(), "catInfo: name=%s, count=%d, restoreCount=%d, file=%s, attFolder=%s",
					restoreCatInfo.getCategoryName(),
					restoreCatInfo.getCategoryCount(),
					restoreCatInfo.getRestoreCounter(),
					restoreCatInfo.getFilePath(),
					restoreCatInfo.getFolderPath());

			MctApplicationShortcutsJsonStreamParser importer = new MctApplicationShortcutsJsonStreamParser(log);
			appShortcuts = filterExisting(importer.importShortcuts(restoreCatInfo, progress));	// save only non-existing shortcuts...
			mCategories.remove("application_shortcuts.sync");

			// save time of restored shortcuts...
			SharedPreferences.Editor editor = mContext.getApplicationContext().getSharedPreferences(RestoreManager.RESTORE_APP_SHORTCUTS, Context.MODE_PRIVATE).edit();
			editor.putLong(RESTORE_RESTORED_SHORTCUTS_TIME, System.currentTimeMillis());
			editor.commit();
		}
    }

    /**
     * Always returns a new list, empty for null or empty input. A shortcut is kept only if its
     * package is not installed and no pinned shortcut already has its ID.
     */
    private ArrayList<ApplicationShortcut> filterExisting(ArrayList<ApplicationShortcut> unfiltered) {
		ArrayList<ApplicationShortcut> filtered = new ArrayList<>();	//OK for null and 0-size
		if (unfiltered != null && unfiltered.size() > 0) {
			PackageManager packageManager = mContext.getPackageManager();
			List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationShortcut appShortcut:unfiltered) {
				boolean isInstalledApp = installedAppAlready(list, appShortcut.getPackageName());
				// even if new-known-application check passes well, check for new-known-shortcut
				// as well, because we might have a shortcut restored for an the-known-application,
				// but the shortcut for such an the-known-application is new.
				if (! isInstalledApp && ! installedScAlready(appShortcut)) {	// either unknown application or new-known-shortcut
					filtered.add(appShortcut);
				}
			}
		}
		return (filtered);
	}

	/**
	 * Case-insensitive linear search over the installed applications. Entries with a null package
	 * name are skipped.
	 */
	private boolean installedAppAlready(List<ApplicationInfo> list, String packageName) {
		boolean bool = false;
		for (ApplicationInfo appInfo : list) {
			if (appInfo.packageName != null && appInfo.packageName.equalsIgnoreCase(packageName)) {
				bool = true;
				break;
			}
		}
		log.i(getTag(), "is selected package=%s installed already? rc=%b", packageName, bool);
		return bool;
	}

	private boolean installedScAlready(ApplicationShortcut appShortcut) {
		boolean bool = false;
		// Shortcut IDs are this app's package, "-", then the target package. Example: "com.app"
		// and "org.x" give "com.app-org.x".
		String selectedScId = mContext.getPackageName() + RestoreManager.APP_SHORTCUT_ID_DELIM + appShortcut.getPackageName();
		// Below API 25 the pinned-shortcut check cannot run, so the result is always false there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			// new API available from N-MR1 and beyond...
			ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
			List<ShortcutInfo> list = shortcutManager.getPinnedShortcuts();
			if (list != null) {
				for (ShortcutInfo shortcutInfo : list) {
					if (selectedScId.equalsIgnoreCase(shortcutInfo.getId())) {
						bool = true;
						break;
					}
				}
			}
		}
		log.i(getTag(), "is selected shortcut ID=%s installed already? rc=%b", selectedScId, bool);
		return bool;
	}


	@Override
	protected void processWifis( final TransferProgress progress ) {	
		
		Wifis wifis;
		try {
			// A null Wi-Fi list ends the step without reporting anything. The other errors,
			// including missing settings, go to the "wifi" category.
			wifis = getSettings().getWifis();
			if( wifis == null )
				return;
			WifiIO wifiMgmt = new WifiIO( mContext, log, wifis );
			wifiMgmt.insert(new ContentProgress() {
				
				@Override
				public void progress( String category, ProgressInfo info ) {
					progress.categoryProgress( "wifi", info );
				}
				@Override
				public void progress( ProgressInfo progressInfo ) {
					progress.categoryProgress( "wifi" , progressInfo );
				}
				@Override
				public void error( String category, Exception ex ) {					
					progress.categoryError( "wifi" , ex );
				}
				@Override
				public void error( Exception e ) {
					progress.categoryError( "wifi" , e );
				}
				@Override
				public void complete( String category, long count ) {
				}					
				@Override
				public void complete() {
				}
				@Override
				public void cancelled() {				
				}
			} );			

		}
		catch( Exception e ) {
			progress.categoryError( "wifi", e );
		}
	}

	/**
	 * Loads the inherited settings from the database on first use and caches them. Throws instead
	 * of returning null, and callers catch that as a category error.
	 */
	Settings getSettings() {		
		if( settings == null ) {		
			settings = DB.getSettings( mContext );		
		}		
		if (settings == null) {
			throw new NullPointerException("Settings is null");
		}
		
		return settings;
	}
		
	/**
	 * Adapts MctMessagesUtil callbacks to the given TransferProgress under catName and mirrors
	 * them into notifications. No notification is shown while a resume restore is being cancelled.
	 */
	private MctMessagesUtil.ProgressListener createIOProgress( final String catName, final TransferProgress progress ) {
		
		return new MctMessagesUtil.ProgressListener() {
			
			@Override
			public void progress( int current, int total ) {
				progress.categoryProgress( catName, new ProgressInfo( current, total ) );
				if (!TransferHandler.cancelResumeRestore) {
					showProgressNotification( catName, false, current, total );
				}
			}
			
			@Override
			public void finished( int total ) {
				if (!TransferHandler.cancelResumeRestore) {
					showCompleteNotification( catName, total );
				}
			}
			
			@Override
			public void error( Exception e ) {
				progress.categoryError( catName, e );
			}
			
			@Override
			public void cancelled(int total) {
				if (!TransferHandler.cancelResumeRestore) {
					showCancelNotification( catName, total );
				}
			}
		};
	}
		
	private void showProgressNotification( String catName, boolean cancelable, int current, int total ) {
		// Shows an update only when the whole seconds since the run started are a multiple of the
		// configured delay. Example: with a delay of 5, elapsed 10 s gives 0 and shows, while 12 s
		// gives 2 and skips.
		int notificationDelayTimerDivisor = (int) ((System.currentTimeMillis()-restore_start_time)/1000) % mContext.getResources().getInteger( R.integer.mct_notification_delay_timer_sec);
		if (notificationDelayTimerDivisor == 0) {	// show notification only every configured number of seconds
			String title = mContext.getString( R.string.mct_restore_notification_progress,
											   getCategoryName( catName),
											   current,
											   total );
			String text = cancelable ? mContext.getString( R.string.mct_restore_notification_options ) : "";
			// Only a cancelable notification carries the cancel action given to the constructor.
			Intent intent = cancelable ? new Intent( mCancelIntent) : new Intent();
			showNotification( mContext, title, text, total, current, cancelable, intent );
		}
	}
	
	/**
	 * Appends " count name" to the summary unless the same part is already there, then saves the
	 * summary and the counter to RESTORE_DETAILS. Example: counter 0 and stored 0 add no comma,
	 * then save 1. The next call gives 1 + 1 = 2, adds a comma and saves 3.
	 */
	private void showCompleteNotification( String categoryName, int totalRecords ) {
		String restoredString = String.format(" %d %s", totalRecords, getCategoryName(categoryName));
		SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
		mRestoredCounter += prefs.getInt( "Resume_restore_count" ,0 );
		if (mRestoredCounter > 0) {
			mRestored = mRestored + ",";
		}
		mRestoredCounter++;
		if (!mRestored.contains(restoredString)){
			log.d( getTag(), "Saving  before restore complete string:%s",mRestored );
			mRestored = mRestored + restoredString;	
			log.d( getTag(), "Saving after restore complete string:%s", mRestored );
		}
	
		String title = mContext.getString( R.string.mct_restore_notification_complete );
		// Standalone and non-standalone builds use different completion titles.
		if (!MctUtils.isStandaloneApp(mContext)) {
			title = mContext.getString( R.string.mct_restore_complete_notification_title_snt );
		}
		log.d( getTag(), "Saving restore complete string:%s", mRestored );
		SharedPreferences.Editor editor = prefs.edit();
			editor.putString( "Restore_complete_string", mRestored );
			editor.putInt( "Resume_restore_count", mRestoredCounter );
			editor.commit();

		showNotification( mContext, title, mRestored, 0, 0, false, new Intent() );
	}
	
	public void showCancelNotification( String categoryName, int totalRecords ) {
		String title = mContext.getString( R.string.mct_restore_notification_canceled );
		// A total of -1 means no count is known, so the notification has no text.
		String text=(totalRecords != -1) ? mContext.getString( R.string.mct_restore_notification_resume ,  totalRecords, getCategoryName(categoryName)) : "";
		cancelText = String.format(" %d %s", totalRecords, getCategoryName( categoryName ));
		showNotification( mContext, title, text, 0, 0, false, new Intent() );
	}
	
	/**
	 * Maps the five known category keys to localized names. Any other key, including "wallpapers",
	 * gives "INVALID_KEY".
	 */
	private String getCategoryName( String categoryName ) {
		if( categoryName.equals( "contacts.sync" ) ) {
			return mContext.getString( R.string.mct_restore_notification_contacts);
		} else if( categoryName.equals( "sms.sync" ) ) {
			return mContext.getString( R.string.mct_restore_notification_sms);
		} else if( categoryName.equals( "mms.sync" ) ) {
			return mContext.getString( R.string.mct_restore_notification_mms);
		} else if( categoryName.equals( "calllogs.sync" ) ) {
			return mContext.getString( R.string.mct_restore_notification_call_logs );
		} else if( categoryName.equals( "settings.sync" ) ) {
			return mContext.getString( R.string.mct_restore_notification_system_settings);
		} else {
			return "INVALID_KEY";
		}
	}

	public boolean isRestoreStandardContacts() {
		return restoreStandardContacts;
	}

	public void setRestoreStandardContacts(boolean restoreStandardContacts) {
		this.restoreStandardContacts = restoreStandardContacts;
	}

	public int getStandardContactCount() {
		return standardContactCount;
	}

	public void setStandardContactCount(int standardContactCount) {
		this.standardContactCount = standardContactCount;
	}


	/**
	 * Hands the preferences to the inherited initSharedPreferences. The mprefs field here is not
	 * changed.
	 */
	public void setSharedPreferences(SharedPreferences mp) {
		this.initSharedPreferences(mp);
	}
}
