/*
 * Injectable singleton that copies the platform's release and incremental build strings into an
 * immutable Version value, so callers take build data through injection and can be given a
 * substitute.
 */
package com.bridato.syncdrive.android.model.android.os;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Build {

    @Inject
    public Build() {
    }

    /**
     * Each call creates a new Version from the static android.os.Build.VERSION fields, so callers
     * can compare by content only, not identity.
     */
    public Version getVersion() {
        return new Version(android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.INCREMENTAL);
    }

    /**
     * Contains the release and incremental versions of the Build
     */
    public static class Version {

        private final String mRelease;
        private final String mIncremental;

        public Version(String release, String incremental) {
            mRelease = release;
            mIncremental = incremental;
        }

        public String getRelease() {
            return mRelease;
        }

        public String getIncremental() {
            return mIncremental;
        }
    }
}
