package com.minonia.storage.configuration;

import android.annotation.SuppressLint;

import com.minonia.storage.DataStorage;
import com.minonia.storage.HandsetStorageDetectionReason;
import com.minonia.storage.Storage;
import com.minonia.storage.util.TextUtils;
import com.minonia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Helper class to check a path against a list of "include filters" and "exclude filters".
 * Files that match a filter are excluded from backup.
 * 
 */
public class ExcludePathsHelper {

    public enum ContentType {PICTURES, VIDEOS, MUSIC, DOCUMENTS};

    private final static String TAG = "ExcludePathsHelper";

    /**
     * Parents whose immediate subdirectories are treated as possible storage roots; folders that
     * are missing or unreadable are skipped.
     */
    private final String ROOT_FOLDER_PARENTS[] = new String[] {         // possible root folder patterns to expect,
                    "/storage/",                                        // root paths may differ from these locations
                    "/storage/emulated/",
                    "/mnt/"
    };

    private final DataStorage mDataStorage;
    private final Log mLog;
    private final Storage mStorage;
    private final HashMap<ContentType, RuleListRefs> mRuleLists;

    private boolean mPrepared = false;

    public ExcludePathsHelper(Log log, Storage storage, DataStorage dataStorage) {
        mLog = log;
        mStorage = storage;
        mDataStorage = dataStorage;
        mRuleLists = new HashMap<ContentType, RuleListRefs>();
        createEmptyRuleLists();
    }

    /**
     * Every ContentType gets an entry up front, so map lookups in match() and
     * addRulesForContentType never return null.
     */
    private void createEmptyRuleLists() {
        for (ContentType contentType : ContentType.values()) {
            mRuleLists.put(contentType, new RuleListRefs());
        }
    }

    /**
     * Rebuilds every rule list from the config; addRules clears each list first, so calling this
     * again replaces the rules instead of adding to them.
     */
    public synchronized void prepare(PathsConfig config)
    {
        // get possible root folders for this device
        String[] rootFolders = getDeviceSpecificRootFolders();

        // prepare rules (paths)
        addRulesForContentType(ContentType.PICTURES, rootFolders, config.getIncludePathsPictures(), config.getExcludePathsPictures());
        addRulesForContentType(ContentType.VIDEOS,   rootFolders, config.getIncludePathsVideos(),   config.getExcludePathsVideos());
        addRulesForContentType(ContentType.MUSIC,    rootFolders, config.getIncludePathsMusic(),    config.getExcludePathsMusic());
        addRulesForContentType(ContentType.DOCUMENTS, rootFolders, config.getIncludePathsDocuments(),    config.getExcludePathsDocuments());

        mPrepared = true;
    }

    private void addRulesForContentType(ContentType contentType, String[] rootFolders, String includeRuleDefs, String excludeRuleDefs) {
        mLog.d(TAG, "addRulesForContentType: contentType=%s, includeRuleDefs=%s, excludeRuleDefs=%s",
                contentType, includeRuleDefs, excludeRuleDefs);
        RuleListRefs ruleListRefs = mRuleLists.get(contentType);
        addRules(ruleListRefs.includeRules, true, rootFolders, includeRuleDefs);
        addRules(ruleListRefs.excludeRules, false, rootFolders, excludeRuleDefs);
        // The active flags are derived from the list sizes, so an empty or blank definition string
        // switches that stage off entirely.
        ruleListRefs.includeActive = ruleListRefs.includeRules.size() > 0;
        ruleListRefs.excludeActive = ruleListRefs.excludeRules.size() > 0;
    }

    /**
     * Checks if a path matches a filter.
     * @param path (to be checked)
     * @param contentType type of path
     * @return true if the path is to be ignored; false otherwise
     */
    @SuppressLint("DefaultLocale")
    public synchronized boolean match(String path, ContentType contentType, PathsConfig config) {
        // Rules are built lazily from the first config passed in; later calls reuse them even if a
        // different config is supplied, until prepare is called again.
        if (!mPrepared) {
            prepare(config);
        }
        RuleListRefs ruleListRefs = mRuleLists.get(contentType);
        // Starting value: with include rules present a path is ignored unless one of them matches;
        // with none, every path starts out kept.
        boolean ignore = ruleListRefs.includeActive;
        try {
            String pathLC = path.toLowerCase();
            if (ignore) {
                // we have some "include rules" (included-paths): path has to match one of these
                // default is ignore (ignore=true); set ignore=false if we find a match
                // (include rules return false when the path matches their mask)
                for (Rule rule  :  ruleListRefs.includeRules) {
                    // Include rules invert their base match, so false here means the path lies
                    // inside an include mask; one such hit is enough to keep the path.
                    if (!rule.matches(pathLC)) {
                        ignore = false;
                        break;
                    }
                }
            }
            if (ignore) {
                // No "include rule" matched, so the path is ignored.
                mLog.d(TAG, "IGNORE [BY INCLUDE] %s; contentType=%s", path, contentType);
            }
            // Exclude rules are consulted only for paths that survived the include stage, so a
            // path outside every include mask is never logged as excluded.
            if (!ignore && ruleListRefs.excludeActive) {
                // we have some "exclude rules" (excluded-paths): here path has to match none of these
                // default is not ignore (ignore=false); set ignore=true if we find a match
                for (Rule rule  :  ruleListRefs.excludeRules) {
                    if (rule.matches(pathLC)) {
                        mLog.d(TAG, "IGNORE [BY EXCLUDE] %s; contentType=%s; %s", path, contentType, rule);
                        ignore = true;
                        break;
                    }
                }
            }
        }
        catch(Exception ex) { mLog.e(TAG,"Exception in match()", ex); }
        catch(OutOfMemoryError ex) { mLog.e(TAG,"OutOfMemoryError in match()", ex); }
        return ignore;
    }

    private String[] getStorageRoots(Storage storage) {
        String[] roots;
        boolean hasPhone = storage.supportsPhoneStorage(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
        // The array has one slot, or two when phone storage exists; roots[0] may be null or empty,
        // and later callers skip empty entries.
        roots = new String[hasPhone ? 2 : 1];
        roots[0] = storage.getExternalStorageRootAbsPath(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
        mLog.d(TAG, "getStorageRoots: - %s", roots[0]);
        if (hasPhone) {
            roots[1] = storage.getPhoneStorageRootAbsPath(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
            mLog.d(TAG, "getStorageRoots: - %s", roots[1]);
        }
        return roots;
    }

    private void addRules(ArrayList<Rule> ruleList, boolean include, String[] rootFolders, String ruleDefs) {
        ruleList.clear();
        if (!TextUtils.isEmpty(ruleDefs)) {
            // Definitions are comma-separated; empty items, as produced by ",," or a trailing
            // comma, are skipped. Whitespace is not trimmed, so a space after a comma becomes part
            // of the mask.
            String[] defList = ruleDefs.split(",");
            if (defList.length>0) {
                for (String def : defList) {
                    if (!TextUtils.isEmpty(def)) {
                        // check for special prefix: all root folders (of different partitions)
                        if (def.startsWith("//")) {
                            // create a rule for each root folder
                            if (rootFolders != null && rootFolders.length > 0) {
                                // subfolders of root, e.g. "//voicerecorder/"
                                boolean restricted = def.endsWith("/.");
                                boolean failed;
                                try {
                                    if (restricted) {
                                        // The catch guards against substring running out of range,
                                        // for example with a very short definition.
                                        def = def.substring(2, def.length() - 1);
                                    } else {
                                        def = def.substring(2);
                                    }
                                    failed = false;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    failed = true;
                                }
                                if (!failed) {
                                    addDeviceSpecificRootRules(ruleList, include, rootFolders, restricted, def);
                                } else {
                                    mLog.d(TAG, " - could not add rule for: %s", def);
                                }
                            }
                        } else {
                            Rule rule;
                            // "*.txt" becomes the suffix ".txt"; the leading star is dropped and
                            // no other wildcard syntax is recognised. Any other definition is
                            // treated as a plain substring.
                            if (def.startsWith("*.")) {
                                if (include) {
                                    // extension rule include, e.g. "*.txt"
                                    rule = new IncludeExtensionRule(def.substring(1));
                                } else {
                                    // extension rule exclude, e.g. "*.txt"
                                    rule = new ExcludeExtensionRule(def.substring(1));
                                }
                            } else {
                                // rule definition is not an extension pattern
                                // assume contains rule
                                if (include) {
                                    // contains rule include
                                    rule = new IncludeContainsRule(def);
                                } else {
                                    // contains rule exclude
                                    rule = new ExcludeContainsRule(def);
                                }
                            }
                            ruleList.add(rule);
                            mLog.d(TAG, " - add rule: %s", rule);
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("SdCardPath")
    private String[] getDeviceSpecificRootFolders() {
        String[] storageRoots = getStorageRoots(mStorage);
        ArrayList<String> rootFolders = new ArrayList<String>();
        for (String rootFolderParentPath : ROOT_FOLDER_PARENTS) {
            File rootFolderParent = new File(rootFolderParentPath);
            if (rootFolderParent.exists() && rootFolderParent.isDirectory()) {
                File[] subDirectories = rootFolderParent.listFiles();
                if (subDirectories != null) {
                    for (File subDirectory : subDirectories) {
                        if (subDirectory.isDirectory()) {
                            addDeviceSpecificRootPathWithSlash(rootFolders, subDirectory.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // generic names
        // in case a link "/sdcard" is not available on this device, simply provide "/sdcard/"
        addDeviceSpecificRootPathWithSlash(rootFolders, "/sdcard/");
        // in case a link "/sdcard" is available (or was created), provide "/mnt/sdcard"
        addDeviceSpecificRootPathWithSlash(rootFolders, "/mnt/sdcard/");
        // add device specific paths
        for (String storageRoot : storageRoots) {
            addDeviceSpecificRootPathWithSlash(rootFolders, storageRoot);
            if (!TextUtils.isEmpty(storageRoot)) {
                if (storageRoot.startsWith("/mnt/")) {
                    // path starts with "/mnt/", create additional path without these four characters as well
                    addDeviceSpecificRootPathWithSlash(rootFolders, storageRoot.substring(4));
                } else {
                    if (storageRoot.startsWith("/")) {
                        // path starts with "/", create additional path with "/mnt" prefix
                        addDeviceSpecificRootPathWithSlash(rootFolders, "/mnt" + storageRoot);
                    } else {
                        // path does NOT start with "/"
                        mLog.d(TAG, "Storage root does not start with a slash!?!: %s", storageRoot);
                    }
                }
            }
        }
        if (rootFolders.size() > 0) {
            return rootFolders.toArray(new String[rootFolders.size()]);
        }
        return null;
    }

    /**
     * Adding the slash keeps a root such as "/sdcard/" from prefix-matching sibling folders like
     * "/sdcard2".
     */
    private void addDeviceSpecificRootPathWithSlash(ArrayList<String> rootFolders, String rootFolderPath) {
        if (!TextUtils.isEmpty(rootFolderPath)) {
            String rootFolderPathWithSlash = trailingSlash(rootFolderPath);
            if (!rootFolders.contains(rootFolderPathWithSlash)) {
                mLog.d(TAG, " - addDeviceSpecificRootPathWithSlash: %s", rootFolderPathWithSlash);
                rootFolders.add(rootFolderPathWithSlash);
            }
        }
    }

    private String trailingSlash(String path) {
        if (!path.endsWith("/")) path += "/";
        return path;
    }

    private void addDeviceSpecificRootRules(ArrayList<Rule> ruleList, boolean include, String[] rootFolders, boolean restricted, String subfolder) {
        for (String rootFolder : rootFolders) {
            addRootSubfolderRule(ruleList, include, rootFolder, restricted, subfolder);
        }
    }

    private void addRootSubfolderRule(ArrayList<Rule> ruleList, boolean include, String rootFolder, boolean restricted, String subfolder) {
        Rule rule;
        if (include) {
            if (restricted) {
                rule = new IncludeRestrictedRootRule(rootFolder + subfolder);
            } else {
                rule = new IncludeRootRule(rootFolder + subfolder);
            }
        } else {
            if (restricted) {
                rule = new ExcludeRestrictedRootRule(rootFolder + subfolder);
            } else {
                rule = new ExcludeRootRule(rootFolder + subfolder);
            }
        }
        // Relies on Rule.equals so that identical masks from overlapping roots are added only
        // once.
        if (!ruleList.contains(rule)) {
            ruleList.add(rule);
            mLog.d(TAG, " - add rule: %s", rule);
        }
    }

    /**
     * Checks if the current file was put on do not backup list.
     * 
     * @param path Absolute path on file
     * @param rootFolder Absolute path on root folder
     * @return true if the path is on do not backup list, false otherwise
     */
    public boolean isOnDoNotBackupList(String path, String rootFolder) {
        // retrieve path for own application
        String appStorageRootPath = mStorage.getApplicationStorageRootAbsPath(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);

        // retrieve entire root path as well
        File externalStorageRoot = mStorage.getExternalStorageRoot(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
        String externalStorageRootPath = externalStorageRoot  == null ? null : externalStorageRoot.getAbsolutePath();

        // check for application folder and entire root folder. Double check matching does not harm....
        if ((!TextUtils.isEmpty(appStorageRootPath) && path.startsWith(appStorageRootPath)) || (!TextUtils.isEmpty(externalStorageRootPath) && path.startsWith(externalStorageRootPath + rootFolder))) {
            return true;
        }

        if (mStorage.supportsPhoneStorage(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS)) {
            // retrieve path for phone storage from own application as well
            String phoneRootPath = mDataStorage.generateApplicationStoragePathOnExternalFromPhone(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);

            // retrieve entire root path of phone storage
            File phoneStorageRoot = mStorage.getPhoneStorageRoot(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS);
            String phoneStorageRootPath = phoneStorageRoot == null ? null : phoneStorageRoot.getAbsolutePath();

            // check for application folder on phone storage and entire root folder on phone. Double check matching does not harm....
            if ((!TextUtils.isEmpty(phoneRootPath) && path.startsWith(phoneRootPath)) || (!TextUtils.isEmpty(phoneStorageRootPath) && path.startsWith(phoneStorageRootPath + rootFolder))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Holds the per-content-type include and exclude lists. The active flags mirror whether each
     * list is non-empty, as set at prepare time.
     */
    private static class RuleListRefs {
        private final ArrayList<Rule> includeRules = new ArrayList<Rule>();
        private final ArrayList<Rule> excludeRules = new ArrayList<Rule>();
        private boolean includeActive = false;
        private boolean excludeActive = false;
    }

    private static class ExcludeRestrictedRootRule extends RestrictedRootRule {
        public ExcludeRestrictedRootRule(String mask) {
            super(mask, false);
        }
    }

    private static class ExcludeRootRule extends RootRule {
        public ExcludeRootRule(String mask) {
            super(mask, false);
        }
    }

    private static class ExcludeExtensionRule extends ExtensionRule {
        public ExcludeExtensionRule(String mask) {
            super(mask, false);
        }
    }

    private static class ExcludeContainsRule extends ContainsRule {
        public ExcludeContainsRule(String mask) {
            super(mask, false);
        }
    }

    private static class IncludeRestrictedRootRule extends RestrictedRootRule {
        public IncludeRestrictedRootRule(String mask) {
            super(mask, true);
        }
        @Override
        public boolean matches(String path) {
            return !super.matches(path);
        }
    }

    private static class IncludeRootRule extends RootRule {
        public IncludeRootRule(String mask) {
            super(mask, true);
        }
        @Override
        public boolean matches(String path) {
            return !super.matches(path);
        }
    }

    private static class IncludeExtensionRule extends ExtensionRule {
        public IncludeExtensionRule(String mask) {
            super(mask, true);
        }
        @Override
        public boolean matches(String path) {
            return !super.matches(path);
        }
    }

    private static class IncludeContainsRule extends ContainsRule {
        public IncludeContainsRule(String mask) {
            super(mask, true);
        }
        @Override
        public boolean matches(String path) {
            return !super.matches(path);
        }
    }

    private static abstract class RestrictedRootRule extends Rule {
        public RestrictedRootRule(String mask, boolean include) {
            super(mask, include, true, true, false);
        }
        @Override
        public boolean matches(String path)
        {
            // A restricted rule also requires the same number of slashes as its mask, so only
            // entries directly inside the folder match, not ones in deeper subfolders. For mask
            // "/sdcard/dcim/", "/sdcard/dcim/a.jpg" has 3 slashes and matches, while
            // "/sdcard/dcim/x/a.jpg" has 4 and does not.
            return TextUtils.isEmpty(path) || (path.startsWith(mask) && slashDepth == countSlashes(path));
        }
    }

    private static abstract class RootRule extends Rule {
        public RootRule(String mask, boolean include) {
            super(mask, include, true, false, false);
        }
        @Override
        public boolean matches(String path)
        {
            // Empty paths count as a match in every base rule; for include rules that inverts to
            // "no match", so an empty path is ignored whenever include rules exist.
            return TextUtils.isEmpty(path) || path.startsWith(mask);
        }
    }

    private static abstract class ExtensionRule extends Rule {
        public ExtensionRule(String mask, boolean include) {
            super(mask, include, false, false, true);
        }
        @Override
        public boolean matches(String path)
        {
            return TextUtils.isEmpty(path) || path.endsWith(mask);
        }
    }

    private static abstract class ContainsRule extends Rule {
        public ContainsRule(String mask, boolean include) {
            super(mask, include, false, false, false);
        }
        @Override
        public boolean matches(String path)
        {
            return TextUtils.isEmpty(path) || path.contains(mask);
        }
    }

    private static abstract class Rule {

        protected final String mask;
        protected final boolean include;
        protected final boolean anchoredAtStart;
        protected final boolean depthLimited;
        protected final boolean suffixMatch;
        protected final int slashDepth;

        @SuppressLint("DefaultLocale")
        public Rule(String mask, boolean include, boolean anchoredAtStart, boolean depthLimited, boolean suffixMatch) {
            // Masks are stored lowercased because match() compares against a lowercased path,
            // making every rule case-insensitive.
            this.mask = mask.toLowerCase();
            this.include = include;
            this.anchoredAtStart = anchoredAtStart;
            this.depthLimited = depthLimited;
            this.suffixMatch = suffixMatch;
            // The depth is counted on the mask before lowercasing, which gives the same count
            // because lowercasing does not change slashes.
            this.slashDepth = this.depthLimited ? countSlashes(mask) : 0;
        }

        /**
         * Checks if a path matches this rule.
         * @param path (to be checked)
         * @return true if there is a match; false otherwise
         */
        public abstract boolean matches(String path);

        /**
         * Equality is by value (kind flags plus lowercased mask), so addRootSubfolderRule can drop
         * duplicates produced when two root folders combine into the same mask. hashCode is not
         * overridden, so this only holds for list lookups, not hashed collections.
         */
        @Override
        public boolean equals(Object o) {
            boolean equals = super.equals(o);
            if (!equals && o instanceof Rule) {
                Rule rule = (Rule)o;
                equals = rule.include == this.include &&
                        rule.anchoredAtStart == this.anchoredAtStart &&
                        rule.depthLimited == this.depthLimited &&
                        rule.suffixMatch == this.suffixMatch &&
                        rule.mask.equals(this.mask);
            }
            return equals;
        }

        @Override
        public String toString() {
            return String.format("%s[mask=%s]", getClass().getSimpleName(), mask);
        }

        protected int countSlashes(String mask) {
            return mask.length() - mask.replace("/", "").length();
        }

    }

}
