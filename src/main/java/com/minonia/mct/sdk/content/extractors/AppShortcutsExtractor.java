/*
 * Collects launchable, non-system applications that have a recorded installer, excluding this app,
 * and writes them as a JSON object holding one "application_shortcuts.sync" array. extract filters
 * the PackageManager's installed-application list, then, if anything matched, opens a writer on
 * the target file. It hands the writer to dumpJSONformattedShortcuts, which builds an
 * ApplicationShortcut per app from its label, icon and the launcher's large icon size, reporting
 * progress after each entry. Completion is reported with the matched count even when writing the
 * file failed, and extract returns that count.
 */
package com.minonia.mct.sdk.content.extractors;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.ApplicationShortcut;
import com.minonia.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class AppShortcutsExtractor {
	private static final String TAG = "AppShortcutsExtractor";
	/**
	 * Cached so the app's own package can be skipped; the comparison is case-insensitive.
	 */
	private final String ownPackageName;
	private Context mContext;
	private Log mLog;
	final private PackageManager mPackageManager;
	public AppShortcutsExtractor(final Context ctx,final Log mLogger){
		this.mContext = ctx;
		this.mLog = mLogger;
		this.mPackageManager = mContext.getPackageManager();
		this.ownPackageName = mContext.getPackageName();
	}
	/**
	 * Extract installed applications shortcuts.
	 */
	public int extract(final File shorcutsFile,final ContentProgress progress){
		ArrayList<ApplicationInfo> packages = new ArrayList<ApplicationInfo>();
		try{
			List<ApplicationInfo> all = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			for(ApplicationInfo packageInfo : all){
				if(	packageInfo.packageName != null &&
					!packageInfo.packageName.equalsIgnoreCase(ownPackageName)){
					// ignoring own package name
					try{
						// Packages without a launch intent have no launcher entry and are skipped.
						Intent mainIntent = mPackageManager.getLaunchIntentForPackage(packageInfo.packageName);
						if (mainIntent != null){
							// ignore system apps
							boolean bSystem = ((packageInfo.flags) & ApplicationInfo.FLAG_SYSTEM) != 0;
							if (!bSystem){	
								String installer = mPackageManager.getInstallerPackageName(packageInfo.packageName);
								// Only apps whose installer package name is non-empty are kept, so
								// apps with no recorded installer are dropped.
								if(!TextUtils.isEmpty(installer)){
									 packages.add(packageInfo); 
								}
							}
						
						}
					}catch(Exception e){
						// A failure for one package is logged and skipped, and the scan continues
						// with the next package.
						mLog.w(TAG,"some problem with %s package",e,packageInfo.packageName);
					}
				}
			}
			mLog.d(TAG,"about to dump %d app.shortcuts into %s file",packages.size(),shorcutsFile.getPath());
			// create shortcuts file
			if(packages.size()>0){ // do not create file if no shortcuts is there.
				BufferedWriter bw = null;
				try {
					bw = new BufferedWriter(new FileWriter(shorcutsFile.getAbsoluteFile()));
					dumpJSONformattedShortcuts(bw, packages, progress);
				} catch (IOException e) {
					mLog.e(TAG,"dumpJSON thrown ",e);
					progress.error(e);
				} finally {
					IOUtils.closeQuietly(bw);
				}
			}
			// Reached even when the file was not written or writing threw, so completion always
			// carries the matched count in those cases.
			progress.complete("application_shortcuts.sync",packages.size());
			mLog.d(TAG,"just called progress.complete(%d) - number of shortcuts exported",packages.size());
		}catch(Exception e){
			// Failures outside the per-package try are only logged. Completion is not reported,
			// and the return value is the number of packages collected before the failure.
			mLog.w(TAG,"extract() ",e);
		}
		return packages.size();
	}
	/**
	 * Dumps all application shortcuts fetched getInstalledApplications into specified Writer using 
	 * com.minonia.p2p.containers.ApplicationShortcut class
	 */
	private int dumpJSONformattedShortcuts(final BufferedWriter mWriter,final ArrayList<ApplicationInfo> shortcuts,final ContentProgress progress) throws IOException{
		int iCount = 0;
		mLog.d(TAG, "dumpJSONformattedShortcuts() - start");
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// The launcher's large icon size is passed to every ApplicationShortcut so all icons share
		// one target size.
		final int iconDesiredSize = am.getLauncherLargeIconSize();
		// {"application_shortcuts.sync":[app1, app2, . . . .]}
		mWriter.write("{");
		mWriter.newLine();
		mWriter.write("\"application_shortcuts.sync\":[");
		for(ApplicationInfo appInfo: shortcuts){
			ApplicationShortcut	shortcut = new ApplicationShortcut(appInfo.packageName,appInfo.loadLabel(mPackageManager).toString(),appInfo.loadIcon(mPackageManager),iconDesiredSize);
			// A comma precedes every entry but the first. For two apps A and B the output is "{",
			// then "\"application_shortcuts.sync\":[", then "A,", then "B", then "]" and "}", each
			// on its own line.
			if(iCount!=0){
				mWriter.write(",");
			}
			mWriter.newLine();
			// Each array element is whatever ApplicationShortcut.toString returns.
			mWriter.write(shortcut.toString());
			iCount++;
			// Progress is reported as entries written out of the total, for example 3 of 5.
			progress.progress(new ProgressInfo(iCount, shortcuts.size()));
			mLog.d(TAG, "dumpJSONformattedShortcuts() - written shortcuts=%d, label=%s",iCount,shortcut.getShortLabel());
		}
		// json tail
		mWriter.newLine();
		mWriter.write("]");
		mWriter.newLine();
		mWriter.write("}");
		// Only flushed here; the caller closes the writer in its finally block.
		mWriter.flush();
		mLog.d(TAG, "dumpJSONformattedShortcuts(%d) - end",iCount);
		return iCount;
	}
}
