/*
 * Moves SMS, MMS, call-log and device-settings data between the phone's content providers and JSON
 * files that a Result locates by category name. Message exports query a provider and stream each
 * item as JSON into a {"messages":[...]} file. Settings exports write one settings JSON document.
 * Both report counts through a ProgressListener. Imports read a file back, either through a
 * streaming parser or by parsing it whole. They add only messages with no stored match and apply
 * sound, ringtone, timeout, font and wallpaper settings. One store per data kind is built in the
 * constructor and shared by every call; bShuttingDown stops export loops between items, and a
 * CancelHandler is polled during imports.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.messages.call.CallClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.call.SettingsMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.call.SettingsWMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.sdk.content.extractors.settings.WallpaperIO;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.utils.PermissionUtil;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.containers.settings.WallPapers;
import com.minonia.p2p.containers.settings.Wallpaper;
import com.minonia.p2p.containers.settings.Wifi;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public export, import and resume method picks a fixed store and category string, then hands
 * off to a private worker that does the file and provider work.
 */
public class MctMessagesUtil implements TransferConstants{

    /**
     * The stores are final and created together, so every export and import on this instance
     * reuses the same ContentResolver, SDK level and page size.
     */
    final private CallClientMessageStore mCall;
    final private SmsClientMessageStore mSms;
    final private MmsClientMessageStore mMms;
    final private SettingsMessageStore mSettings;
    final private SettingsWMessageStore mWSettings;
    /**
     * insert() applies a wallpaper only when its name equals MAIN exactly; wallpapers with any
     * other name are decoded but not set.
     */
    public final static String MAIN = "main";
    public final static String ID = "wallpapers";
   

    /**
     * Polled by the import paths: once before any work starts, and on the in-memory message path
     * also once per entry and again after the loop.
     */
    public interface CancelHandler {
        boolean isCanceled();

        int cancelCategory();
    }

    /**
     * progress gets a running count and a total. error reports a failure, either for one entry or
     * for the whole run. cancelled gets the number of entries not added, or -1 when cancelled
     * before starting. finished gets a count, and exports call it even after a write error.
     */
    public interface ProgressListener {
        void progress(int progress, int total);

        void error(Exception exception);

        void cancelled(int numberOfItemsFailed);

        void finished(int total);
    }

    /**
     * 1 * 1024 * 1024 = 1048576, passed to every store constructor as its page size.
     */
    private static final int PAGE_SIZE = 1 * 1024 * 1024;
    private final Log mLog;
    /**
     * Assigned by insert() only when a main wallpaper decodes; nothing else in this class reads
     * it.
     */
    private WallpaperManager manager; 

    private final String TAG = "MctMessagesUtil";

    /**
     * Read before each item in both export loops; setting it true ends an export after the current
     * item, and the closing bracket and brace are still written, so the file remains valid JSON.
     */
    private boolean bShuttingDown = false;

    public void setShuttingDown(boolean bShuttingDown) {
        this.bShuttingDown = bShuttingDown;
    }

    /**
     * Builds all five stores against the same ContentResolver and running SDK level; the MMS store
     * additionally receives the output-stream factory and this device's line number from getMsdn.
     */
    public MctMessagesUtil(Context context,
                           Log log,
                           FileOutputStreamFactory fileOutputStreamFactory) {
        mLog = log;
        mCall = new CallClientMessageStore(mLog, context.getContentResolver(), Build.VERSION.SDK_INT,
                PAGE_SIZE);

        mSms = new SmsClientMessageStore(mLog, context.getContentResolver(), Build.VERSION.SDK_INT,
                PAGE_SIZE, -1);
        mMms = createMmsClient(log, context, fileOutputStreamFactory);
        mSettings = new SettingsMessageStore(mLog, context.getContentResolver(), Build.VERSION.SDK_INT, PAGE_SIZE);
        mWSettings = new SettingsWMessageStore(mLog, context.getContentResolver(), Build.VERSION.SDK_INT, PAGE_SIZE);
        bShuttingDown = false;
    }

    private MmsClientMessageStore createMmsClient(Log log, Context context,
                                                  FileOutputStreamFactory fileOutputStreamFactory) {
        return new MmsClientMessageStore(context, log, context.getContentResolver(),
                fileOutputStreamFactory, Build.VERSION.SDK_INT, PAGE_SIZE, -1, getMsdn(context));
    }

    /**
     * Returns TelephonyManager.getLine1Number() when READ_SMS is granted, otherwise the empty
     * string; the platform call can itself return null, which is passed on unchanged to the MMS
     * store.
     */
    private String getMsdn(Context context) {
        String msdn = "";
        if (PermissionUtil.hasSelfPermission(context, Manifest.permission.READ_SMS)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            msdn = tm.getLine1Number();
        }
        return msdn;
    }
    /**
     * The getters return the shared instances built in the constructor, so callers act on the same
     * stores this class exports from and imports into.
     */
    public CallClientMessageStore getCall() {
        return mCall;
    }

    public SmsClientMessageStore getSms() {
        return mSms;
    }

    public MmsClientMessageStore getMms() {
        return mMms;
    }

    
    /**
     * Public export methods return the item count measured before writing, so the value is the
     * same whether or not the file write later fails.
     */
    public int exportCalls(Result result, String category, ProgressListener progressListener) {
        return exportMessages(result, category, mCall, progressListener);
    }
    
    /**
     * Here the count is the number of top-level keys in settings.asJson(), not a row count; a null
     * settings object gives 0.
     */
    public int exportSettings(Result result, String category, ProgressListener progressListener, Settings settings) {
        return exportSettingsDetials(result, category, mSettings, progressListener, settings);
    } 
    
    public int exportWSettings(Result result, String category, ProgressListener progressListener, Settings settings) {
        return exportWSettingsDetials(result, category, mWSettings, progressListener, settings);
    }   
    
	public int exportSms(Result result, String category, ProgressListener progressListener) {
        return exportMessages(result, category, mSms, progressListener);
    }

    /**
     * The attachments folder is recorded on the Result before exporting, and the in-memory import
     * path later reads it back from the Result to rebase attachment paths.
     */
    public int exportMms(Result result, String category, ProgressListener progressListener) {
        result.setAttachmentsFolder(new File(mMms.getLocalDirectory()));
        return exportMessages(result, category, mMms, progressListener);
    }
    
    /**
     * Reads the provider directly instead of going through the store's iterator: category selects
     * the URI and filter, column indices are looked up once, and the matching store builds a
     * Message per row. For an unknown category no query runs and an empty messages array is still
     * written.
     */
    void exportMessagesEx(BufferedWriter bw, String category,ClientMessageStore client,
            int size, MctMessagesUtil.ProgressListener progressListener)
            throws MessageException, IOException {
        bw.write("{");
        bw.newLine();
        bw.write("\"messages\":[");
    	String strCheckCondition = null;
    	ContentResolver contentResolver = null;
    	Uri uri = null; 
    	Cursor cursor = null; 
		if(category.equals("sms.sync")) {
			contentResolver = mSms.mContentResolver;
			uri = Uri.parse("content://sms");
			// Rows whose type is 3, 4, 5 or 6 are excluded by the query itself, so they never
			// reach createMessage or the progress count.
			strCheckCondition = SmsClientMessageStore.TYPE.dbName + " NOT IN (3,4,5,6)";
		}else if(category.equals("mms.sync")) {
			contentResolver = mMms.mContentResolver;
			uri = Uri.parse("content://mms");
			// The same exclusion is applied to MMS rows by their msg_box column.
			strCheckCondition = MmsClientMessageStore.MSG_BOX.dbName + " NOT IN (3,4,5,6)";
		}else if(category.equals("calllogs.sync")) {
			contentResolver = mCall.mContentResolver;
			uri = Uri.parse("content://call_log/calls");
			// A null selection exports every call-log row.
			strCheckCondition = null;
		}
		
		// With no resolver chosen the cursor stays null, and the column lookup and row loop below
		// are skipped.
		if(contentResolver != null)
		cursor = contentResolver.query(uri, null, strCheckCondition, null, null);

		
		// Indices stay -1 for columns a category does not use, and getColumnIndex also gives -1
		// for a column the cursor lacks; each store's createMessage receives them as they are.
		int iSubject = -1;
		int iBody = -1;
		int iType = -1;
		int iThreadid = -1;
		int iAddress = -1;
		int iDate = -1;
		int iDateSent = -1;
		
		int iId = -1;
		int iSub = -1;

		int iDuration = -1;
		int iCallType = -1;
		int iNumber = -1;
		
		int nIndex = 0; 
		
		Message message = null; 
		boolean bFirstTime = true;
    	if(cursor != null) {
			if(category.equals("sms.sync")) {
				iSubject = cursor.getColumnIndex("subject");
				iBody = cursor.getColumnIndex("body");
				iType = cursor.getColumnIndex("type");
				iAddress = cursor.getColumnIndex("address");
				iDate = cursor.getColumnIndex("date");
				iDateSent = cursor.getColumnIndex("date_sent");
				iThreadid = cursor.getColumnIndex("thread_id");
			}else if(category.equals("mms.sync")) {
				iId = cursor.getColumnIndex("_id");
				iSub = cursor.getColumnIndex("sub");
				iDate = cursor.getColumnIndex("date");
				iType = cursor.getColumnIndex("msg_box");
				iDateSent = cursor.getColumnIndex("date_sent");
			}else if(category.equals("calllogs.sync")) {
				iDuration = cursor.getColumnIndex("duration");
				iCallType = cursor.getColumnIndex("type");
				iNumber = cursor.getColumnIndex("number");
				iDate = cursor.getColumnIndex("date");
			}
			// The shutdown flag is read before each row, so a shutdown stops the export between
			// rows, never in the middle of writing one.
			while (bShuttingDown == false && cursor.moveToNext()) {
				message = null;
				if(category.equals("sms.sync")) {
						message = mSms.createMessage(cursor, iSubject, iBody, iType, iAddress, iDate, iDateSent, iThreadid);
				}else if(category.equals("mms.sync")) { 
					message = mMms.createMessage(cursor, iId, iSub, iDate, iType, iDateSent);
				}else if(category.equals("calllogs.sync")) {
					message = mCall.createMessage(cursor, iDuration, iCallType, iNumber, iDate);
				}
                // Rows for which createMessage returns null write nothing, and bFirstTime tracks
                // written entries rather than rows. For example, rows A, null, B give A and B with
                // one comma between them.
                if(message != null) {
                	if(bFirstTime == true) {
                		bFirstTime = false;
                	}else {
						bw.write(",");
					}
					bw.newLine();
					bw.write(client.dumpMessageAsJSON(message).toString());
				}
					// Counted for every row read, including rows that produced no Message, so
					// progress follows the cursor position.
					nIndex++;
					progressListener.progress(nIndex, size);
             }
            cursor.close();
        }
        // Written even after a shutdown stop or an empty cursor, so the smallest output is
        // {"messages":[ followed by ]} on separate lines.
        bw.newLine();
        bw.write("]");
        bw.newLine();
        bw.write("}");  
        bw.flush();
    }
    

	/**
	 * Writes the Settings object as one JSON document, not inside a messages array, and reports
	 * progress once as 1 of size. Any category other than "settings.sync" only flushes. Every
	 * exception is logged and swallowed here, so the caller still goes on to call finished().
	 */
	void exportSettingsEx(BufferedWriter bw, String category,ClientMessageStore client,
            int size, MctMessagesUtil.ProgressListener progressListener, Settings settings)
	 {
		try{
			if(category.equals("settings.sync")) {
				bw.newLine();
			Message message = mSettings.createMessage(settings);
			client.dumpMessageAsJSON(message);
			String messageInJson = settings.asJson().toString();
			bw.write(messageInJson);
			progressListener.progress(1, size);
			}
			bw.flush();
		}catch(Exception e){
			mLog.e(TAG, "Exception while exporting settings : " , e);
			e.printStackTrace();
		}
    } 
	
	
	/**
	 * Produces the same {"messages":[...]} layout as exportMessagesEx, but walks the store's own
	 * id iterator and fetches each Message by id. Every id yields an entry, so a comma precedes
	 * every entry except the first, and each entry is also logged in full at debug level.
	 */
	void exportMessagesLegacy(BufferedWriter bw, ClientMessageStore client,
            int size, MctMessagesUtil.ProgressListener progressListener)
            throws MessageException, IOException {
        boolean bFirstTime = true;
        bw.write("{");
        bw.newLine();
        bw.write("\"messages\":[");
        int nIndex = 0;
        final ClientMessageStore.MessageIdIterator iterator = client.getMessageIdIterator(false);
        while (bShuttingDown == false && iterator.hasNext()) {
            if (bFirstTime) {
                bFirstTime = false;
            } else {
                bw.write(",");
            }
            bw.newLine();
            Message message = client.getMessage(iterator.next());
            String dumpString = client.dumpMessageAsJSON(message).toString();
            mLog.d(TAG, "Dump string is \n%s", dumpString);
            bw.write(dumpString);
            nIndex++;
            progressListener.progress(nIndex, size);
        }
        bw.newLine();
        bw.write("]");
        bw.newLine();
        bw.write("}");
        bw.flush();
    }

    /**
     * Measures the count first. If size() fails, error() is reported and 0 is returned without
     * creating a file or calling finished(). Otherwise the category file is overwritten, the
     * writer is closed quietly, and finished(size) is called whether or not writing failed.
     */
    private int exportMessages(Result result, String category,
            ClientMessageStore client, ProgressListener progressListener) {
        int size = 0;
        try {
            size = client.size(false);
        } catch (MessageException e) {
            progressListener.error(e);
            return size;
        }
        progressListener.progress(0, size);
        mLog.d(TAG, "Size is %d", size);
        // The path comes from the Result by category, so an import must ask the Result with the
        // same category string to find this file.
        final File messageFile = result.getFile(category);
        String fileName = messageFile.getAbsolutePath();
        File file = new File(fileName);
        mLog.d(TAG, "path to file is %s", file.getPath());
        BufferedWriter bw = null;

        try {
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            bw = new BufferedWriter(fw);
            
                exportMessagesEx(bw, category, client, size, progressListener);
            bw.flush();
        } catch (MessageException e) {
            mLog.e(TAG, "Yikes", e);
            progressListener.error(e);
        } catch (IOException e) {
            mLog.e(TAG, "Yikes", e);
            progressListener.error(e);
        } finally {
            IOUtils.closeQuietly(bw);
        }
        progressListener.finished(size);
        return size;
    }
    /**
     * Follows exportMessages but sizes by the settings JSON key count, and writes content only for
     * "settings.sync". For any other category an empty file is still created and finished(size)
     * reported.
     */
    private int exportSettingsDetials(Result result, String category,
            ClientMessageStore client, ProgressListener progressListener,
            Settings settings) {
        int size = 0;
		try {
			// asJson() is built here once for sizing and again in exportSettingsEx for writing.
			// For example, a settings object with 3 top-level keys gives size 3.
			size  = (settings!=null)?settings.asJson().length():0;
		} catch (Exception e) {
			progressListener.error(e);
			return size;
		}
        progressListener.progress(0, size);
        mLog.d(TAG, "exportSettingsDetials : Size is %d", size);
        final File messageFile = result.getFile(category);
        String fileName = messageFile.getAbsolutePath();
        File file = new File(fileName);
        mLog.d(TAG, "exportSettingsDetials : path to file is %s", file.getPath());
        BufferedWriter bw = null;
        try {
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            bw = new BufferedWriter(fw);
            if (category.equals("settings.sync")) {

			mLog.d(TAG, "exportSettingsDetials : Exporting Settings");
                exportSettingsEx(bw,category, client, size, progressListener, settings);
            }
            bw.flush();
        } catch (IOException e) {
            mLog.e(TAG, "Yikes", e);
            progressListener.error(e);
        } catch (Exception e) {
            mLog.e(TAG, "Yikes", e);
            progressListener.error(e);
        } finally {
            IOUtils.closeQuietly(bw);
        }
        progressListener.finished(size);
        return size;
    }
   
    /**
     * Same flow as exportSettingsDetials, except the count comes from the store's size(false). A
     * size failure ends the export early with error() and returns 0; the written content still
     * comes from the Settings argument.
     */
    private int exportWSettingsDetials(Result result, String category,
            ClientMessageStore client, ProgressListener progressListener,
            Settings settings) {
        int size = 0;
        try {
            size = client.size(false);
        } catch (MessageException e) {
            progressListener.error(e);
            return size;
        }
        progressListener.progress(0, size);
        mLog.d(TAG, "exportSettingsDetials : Size is %d", size);
        final File messageFile = result.getFile(category);
        String fileName = messageFile.getAbsolutePath();
        File file = new File(fileName);
        mLog.d(TAG, "exportSettingsDetials : path to file is %s", file.getPath());
        BufferedWriter bw = null;
        try {
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            bw = new BufferedWriter(fw);
            if (category.equals("settings.sync")) {

			mLog.d(TAG, "exportSettingsDetials : Exporting Settings");
                exportSettingsEx(bw,category, client, size, progressListener, settings);
            }
            bw.flush();
        } catch (IOException e) {
            mLog.e(TAG, "Yikes", e);
            progressListener.error(e);
        } catch (Exception e) {
            mLog.e(TAG, "Yikes", e);
            progressListener.error(e);
        } finally {
            IOUtils.closeQuietly(bw);
        }
        progressListener.finished(size);
        return size;
    }
    
    
    /**
     * Runs the settings import for the fixed "settings.sync" category on mSettings; failedCount
     * starts at 0 and is only passed along.
     */
    public void importSettingDetails(final Context context,Result result, ProgressListener progressListener,
      	                             CancelHandler cancelHandler) {
      int failedCount = 0;
      	importSettingDetails(context,result, "settings.sync", mSettings, progressListener, cancelHandler,
      	                failedCount);
   }
    
    
    /**
     * Uses the same category and store as importSettingDetails; the private workers differ in how
     * they apply what they read.
     */
    public void importWSettingDetails(final Context context,Result result, ProgressListener progressListener,
                                      CancelHandler cancelHandler) {
      int failedCount = 0;
        importWSettingDetails(context,result, "settings.sync", mSettings, progressListener, cancelHandler,
                      failedCount);
    }
    /**
     * The resume methods pass their last two arguments, in the order given, as the last two
     * arguments of importMessages.
     */
    public void resumeSms(Context context, Result result, ProgressListener progressListener, MctMessagesUtil.CancelHandler cancelHandler,
                          int resumeId, int size) {

        importMessages(context, result, "sms.sync", mSms, progressListener, cancelHandler, resumeId, size);
    }

    public void resumeMms(Context context, Result result, ProgressListener progressListener, MctMessagesUtil.CancelHandler cancelHandler,
                          int resumeId, int size) {
 
        importMessages(context, result, "mms.sync", mMms, progressListener, cancelHandler, resumeId, size);
    }

    public void resumeCallLogs(Context context, Result result, ProgressListener progressListener, MctMessagesUtil.CancelHandler cancelHandler,
                               int resumeId, int size) {
 
        importMessages(context, result, "calllogs.sync", mCall, progressListener, cancelHandler, resumeId, size);
    }
    /**
     * Selects the import path. When true, message imports go to MctMessagesJsonStreamParser. When
     * false, the whole file is read into memory and parsed with org.json. It is package-visible
     * and not final, so it can be switched before an import.
     */
    boolean mbUseJsonStreamParser = true;
    /**
     * The streaming path hands everything, including progress and completion calls, to the parser.
     * The in-memory path reads the category file and walks the messages array from resumeId. It
     * adds each message only when findMatchingMessages returns nothing, so a message already
     * stored is skipped and not counted as added.
     */
    private void importMessages(Context context,Result result, String category, ClientMessageStore client,
            MctMessagesUtil.ProgressListener progressListener,
            MctMessagesUtil.CancelHandler cancelHandler , int returnValue, int resumeId) {
        String attachmentFilesRootDir = null;
        mLog.d(TAG, "importMessages: category=%s count=%d from=%d", category, returnValue, resumeId);
        if(cancelHandler.isCanceled() == true) {
        	// With TransferHandler.mStop also set, a call-log import goes ahead despite the
        	// cancel. Any other category, or a cancel without that flag, reports cancelled(-1)
        	// because no count of unprocessed entries is known yet.
        	if(TransferHandler.mStop == true 
        			&& category.equalsIgnoreCase("calllogs.sync"))
        	{
        		mLog.d(TAG, "importMessages: category=%s cancelled don't break call logs return to caller", category);
        	}else
            {
                mLog.d(TAG, "importMessages: category=%s cancelled", category);
                progressListener.cancelled(-1);
            return;
        }
        }
        if(mbUseJsonStreamParser == true) {
        final MctMessagesJsonStreamParser mctMessagesJsonStreamParser = new MctMessagesJsonStreamParser(mLog);
        mctMessagesJsonStreamParser.importMessages(context,result, category, client, progressListener, cancelHandler, returnValue, resumeId);
        }else {
        // Only MMS needs the attachments folder; its absolute path becomes the directory that
        // exported attachment paths are rebased onto below.
        if ("mms.sync".equals(category)) {
            File attachmentsFolder = result.getAttachmentsFolder();
            if (attachmentsFolder != null) {
            	attachmentFilesRootDir = attachmentsFolder.getAbsolutePath();
            }
        }
        mLog.d(TAG, "path to file is %s", result.getFile(category).getPath());
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        BufferedReader in;
        try {
            in = new BufferedReader(new FileReader(result.getFile(category).getAbsoluteFile()));
            // Lines are joined without their line breaks. This keeps the JSON valid, because the
            // exporter's newlines fall only between tokens and JSON strings carry their own
            // newlines escaped.
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }
            JSONObject object = new JSONObject(stringBuilder.toString());
            JSONArray array = object.getJSONArray("messages");
            int cntSuccess = 0, count = 0;
            count = array.length();
            // Starting at resumeId skips entries already handled. For example, with 10 entries and
            // resumeId 4, entries 4 to 9 are processed and progress runs from 5 of 10 to 10 of 10.
            for (int i = resumeId; i < array.length(); i++) {
                JSONObject messageJson = array.getJSONObject(i);
                Message m = client.createMessageFromJSON(messageJson);
                mLog.d(TAG, "importMessages: %s %d message: %s %s", category, i, m.toString(),
                        messageJson.toString());
                if ("mms.sync".equals(category) && attachmentFilesRootDir != null) {
                    // Point each attachment at the local attachments folder
                    for (Attachment att : (Vector<Attachment>) m.getAttachmentList()) {
                        // Only the file name of the exported token is kept. For example, a token
                        // ending in /img.jpg with folder /data/att becomes /data/att/img.jpg; a
                        // null token is left untouched.
                        String contentToken = att.getContentToken();
                        if(contentToken != null)
                        {
                            mLog.d(TAG, "importMessages: %s %d message att: %s", category, i, contentToken);
                            File contentTokenFile = new File(contentToken);
                            att.setContentToken(attachmentFilesRootDir + "/" + contentTokenFile.getName());
                        }
                    }
                }
                try {
                    // Checked after the entry is parsed but before it is stored. failedCount =
                    // count - resumeId - cntSuccess, so 10 entries, resumeId 4 and 3 added give 3;
                    // entries skipped as duplicates are included in that figure.
                    if (cancelHandler.isCanceled()) {
                        int failedCount = count - resumeId - cntSuccess;
                        progressListener.cancelled(failedCount);
                        break;
                    } else {
                        mLog.d(TAG, "importMessages: %s %d message progress: %d %d", category, i,
                                (i + 1), count);
                        progressListener.progress(i + 1, count);
                        // Insert into database message store only if no matching message exists
                        List<String> msgVector = client.findMatchingMessages(m, 0L);
                        if (msgVector.size() == 0) {
                        	client.addMessage(m);
                            cntSuccess++;
                            mLog.d(TAG, "importMessages: %s %d message ADDED  count= %d", category, i, cntSuccess);
                        }
                    }
                } catch (Exception e) {
                    // A failure in the lookup or insert reports error() for that entry and moves
                    // to the next, so one bad message does not end the import.
                    progressListener.error(e);
                }
            }
            try {
                // Called once after the loop, whether it ended normally or by cancel; its own
                // failure is ignored so that the final cancelled() or finished() call is still
                // made.
                client.restoreStopped();
            } catch (MessageException e) {
            }
            // On success finished() receives the number actually added, not the number read. For
            // example, 6 entries with 2 duplicates give finished(4).
            if (cancelHandler.isCanceled()) {
                int failedCount = count - resumeId - cntSuccess;
                progressListener.cancelled(failedCount);
            } else {
                progressListener.finished(cntSuccess);
            }
        } catch (FileNotFoundException e) {
            progressListener.error(e);
        } catch (IOException e) {
            progressListener.error(e);
        } catch (JSONException e) {
            progressListener.error(e);
        }
    }
    }
    /**
     * On the in-memory path, parses the whole file into Settings, applies sound and display
     * values, sets wallpapers, then calls restoreStopped. No progress() or finished() call is
     * made; only file and JSON failures reach the listener.
     */
    private void importSettingDetails(final Context context,Result result, String category,
    	                              SettingsMessageStore client, ProgressListener progressListener,
    	                              CancelHandler cancelHandler, int failedCount) {
    	
    	    mLog.d(TAG, "importSettingDetails: %s", category);
    	    if(cancelHandler.isCanceled() == true) {
    		    progressListener.cancelled(-1);
    		    return;
    	    }
            if(mbUseJsonStreamParser == true) {
            final MctSettingsJsonStreamParser mctMessagesJsonStreamParser = new MctSettingsJsonStreamParser(mLog);
    	    }else {
    	    mLog.d(TAG, "path to file is %s", result.getFile(category).getPath());
    	    StringBuilder stringBuilder = new StringBuilder();
    	    String line;
    	    BufferedReader in;
    	    try {
    	        in = new BufferedReader(new FileReader(result.getFile(category).getAbsoluteFile()));
    	        while ((line = in.readLine()) != null) {
    	            stringBuilder.append(line);
    	        }
    	        JSONObject object = new JSONObject(stringBuilder.toString());
    	        Settings settings = new Settings(object);
    	        Wifis wifis = settings.getWifis();
    	        WallPapers wallPapers = settings.getWallpapers();
                
    	        if (wifis != null) {

    	            List<Wifi> wifiList = wifis.getWifis();
    	            // Only the first entry of the list supplies the audio and display values; any
    	            // further entries are not read.
    	            if (wifiList != null && wifiList.size() > 0) {
    	                Wifi firstWifi = wifiList.get(0);

    	                try {
    	                    // Stored volumes are treated as percentages of each stream's maximum,
    	                    // with integer division. For example, 50 with a maximum of 15 gives
    	                    // 50*15/100 = 7. Flag 0 changes the volume without showing UI or
    	                    // playing a sound.
    	                    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	                    audio.setRingerMode(firstWifi.getRingMode());
    	                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, firstWifi.getMediaVolume()
    	                                    * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);
    	                    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, firstWifi.getNotificationVolume()
    	                                    * audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 100, 0);
    	                    audio.setStreamVolume(AudioManager.STREAM_RING, firstWifi.getRingVolume()
    	                                    * audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 100, 0);
    	                    audio.setStreamVolume(AudioManager.STREAM_SYSTEM, firstWifi.getSystemVolume()
    	                                    * audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) / 100, 0);
    	                    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, firstWifi.getVoiceCallVolume()
    	                                    * audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 100, 0);
    	                    audio.setStreamVolume(AudioManager.STREAM_ALARM, firstWifi.getAlarmVolume()
    	                                    * audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 100, 0);
                        
                        // The stored value is compared case-insensitively with ringtone titles.
                        // Every matching row sets the default, so with duplicate titles the last
                        // match wins, and each non-matching row logs a line.
                        String title = firstWifi.getRingtoneURL();
    	                    if(title != null) {
    	                        mLog.d(TAG, "ringtone_details_title=%s", title);
    	                        RingtoneManager rm = new RingtoneManager(context);
                            rm.setType(RingtoneManager.TYPE_RINGTONE);
                            Cursor cursor = rm.getCursor();
                            while(cursor.moveToNext()) {
                                if(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX).equalsIgnoreCase(title)) {
                                    Uri ringUri = rm.getRingtoneUri(cursor.getPosition());
                                    try {
                                            // A failure to set the default ringtone is logged and
                                            // the title search continues.
                                            rm.setActualDefaultRingtoneUri(context,rm.TYPE_RINGTONE,ringUri);
                                    }catch(Exception e)
                                    {
                                            mLog.d(TAG, "Unable to setRingtone");
                                    }
                                } else {
                                    mLog.d(TAG, "Ringtone Can't be assigned");
                                }
                            }
                        }
    	                    // Notification tone, screen timeout and font scale each sit in their
    	                    // own try, so one failing does not stop the others. Anything thrown
    	                    // earlier, such as by the volume calls, reaches the outer handler and
    	                    // skips all three.
    	                    try {
    	                        title = firstWifi.getNotificationtoneURL();
    	                        if(title != null) {
    	                            mLog.d(TAG, "title=%s", title);
    	                            RingtoneManager rm = new RingtoneManager(context);
    	                            rm.setType(RingtoneManager.TYPE_NOTIFICATION);
    	                            Cursor cursor = rm.getCursor();
    	                            while(cursor.moveToNext()) {
    	                                if(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX).equalsIgnoreCase(title)) {
    	                                    Uri ringUri = rm.getRingtoneUri(cursor.getPosition());
    	                                    rm.setActualDefaultRingtoneUri(context,rm.TYPE_NOTIFICATION,ringUri);
    	                                } else {
    	                                    mLog.d(TAG, "Notification tone Can't be assigned");
    	                                }
    	                            }
    	                        }
    	                    }
    	                    catch(Exception e)
    	                    {
    	                        mLog.d(TAG,"Exception from Notification Settings");
    	                    }
    	                    try {
    	                        // SCREEN_OFF_TIMEOUT is written as an int and FONT_SCALE as a
    	                        // float; writing system settings can throw when the app lacks
    	                        // permission, and that is only logged.
    	                        android.provider.Settings.System.putInt(context.getContentResolver(),
    	                                        android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
    	                                        firstWifi.getScreenTimeOut());
    	                    }catch(Exception e)
    	                    {
    	                        mLog.d(TAG,"Exception from setting screen-timeout");
    	                    }
    	                    try {
    	                        android.provider.Settings.System.putFloat(context.getContentResolver(),
    	                                        android.provider.Settings.System.FONT_SCALE,
    	                                        firstWifi.getScreenFontSize());
    	                    }catch(Exception e)
    	                    {
    	                        mLog.d(TAG,"Exception from setting screen-font size");
    	                    }

    	                } catch (Exception e) {
    	                    mLog.e(TAG, "restoring RinggerMode", e);
    	                }
    	            }
    	        }
    	        // Wallpaper failures never reach the listener. An IOException is logged per
    	        // wallpaper and the next one is tried. Anything else, including a null wallpaper
    	        // container, ends the loop silently, so restoreStopped below still runs.
    	        try
    	        {
    	            List<Wallpaper> wallPaperlist = wallPapers.getWallpapers();
    	            for (Wallpaper wallpaper : wallPaperlist) {
    	                try {
                        insert(wallpaper,progressListener,context);
    	                } catch (IOException e) {
    	                    mLog.e(TAG, "error inserting wallpaper", e);
    	                }
    	            }
    	        }

    	        catch(Exception e)
    	        {

    	        }
    	        try {
    	            client.restoreStopped();
    	        } catch (MessageException e) {
    	        }
    	    } catch (FileNotFoundException e) {
    	        progressListener.error(e);
    	    } catch (IOException e) {
    	        progressListener.error(e);
    	    } catch (JSONException e) {
    	        progressListener.error(e);
    	    }
        }
    }
    /**
     * Decodes the stored pixel bytes and sets them as the system wallpaper; only the main wallpaper
     * is set. If decoding gives no bitmap, nothing is set and no error is raised.
     */
    private void insert(Wallpaper wallpaper, ProgressListener progressListener,Context context) throws IOException {
         String name = wallpaper.getName();
         // The comparison is exact and case-sensitive; a null name throws, which ends the caller's
         // wallpaper loop through its silent outer catch.
         boolean isMainWallpaper = name.equals(MAIN) ? true : false ;
         mLog.d(TAG, "Setting wallpaper...");
         // getPixels() must hold encoded image data that BitmapFactory can read; data it cannot
         // decode gives a null bitmap.
         Bitmap bmp = BitmapFactory.decodeByteArray(wallpaper.getPixels(), 0, wallpaper.getPixels().length);
         mLog.d(TAG, "Setting wallpaper, bmp decoded");
         if (null != bmp && isMainWallpaper) {
             // setBitmap replaces the system wallpaper and may throw IOException, which the caller
             // logs before trying the next wallpaper.
             manager = WallpaperManager.getInstance(context);
             mLog.d(TAG, "Setting wallpaper, bmp is not null");
             manager.setBitmap(bmp);
         }
         mLog.d(TAG, "Setting wallpaper...done");
         
    }
         
    /**
     * Shares the cancel check and in-memory parsing of importSettingDetails but applies only
     * wallpapers, through WallpaperIO. The listener given to WallpaperIO does nothing in any
     * callback, so wallpaper progress and errors never reach progressListener.
     */
    private void importWSettingDetails(final Context context,Result result, String category,
                                      SettingsMessageStore client, ProgressListener progressListener,
                                      CancelHandler cancelHandler, int failedCount) {
        
            mLog.d(TAG, "importWSettingDetails: %s", category);
            if(cancelHandler.isCanceled() == true) {
                progressListener.cancelled(-1);
                return;
            }
            if(mbUseJsonStreamParser == true) {
            final MctSettingsJsonStreamParser mctMessagesJsonStreamParser = new MctSettingsJsonStreamParser(mLog);
            }else {
            mLog.d(TAG, "path to file is %s", result.getFile(category).getPath());
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            BufferedReader in;
            try {
                in = new BufferedReader(new FileReader(result.getFile(category).getAbsoluteFile()));
                while ((line = in.readLine()) != null) {
                    stringBuilder.append(line);
                }

                JSONObject object = new JSONObject(stringBuilder.toString());
                Settings settings = new Settings(object);
                
                try {
                    // Any exception from WallpaperIO is printed and dropped, so restoreStopped
                    // below still runs.
                    WallpaperIO wallpaperIO = new WallpaperIO(context, settings.getWallpapers()) ;
                    wallpaperIO.insert(new ContentProgress() {
                    @Override
                    public void complete(String name,long readAmount) {
                    }
                    @Override
                    public void complete() {
                    }
                    @Override
                    public void progress(String name, ProgressInfo progressInfo) {
                    }
                    @Override
                    public void progress(ProgressInfo progressInfo) {
                    }
                    @Override
                    public void error(String name, Exception e) {
                    }
                    @Override
                    public void error(Exception e) {
                    }
                    @Override
                    public void cancelled() {
                    }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Its failure is ignored, as in the other import paths, and no finished() call
                    // follows on success.
                    client.restoreStopped();
                } catch (MessageException e) {
                }
            } catch (FileNotFoundException e) {
                progressListener.error(e);
            } catch (IOException e) {
                progressListener.error(e);
            } catch (JSONException e) {
                progressListener.error(e);
            }
        }
    }
}
