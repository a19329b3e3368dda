package com.minonia.mct.sdk.content.extraction.messages;

import android.content.Context;

import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;

import java.io.File;

/**
* This class used to find all the folders and files from the restore and retrieve its respective paths.
* 
**/

public class Result implements TransferConstants{
private final File callFile;
private final File smsFile;
private final File mmsFile;
private final File settingsFile;

private int callCount;
private int smsCount;
private int mmsCount;
private int attachmentCount;
private long attachmentsSize;

private File attachmentsFolder;
private File attachmentsZipFile;

/**
 * Each name is wrapped in a File without checking that it exists; a null name throws.
 */
public Result(final String callFileName, final String smsFileName, final String mmsFileName, final String settingsFileName) {
	callFile = new File(callFileName);
	smsFile = new File(smsFileName);
	mmsFile = new File(mmsFileName);
	settingsFile = new File(settingsFileName);
}

public Result (Context context){
	// All four metadata files are placed directly in the app's cache directory under the names
	// taken from RemoteStorageManager.
	this(context.getCacheDir() + File.separator + RemoteStorageManager.META_FILE_NAME_CALL_LOGS,context.getCacheDir() + File.separator + RemoteStorageManager.META_FILE_NAME_SMS,context.getCacheDir() + File.separator + RemoteStorageManager.META_FILE_NAME_MMS,context.getCacheDir() + File.separator + RemoteStorageManager.META_FILE_NAME_SETTINGS);
}

/**
* This API used to find path of files of type calllogs, sms, mms and settings file.
* @return file
* 
**/
public File getFile (final String fileId){
	// Only these four exact IDs are accepted, compared case-sensitively; a null ID falls through
	// to the exception.
	if ("calllogs.sync".equals(fileId)) {
		return callFile;
	} else if ("sms.sync".equals(fileId)) {
		return smsFile;
	} else if ("mms.sync".equals(fileId)) {
		return mmsFile;
	} else if ("settings.sync".equals(fileId)) {
		return settingsFile;
	} else {
		// Any other ID, including null, throws rather than returning null.
		throw new UnsupportedOperationException("Unsupported file type");
	}
}
/**
* This API used to find path of files of attachments.
* @return Folder
* 
**/

public File getAttachmentsFolder (){
	// Null until setAttachmentsFolder is called.
	return attachmentsFolder;
}

/**
* This API used to find count of call logs
* @return count
* 
**/

public int getCallCount() {
	// No setter for the call count is present, so this value stays 0.
	return callCount;
}

/**
* This API used to find count of sms
* @return count
* 
**/

public int getSmsCount() {
	return smsCount;
}

/**
* This API used to find count of mms 
* @return count
* 
**/

public int getMmsCount() {
	return mmsCount;
}

/**
* This API used to find count of the attachment 
* @return count
* 
**/

public int getAttachmentCount() {
	return attachmentCount;
}

/**
* This API used to find size of the attachment 
* @return size
* 
**/

public long getAttachmentsSize() {
	return attachmentsSize;
}

/**
* This API used to save the path of attachments.
* 
**/

public void setAttachmentsFolder(File attachmentsFolder) {
	this.attachmentsFolder = attachmentsFolder;
}

/**
* This API used to save  count of sms
* 
**/

public void setSmsCount(int smsCount) {
	this.smsCount = smsCount;
}

/**
* This API used to save count of mms
* 
**/


public void setMmsCount(int mmsCount) {
	this.mmsCount = mmsCount;
}

/**
* This API used to save count of attachments
* 
**/

public void setAttachmentCount(int attachmentCount) {
	this.attachmentCount = attachmentCount;
}

/**
* This API used to save size of the attachments
* 
**/

public void setAttachmentsSize(long attachmentsSize) {
	this.attachmentsSize = attachmentsSize;
}

/**
* This API used to save zip file
* 
**/

public void setZipFile (final File zipFile){
	this.attachmentsZipFile = zipFile;
}

/**
* This API used to find zip file
* @return file
* 
**/

public File getZipFile (){
	// Null until setZipFile is called.
	return attachmentsZipFile;
}

}
