/*
 * Shows the end-of-transfer summary screen. On create, it loads the subclass layout, wires the
 * controls, and builds a ContentSummaryAdapter on a background task. The adapter's list is the
 * transferred categories, filtered and merged with permission-denied categories, then sorted by a
 * resource-defined order. Restore progress and per-category restore status, the latter read from
 * shared preferences, are pushed into the adapter once it exists. The adapter calls back into this
 * class for icons, display names, deny messages and header updates.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.minonia.mct.ui.adapters.ContentSummaryAdapter;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.storage.factory.FileFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class AbstractTransferSummaryActivity extends ContentTransferBaseActivity implements
        View.OnClickListener {

    protected TextView mOverAllProgressTextView;

    protected Button mNextButton;

    private ExpandableListView mExpandableListView;

    /**
     * Category names in display order, loaded from a string-array resource. The comparator below
     * sorts by position in this list.
     */
    protected List<String> mSortOrderList;
    @Inject
    FileFactory mFileFactory;

    SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    SharedPreferences restorePrefs;

    /**
     * Assigned on the background task. Stays null until that task runs with a transfer available,
     * so methods touching it check for null first.
     */
    protected ContentSummaryAdapter adapter = null;

    /**
     * Sorts categories by their name's index in mSortOrderList. A null category or name is looked
     * up as "". A name missing from the list gets index -1 and so sorts before every listed name;
     * for example, with list [contacts, photos], "music" (-1) sorts ahead of "contacts" (0).
     */
    private class MCTItemCategorySortComparator implements Comparator {

        private int compareCategories(ItemCategory item1, ItemCategory item2) {
            String category1 = "";
            String category2 = "";
            if (item1 != null) {
                category1 = item1.getName();
            }
            if (item2 != null) {
                category2 = item2.getName();
            }
            if (category1 == null) {
                category1 = "";
            }
            if (category2 == null) {
                category2 = "";
            }
            // With no order list, all categories compare equal, so the stable sort keeps their
            // incoming order.
            if (mSortOrderList == null) {
                return 0;
            }
            return mSortOrderList.indexOf(category1) - mSortOrderList.indexOf(category2);
        }

        @Override
        public int compare(Object itemCategory1, Object itemCategory2) {
            return compareCategories((ItemCategory) itemCategory1, (ItemCategory) itemCategory2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(getContentViewId());
            setControls();

            mSortOrderList = Arrays.asList(getResources().getStringArray(R.array.mct_transfer_classes_ordered_list));

            // set autoHandler
            if (getResources().getBoolean(R.bool.mct_skip_select_wifi_frag)) {
                // When the Wi-Fi selection step is skipped, the mobile-data auto-connection
                // handler is set up with a delayed start.
                final boolean delayedStart = true;
                setAutoConnectionHandlerMobileData(mAutoConnectionHandler, delayedStart, false);
            }
        } catch (Exception e) {
            // Do nothing.
        }
    }

    protected void setControls() {
        try {
            mOverAllProgressTextView = (TextView) findViewById(R.id.overAllProgressText);

            ProgressBar progress = (ProgressBar) findViewById(R.id.overAllProgress);
            // The overall bar is filled to its maximum, since this screen is only shown after the
            // transfer.
            progress.setProgress(progress.getMax());
            mExpandableListView = (ExpandableListView) findViewById(R.id.expandlist_view);
            changeIndicatorBounds(mExpandableListView);
            mNextButton = (Button) findViewById(R.id.next_btn);

            mNextButton.setOnClickListener(this);

            // Loaded here so the comparator sees the order before the background task starts.
            // onCreate loads the same resource again afterwards.
            mSortOrderList = Arrays.asList(getResources().getStringArray(R.array.mct_transfer_classes_ordered_list));

            AsyncTask<Void, Void, ContentSummaryAdapter> asyncAdapterTask = new AsyncTask<Void, Void, ContentSummaryAdapter>(
                    mLog) {
                @Override
                protected ContentSummaryAdapter doInBackground(final Void... meaninglessParamsUnsupportedByLibrary) {
                    return computeAdapter(meaninglessParamsUnsupportedByLibrary);
                }

                @Override
                protected void onPostExecute(ContentSummaryAdapter result) {
                    updateListAdapter(result);
                }

                protected ContentSummaryAdapter computeAdapter(final Void... meaninglessParamsUnsupportedByLibrary) {
                    if (mMobileContentTransfer != null) {
                        List<ItemCategory> itmCategories = mMobileContentTransferUtils.getItemCategories(mMobileContentTransfer
                                .getTransferredCategories());
                        Map<String, ItemCategory> itmCategoriesMap = new HashMap<String, ItemCategory>();
                        for (ItemCategory item : itmCategories) {
                            // For the client whose label matches the globe client string,
                            // categories the transfer utilities mark as ignored are dropped as
                            // well.
                            if (getString(R.string.client).equalsIgnoreCase(getString(R.string.mct_globe_client))
                                    && mMobileContentTransferUtils.isIgnoreCategory(item.getName())) {
                                continue;
                            }

                            if (isIgnoreCategory(item)) {
                                continue;
                            }
                            // Keyed by name, so a later category with the same name replaces an
                            // earlier one.
                            itmCategoriesMap.put(item.getName(), item);
                            logSettingsDataCollection(item.getName());
                        }
                        // The list from the utilities is reused: it is emptied, then refilled with
                        // permission-denied categories followed by the kept categories in map
                        // order, and finally sorted.
                        itmCategories.clear();
                        itmCategories.addAll(mPermissionHelper.getDenyDataClassesList());
                        itmCategories.addAll(itmCategoriesMap.values());
                        Collections.sort(itmCategories, new MCTItemCategorySortComparator());

                        adapter = getContentSummaryAdapter(itmCategories,
                                mMobileContentTransfer.getFailedItems());

                        if (mSourceInfo != null
                                && mSourceInfo.getOs().equalsIgnoreCase(SourceInfo.Os.ios.toString())
                                && getResources()
                                        .getBoolean(R.bool.isShowMusicSubscriptionMessage)) {
                            adapter.setMusicSubscriptionAvailable(mSourceInfo
                                    .isMusicSubscriptionAvailable());
                        }
                        if (getResources().getBoolean(R.bool.isCustomSummaryPage)) {
                            adapter.setWhiteLableSettings(getSuccessfulSettings());
                        }
                    }
                    // When no transfer is available, this returns whatever adapter was already
                    // set, possibly null, and that is what gets bound to the list.
                    return adapter;
                }

                protected void updateListAdapter(ContentSummaryAdapter contentSummaryAdapter) {
                    mExpandableListView.setAdapter(contentSummaryAdapter);
                }
            };
            asyncAdapterTask.execute();

            updateTransferDataCollection();
        } catch (Exception e) {
            e.printStackTrace();
            // Do nothing.
        }
    }

    public String getSuccessfulSettings() {
        // Builds one display name per line from the white-label transferred categories. If
        // anything throws, the lines gathered so far are returned.
        StringBuffer sBuffer = new StringBuffer();
        try {
            List<ItemCategory> itemCateList = mMobileContentTransfer.getTransferredCategoriesWL();

            for (int i = 0; i < itemCateList.size(); i++) {
                sBuffer.append(getCategoryName(itemCateList.get(i).getName(), false)
                        + "\n");
            }
            return sBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sBuffer.toString();
    }

    public boolean isIgnoreCategory(final ItemCategory item) {
        // Since && binds tighter than ||, "wifi" and "wallpapers" are always ignored, while
        // "settings.sync" is ignored only when it has zero error files.
        return item.getName().equalsIgnoreCase("wifi")
                || item.getName().equalsIgnoreCase("wallpapers") ||
                item.getName().equalsIgnoreCase("settings.sync") && item.getErrorFiles() == 0;

    }

    @SuppressLint("NewApi")
    private void changeIndicatorBounds(ExpandableListView expandableListView) {
        Display d = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        d.getMetrics(outMetrics);
        // Places the expand indicator in a 64 dp strip at the right edge. For example, density 2.0
        // and width 1080 px give bounds 952 to 1080. Relative bounds are used from JELLY_BEAN_MR2
        // on.
        float indicatorWidth = 64 * outMetrics.density;
        int displayWidth = d.getWidth();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            expandableListView.setIndicatorBounds(displayWidth - (int) indicatorWidth, displayWidth);
        } else {
            expandableListView.setIndicatorBoundsRelative(displayWidth - (int) indicatorWidth, displayWidth);
        }
    }

    protected void adjustSummaryCapture() {

        ImageView completeImage = (ImageView) findViewById(R.id.completeImage);
        // Starts with the success check mark. The alert image and "completed with errors" text
        // replace it only when the adjust flag is off and failures occurred.
        completeImage.setImageResource(R.drawable.checkmark_green_success);
        if (!getResources().getBoolean(R.bool.mct_adjust_summary_capture)) {
            if (wereTransferFailures()) {
                completeImage.setImageResource(R.drawable.alert);
                mOverAllProgressTextView.setText(R.string.mct_client_client_transferring_data_completed_with_errors);
            }
        }

    }

    private ContentSummaryAdapter getContentSummaryAdapter(List<ItemCategory> list,
            Map<String, List<Item>> failedItems) {
        return new ContentSummaryAdapter(this, list, failedItems, new ContentSummaryAdapter.Callback() {
            public int getTransferringIcon(String name) {
                // Messaging, contacts, call logs and cloud content show the in-progress icon while
                // transferring. All other categories show the warning icon.
                if (name.equals("messages.sync")
                        || name.equals("contacts.sync")
                        || name.equals("calllogs.sync")
                        || isCloudContent(name))
                    return R.drawable.progress_smaller_icon;
                else {
                    return getErrorIcon();
                }
            }

            public int getCompleteIcon() {
                return R.drawable.complete_check;
            }

            public int getErrorIcon() {
                return R.drawable.incomplete_warning;
            }

            public String getDenyMessage(String category) {
                // Joins the add-on text, naming the application label, with the category's display
                // name and the per-category deny text.
                return getResources().getString(R.string.permissions_deny_access_denied_data_class_addon, getString(R.string.application_label)) + " "
                        + getCategoryName(category, false)
                        + getResources().getString(R.string.permissions_deny_access_denied_data_class, getCategoryName(category, false));
            }

            @Override
            public int getCatIcon(String name, boolean transferring) {
                if (transferring)
                    return getInProgressCategoryIcon(name);
                return getCategoryIcon(name);
            }

            @Override
            public String getDisplayName(String name) {
                return getCategoryName(name, false);
            }

            @Override
            public void updateHeader(boolean transferring) {

                updateScreenHeader(transferring);

            }

        },
        mFileFactory, getResources()
                .getBoolean(R.bool.mct_standalone), mPermissionHelper.getDenyDataClasses());
    }

    protected void updateRestoreProgress(int fileInSuccess, int totalFiles, String catName) {
        // No-op until the background task has built the adapter.
        if (adapter != null) {
            adapter.setRestoreProgress(fileInSuccess, totalFiles, catName);
            adapter.notifyDataSetChanged();
        }
    }

    protected void registerRestoreStatusListeners() {
        restorePrefs = getSharedPreferences("RESTORE_PREF_CATEGORY_STATUS", MODE_PRIVATE);
        // The listener is kept in a field so it stays reachable, because SharedPreferences holds
        // registered listeners only weakly.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // A key that was removed reads as "NA".
                String value = prefs.getString(key, "NA");

                if (adapter != null) {
                    adapter.setCategoryRestoreStatus(key, value);
                    adapter.notifyDataSetChanged();
                }

            }

        };

        restorePrefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    protected void updateScreenHeader(boolean transferring) {
        // Without header customisation, the title is always the plain summary title. With it, a
        // non-transferring state shows "restoring data", and a transferring state picks stopped or
        // complete based on the activity tag.
        int titleID = R.string.mct_title_summary;
        if (getResources().getBoolean(R.bool.mct_customize_summary_header)) {
            if (transferring) {
                if (getTag().toString().equalsIgnoreCase("MCT_TransferSummaryStopped")) {
                    titleID = R.string.mct_title_stopped_summary;
                } else {
                    titleID = R.string.mct_client_server_complete_message;
                }
            } else {
                titleID = R.string.mct_summary_title_restoring_data;
            }
            mLog.d(TAG, "updateScreenHeader:" + getResources().getString(titleID));
        }

        setActionBarTitle(titleID);
        hideBackNavigationButton();

        setActionbarSeparatorHidden(false);
    }

    private boolean isShowiMessageReminder = false;

    protected void showiMessagesReminder() {
        // Shown at most once per activity instance, and only in iOS OTG mode with the reminder
        // flag enabled.
        if (isIosOTGModeActive() && getResources().getBoolean(R.bool.mct_is_show_imessage_reminder) && !isShowiMessageReminder) {
            final DialogDetails screenDetails = new DialogDetails(AbstractTransferSummaryActivity.this, DialogDetails.MessageType.ERROR, getResources().getString(R.string.mct_imessage_reminder_title),
                    getResources().getString(R.string.mct_imessage_reminder_message), getResources().getString(R.string.mct_imessage_reminder_gotit), null);
            screenDetails.setPositiveButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            mDialogFactory.createGenericAlertDialog(screenDetails).show();
            isShowiMessageReminder = true;

        }
    }

    protected abstract int getContentViewId();

    @Override
    public void onBackPressed() {
        // Do nothing.
    }
}
