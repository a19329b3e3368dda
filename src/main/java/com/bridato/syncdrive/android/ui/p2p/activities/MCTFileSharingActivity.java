/*
 * Accepts files shared from other apps and hands them to the transfer flow. onCreate saves the
 * share intent and checks mandatory permissions. If they are missing, a permission activity is
 * launched and onActivityResult resumes the flow. Once permissions are granted, initFileShare
 * sorts each shared URI into the ItemCollection by MIME type and stores the result in the
 * FileShareContent singleton and in SyncDriveApplication.fileShareContent. The activity may then
 * relaunch the app, and it finishes on every path through initFileShare. Audio URIs are only
 * counted; they are never added to the inventory.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class MCTFileSharingActivity extends RootActivity {
    protected final static String TAG = MCTFileSharingActivity.class.getSimpleName();
    Intent fileShareIntent;
    final int MY_PERMISSIONS_REQUEST_CODE = 99;
    private ItemCollection inventory;
    /**
     * Counts audio URIs, which are tallied here instead of being added to the inventory.
     */
    private int musicFilesCount = 0;
    /**
     * Set only by handleSendMultipleContent, so a single-file share leaves it at 0; it counts
     * every URI in the list, including ones that fail to parse.
     */
    private int totalFilesSelected = 0;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inventory = new ItemCollection();
        mLog.d(TAG,"File Share Launched!!!");
        musicFilesCount = 0;
        totalFilesSelected = 0;
        Mct.getInstance().stopInventoryExtraction();
        fileShareIntent = getIntent();
        // The intent is kept in a field because initFileShare may run later, from
        // onActivityResult, after the permission screen returns.
        checkForPermissions();
    }

    private void initFileShare() {
        // handleIntent returns true if at least one URI produced an inventory item or an audio
        // count.
        if (fileShareIntent != null && handleIntent(fileShareIntent)) {
            FileShareContent fileShareContent = FileShareContent.getInstance();
            fileShareContent.setFileShareMode(true);
            fileShareContent.setFileshareIntent(fileShareIntent);
            fileShareContent.setItemCollection(inventory);
            fileShareContent.setTotalFilesSelected(totalFilesSelected);
            fileShareContent.setMusicFilesCount(musicFilesCount);

            SyncDriveApplication.fileShareContent = fileShareContent;
            // The app is relaunched only when this activity is the root of its own task or on LG
            // devices; otherwise the prepared content is just left in the static field.
            if (isTaskRoot() || isLGDevice()) {
                // An empty savedActivity is what MCTGenericSplashStartupActivity treats as no
                // activity to restore, so it starts its default splash instead.
                SyncDriveApplication.savedActivity = "";
                relaunchApp();
            }
        } else {
            Uri dataUri = fileShareIntent.getData();
            // The toast names the data URI when there is one, and otherwise appends the
            // unsupported-intent text.
            String msg = getString(R.string.mct_file_share_unable_to_share) + (dataUri == null ? getString(R.string.mct_file_share_unsupported_intent) : dataUri.toString());
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            mLog.d(TAG, msg + "! Exiting...");
        }
        // Finishing with a zero transition hides this activity's exit animation, whether sharing
        // succeeded or failed.
        finish();
        overridePendingTransition(0, 0);
    }

    private void checkForPermissions() {
        source = true;
        mLog.d(TAG, "checkForPermissions(): source=%b, target=%b", source, target);
        if (!mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
            // Request code 3 is the value onActivityResult checks before continuing.
            mActivityLauncher.launchPermissionActivity(this, 3, PermissionConstant.PERMISSION_FILE_SHARE_SCREEN, true);
        } else {
            initFileShare();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        mLog.d(TAG, "onRequestPermissionsResult(): requestCode=%d", requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CODE: {
                // Code 99 re-runs the full check, which either starts sharing or opens the
                // permission screen again.
                checkForPermissions();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Sharing continues only when the result comes from the permission screen and the
        // permissions are now granted; any other result ends the activity without sharing.
        if (requestCode == 3
                && mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
            initFileShare();
        } else {
            finish();
        }
    }

    /**
     * Any exception thrown while parsing makes the whole share count as failed (false).
     */
    private boolean handleIntent(Intent intent) {
        boolean success = false;
        try {
            String action = intent.getAction();
            String type = intent.getType();
            mLog.d(TAG, "Action=%s, Type=%s, Intent=%s", action, type, intent.toString());
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                success = handleSendMultipleContent(intent);
            } else {
                success = handleSingleFiles(intent);
            }
        } catch (Exception e) {
            mLog.d(TAG, "Exception in handleIntent(): ", e);
            e.printStackTrace();
        }
        return success;
    }

    /**
     * A missing EXTRA_STREAM yields a null URI. parseUriToInventoryItem catches the resulting
     * errors, so it returns false rather than throwing.
     */
    private boolean handleSingleFiles(Intent intent) {
        Uri uriToShare = intent.getParcelableExtra(Intent.EXTRA_STREAM); // uri/path
        String intentType = intent.getType();
        return parseUriToInventoryItem(intentType, uriToShare);
    }

    private boolean handleSendMultipleContent(Intent intent) {
        boolean success = false;
        ArrayList<Uri> uriToShare = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (uriToShare != null) {
            totalFilesSelected = uriToShare.size();
            String intentType = intent.getType();
            for (Uri uri : uriToShare) {
                // Results are OR-combined, so three URIs where only one is readable still give
                // true. Every URI is attempted, even after a success.
                success |= parseUriToInventoryItem(intentType, uri);
            }
        } else {
            mLog.d(TAG, "empty URIs, nothing to do");
        }

        return (success & true);
    }

    /**
     * Maps a MIME prefix to an inventory category; for example "image/jpeg" becomes photos.sync,
     * while null or "application/pdf" falls back to document.sync.
     */
    private String parseType(String type) {
        if (type != null) {
            if (type.startsWith("video/")) {
                return "videos.sync";
            } else if (type.startsWith("image/")) {
                return "photos.sync";
            } else if (type.startsWith("audio/")) {
                return "music.sync";
            }
        }
        return "document.sync";
    }

    private boolean parseUriToInventoryItem(String type, Uri uri) {
        boolean added = false;
        try {
            mLog.d(TAG, "parseUriToInventoryItem(type=%s, uri=%s)", type, uri);
            String mimeType = null;

            try {
                // The MIME type is looked up from the URI's file extension first, so
                // ".../song.mp3" gives audio/mpeg; the ContentResolver is asked only when there is
                // no extension.
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if (fileExtension != null && !TextUtils.isEmpty(fileExtension)) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                } else {
                    mimeType = getContentResolver().getType(uri);
                }
            } catch (Exception e) {
                mLog.d(TAG, "Exception in parseUriToInventoryItem() : MCTFileSharingActivity", e);
                e.printStackTrace();
            }

            String parsedType = parseType(mimeType);
            // Audio is counted and reported as added without resolving a path or creating an Item.
            if(parsedType.equalsIgnoreCase("music.sync")) {
                musicFilesCount++;
                added = true;
            } else {
                mLog.d(TAG, "mimeType=%s, parsed=%s", mimeType, parsedType);
                String uriPath = getFdPath(uri);
                mLog.d(TAG, "resolved FD path=%s", uriPath);
                if (!TextUtils.isEmpty(uriPath)) {
                    File file = new File(uriPath);
                    // Only a regular, readable, non-empty file becomes an Item; empty files are
                    // skipped and logged.
                    if (file.isFile() && file.canRead() && file.length() > 0) {
                        // The item ID is the decimal string of the path's hashCode, so two URIs
                        // that resolve to the same path get the same ID.
                        Item media = new Item(String.valueOf(uriPath.hashCode()), uriPath, "", "pending", file.length(), new Date(file.lastModified()));
                        added = inventory.addMediaItem(media, parsedType);
                        mLog.d(TAG, "\tadded(%b) media item(%s)=%s", added, parsedType, media);
                    } else {
                        mLog.d(TAG, "unable to access %s: isFile=%b, canRead=%b, size=%d", uriPath, file.isFile(), file.canRead(), file.length());
                    }
                }
            }
        } catch (Exception e) {
            mLog.e(TAG, "unable to parse uri: ", e);
        }
        return added;
    }
    
    /**
     * Resolves a content URI to a filesystem path by opening it read-only and reading the
     * /proc/self/fd/N link for its descriptor. An IOException (for example, file not found)
     * returns "", and other exceptions return null; the caller treats both as empty.
     */
    public String getFdPath(Uri uri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            int fd = parcelFileDescriptor.getFd();
            File file = new File("/proc/self/fd/" + fd);
            String fileFD = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and later read the descriptor link directly; older versions resolve it
                // through getCanonicalPath.
                fileFD = Os.readlink(file.getAbsolutePath());
            } else {
                fileFD = file.getCanonicalPath();
            }
            // Accepts only absolute targets outside /proc/ and /fd/, so descriptors that do not
            // point to a real file, such as pipes, give null.
            if ((!TextUtils.isEmpty(fileFD)) && (fileFD.charAt(0) == '/') && (!fileFD.startsWith("/proc/")) && (!fileFD.startsWith("/fd/"))) {
                return fileFD;
            }
        } catch (IOException e) {
            return "";
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
