/*
 * Maps a requested file id to a request on the peer-to-peer client by matching the id's ending,
 * saves the answer to that id as a local path, and reports the outcome through a TransferCallback.
 * interpret picks one get* method. Each get* method passes an anonymous callback to the client,
 * stores the saved File in a one-element array and returns what that array holds. Before success
 * is reported, contact downloads have the bytes before an XML marker cut off. Call logs and
 * messages are scanned for control or non-ASCII bytes, and messages are also kept if they parse as
 * JSON. A remote-versus-local version comparison chooses which request is made for calls and
 * SMS/MMS.
 */
package com.minonia.mct.sdk.transfer;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.io.ILocalStorage;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IGetApplicationShortcutsCallback;
import com.minonia.p2p.callbacks.IGetCallsCallback;
import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.callbacks.IGetMessageAttachmentsCallback;
import com.minonia.p2p.callbacks.IGetMessagesCallback;
import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Uses client, downloadTimeOut, getClient and downloadStream from PeerToPeer.
 */
public class PeerToPeerCommandInterpreter extends PeerToPeer {


    protected PeerToPeerCommandInterpreter(final Client client, final ILocalStorage localStorage, final int downloadTimeOut) {
        super(client, localStorage, downloadTimeOut);
    }

    /**
     * Uses the information about the give P2PFile to invoke the correct client method to download the file.
     *
     * @param file     as {@link File}
     * @param callback as {@link com.minonia.mct.sdk.interfaces.RemoteStorageManager.TransferCallback}
     * @return the downloaded {@link File}
     * @throws RemoteStorageManager.RemoteStorageManagerException
     */
    public File interpret(final File file,
                          final RemoteStorageManager.TransferCallback callback)
            throws RemoteStorageManager.RemoteStorageManagerException {

        // The id is used both to choose the request and as the local target path; the checks run
        // in order and the first matching suffix wins.
        final String localPath = file.getId();

        if (localPath.endsWith(RemoteStorageManager.META_FILE_NAME_CONTACTS)) {
            return getContacts(localPath, callback);
        }
        if (localPath.endsWith(RemoteStorageManager.META_FILE_NAME_CALL_LOGS)) {
            return getCalls(localPath, callback);
        }
        if (localPath.endsWith(RemoteStorageManager.META_FILE_NAME_SMS)) {
            // The "sms.sync" and "mms.sync" types may be changed to plain "sms" or "mms" by
            // getCompatibilityMessages.
            return getCompatibilityMessages(localPath, "sms.sync", callback);
        }
        if (localPath.endsWith(RemoteStorageManager.META_FILE_NAME_MMS)) {
            return getCompatibilityMessages(localPath, "mms.sync", callback);
        }
        if (localPath.endsWith(RemoteStorageManager.META_FILE_NAME_MMS_ATTACHMENTS)) {
            return getMessagesAttachment(localPath, callback);
        }
        if (localPath.endsWith(RemoteStorageManager.META_FILE_NAME_SETTINGS)) {
            return getSettings(localPath, callback);
        }
        if (localPath.endsWith(RemoteStorageManager.META_FILE_NAME_APPSHORTCUTS)) {
            return getApplicationShortcuts(localPath, callback);
        }

        // An id with none of these suffixes gets no download; getDataCollection is not reachable
        // from here.
        throw new RemoteStorageManager.RemoteStorageManagerException("PeerToPeerFile objects can only be downloaded");
    }

    boolean checkFileSanity(final String fileName, final String trailing_suffix) {
        return checkFileSanityNoLogging(fileName, trailing_suffix);
    }

    /**
     * Scans the whole file from four pointers that move inward and returns false at the first
     * disallowed byte. It also returns false if the file cannot be read, because ans starts false
     * and only the try body sets it.
     */
    boolean checkFileSanityNoLogging(final String fileName, final String trailing_suffix) {

        final java.io.File file = new java.io.File(fileName);
        boolean ans = false;
        try {
            final byte[] bytes = getBytesFromFile(file);
            // A file of 0 or 1 byte is accepted without being scanned.
            if (bytes.length > 1) {
                //Checking bytes from four positions (both ends and both sides of the middle),
                //moving towards the middle, for any occurance of control char ( ascii < 32)
                //If any control char found - return ans = false
                final int start[] = {0, (bytes.length / 2 - 1), (bytes.length / 2), (bytes.length - 1)};
                // Example with 6 bytes: start is {0,2,3,5}, then {1,1,4,4}, then {2,0,5,3}, where
                // the loop stops. Every index from 0 to 5 is checked, and some are checked twice.
                // With 7 bytes the steps are {0,2,3,6}, {1,1,4,5}, {2,0,5,4}, which also covers
                // every index.
                boolean accepted = true;
                /*
            	The following code has the danger of potential buffer, underrun or overrun
            	Array access check added to covert this potential crash to error
            	*/
                while ((true == accepted) && (start[0] <= start[1]) && (start[2] <= start[3])) {
                    for (int v = 0; v < 4; v++) {
                        // The bounds test only reads pointers that lie inside the array, so a
                        // pointer that has moved out of range is skipped instead of throwing.
                        if (start[v] >= 0 && start[v] < bytes.length) {
                            final int u = bytes[start[v]] & 0xFF;
                            // Allowed bytes are printable ASCII from 0x20 to 0x7e plus LF (0xa)
                            // and CR (0xd); tab, NUL and any byte of 0x7f or above cause
                            // rejection.
                            if (((u < 0x20) && (0xa != u) && (0xd != u)) || (u > 0x7e)) {
                                client.getLogging().logDebug("TESTFORNULLS: FOUND NULL. REJECTING " + u + " AT POSITION " + start[v]);
                                accepted = false;
                                // The break only leaves the for loop; the while condition then
                                // ends the scan because accepted is false.
                                break;
                            }
                        }
                    }
                    start[0]++;
                    start[1]--;
                    start[2]++;
                    start[3]--;
                }
                ans = accepted;
            } else {
                // Empty or single byte files are accepted
                ans = true;
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return ans;
    }

    /**
     * Reads fileName and looks for the first "<?x" sequence. If bytes come before it, it rewrites
     * localPath with the bytes from that marker onward. It returns true when nothing needs
     * trimming or the rewrite succeeds, and false when the read fails or the write throws.
     */
    private boolean getBytesFromVcfFile(final String fileName, final String trailing_suffix, final String localPath) {

        final java.io.File file = new java.io.File(fileName);
        boolean ans = false;
        try {
            //Add a quick vcf sanity, if vcf starts with bad chars, truncate them and continue with transfer.
            //if vcf can't be rewritten successfully, report failure.

            final byte[] bytes = getBytesFromFile(file);
            // Files of 3 bytes or fewer are accepted unchanged.
            if (bytes.length > 3) {

                int ai = 0;
                int cnt_bad_chars = 0;
                boolean markerAtStart = true;
                // The loop stops at the first marker, so cnt_bad_chars ends equal to the marker's
                // index.
                for (ai = 0; ai < bytes.length; ai++) {
                    if (((bytes[ai] & 0xFF) == '<') && ((bytes[ai + 1] & 0xFF) == '?') && ((bytes[ai + 2] & 0xFF) == 'x')) {
                        client.getLogging().logDebug("issue with contacts vcf found goodchars at=" + ai + " count= " + cnt_bad_chars);
                        break;
                    } else {
                        cnt_bad_chars++;
                        client.getLogging().logDebug("issue with contacts vcf found bad chars at=" + ai + " count= " + cnt_bad_chars);
                    }
                    markerAtStart = false;

                }
                // A count of zero means the marker is at index 0, and the file is left untouched.
                if (cnt_bad_chars > 0) {
                    // The copy starts at cnt_bad_chars, which is the marker, and its length is
                    // the number of bytes that remain. For example, 10 bytes with the marker at
                    // 2 copy 8 bytes starting at index 2.
                    final int adj_len = bytes.length - cnt_bad_chars;
                    final byte[] final_res = new byte[adj_len];

                    for (ai = 0; ai < adj_len; ai++) {
                        try {
                            final_res[ai] = bytes[ai + cnt_bad_chars];
                        } catch (final Exception e) {
                            System.out.println("issue with vcf final_res exc" + e.getMessage());
                            break;
                        }

                    }
                    // Deletes the existing file at localPath and pauses 500 ms before writing.
                    // Failures here are only logged, and the write below is still attempted.
                    try {
                        final java.io.File from_file = new java.io.File(localPath);
                        from_file.delete();
                        Thread.sleep(500);
                    } catch (final Exception e) {
                        client.getLogging().logDebug("issue with contacts vcf issue with vcf from writing file" + e.toString());

                    }

                    // If writing the trimmed bytes throws, false is returned, which getContacts
                    // turns into onError(null).
                    try {
                        final java.io.File from_file = new java.io.File(localPath);
                        final OutputStream f = new FileOutputStream(from_file);
                        f.write(final_res);
                        f.close();
                    } catch (final Exception e) {
                        client.getLogging().logDebug("issue with contacts vcf issue with vcf from writing file" + e.toString());
                        return ans;
                    }
                }

                ans = true;
            } else {
                ans = true;
            }

        } catch (final IOException e) {
            client.getLogging().logDebug("issue with contacts vcf exception with vcf from writing file" + e.toString());
            ans = false;
            e.printStackTrace();
        }
        return ans;
    }

    /**
     * Reads a whole file into an array sized from file.length(), capped at Integer.MAX_VALUE. The
     * loop is needed because read may return fewer bytes than requested. For example, a 10-byte
     * file read as 4 and then 6 bytes ends with offset 10. The loop also stops at end of stream,
     * when read returns -1.
     */
    public static byte[] getBytesFromFile(final java.io.File file) throws IOException {
        final InputStream is = new FileInputStream(file);

        // Get the size of the file
        final long length = file.length();

        // Create the byte array to hold the data, capped at Integer.MAX_VALUE
        final byte[] bytes = new byte[(int) (length > Integer.MAX_VALUE ? Integer.MAX_VALUE : length)];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        try {
            while ((offset < bytes.length)
                    && ((numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)) {
                offset += numRead;
            }
        } finally {
            // Close the input stream
            is.close();
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Thrown when the stream ends before the reported length is filled, for example if the
            // file shrank after length() was taken.
            throw new IOException("Could not completely read file " + file.getName());
        }

        return bytes;
    }


    /**
     * Applies the same byte rule as checkFileSanityNoLogging, but scans straight from the start
     * and stops at the first rejected byte. Each scanned byte, including the rejected one, is
     * copied to a log file. For "/a/b/calls.json" with suffix "80", that log file is
     * "//sdcard//calls.json.log80". If the log file cannot be created, the check still runs
     * without copying.
     */
    boolean checkFileSanityLogging(final String fileName, final String trailing_suffix) {
        //For logging (MIGHT NOT ALWAYS WORK)
        FileOutputStream out_test = null;
        final String test_file_name = "//sdcard//" + FilenameUtils.getName(fileName) + ".log" + trailing_suffix;
        try {
            final java.io.File test_file = new java.io.File(test_file_name);
            test_file.createNewFile();
            out_test = new FileOutputStream(test_file_name);
        } catch (final IOException e1) {
            e1.printStackTrace();
            out_test = null;
        }
        client.getLogging().logDebug("TESTFORNULLS: TESTING " + fileName);
        final java.io.File file = new java.io.File(fileName);
        boolean isFileOK = false;
        // isFileOK becomes true only when i reaches the end without a rejection, so a read failure
        // also yields false.
        try {
            final byte[] bytes = getBytesFromFile(file);
            int i = 0;
            while (true) {
                if (i >= bytes.length) {
                    isFileOK = true;
                    break;
                }
                final int u = bytes[i] & 0xFF;
                if (out_test != null) {
                    out_test.write(u);
                    out_test.flush();
                }
                if (((u >= 0x00) && (u < 0x20) && (0xa != u) && (0xd != u)) || (u > 0x7e)) {
                    client.getLogging().logDebug("TESTFORNULLS: FOUND NULL. REJECTING " + u + " AT POSITION " + i);
                    break;
                }
                i++;
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }

        if (isFileOK) {
            client.getLogging().logDebug("TESTFORNULLS: FILE ACCEPTED");
        } else {
            client.getLogging().logDebug("TESTFORNULLS: FILE REJECTED");
        }
        if (out_test != null) {
            try {
                out_test.flush();
                out_test.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return isFileOK;
    }

    /**
     * Checks a file for correct JSON
     *
     * @param fileName path of the file to check
     *
     * @return true if it is a valid JSON file, otherwise false
     */
    boolean checkFileJson(final String fileName) {
        // Joins all lines with "\n" using the platform default charset and hands the text to
        // Gson's JsonParser. Only a JsonSyntaxException or an IOException makes the result false.
        try {

            final FileInputStream f = new FileInputStream(fileName);
            final BufferedReader r = new BufferedReader(new InputStreamReader(f));
            String line = r.readLine();
            final StringBuilder sb = new StringBuilder();
            while (line != null) {
                sb.append(line).append("\n");
                line = r.readLine();
            }
            final String jsonString = sb.toString();
            final JsonParser parser = new JsonParser();
            parser.parse(jsonString);
            return true;
        } catch (final JsonSyntaxException jse) {
            client.getLogging().logDebug("Not a valid Json File: " + fileName + " " + jse.getMessage());
            return false;
        } catch (final IOException ioe) {
            client.getLogging().logDebug("IOException:" + fileName + " " + ioe.getMessage());
            return false;
        }
    }

    /**
     * On success the stream is saved to localPath and then trimmed by getBytesFromVcfFile before
     * onSuccess. If saving throws, only the wrapped onError is sent and res[0] stays null.
     * onUnauthorized sends the callback nothing. The returned File is whatever res[0] holds when
     * getContactsCards returns, so it is null unless success has already run.
     */
    File getContacts(final String localPath, final RemoteStorageManager.TransferCallback callback) {
        final File[] res = new File[1];
        getClient().getContactsCards(downloadTimeOut, new IGetContactsCardsCallback() {

            @Override
            public void success(final int size, final InputStream inputStream) {
                try {
                    res[0] = downloadStream(inputStream, localPath);
                } catch (final IOException e) {
                    callback.onError(new RemoteStorageManager.RemoteStorageManagerException(e));
                }
                // A failed download or a failed vcf rewrite is reported through onError.
                if (res[0] != null) {

                    // The saved file's id is the source to read and localPath is the target to
                    // rewrite; "80" is the suffix argument.
                    final boolean file_valid = getBytesFromVcfFile(res[0].getId(), "80", localPath);
                    if (!file_valid) {
                        client.getLogging().logDebug("issue with contacts vcf startd recover");
                        callback.onError(null);

                    } else {
                        client.getLogging().logDebug("issue with contacts vcf from onSuccess=");
                        callback.onSuccess();
                    }
                }
            }

            @Override
            public void error(final P2PException error) {
                callback.onError(new RemoteStorageManager.RemoteStorageManagerException(error));
            }

            @Override
            public void onUnauthorized() {

            }
        });

        return res[0];
    }


    File getCalls(final String localPath, final RemoteStorageManager.TransferCallback callback) {
        // Only a comparison result of exactly 1 sends calls through getMessages with type "call".
        // Any other result, including other positive values, uses the call-log request.
        if (getClient().getRemoteVersion().compare(getClient().getLocalVersion()) == 1) {
            return getMessages(localPath, "call", callback);
        } else {
            return getCallLogs(localPath, callback);
        }
    }

    /**
     * A failed download is not reported with its exception: the empty catch leaves res[0] null,
     * and the else branch then sends onError(null). A file that fails the byte scan is deleted
     * from localPath, res[0] is cleared, and null is returned.
     */
    File getCallLogs(final String localPath, final RemoteStorageManager.TransferCallback callback) {
        final File[] res = new File[1];
        getClient().getCalls(downloadTimeOut, -1, new IGetCallsCallback() {

            @Override
            public void success(final InputStream inputStream) {
                try {
                    res[0] = downloadStream(inputStream, localPath);
                } catch (final IOException e) {
                }

                if (res[0] != null) {
                    boolean passedSanity = true;
                    passedSanity = checkFileSanity(res[0].getId(), "80");


                    if (!passedSanity) {
                        callback.onError(null);
                        client.getLogging().logDebug("File corrupted - deleting " + localPath);
                        res[0] = null;
                        new java.io.File(localPath).delete();
                    } else {
                        callback.onSuccess();
                    }
                } else {
                    callback.onError(null);
                }
            }

            @Override
            public void error(final P2PException error) {
                callback.onError(new RemoteStorageManager.RemoteStorageManagerException(error));
            }

            @Override
            public void onUnauthorized() {

            }
        });
        return res[0];
    }


    File getCompatibilityMessages(final String localPath, String type, final RemoteStorageManager.TransferCallback callback) {
        // When the remote version compares greater than the local one, the plain message types are requested
        if (getClient().getRemoteVersion().compare(getClient().getLocalVersion()) == 1) {
            if (type.equals("sms.sync")) {
                type = "sms";
            } else if (type.equals("mms.sync")) {
                type = "mms";
            }
        }
        // For example, when the remote compares greater, "sms.sync" becomes "sms"; otherwise
        // "sms.sync" is requested unchanged.
        return getMessages(localPath, type, callback);
    }


    /**
     * Downloads messages of the given type through the client
     *
     * @param localPath target path of the download
     * @param type message type to request
     * @param callback notified about the result
     * @return the downloaded file, or null
     */
    File getMessages(final String localPath, final String type, final RemoteStorageManager.TransferCallback callback) {
        // Acceptance has two steps: first the byte scan, then a JSON parse if the scan fails. So a
        // file holding non-ASCII UTF-8 text, with bytes above 0x7e, is still kept when it is valid
        // JSON. A file that fails both checks is deleted and onError(null) is sent. An IOException
        // while saving is passed on wrapped. onUnauthorized and rangeNotAccessible send nothing.
        final File[] res = new File[1];
        getClient().getMessages(downloadTimeOut, type, new IGetMessagesCallback() {

            @Override
            public void success(final InputStream inputStream) {
                try {
                    res[0] = downloadStream(inputStream, localPath);
                    boolean passedSanity = checkFileSanity(res[0].getId(), "80");

                    if (!passedSanity) {
                        passedSanity = checkFileJson(res[0].getId());
                        if (!passedSanity) {
                            //delete files that fail sanity and sanity JSON check
                            callback.onError(null);
                            client.getLogging().logDebug("File corrupted - deleting " + localPath);
                            res[0] = null;
                            new java.io.File(localPath).delete();
                        } else {
                            client.getLogging().logDebug("File not corrupted - keeping " + localPath);
                            callback.onSuccess();
                        }
                    } else {
                        callback.onSuccess();
                    }


                } catch (final IOException e) {
                    callback.onError(new RemoteStorageManager.RemoteStorageManagerException(e));
                }
            }

            @Override
            public void error(final P2PException error) {
                callback.onError(new RemoteStorageManager.RemoteStorageManagerException(error));
            }

            @Override
            public void onUnauthorized() {

            }

            @Override
            public void rangeNotAccessible() {

            }
        });
        return res[0];
    }

    /**
     * The Settings object is saved to localPath as the bytes of its toString() in the platform
     * default charset. Success is reported through onSuccessRestoreSettings with the object itself
     * instead of onSuccess. noContent and onUnauthorized send nothing, so the method returns null
     * without any callback.
     */
    File getSettings(final String localPath, final RemoteStorageManager.TransferCallback callback) {
        final File[] res = new File[1];
        getClient().getSettings(downloadTimeOut, new IGetSettingsCallback() {

            @Override
            public void onUnauthorized() {

            }

            @Override
            public void noContent() {

            }

            @Override
            public void success(final Settings settings) {
                try {

                    // onSuccessRestoreSettings runs only if saving did not throw.
                    res[0] = downloadStream(new ByteArrayInputStream(settings.toString().getBytes()), localPath);
                    callback.onSuccessRestoreSettings(settings);
                } catch (final IOException e) {
                    callback.onError(new RemoteStorageManager.RemoteStorageManagerException(e));
                }

            }

            @Override
            public void error(final P2PException error) {
                callback.onError(new RemoteStorageManager.RemoteStorageManagerException(error));
            }

        });
        return res[0];
    }

    /**
     * No content check is made here: success depends only on whether the stream was saved. An
     * IOException is swallowed and reported as onError(null).
     */
    File getMessagesAttachment(final String localPath, final RemoteStorageManager.TransferCallback callback) {
        final File[] res = new File[1];
        getClient().getMessagesAttachments(downloadTimeOut, new IGetMessageAttachmentsCallback() {

            @Override
            public void onUnauthorized() {

            }

            @Override
            public void noContent() {

            }

            @Override
            public void success(final InputStream inputStream) {
                try {
                    res[0] = downloadStream(inputStream, localPath);
                } catch (final IOException e) {
                }
                if (res[0] != null) {
                    callback.onSuccess();
                } else {
                    callback.onError(null);
                }
            }

            @Override
            public void error(final P2PException error) {
                callback.onError(new RemoteStorageManager.RemoteStorageManagerException(error));
            }
        });
        return res[0];
    }

    /**
     * Writes the collection's JSON straight to path instead of going through downloadStream.
     * result[0] is set only after the write and close succeed. Unlike the other requests,
     * onUnauthorized here reports an error to the callback.
     */
    File getDataCollection(final String path, final RemoteStorageManager.TransferCallback callback) {
        final File[] result = new File[1];
        getClient().getDataCollection(downloadTimeOut, new IGetDataCollectorCallback() {

            @Override
            public void success(final DataCollection collection) {
                try {
                    final FileOutputStream out = new FileOutputStream(path);
                    out.write(collection.asJson().toString().getBytes());
                    out.flush();
                    out.close();
                    result[0] = new File(path);
                } catch (final Exception e) {
                    callback.onError(new RemoteStorageManager.RemoteStorageManagerException(e));
                }
            }

            @Override
            public void error(final P2PException error) {
                callback.onError(new RemoteStorageManager.RemoteStorageManagerException(error));
            }

            @Override
            public void onUnauthorized() {
                callback.onError(new RemoteStorageManager.RemoteStorageManagerException("Unauthorized"));
            }
        });
        return result[0];
    }

    /**
     * If saving throws, the exception is logged and passed to onError. Because res[0] then stays
     * null, the callback also receives onError(null) in the same success call.
     */
    File getApplicationShortcuts(final String localPath, final RemoteStorageManager.TransferCallback callback) {
        final File[] res = new File[1];
        getClient().getApplicationShortcuts(downloadTimeOut, new IGetApplicationShortcutsCallback() {
            @Override
            public void onUnauthorized() {

            }

            @Override
            public void success(final InputStream inputStream) {
                try {
                    res[0] = downloadStream(inputStream, localPath);
                } catch (final IOException e) {
                    client.getLogging().logError(e);
                    callback.onError(e);
                }
                if (res[0] != null) {
                    callback.onSuccess();
                } else {
                    callback.onError(null);
                }
            }

            @Override
            public void error(final P2PException error) {
                callback.onError(new RemoteStorageManager.RemoteStorageManagerException(error));
            }
        });
        return res[0];
    }

}
