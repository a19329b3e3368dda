/*
 * Collects the label, package name and version name of every installed package into an
 * Applications container, and reports progress once per package. The container is created once in
 * the constructor and never cleared, so repeated extract calls add to it. insert always throws,
 * because apps cannot be written back.
 */
package com.minonia.mct.sdk.content.extractors.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.Application;
import com.minonia.p2p.containers.settings.Applications;

import java.util.List;

public class ApplicationsIO extends SettingsIO {

	public static final String ID = "applications";
	private final PackageManager packageManager;
	private final Applications applications;

	public ApplicationsIO(Context context) {
		super(context);
		this.applications = new Applications();
		this.packageManager = context.getPackageManager();
	}

	@Override
	public void extract(ContentProgress progress) {

		// Flags 0 asks for basic package information only.
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		int i = 0;

		for (PackageInfo packageInfo : packages) {
			try {
				// extractApp swallows its own exceptions. The progress counter therefore advances
				// even for a package that was not added, and the final completion count can be
				// lower than the last progress value.
				extractApp(packageInfo);
				++i;
				progress.progress("applications", new ProgressInfo(i,
						packages.size()));
			} catch (Exception e) {
				progress.error("applications", e);
			}
		}

		progress.complete("applications", applications.getApplications()
				.size());

	}

	private void extractApp(PackageInfo packageInfo) {
		try {
			String label = packageInfo.applicationInfo.loadLabel(packageManager)
					.toString();
			String packageName = packageInfo.packageName;
			String version = packageInfo.versionName;

			// Only the label, package name and version are filled in. The other three arguments
			// are two empty strings and null.
			Application application = new Application(label, packageName,
					version, "", "", null);

			applications.getApplications().add(application);
		} catch (Exception e) {
		}
	}

	@Override
	public void insert(final ContentProgress progress) {
		throw new UnsupportedOperationException(
				"Apps cannot be inserted (Except by the O.S)!!!");
	}

	public Applications getApplications() {
		return applications;
	}

	@Override
	public String getId() {
		return ID;
	}

}
