/*
 * Connects a peer-to-peer transfer server and client to the app's content-transfer service. It
 * builds the library's configuration, logging, temp-file and server-callback objects, answers the
 * remote side's inventory, contact, message and source-info requests from the source-side
 * database, and turns incoming transfer statuses into activity starts and local broadcasts. Status
 * handling, the inactivity timer and the contact compatibility logic share transferStatus,
 * clientInactivityTimeOut, server and client. Callbacks hand statuses to the synchronized
 * handleStatus on fresh threads. Restores run through a TransferHandler, which cancelResumeRestore
 * and resumePrevRestore create when none exists yet.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.Utilities;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;
import com.minonia.mct.sdk.content.transfer.device.P2PContacts;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.Client;
import com.minonia.p2p.Server;
import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.callbacks.RawContentResult;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.CapabilitiesMatrix;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.IInstanceIdentity;
import com.minonia.p2p.containers.InstanceIdentity;
import com.minonia.p2p.containers.InventoryItems;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.containers.Progress;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.StorageSpace;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.discovery.UDPPairing;
import com.minonia.p2p.events.DeviceInfo;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.server.ChunkedRequest;
import com.minonia.p2p.handlers.server.ChunkedResponse;
import com.minonia.p2p.helpers.HeaderParser;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.utilities.WireStatistic;

import ezvcard.util.org.apache.commons.codec.binary.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Silences deprecation warnings from the NetworkInfo, connection-type constants and WifiManager
 * lookups that getMySourceInfo relies on.
 */
@SuppressWarnings("deprecation")
public class ServiceWrapper {

	private static final String SERVER_CALLBACK_TAG = "ServiceWrapper.IServerCallback";

	/**
	 * Weight for inactivity timeouts of 60000 ms or less, chosen by getTimeoutWeight; a 10000 ms
	 * timeout is then checked every 10000 × 20 = 200000 ms after a started, resumed or complete
	 * status.
	 */
	private static final int SMALLER_TIMEOUT_MULTIPLIER = 20;

	/**
	 * Weight for timeouts above the threshold, so a 120000 ms timeout gets a check period of
	 * 120000 × 5 = 600000 ms.
	 */
	private static final int BIGGER_TIMEOUT_MULTIPLIER = 5;

	/**
	 * Boundary in milliseconds between the two weights; a timeout of exactly 60000 still counts as
	 * small and gets weight 20.
	 */
	private static final int TIME_THRESHOLD_MLS = 60000;

	Context context;
	
	P2PContacts parcelledContacts;
	
	String savedMainEncryptionKey;

	/**
	 * configureRemoteStorageManager throws when this is null, and extractStandardItems reads its
	 * versions without a null check, so it must be set before either runs.
	 */
	Client client;

	/**
	 * Its remote and local versions decide the newer-remote paths in the contact and message
	 * callbacks, which dereference it directly, so it must be assigned before the remote side
	 * calls them.
	 */
	Server server;

	boolean authorised;

	/**
	 * Set once the remote side calls getSourceInfo; on a requesting status, handleStatus uses it
	 * to choose between the scanning broadcast and the transferring screen.
	 */
	boolean sourceInfoRequested;

	SourceInfo sourceInfo;
	
	/**
	 * Parsed from the get-source-info header; its session id becomes generated_sessionid.
	 */
	SourceInfo targetSourceInfo;
	
	/**
	 * Null whenever no inactivity timer is scheduled; cancelTimer and runInactivityTimer rely on
	 * that null to decide whether to create a fresh Timer.
	 */
	Timer timer;
	
	TransferServiceRemoteInterface.Stub stub;
	
	final int DEFAULT_CONTENT_PAIRING_RETRY_COUNT = 24;
	final int DEFAULT_CONTENT_PAIRING_RETRY_SLEEP = 5;
	
	/**
	 * Read each time the configuration's encryptDataCollection is called, so changing it after
	 * createConfiguration still takes effect.
	 */
	boolean encryptDataCollection;

	UDPPairing pairing = new UDPPairing();

	/**
	 * Reported back in getSourceInfo. They start as empty strings rather than null, so the WIFI
	 * connection entry and the Wi-Fi P2P id are added there unless these are later set to null.
	 */
	String wifiSSID = "", wifiPassword = "", wifiCapabilities = "", wifiDirectID = "";
	
	boolean mediaRetrieved = false;

	int mediaProgressPercentage = 0;
	
	boolean feedbackRetrieved;
	
	/**
	 * Adopted from the remote side's source info and echoed in every SourceInfo built by
	 * getMySourceInfo; empty until getSourceInfo receives the header.
	 */
	String generated_sessionid = "";

	String targetSourceinfoJson = "";
	
	String secondaryPort = "";
    TransferHandler transferHandler;

	/**
	 * Last status accepted by handleStatus. It filters repeated requesting and started statuses.
	 * Once it is cancelled or complete, later requesting, started and progress updates are blocked
	 * until appExit or userFinished resets it to none.
	 */
	Status.Statuses transferStatus = Status.Statuses.none;
	
	long bytesPerSecond;
	
	String localVersion = "", remoteVersion = "", remoteDeviceOS = "";
	
	/**
	 * Taken from the contacts.sync item in extractStandardItems, or forced to 1 for a Windows
	 * remote or active iOS OTG mode; zero leaves standard contact restore off.
	 */
	int standardContacts;

	/**
	 * Set by beginTransfer and cleared by each getItems request, so beginTransfer acts at most
	 * once between inventory requests.
	 */
	boolean transferringToClient;

	/**
	 * Inactivity limit in milliseconds. runInactivityTimer overwrites a zero or negative value
	 * with 10000, and checkInactiveConnection compares elapsed time against it without any weight.
	 */
	long clientInactivityTimeOut;

	/**
	 * The same instance is handed out by getDataCollection on every request.
	 */
	DataCollection mDataCollection = new DataCollection();

	int contentPairingRetryCount = DEFAULT_CONTENT_PAIRING_RETRY_COUNT;
	int contentPairingSleep = DEFAULT_CONTENT_PAIRING_RETRY_SLEEP;
	boolean restoreOnCancel = true;

	/**
	 * One identity per ServiceWrapper, stamped with its creation time in milliseconds and returned
	 * by every configuration that createConfiguration builds.
	 */
	private final IInstanceIdentity INSTANCE_IDENTITY = new InstanceIdentity(Os.android, "P2PAndroid",
			String.valueOf(System.currentTimeMillis()));

    /**
     * Static, so temp files from every ServiceWrapper and every manager go into one list; every
     * access synchronizes on the list itself.
     */
    static List<HttpEngine.DefaultTempFile> tempFiles = new ArrayList<HttpEngine.DefaultTempFile>();

    /**
     * The stub is built here, so getStub returns a usable object from the moment the wrapper
     * exists.
     */
    public ServiceWrapper(Context context) {
        this.context = context;
        createStub();
    }

    /**
     * Only peer-to-peer storage managers are configured; any other type passes through untouched.
     * The peer-to-peer case needs client to exist already; otherwise it throws a
     * NullPointerException that names the preparing call.
     */
    final void configureRemoteStorageManager(RemoteStorageManager remoteStorageManager, String prefKey)
	{
        if (remoteStorageManager instanceof PeerToPeerRemoteStorageManager) {
            if (client == null) {
                throw new NullPointerException("ERROR client is null, have you called " +
                        "prepareTransfer(MobileContentTransfer.REMOTE_STORAGE_MANAGER_TAG_P2P, ip, port) method?");
            }
            PeerToPeerRemoteStorageManager p2pRSM = (PeerToPeerRemoteStorageManager) remoteStorageManager;
            // Storage is scoped by prefKey; the two numeric arguments are fixed and passed as
            // given.
            p2pRSM.configure(client, new LocalStorage(prefKey), 10000, 4194304);
        }
	}
	
	public TransferServiceRemoteInterface.Stub getStub() {
		return stub;
	}

	/**
	 * The stub's getPid logs and returns the id of the process hosting this wrapper, so a caller
	 * can check the service responds.
	 */
	void createStub() {
		stub = new ServiceWrapperStub(this) {
			@Override
			public int getPid() {
				int pid = android.os.Process.myPid();
				Logging.logDebug("mobileContentTransfer_Service", "Am I OK? PID=" + pid);
				return pid;
			}
		};
	}
	/**
	 * Removes the two iOS flags from the restore-status preferences; commit writes synchronously,
	 * so the keys are gone when this returns.
	 */
	final void clearIOSPreferences() {
        Logging.logDebug("mobileContentTransfer_Service", "Clear IOS preferences");
        SharedPreferences pref = context.getSharedPreferences("RESTORE_PREF_CATEGORY_STATUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("IOS");
        editor.remove("IOS_13_ABOVE");
        editor.commit();
	}
	/**
	 * Builds a new TransferHandler around the current client and the given storage manager,
	 * replacing any previous one. standardContacts, bytesPerSecond, remoteDeviceOS and
	 * restoreOnCancel are read at this moment, so they must be set beforehand. Example: with 120
	 * contacts extracted and an Android remote, restore is enabled with count 120; with a Windows
	 * remote or iOS OTG mode active, the count becomes 1.
	 */
	final void createTransferHandler(String usbdevice, String devicePath, int maxDatatypesSimultRestore, boolean restoreMediaFromCrashInfo, RemoteStorageManager rsm)
	{
		transferHandler = new TransferHandler(
                context, Mct.getInstance().getLog(), client, rsm, Mct.getInstance()
                .getMctMessageUtil(), usbdevice, devicePath,
                maxDatatypesSimultRestore, restoreMediaFromCrashInfo);
		if(remoteDeviceOS.compareToIgnoreCase(SourceInfo.Os.windows.toString()) == 0) {
			standardContacts = 1;
		}
		if (OTGManager.getInstance(context, null,null).isIosOTGModeActive()) {
			standardContacts = 1;
		}
		transferHandler.setRestoreStandardContacts( standardContacts > 0 );
		transferHandler.setStandardContactCount(standardContacts);
		transferHandler.setWireStatistic(new WireStatistic(1000L, bytesPerSecond));
		transferHandler.setrestoreOnCancel(restoreOnCancel);
		Mct.getInstance().getLog().d("createTransferHandler", "remoteDeviceOS=%s, standardContacts=%d, restoreOnCancel=%b",
						remoteDeviceOS, standardContacts, restoreOnCancel);
	}

	/**
	 * usePinMD5 is captured when the configuration is built, while encryptDataCollection is read
	 * from the field on each call. Media encryption and buffered streams are always on, the API
	 * version is fixed, no custom headers are supplied and the encryption buffer is 262144 bytes.
	 */
	IConfiguration createConfiguration(final boolean usePinMD5) {
		return new IConfiguration() {

			@Override
			public IInstanceIdentity getIdentity() {
				return INSTANCE_IDENTITY;
			}

			@Override
			public boolean usePinMD5() {
				return usePinMD5;
			}


			@Override
			public boolean encryptDataCollection() {
				return encryptDataCollection;
			}

			@Override
			public boolean encryptMedia() {
				return true;
			}

			@Override
			public String getApiVersion() {
				return "1.0";
			}

			@Override
			public HashMap<String, String> getCustomHeaders() {
				return null;
			}

			@Override
			public int getEncryptionBufferSize() {
				return 262144;
			}

            @Override
            public boolean useBufferedStreams() {
                return true;
            }
		};
	}


	/**
	 * Each manager puts new temp files in the app's external cache directory and records them in
	 * the shared static list so clear can delete them later.
	 */
	HttpEngine.TempFileManagerFactory createTempFileManager()
	{
		return new HttpEngine.TempFileManagerFactory() {
			public HttpEngine.TempFileManager create() {
				return new HttpEngine.TempFileManager() 
				{
					public HttpEngine.TempFile createTempFile() throws IOException
					{
						HttpEngine.DefaultTempFile tempFile = new HttpEngine.DefaultTempFile(context.getExternalCacheDir().getAbsolutePath());
						synchronized (tempFiles)
						{
							tempFiles.add(tempFile);
						}
						
						return tempFile;
					}

					public void clear() {
						synchronized (tempFiles) 
						{
							// Deletes every file recorded so far, including files created by other
							// managers, because the list is static.
							for (HttpEngine.DefaultTempFile file : tempFiles)
							{
								try 
								{
									// A failure on one file is logged and the loop carries on with
									// the rest.
									file.delete();
								} catch (Exception e)
                                {
                                    Logging.logError("mobileContentTransfer_Service", e);
                                }
							}
						}
					}
				};
			}
		};

	}

	/**
	 * Logging is initialised with the app's log before the adapter is returned, so the library's
	 * first log call already has a target; every level is written under one service tag.
	 */
	ILogging createLogging()
	{
		Logging.initLog(Mct.getInstance().getLog());
		
		return new ILogging() {

			@Override
			public void logInfo(String string) {
				Logging.logInfo("mobileContentTransfer_Service", string);
			}

			@Override
			public void logDebug(String string) {
				Logging.logDebug("mobileContentTransfer_Service", string);
			}

			@Override
			public void logError(String string) {
				Logging.logError("mobileContentTransfer_Service", string);
			}

			@Override
			public void logError(Exception exception) {
				Logging.logError("mobileContentTransfer_Service", exception);
			}

			@Override
			public void logError(String string, Exception exception) {
				Logging.logError("mobileContentTransfer_Service", string, exception);
			}
		};
		
	}

	/**
	 * Only the first call after getItems clears the flag starts the thread; later getItem calls
	 * pass straight through.
	 */
	void beginTransfer() {
		if (!transferringToClient) {
			transferringToClient = true;
			(new Thread(new Runnable() {
				@Override
				public void run() {
				}
			})).start();
		}
	}

	/**
	 * When the remote version is newer (compare returns 1), the contact counts in the collection
	 * are replaced with the extracted and skipped counts held by Mct. A null collection only logs.
	 * A non-null collection needs server to be set, because its versions are read without a check.
	 * Example: a collection listing 500 contacts.sync entries with 480 extracted ends with count
	 * 480.
	 */
	void applyContactCompatiblilty(ItemCollection ic) {
		Mct.getInstance().getLog().d("applyContactCompatibility:", "ItemCollection is%snull, server is%snull", ic==null? " ":" NOT ", server!=null? " NOT ":" ");
		if (ic != null) {
			Mct.getInstance().getLog().d("applyContactCompatibility:", "server.RemoteVersion=%s,"
							+ " server.LocalVersion=%s",
					server.getRemoteVersion().toString(), server.getLocalVersion().toString());
			// when the remote version is newer, replace the contact counts with the extracted/skipped ones
			if ( server.getRemoteVersion().compare(server.getLocalVersion()) == 1) {
				if (ic.getStandardItems().containsKey("contacts.sync")) {
					Mct.getInstance().getLog().d("applyContactCompatibility:",
							"count WAS=%d",
							ic.getStandardItem("contacts.sync").getCount()
					);
					ic.getStandardItem("contacts.sync").setCount(Mct.getInstance().getExtractedStandardContacts());
					Mct.getInstance().getLog().d("applyContactCompatibility:",
							"count NOW=%d",
							ic.getStandardItem("contacts.sync").getCount()
					);

				}
				if (ic.getStandardItems().containsKey("contacts.sync.nonTransferrable")) {
					Mct.getInstance().getLog().d("applyContactCompatibility:",
							"NON_TRANS count WAS=%d",
							ic.getStandardItem("contacts.sync.nonTransferrable").getCount()
					);
					ic.getStandardItem("contacts.sync.nonTransferrable").setCount(Mct.getInstance().getSkippedStandardContacts());
					Mct.getInstance().getLog().d("applyContactCompatibility:",
							"NON_TRANS count NOW=%d",
							ic.getStandardItem("contacts.sync.nonTransferrable").getCount()
					);
				}
			}
		}
	}

	/**
	 * Uses the client's versions, not the server's. For a newer remote it stores the contacts.sync
	 * count in standardContacts, which createTransferHandler later reads, and points the call-log
	 * item at the storage manager's call-log meta file name. A null collection leaves everything
	 * unchanged.
	 */
	void extractStandardItems(ItemCollection ic) {
		String 	remoteVer = client.getRemoteVersion().toString(),
				localVer = client.getLocalVersion().toString();
		Logging.logDebug(SERVER_CALLBACK_TAG, "remoteVer="+remoteVer+
					"localVer="+localVer);
		if (client.getRemoteVersion().compare(client.getLocalVersion()) == 1) {
			Item contactsItem;
			Item calllogsItem;
			if (ic != null) {
				if ((contactsItem = ic.getStandardItem("contacts.sync")) != null) {
					standardContacts = contactsItem.getCount();
				}
				if ((calllogsItem = ic.getStandardItem("calllogs.sync")) != null) {
					calllogsItem.setOriginalPath(RemoteStorageManager.META_FILE_NAME_CALL_LOGS);
				}
				Logging.logDebug(SERVER_CALLBACK_TAG, "extractStandartItems: standardContacts=" + standardContacts);
			}
		}
	}

	IServerCallback createServerCallback() {
		return new IServerCallback() {

			@Override
			public IGetItemCollectionResult getItems(final boolean otgMode, final int chunkSize, final Map<String, String> query, final Map<String, String> headers) {
				Logging.logDebug(SERVER_CALLBACK_TAG, "getItems()");
				transferringToClient = false;
				Logging.logDebug("ServiceWrapper.getItems", "request received");
				final String sessionId = headers.get("user-inventory");
				if(sessionId!=null) {
					Logging.logDebug("ServiceWrapper.getItems", "user-inventory" + " : " + sessionId);
				}
				Map<String, String> hashHeaders = headers;
				HeaderParser hp = new HeaderParser(hashHeaders);

                // check if BE is compatible with limit inventory by languages
                if(Utilities.shouldLimitExtractedContent(hp)){
                    Mct.getInstance().limitExtractedContent();
                }

				return new IGetItemCollectionResult() {

					// Returns the in-memory inventory as it stands, adjusted for contact
					// compatibility. The requesting status goes through a new thread because
					// handleStatus is synchronized and may start an activity, which would
					// otherwise hold up the response.
					@Override
					public ItemCollection getPartialCollection() {
						Logging.logDebug("ServiceWrapper.getItems", "getPartialCollection()");
						ItemCollection itemCollection = Mct.getInstance().getLocalInventory();
						applyContactCompatiblilty(itemCollection);
						if (transferStatus != Status.Statuses.requesting) {
							(new Thread(new Runnable() {
								@Override
								public void run() {
									handleStatus(new Status(Status.Statuses.requesting));
								}
							})).start();
						}
						return itemCollection;
					}

					@Override
					public InputStream getStream() {
						return null;
					}

					// Returns null until full inventory progress is exactly 100. After that the
					// collection comes from the source-side database, limited to the folder query
					// parameter when one is given. Example: at 99 percent the caller gets null; at
					// 100 with folder set, it gets only that folder's items. A user-inventory
					// header stops the running extraction first.
					@Override
					public ItemCollection getCollection() {
						Logging.logDebug("ServiceWrapper.getItems", "getCollection()");
						final String _sessionId = headers.get("user-inventory");
						if (transferStatus != Status.Statuses.requesting) {
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									handleStatus(new Status(Status.Statuses.requesting));
								}
							});
							thread.start();
						}
						if (_sessionId != null) {
							Logging.logDebug("ServiceWrapper.getItems","getCollection for "+"user-inventory"+"="+_sessionId);
							Mct.getInstance().stopInventoryExtraction();
						}
						ItemCollection ic = null;
						if ( Mct.getInstance().getFullInventoryProgress() == 100) {
							// scanned already
							String gotFolderName = query.get("folder");
							DB db = new DB_SOURCE_SIDE(context, false);
							if (!TextUtils.isEmpty(gotFolderName)) {
								ic = db.getItemCollection(gotFolderName);
							} else
							ic = db.getItemCollection();
							db.close();
							applyContactCompatiblilty(ic);
						}
						if (ic != null) {
							Logging.logDebug("ServiceWrapper.getItems", "collection item count : " + ic.getMediaCount());
						}else Logging.logDebug("ServiceWrapper.getItems", "collection is null ");
						return ic;
					}

					@Override
					public Progress getProgress() {
						return null;
					}

					// Reports extraction progress, a different counter from the full inventory
					// progress that gates getCollection.
					@Override
					public int getProgressPercentage() {
						return Mct.getInstance().getInventoryExtractionProgress();
					}
				};
			}

			@Override
			public Item getItem(String itemId, Map<String, String> headers) {
				Logging.logDebug(SERVER_CALLBACK_TAG, "getItem()");
				beginTransfer();
				DB db = new DB_SOURCE_SIDE(context);
				Item item = null;
				item = db.getItem(itemId);
				db.close();
				return item;
			}

			// Draws a random number below the int value of 10^length and zero-pads it to length
			// digits. Example: length 4 bounds nextInt at 10000, so a draw of 42 becomes 0042. The
			// UI broadcast runs on its own thread, so the pin returns to the server at once.
			@Override
			public String generatePin(int length, Map<String, String> headers) {

				final String pin = String.format("%0" + String.valueOf(length)
						+ "d", new SecureRandom().nextInt((int) Math.pow(10, length)));

				// notify the UI of the generated pin
				(new Thread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent("com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY");
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("pin", pin);
						MCTBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				})).start();
				return pin;
			}

			// Each status goes to handleStatus on a new thread, so the server thread returns
			// without waiting on that method's lock.
			@Override
			public void message(final Status status, Map<String, String> headers) {
				Logging.logDebug(SERVER_CALLBACK_TAG, "message(), status=" + status.getStatus().toString());
				(new Thread(new Runnable() {
					@Override
					public void run() {
						handleStatus(status);
					}
				})).start();
			}

			// For a newer remote, only the array length carries meaning: every element is the same
			// object, and a missing contacts.sync item gives an empty array. Remotes that are
			// older or equal get null.
			@Override
			public Contact[] getContacts(Map<String, String> headers) {
				Logging.logDebug(SERVER_CALLBACK_TAG, "getContacts()");
				if (server.getRemoteVersion().compare(server.getLocalVersion()) == 1) {
					DB db = new DB_SOURCE_SIDE(context);
					Item item = db.getStandardItem("contacts.sync");
					db.close();
					Contact contact = new Contact("","","","","");
					//create array and fill it with mocks. to return the number
					Contact[] contacts = new Contact[item == null ? 0 : item.getCount()];
					for(int i=0;i<contacts.length;i++) contacts[i] = contact;
					return contacts;
				}
				return null;
			}

			@Override
			public GetContactsInfo getContactsCards(Map<String, String> headers) {
				return getContactsInfo();
			}

			// maxRows is not applied; the whole call-log file at the item's path is streamed. No
			// item and a missing file both yield null.
			@Override
			public InputStream getCalls(int maxRows, Map<String, String> headers) {
				DB db = new DB_SOURCE_SIDE(context);
				Item item = db.getStandardItem("calllogs.sync");
				db.close();
				if (item != null) {
					try {
						return new FileInputStream(item.getOriginalPath());
					} catch (FileNotFoundException e) {
					}
				}
				return null;
			}

			@Override
			public InputStream getMessages(int skip, int maxRows, String filter, Map<String, String> headers) {
				Logging.logDebug("ServiceWrapper", "getMessages() - not implemented, return null");
				return null;
			}

			// For a newer remote, the short categories are mapped to their .sync database keys;
			// otherwise, and for any other name, the category is looked up as given. Example: sms
			// becomes sms.sync for a newer remote but stays sms for an equal one. Null when no
			// item or file exists.
			@Override
			public InputStream getMessages(String contentCategory, Map<String, String> headers) {
				Logging.logDebug(SERVER_CALLBACK_TAG, "getMessages()");
				String messageCategory = contentCategory;
				if (server.getRemoteVersion().compare(server.getLocalVersion()) == 1) {
					if("sms".equals(contentCategory)) {
						messageCategory = "sms.sync";
					} else if("mms".equals(contentCategory)) {
						messageCategory = "mms.sync";
					} else if("call".equals(contentCategory)) {
						messageCategory = "calllogs.sync";
					}
				}
				DB db = new DB_SOURCE_SIDE(context);
				Item item = db.getStandardItem(messageCategory);
				db.close();
				if (item != null) {
					try {
						return new FileInputStream(item.getOriginalPath());
					} catch (FileNotFoundException e) {
					}
				}
				return null;
			}
			
			@Override
			public InputStream getMessagesAttachments(Map<String, String> headers) {
				Logging.logDebug(SERVER_CALLBACK_TAG, "getMessagesAttachments()");
				DB db = new DB_SOURCE_SIDE(context);
				Item item = db.getStandardItem("mms.sync.attachments");
				db.close();
				if (item != null) {
					try {
						return new FileInputStream(item.getOriginalPath());
					} catch (FileNotFoundException e) {
					}
				}
				return null;
			}

			@Override
			public InputStream getApplicationShortcuts(Map<String, String> headers) {
				Logging.logDebug(SERVER_CALLBACK_TAG, "getApplicationShortcuts()");
				DB db = new DB_SOURCE_SIDE(context);
				Item item = db.getStandardItem("application_shortcuts.sync");
				db.close();
				if (item != null) {
					try {
						return new FileInputStream(item.getOriginalPath());
					} catch (FileNotFoundException e) {
					}
				}
				return null;
			}

			@Override
			public RawContentResult getRawContent(String path, Map<String, String> headers) {
				Logging.logDebug("ServiceWrapper", "getRawContent()");
				return null;
			}

			@Override
			public Content getItemThumb(String itemId, Map<String, String> headers) {
                Logging.logDebug("ServiceWrapper", "getItemThumb()");
				return null;
			}
			
			@Override
			public ChunkedResponse getChunkedItem(ChunkedRequest chunkedRequest) {
				Logging.logDebug("ServiceWrapper", "getChunkedItem()");
				return null;
			}

			@Override
			public InputStream getAggregatedContacts(Map<String, String> headers) {
				Logging.logDebug("ServiceWrapper", "getAggregatedContacts()");
				return null;
			}

			@Override
			public void inventoryFilterReceived(InventoryItems rules, Map<String, String> headers) {
			}

			@Override
			public Settings getSettings(Map<String, String> headers) {
				DB db = new DB_SOURCE_SIDE(context, false);
				Settings settings = db.getSettings();
				db.close();
				return settings;
			}

			@Override
			public void unAuthorizedAccess(Object source, Map<String, String> headers) {
			}

			// The score from Mct is dereferenced for logging, so it must not be null.
			@Override
			public FeedbackScore getFeedbackScore() {
				Logging.logDebug(SERVER_CALLBACK_TAG, "getFeedbackScore ");
                FeedbackScore score = Mct.getInstance().getFeedbackScore();
                Logging.logDebug(SERVER_CALLBACK_TAG, "getFeedbackScore returning score :"+score.getScore() + " hasAppCrashedAtLeastOnce :"+ score.isAppCrashed());
				return score;
			}

			@Override
			public CapabilitiesMatrix getCapabilitiesMatrix(
					Map<String, String> headers) {
				return null;
			}

			@Override
			public boolean getGlobalStatus(
					Map<String, String> headers) {
				return true;
			}

			@Override
			public IRawStreamResponse getRawStream(Map<String, String> headers) {
				return null;
			}

			@Override
			public StorageSpace getStorageSpace(Map<String, String> headers) {
				return null;
			}

			// Records that the remote asked for source info. It then parses the remote's
			// description from the get-source-info header and adopts its session id before
			// building the reply, so the reply carries that id. Categories the remote's OS does
			// not need are dropped from local content. Without the header, the reply is built from
			// current fields alone.
			@Override
			public SourceInfo getSourceInfo(Map<String, String> headers) {
				Logging.logDebug(SERVER_CALLBACK_TAG, "getSourceInfo(), headers=" + headers.toString());
				sourceInfoRequested = true;
				String data = headers.get("get-source-info");
				if (data != null) {
					// JSON text contains characters outside the Base64 alphabet, such as braces,
					// so it fails this check and is parsed unchanged; only values made of Base64
					// characters and whitespace are decoded.
					if(Base64.isBase64(data)) {
						data = new String(Base64.decodeBase64(data));
						Logging.logDebug(SERVER_CALLBACK_TAG, "getSourceInfo(), 64decoded=" + data);
					}
					targetSourceInfo = new SourceInfo(data);
					targetSourceinfoJson = data;
					Mct.getInstance().removeCategoriesNotNeededByOs(targetSourceInfo.getOs());
					generated_sessionid = targetSourceInfo.getSessionid();
					Logging.logDebug(SERVER_CALLBACK_TAG, "getSourceInfo(), set generated_sessionid="+ generated_sessionid);
				}
				SourceInfo si = getMySourceInfo();

				if (wifiDirectID != null) {
					si.setConnectionWifiP2PId(wifiDirectID);
				}
				if (wifiSSID != null) {
					si.addConnection(true, "WIFI", "CONNECTED", "100", wifiSSID,
							wifiPassword, "");
				}

				return si;
			}

			@Override
			public DataCollection getDataCollection(Map<String, String> headers) {
				Logging.logDebug("ServiceWrapper", "getDataCollection()");
				return mDataCollection;
			}

			// The pinged status has no case of its own in handleStatus, so it reaches the default
			// branch there.
			@Override
			public void ping(Map<String, String> headers, int latency) {
				Logging.logDebug("ServiceWrapper", "ping()");
				(new Thread(new Runnable() {
					@Override
					public void run() {
						handleStatus(new Status(Status.Statuses.pinged));
					}
				})).start();
			}

			@Override
			public InputStream getVCards(int skip, int maxRows, Map<String, String> headers) {
				Logging.logDebug("ServiceWrapper", "getVCards()");
                return null;
			}

			@Override
			public DeviceInfo getDeviceInfo(Map<String, String> hashMap) {
				return null;
			}


		};
	}

	/**
	 * Applies the key to whichever of server and client exists; with neither present this does
	 * nothing.
	 */
	void setKey(String key) {
		if (server != null) {
			server.setEncryptionKey(key);
		}
		if (client != null) {
			client.setEncryptionKey(key);
		}
	}

	public synchronized boolean isEncrypted() {
		return client == null ? false : client.isEncrypted();
	}

	/*
	cancelled needs to be picked up as-is in all cases; also the last global progress is important
	 */
	private boolean isStatusStable(Status.Statuses status) {
		// Cancelled and complete are terminal here: once transferStatus holds either, requesting,
		// started and progress stop changing it until appExit or userFinished sets none.
		return Status.Statuses.cancelled == status
				|| Status.Statuses.complete == status;
	}

	/**
	 * Synchronized so the threads spawned by the server callbacks apply statuses one at a time
	 * against the shared transferStatus and timer.
	 */
	synchronized void handleStatus(Status status) {
		Intent intent;
		switch (status.getStatus()) {
 			case requesting:
				// Ignored when the status is already requesting or terminal. Example: with source
				// info not yet requested and extraction at 60 percent, only the scanning broadcast
				// goes out and transferStatus is unchanged. Once source info was requested or
				// extraction reaches 100, the status becomes requesting and the transferring
				// screen opens.
				if (!(transferStatus == Status.Statuses.requesting
						|| isStatusStable(transferStatus))) {
					if (!sourceInfoRequested && Mct.getInstance().getInventoryExtractionProgress() != 100) {
						// multiple status requesting can be received from SRC, needing it only once
						if (!sourceInfoRequested) {
							intent = new Intent("com.minonia.p2p.ACTION_BACKWARD_COMPATIBILITY_SCANNING");
							MCTBroadcastManager.getInstance(context).sendBroadcast(intent);
						}
					} else {
						transferStatus = Status.Statuses.requesting;
						intent = new Intent("com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY");
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(intent);
					}
				}
				break;

			case started:
				// Accepted once, only from a non-terminal state and only after extraction reaches
				// 100; a started status that arrives earlier is dropped, not deferred.
				if (transferStatus != Status.Statuses.started
						&& !isStatusStable(transferStatus)
						&& Mct.getInstance().getInventoryExtractionProgress() == 100
						)
				{
					transferStatus = Status.Statuses.started;
					Logging.logInfo("mobileContentTransfer_Service", "STARTED: inactivity timeout="+clientInactivityTimeOut+", weight="+getTimeoutWeight(clientInactivityTimeOut));
					// Example: a 30000 ms timeout gets weight 20, so the inactivity check runs
					// every 600000 ms while the transfer is under way.
					runInactivityTimer(getTimeoutWeight(clientInactivityTimeOut));

					intent = new Intent("com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY");
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
				break;
			// Pausing stops inactivity checks entirely; resuming reschedules them with the
			// weighted period without touching transferStatus.
			case paused:
				cancelTimer();
				break;
			case resumed:
				// RESET INACTIVITY TIMER AS WELL
				runInactivityTimer(getTimeoutWeight(clientInactivityTimeOut));
				break;
			case cancelled:
				// The timer stops before the state changes, so no inactivity broadcast follows the
				// cancelled screen.
				cancelTimer();
				
				transferStatus = Status.Statuses.cancelled;
				intent = new Intent("com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				Mct.getInstance().forgetCurrentWiFiNetworkIfWhiteListed();
				break;
			case complete:
				// Unlike cancellation, completion keeps inactivity checks running at the weighted
				// period.
				transferStatus = Status.Statuses.complete;
				Logging.logInfo("mobileContentTransfer_Service", "COMPLETE: inactivity timeout="+clientInactivityTimeOut+", weight="+getTimeoutWeight(clientInactivityTimeOut));
				runInactivityTimer(getTimeoutWeight(clientInactivityTimeOut));
				break;
			case appExit:
			case userFinished:
				// cancel Timer
				cancelTimer();

				// Resetting to none reopens every path that the terminal states had closed.
				transferStatus = Status.Statuses.none;
				intent = new Intent("com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if(status.getStatus() == Status.Statuses.appExit) {
					intent.putExtra("is_app_exit", true);
				}
				context.startActivity(intent);
				Mct.getInstance().forgetCurrentWiFiNetworkIfWhiteListed();
				break;
			case progress:
				// Outside the terminal states, progress switches checks to the unweighted period.
				// Example: with a 10000 ms timeout, started schedules checks every 200000 ms. The
				// first progress reschedules them every 10000 ms, and later progress leaves that
				// timer alone because the period no longer changes.
				if (!isStatusStable(transferStatus)) {
					runInactivityTimer();
				}
				// Progress that arrives before requesting or started, or after a terminal state,
				// is not forwarded to the UI.
				if (transferStatus != Status.Statuses.none && !isStatusStable(transferStatus)) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("item_status", status);
					bundle.putString("item_category_name", status.getCurrentClass());
					Intent intent1 = new Intent(
							"com.minonia.p2p.ACTION_GLOBAL_PROGRESS");
					intent1.putExtra("progress", bundle);

					MCTBroadcastManager.getInstance(context).sendBroadcast(intent1);
				}
				break;
			default:
				// unknown/unsupported status received
				break;
		}
	}

	/**
	 * A cancelled Timer cannot be reused, so the field is cleared and runInactivityTimer builds a
	 * new one.
	 */
	synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	void runInactivityTimer() {
		runInactivityTimer(1);
	}

	/**
	 * Period of the currently scheduled timer in milliseconds. It is compared with the new
	 * product, so an unchanged period keeps the existing timer instead of restarting it.
	 */
	private long delayRateTO = 0;

	/**
	 * (Re)schedules the inactivity timer with the inactivity timeout multiplied by the given weight.
	 * @param weight
	 */
	synchronized void runInactivityTimer(int weight) {
		if(weight <= 0) {
			weight = 1;
		}
		// The 10000 ms default is written back to the field, so it also becomes the limit
		// checkInactiveConnection uses.
		if(clientInactivityTimeOut <= 0) {
			clientInactivityTimeOut = 10000L;
		}
		// A changed period cancels the current timer so it can be rescheduled below.
		if(clientInactivityTimeOut * weight != delayRateTO) {
			delayRateTO = clientInactivityTimeOut * weight;
			cancelTimer();
		}
		if (timer == null && clientInactivityTimeOut > 0) {
			timer = new Timer();
			Logging.logInfo("mobileContentTransfer_Service", "SchedInactTimer: status=" + transferStatus.toString()
					+ ", delay/rate=" + delayRateTO);
			// Fixed-rate schedule: the first check runs one period after scheduling and then every
			// period.
			timer.scheduleAtFixedRate(createTimerTask(), delayRateTO, delayRateTO);
		}
	}

	/**
	 *
	 * @return TimeoutWeight to schedule the Inactivity timer
	 */
	private int getTimeoutWeight(long timeoutMls)
	{
		// Example: 10000 ms maps to weight 20 and a 200000 ms period; 120000 ms maps to weight 5
		// and a 600000 ms period.
		return (timeoutMls > TIME_THRESHOLD_MLS ? BIGGER_TIMEOUT_MULTIPLIER : SMALLER_TIMEOUT_MULTIPLIER);
	}

	/**
	 * Runs on the Timer's own thread and calls the synchronized checkInactiveConnection, so it
	 * waits while handleStatus holds the lock.
	 */
	private TimerTask createTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				checkInactiveConnection();
			}
		};
	}

	// is called from the TimerTask managed by the in-service Timer instance
	synchronized void checkInactiveConnection() {
		// Zero means no server or no recorded activity, and then the client is never declared
		// dead. Elapsed time is compared with the unweighted timeout. Example: a check that fires
		// after 200000 ms, with the last call 12000 ms ago and a 10000 ms limit, reports the
		// client.
		long lastActivity = 0;
		if (server != null) {
			lastActivity = server.getLastActivity();
		}
		boolean isOtg = false;
		// OTG mode is queried only when an OTG manager already exists; while it is active,
		// inactivity is never reported.
		if (OTGManager.doesInstanceExist()) {
			isOtg = OTGManager.getInstance(context, null, null).isOTGModeActive();
		}
		Logging.logInfo("mobileContentTransfer_Service", "checkInactiveConnection, OTGmode=" + isOtg +
				"Last call from client=" + String.valueOf(lastActivity));
		if(lastActivity != 0 && !isOtg && clientInactivityTimeOut <= System.currentTimeMillis() - lastActivity) {
			Logging.logInfo("mobileContentTransfer_Service", "Client is dead: about to notify activity");
			notifyInactiveClient(lastActivity);
		}
	}

	/**
	 * Cancelling the timer first means one silence produces one broadcast; a later resumed,
	 * complete or progress status schedules checks again. The extras carry the limit and the last
	 * activity time in milliseconds.
	 */
	void notifyInactiveClient(long lastActivity)
	{
		cancelTimer();
		Intent intent = new Intent("com.minonia.p2p.ACTION_SERVER_INACTIVITY");
		intent.putExtra("inactive", clientInactivityTimeOut);
		intent.putExtra("lastCall", lastActivity);
		MCTBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * transferHandler is read when an outcome arrives, not when the callback is built, so a
	 * handler created in between is still used.
	 */
	final IMessageCallback getCancelledIMessageCallback() {
		return new IMessageCallback() {

			@Override
			public void onUnauthorized() {
				handleCancelled();
			}

			@Override
			public void error(P2PException error) {
				handleCancelled();
			}

			@Override
			public void success() {
				handleCancelled();
			}

			// Unauthorized, error and success all lead to the same cleanup: auto Wi-Fi forget and
			// the cancelled broadcast.
			private void handleCancelled() {
				if (transferHandler != null) {
					transferHandler.handleAutoWifiForget();
				}
				Intent intent = new Intent("com.minonia.mct.android.ui.transfer_cancelled");
				MCTBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		};
	}

	/**
	 * All three outcomes are ignored.
	 */
	private IMessageCallback getPendingCancelledIMessageCallback() {
		return new IMessageCallback() {

			@Override
			public void onUnauthorized() {
			}

			@Override
			public void error(P2PException error) {
			}

			@Override
			public void success() {
			}
		};
	}

	/**
	 * Null when the database has no contacts.sync item. For a newer remote, the counts and vCard
	 * file come from Mct's extraction, including protected contacts. Otherwise the item's own
	 * count and path are used, with zero protected. server must be set whenever the item exists.
	 */
	GetContactsInfo getContactsInfo() {
		DB db = new DB_SOURCE_SIDE(context);
		Item item = db.getStandardItem("contacts.sync");
		db.close();
		if (item != null) {
			if(server.getRemoteVersion().compare(server.getLocalVersion()) == 1) {
				return new GetContactsInfo(Mct.getInstance().getExtractedStandardContacts(),
						Mct.getInstance().getProtectedContentCount(),
						Mct.getInstance().getContactsVcfFile());
			}
			else {
				return new GetContactsInfo(item.getCount(), 0, item.getOriginalPath());
			}
		}
		return null;
	}


	/**
	 * The package versionName is the app version. The internalVersion meta-data entry falls back
	 * to versionName when missing or empty, but stays n/a when there is no meta-data bundle or the
	 * package lookup fails.
	 */
	protected SourceInfo getMySourceInfo() {

		ConnectivityManager cManager;
		NetworkInfo networkInfo;

		String applicationVersion = "n/a";

		String appInternalVersion = "n/a";

		String deviceOSVersion = String.valueOf(Build.VERSION.SDK_INT);

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			applicationVersion = info.versionName;

			ApplicationInfo app = manager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = app.metaData;
			if (metaData != null) {
				appInternalVersion = metaData.getString("internalVersion");
				if (appInternalVersion == null
						|| appInternalVersion.length() == 0) {
					appInternalVersion = applicationVersion;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			//
		}

		String deviceOS = "";

		// A manufacturer matching the tested string, ignoring case, reports the blackberry OS
		// value; every other device reports android.
		if (Build.MANUFACTURER.equalsIgnoreCase("RIM")) {
			deviceOS = SourceInfo.Os.blackberry.toString();
		} else {
			deviceOS = SourceInfo.Os.android.toString();
		}

		String port = "";
		// The OS version defaults to SDK_INT, but the server's osVersion replaces it when a server
		// exists, or else the client's osVersion does. The port is filled in only when a server
		// exists.
		if (server != null) {
			deviceOSVersion = Server.osVersion+"" ;
			port = secondaryPort;
		}

		else if (client != null) {
			deviceOSVersion = Client.osVersion+"" ;
		}

		SourceInfo si = new SourceInfo(deviceOS, deviceOSVersion,
				applicationVersion, appInternalVersion, "14.3.0.0", port);

		si.setContactsFormat("1");
		si.setMessagesFormat("0");
		si.setCallLogsFormat("0");
		si.setSessionid(generated_sessionid);
		si.setFileSharing(FileShareContent.getInstance().isFileShareMode());
		si.setSourceAsTablet(MctUtils.isTablet(context));

		// network connections
		cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network is described: Wi-Fi adds an entry with its link speed and SSID,
		// mobile adds a bare entry, and any other type or no network adds nothing.
		if (cManager != null) {
			networkInfo = cManager.getActiveNetworkInfo();

			if (networkInfo != null) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

					WifiInfo wInfo = wifiManager.getConnectionInfo();

					if (wInfo != null) {
						si.addConnection(true, "WIFI", "CONNECTED", ""
								+ wInfo.getLinkSpeed(), wInfo.getSSID(),
								"", "");
					}

				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					si.addConnection(false, "MOBILE", "CONNECTED", "", "", "",
							"");
				}
			}
		}

		si.addProtocol(true, "HTTP");

		return si;
	}
	/**
	 * flow 0 sets the handler's restore-on-cancel flag to bCancel; any other flow cancels that
	 * data class's restore. A running handler is stopped when bCancel is true. Without a handler,
	 * one is created with no USB device or path, the value 100 and the p2p storage manager.
	 * createTransferHandler first copies restoreOnCancel, this call then overrides it, and that
	 * new handler is not stopped.
	 */
	protected void cancelResumeRestore(boolean bCancel, int flow)
	{
		Logging.logInfo("mobileContentTransfer_Service", "cancelResumeRestore  : " + bCancel + flow);
		RemoteStorageManager rsm = Mct.getInstance().getRemoteStorageManagers().get("p2p");
		if(transferHandler != null)
		{
			Logging.logInfo("mobileContentTransfer_Service", "setrestoreOnCancel  : " + bCancel + flow);
			if (flow == 0) {
				transferHandler.setrestoreOnCancel(bCancel);
			} else {
				transferHandler.cancelDataclassRestore(flow);
			}
			if (transferHandler.isRunning() && bCancel)
			{
				Logging.logInfo("TransferHandler", "stop");
				transferHandler.stop();
			}
		}
		else
		{
			createTransferHandler(null, null, 100, true, rsm);
			if (flow == 0) {
				transferHandler.setrestoreOnCancel(bCancel);
			} else {
				transferHandler.cancelDataclassRestore(flow);
			}
		}
	}

	/**
	 * Creates a handler when none exists. It then blocks the calling thread, yielding in steps of
	 * 100, until any running transfer ends, and only then resumes the earlier restore.
	 */
	protected void resumePrevRestore() {
		Logging.logInfo("mobileContentTransfer_Service" ,"resumePrevRestore() - START");
		if (transferHandler == null) {
            Logging.logInfo("mobileContentTransfer_Service" ,"create bogus transferHandler for restore");
			createTransferHandler(null, null, 100, true,
					Mct.getInstance().getRemoteStorageManagers().get("p2p"));
		}

		while(transferHandler.isRunning()) {
			TransferHandler.yieldToUI(100);
		}
		transferHandler.resumeRestore();
		Logging.logInfo("mobileContentTransfer_Service" ,"resumePrevRestore() - END");
	}
}
