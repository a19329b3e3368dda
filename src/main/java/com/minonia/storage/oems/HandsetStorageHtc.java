/*
 * Fills a HandsetStorageDetails with phone and external storage directories, states and flags,
 * using hidden storage methods looked up by reflection on the class that Environment supplies. The
 * constructor runs initReflection once, which sets mActiveAlt when the removable-storage methods
 * exist and mActive when the phone-storage methods exist. getHandsetStorageDetails tries the
 * removable-storage check first, then the phone-storage methods, and otherwise delegates to
 * HandsetStorageOfficial. getValidExternalStorageDirectory derives the external root from the
 * app's external files directory, and isDifferentValidDir compares final path segments to tell two
 * storages apart.
 */
package com.minonia.storage.oems;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Detects phone storage and external storage on HTC devices through the HTC
 * specific methods of the environment class, falling back to the official
 * APIs when those methods are not available.
 */
public class HandsetStorageHtc extends HandsetStorage {
	private static final String LOG_TAG = "HandsetStorageHtc";

	/**
	 * Bit flags tested against the integer returned by getSupportedStorages; only
	 * SUPPORTS_PHONE_STORAGE is tested, so a result of 3 or 2 means phone storage and 1 means
	 * none.
	 */
	public static final int SUPPORTS_EXTERNAL_STORAGE = 1;
	public static final int SUPPORTS_PHONE_STORAGE = 2;
	/**
	 * Static field name that getPhoneContentUri passes, together with the given class, to the
	 * inherited getContentUri.
	 */
	private static final String PHONE_CONTENT_URI_FIELD_NAME = "PHONE_CONTENT_URI";

	// Objects initialized in constructor
	private final FileFactory mFileFactory;
	private final Environment mEnvironment;
	private final Context mContext;
	/**
	 * Used only when the phone-storage methods are missing and the removable check did not find
	 * two storages.
	 */
	private final HandsetStorageOfficial mHandsetStorageOfficial;

	// Set in initReflection()
	private Method mGetSupportedStorages = null;
	private Method mGetPhoneStorageState = null;
	private Method mGetPhoneStorageDirectory = null;
	/**
	 * True only when all three phone-storage handles were found; selects the older path in
	 * getHandsetStorageDetails.
	 */
	private boolean mActive = false;

	private Method mHasRemovableStorageSlot = null;
	private Method mGetRemovableStorageDirectory = null;
	private Method mGetRemovableStorageState = null;
	/**
	 * True only when all three removable-storage handles were found; enables the two-storage check
	 * that runs first.
	 */
	private boolean mActiveAlt = false;

	public HandsetStorageHtc(final Log log, final Context context,
			final Environment environment, final FileFactory fileFactory,
			final HandsetStorageOfficial handsetStorageOfficial) {
		super(log);
		mFileFactory = fileFactory;
		mEnvironment = environment;
		mContext = context;
		mHandsetStorageOfficial = handsetStorageOfficial;

		// Reflection runs only here, so the handles and both flags stay fixed for the lifetime of
		// this instance.
		initReflection();
	}

	/**
	 * @return true if either set of internal HTC methods was found.
	 */
	@Override
	public boolean isActive() {
		return mActive || mActiveAlt;
	}

	/**
	 * Use reflection to obtain handles to the environment class's HTC methods.
	 */
	private void initReflection() {
		mLog.d(LOG_TAG, "InitReflection()");

		// A null handle is treated as a missing method, so a set counts as present only when all
		// three of its handles are non-null.
		mGetSupportedStorages = findMethod(mEnvironment.getEnvironmentClass(),
				"getSupportedStorages");
		mGetPhoneStorageState = findMethod(mEnvironment.getEnvironmentClass(),
				"getPhoneStorageState");
		mGetPhoneStorageDirectory = findMethod(
				mEnvironment.getEnvironmentClass(),
				"getPhoneStorageDirectory");
		mActive = mGetSupportedStorages != null
				&& mGetPhoneStorageState != null
				&& mGetPhoneStorageDirectory != null;

		mHasRemovableStorageSlot = findMethod(mEnvironment.getEnvironmentClass(),
				"hasRemovableStorageSlot");
		mGetRemovableStorageDirectory = findMethod(
				mEnvironment.getEnvironmentClass(),
				"getRemovableStorageDirectory");
		mGetRemovableStorageState = findMethod(
				mEnvironment.getEnvironmentClass(),
				"getRemovableStorageState");
		mActiveAlt = mHasRemovableStorageSlot != null
				&& mGetRemovableStorageDirectory != null
				&& mGetRemovableStorageState != null;
	}

	/**
	 * Returns true only when there are two external storages.
	 * 
	 * @param handsetStorageDetails
	 * @return true if two real external storages are managed by the device.
	 */
	private boolean getHandsetStorageDetailsAlt(
			final HandsetStorageDetails handsetStorageDetails) {
		try {
			// Invoked with a null receiver, as static methods; a null Boolean result counts as no
			// removable slot.
			final Boolean hasRemovableStorageSlot = (Boolean) mHasRemovableStorageSlot
					.invoke(null);
			boolean boolHasRemovableStorageSlot = hasRemovableStorageSlot != null
					&& hasRemovableStorageSlot ? true : false;
			final File removableStorageDirectory = (File) mGetRemovableStorageDirectory
					.invoke(null);
			final String removableStorageState = (String) mGetRemovableStorageState
					.invoke(null);
			// A null directory becomes an empty path, which the emptiness test below then rejects.
			final String removableStorageDirectoryPath = removableStorageDirectory == null ? ""
					: removableStorageDirectory.getAbsolutePath();

			mLog.d(LOG_TAG,
					"getHandsetStorageDetailsAlt(): hasRemovableStorageSlot=%b, removableStorageDirectory=%s, removableStorageState=%s",
					boolHasRemovableStorageSlot,
					removableStorageDirectoryPath,
					removableStorageState);

			final File officialStorageDirectory = getValidExternalStorageDirectory();
			final String officialStorageState = mEnvironment
					.getExternalStorageState();
			final String officialStorageDirectoryPath = officialStorageDirectory == null ? ""
					: officialStorageDirectory.getAbsolutePath();

			// Two storages are detected only when a slot is reported, the removable path is
			// non-empty and its last segment differs from the official one's; for example,
			// /storage/ext_sd against /storage/sdcard0 compares ext_sd with sdcard0 and succeeds.
			final boolean isDetectedBothStoragesAlt = boolHasRemovableStorageSlot
					&& !TextUtils.isEmpty(removableStorageDirectoryPath)
					&& isDifferentValidDir(removableStorageDirectoryPath,
							officialStorageDirectoryPath);

			mLog.d(LOG_TAG,
					"getHandsetStorageDetailsAlt(): officialStorageDirectory=%s, officialStorageState=%s, hasBothStorages=%b",
					officialStorageDirectoryPath, officialStorageState,
					isDetectedBothStoragesAlt);

			if (!isDetectedBothStoragesAlt) {
				return false;
			}

			// We have detected the second removable storage.
			handsetStorageDetails
					.setExternalStorageDirectory(removableStorageDirectory);
			handsetStorageDetails
					.setExternalStorageState(removableStorageState);
			// The official external directory is recorded as phone storage and the removable
			// directory as external storage; the phone directory is set first because
			// setApplicationStorageDirectoryAlt builds its fallback under it.
			handsetStorageDetails
					.setPhoneStorageDirectory(officialStorageDirectory);
			handsetStorageDetails.setPhoneStorageState(officialStorageState);
			handsetStorageDetails
					.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.HTC_HAS_PHONE_STORAGE);
			handsetStorageDetails.setSupportsPhoneStorage(true);
			handsetStorageDetails.setSupportsExternalStorage(true);
			setApplicationStorageDirectoryAlt(handsetStorageDetails);
			mLog.d(LOG_TAG,
					"getHandsetStorageDetailsAlt() detected two storages");
			return true;
		} catch (IllegalArgumentException ex) {
			mLog.d(LOG_TAG,
					"getHandsetStorageDetailsAlt(): IllegalArgumentException");
		} catch (IllegalAccessException ex) {
			mLog.d(LOG_TAG,
					"getHandsetStorageDetailsAlt(): IllegalAccessException");
		} catch (InvocationTargetException ex) {
			mLog.d(LOG_TAG,
					"getHandsetStorageDetailsAlt(): InvocationTargetException");
		}
		// Every reflective call comes before the first setter, so a caught exception returns false
		// without this method having changed the details.
		return false;
	}

	private void setApplicationStorageDirectoryAlt(
			final HandsetStorageDetails handsetStorageDetails) {
		// When getExternalFilesDir gives null or an empty path, a path is built from the phone
		// storage directory and /Android/data/<package>/files; if there is no phone directory
		// either, null is stored.
		File applicationStorageDirectory = mContext.getExternalFilesDir(null);
		if (applicationStorageDirectory == null
				|| TextUtils.isEmpty(applicationStorageDirectory
						.getAbsolutePath())) {
			final String packageName = mContext.getPackageName();
			if (handsetStorageDetails.getPhoneStorageDirectory() != null) {
				applicationStorageDirectory = mFileFactory
						.newFile(handsetStorageDetails
								.getPhoneStorageDirectory(),
								String.format("/Android/data/%s/files",
										packageName));
				mLog.d(LOG_TAG,
						"setApplicationStorageDirectoryAlt(): getExternalFilesDir did not work, using synthetic value: %s",
						applicationStorageDirectory.getAbsolutePath());
			} else {
				mLog.d(LOG_TAG,
						"setApplicationStorageDirectoryAlt(): Could not set the application storage directory");
			}
		}
		handsetStorageDetails
				.setApplicationStorageDirectory(applicationStorageDirectory);
	}

	/**
	 * Compares only the last path segment, ignoring case: /a/SDCARD and /b/sdcard count as the
	 * same, and an empty path, such as the one used for a missing official directory, always gives
	 * false.
	 */
	private boolean isDifferentValidDir(final String a, final String b) {
		final String aLocal = removeTrailingSlash(a);
		final String bLocal = removeTrailingSlash(b);
		final String[] aSplit = aLocal.split("/");
		final String[] bSplit = bLocal.split("/");
		final String aLastDir = getLastSubDir(aSplit);
		final String bLastDir = getLastSubDir(bSplit);

		return !TextUtils.isEmpty(aLastDir)
				&& !TextUtils.isEmpty(bLastDir)
				&& !aLastDir.equalsIgnoreCase(bLastDir);
	}

	private String getLastSubDir(String[] aSplit) {
		// An input such as "//" is trimmed to "/", which splits to an empty array, so null is
		// returned and TextUtils.isEmpty rejects it.
		return aSplit.length > 0 ? aSplit[aSplit.length - 1] : null;
	}

	private String removeTrailingSlash(String aLocal) {
		// Removes at most one trailing slash.
		return aLocal.endsWith("/") ? aLocal.substring(0, aLocal.length() - 1)
				: aLocal;
	}

	/**
	 * Fills in the storage details, first with the HTC methods for two
	 * external storages, then with the older HTC phone storage methods, and
	 * otherwise with the official APIs.
	 */
	public void getHandsetStorageDetails(
			final HandsetStorageDetails handsetStorageDetails) {
		// Defaults are written first, so every later path starts from no phone storage and only
		// upgrades these values.
		handsetStorageDetails
				.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.HTC_NO_PHONE_STORAGE);
		handsetStorageDetails.setSupportsPhoneStorage(false);

		// First, check if there are HTC APIs that indicate
		// presence of two successive external storage.
		// If so, this will be set to true.
		boolean isAltDetectedBothStorages = false;
		// The removable check runs first; when it succeeds the details are already complete and
		// neither branch below runs.
		if (mActiveAlt) {
			isAltDetectedBothStorages = getHandsetStorageDetailsAlt(handsetStorageDetails);
		}

		// Do not use officials APIs if the device has already detected two
		// storages.
		if (!mActive && !isAltDetectedBothStorages) {
			mLog.d(LOG_TAG,
					"!mActive && !isAltDetectedBothStorages => falling back to official APIs");
			// Reached when the phone-storage methods are missing and no two storages were found,
			// whether or not the removable methods exist.
			mHandsetStorageOfficial
					.getHandsetStorageDetails(handsetStorageDetails);
		} else if (mActive && !isAltDetectedBothStorages) {
			try {
				mLog.d(LOG_TAG,
						"mActive && !isAltDetectedBothStorages => Trying the older HTC APIs");
				// Masks the supported-storages result with SUPPORTS_PHONE_STORAGE, so 3 gives 2
				// and counts as phone storage while 1 gives 0.
				int isSupportsPhoneStorage = (((Integer) mGetSupportedStorages
						.invoke(null)) & SUPPORTS_PHONE_STORAGE);
				boolean hasPhoneStorage = isSupportsPhoneStorage > 0;
				final File phonStorageDirectoryFile = hasPhoneStorage ? (File) mGetPhoneStorageDirectory
						.invoke(null) : null;
				// The handset type is upgraded only when a directory is actually returned, not
				// merely when the supported bit is set.
				if (phonStorageDirectoryFile != null) {
					handsetStorageDetails
							.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.HTC_HAS_PHONE_STORAGE);
					handsetStorageDetails.setSupportsPhoneStorage(true);
				}
				// An empty state is stored when the phone storage bit is absent.
				final String phoneStorageState = hasPhoneStorage ? (String) mGetPhoneStorageState
						.invoke(null) : "";

				// External storage is always marked as supported in this path.
				handsetStorageDetails.setSupportsExternalStorage(true);

				handsetStorageDetails
						.setPhoneStorageDirectory(phonStorageDirectoryFile);
				handsetStorageDetails.setPhoneStorageState(phoneStorageState);
				handsetStorageDetails
						.setExternalStorageDirectory(getValidExternalStorageDirectory());
				handsetStorageDetails
						.setExternalStorageState(mEnvironment
								.getExternalStorageState());

				File applicationStorageDirectory = mContext
						.getExternalFilesDir(null);
				if (applicationStorageDirectory == null
						|| TextUtils.isEmpty(applicationStorageDirectory
								.getAbsolutePath())) {
					final String packageName = mContext.getPackageName();
					// Without a phone directory the fallback is built under the external
					// directory, and all phone storage fields are cleared so the details stay
					// consistent.
					if (phonStorageDirectoryFile != null) {
						applicationStorageDirectory = mFileFactory.newFile(
								phonStorageDirectoryFile,
								String.format("/Android/data/%s/files",
										packageName));
					} else {
						applicationStorageDirectory = mFileFactory.newFile(
								handsetStorageDetails
										.getExternalStorageDirectory(),
								String.format("/Android/data/%s/files",
										packageName));
						handsetStorageDetails.setSupportsPhoneStorage(false);
						handsetStorageDetails.setPhoneStorageDirectory(null);
						handsetStorageDetails.setPhoneStorageState(null);
						mLog.d(LOG_TAG, "appDirFile fallback to %s",
								applicationStorageDirectory);
					}
				}
				handsetStorageDetails
						.setApplicationStorageDirectory(applicationStorageDirectory);
			} catch (IllegalArgumentException ex) {
				mLog.d(LOG_TAG,
						"getHandsetStorageDetails(): IllegalArgumentException");
			} catch (IllegalAccessException ex) {
				mLog.d(LOG_TAG,
						"getHandsetStorageDetails(): IllegalAccessException");
			} catch (InvocationTargetException ex) {
				mLog.d(LOG_TAG,
						"getHandsetStorageDetails(): InvocationTargetException");
			}
		}
	}

	/**
	 * Some manufacturer's do not cleanly separate the root of their SD storage
	 * and the recommended one for usage with the Android API. This method
	 * detects such cases and creates a File object to the <root> directory. If
	 * it's determined that no such interference exists, the original file is
	 * returned.
	 * 
	 * @return the external storage root directory
	 */
	private File getValidExternalStorageDirectory() {
		// Starts from Environment's external directory and replaces it only when the app's files
		// directory points to a different root.
		File externalStorageDirectory = mEnvironment
				.getExternalStorageDirectory();
		final String externalRoot = externalStorageDirectory == null ? null
				: externalStorageDirectory.getAbsolutePath();

		final File externalFilesDir = mContext.getExternalFilesDir(null);
		final String externalFilesDirPath = externalFilesDir == null ? null
				: externalFilesDir.getAbsolutePath();

		// The external files dir is expected to lie under <root>/Android/data/.
		mLog.d(LOG_TAG, "externalRoot: %s, privateFolder: %s", externalRoot,
				externalFilesDirPath);
		// Skipped when there is no app files directory, and the original directory is then
		// returned unchanged.
		if (externalFilesDir != null && externalFilesDirPath != null) {
			final boolean externalRootEndEndsWithSlash = externalRoot
					.endsWith("/");
			final String slug = "/Android/data/";
			final int slugPos = externalFilesDirPath.indexOf(slug);
			if (slugPos != -1) {
				// The root is the text before /Android/data/, with one extra character kept when
				// the reported root ends in a slash so the two can match; for example,
				// /storage/emulated/0/Android/data/pkg/files gives /storage/emulated/0.
				final String realExternalRootPath = externalFilesDirPath
						.substring(
								0,
								externalRootEndEndsWithSlash ? slugPos + 1
										: slugPos);
				// A case-insensitive match keeps the original File object; any mismatch returns a
				// new File for the derived root.
				if (externalRoot.equalsIgnoreCase(realExternalRootPath)) {
					mLog.d(LOG_TAG, "same external root");
				} else {
					mLog.d(LOG_TAG,
							"externalRoot: %s, realExternalRootPath: %s",
							externalRoot, realExternalRootPath);
					externalStorageDirectory = new File(realExternalRootPath);
				}
			}
		}
		return externalStorageDirectory;
	}

	/**
	 * Reads the PHONE_CONTENT_URI field of the given telephony class through the inherited
	 * getContentUri.
	 */
	public Uri getPhoneContentUri(Class<?> telephonyClass) {
		return getContentUri(telephonyClass, PHONE_CONTENT_URI_FIELD_NAME);
	}
}
