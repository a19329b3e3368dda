/*
 * Base screen for the receiving side of a content transfer: it shows the overall and per-category
 * progress, an ETA, the estimated free space and a stop button, and optionally a bottom sheet of
 * app recommendations. The inherited transfer code calls updateProgress with the whole category
 * set. That method sorts and filters the categories, records pending ones, then on the UI thread
 * refreshes the list, bar and ETA and broadcasts a progress event. When the content reports
 * complete, it leaves for the summary or app-shortcut screen. If recommendations were shown,
 * leaving waits until showSummaryScreen sees the transfer complete and a yes or no choice.
 * Subclasses supply titles, dialogs, progress strings and the target screens.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.custom.CandyStripeProgressBar;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.p2p.adapters.ApplicationRecomendationAdapter;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.ContentProgressAdapter;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.factory.FileFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractTargetTransferInProgressActivity extends AbstractTransferInProgressActivity {

    protected static final String TAG = AbstractTargetTransferInProgressActivity.class.getSimpleName();
    protected TextView mProgressEtaTextView;
    protected CandyStripeProgressBar mOverAllProgressBar;
    protected View mCompleteView;
    protected View mProgressView;
    protected TextView mEstimatedSpaceRemainingTextView;
    protected TextView mInstructionTextView;
    protected Button mStopButton;
    protected ImageView mMoreInfoImageView;
    @Inject
    protected DialogFactory mDialogFactory;
    @Inject
    FileFactory mFileFactory;
    protected ContentProgressAdapter mAdapter;
    /**
     * Latest byte counts stored by updateProgress; reCalculateETA uses their difference as the
     * data still to move.
     */
    protected long bytesTransferred;
    protected long totalSizeInBytes;
    protected long transferStartTime;
    protected long transferStopTime;
    /**
     * Category names in display order, loaded in onCreate; ItemCategorySortComparator ranks
     * categories by their index here.
     */
    protected List<String> mSortOrderList;
    /**
     * mRecommended or mNotRecommended must be true, together with mIsTransferComplete, before
     * showSummaryScreen leaves the screen.
     */
    protected boolean mRecommended = false;
    protected boolean mNotRecommended = false;
    protected TextView mProgressMessageTextView;
    protected String mRemainingText;
    @Inject
    ApiConfigManager mApiConfigManager;
    protected Dialog mAppInfo;
    protected LinearLayout buttonLayout;
    protected BottomSheetBehavior mappRecommendationLayout;
    private ListView mGridView;
    private RelativeLayout appRecommendationsSelector;
    private BottomSheetDialog dialog;
    private ImageView accordionOnImageView;
    /**
     * Stored under RECOMMEND_STATUS: 1 after the user picked at least one app, -1 after none or
     * after initSharedPreferences.
     */
    public static final String RECOMMEND_STATUS = "recommend_status";
    public static final int RECOMMEND_STATUS_UNKNOWN = 0;
    public static final int RECOMMEND_STATUS_POSITIVE = 1;
    public static final int RECOMMEND_STATUS_NEGATIVE = -1;
    public static final String SHARED_PREF_KEY_APP_DOWNLOAD_BUNDLE = "download_app_bundle";
    public static final String SHARED_PREF_KEY_APP_DOWNLOAD_NAME = "download_app_name";
    public static final String SHARED_PREF_KEY_APP_DOWNLOAD_STOP = "download_app_stop";
    public static final String SHARED_PREF_KEY_FEEDBACK_COMPLETED = "feedback_completed";
    public static final String SHARED_PREF_KEY_RECOMMENDATION_COMPLETED = "recommendation_completed";
    private ApplicationRecomendationAdapter mApplicationRecomendationAdapter;
    /**
     * Set once navigation away has started, so updateProgress and showSummaryScreen do not both
     * navigate.
     */
    private boolean mIsSummaryScreenStarted = false;
    private boolean mIsTransferComplete = false;
    public boolean isAppShortcutsSelected = false;
    protected long contentTransferStartTime = 0;
    private boolean mTransferStopped = false;
    /**
     * Rebuilt on every updateProgress call; null until the first one arrives.
     */
    protected List<String> pendingItems;
    /**
     * Once set by isShowAppRecommendation, nothing here clears it, so completion is routed through
     * showSummaryScreen from then on.
     */
    public boolean mShowRecommendation = false;
    protected boolean isResumeTransfer = false;
    /**
     * Static, so the value is shared by every instance; when false, updateProgress stops pushing
     * new categories into the list adapter.
     */
    public static boolean isResumeListRefresh = true;
    /**
     * Parallel lists of the checked apps' identifiers and names, kept in click order and stored as
     * comma-joined preferences.
     */
    protected ArrayList<String> mCheckedAppOrderList = new ArrayList<>();
    protected ArrayList<String> mCheckedAppNameList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be loaded before the first updateProgress call, because the sort comparator reads
        // it.
        mSortOrderList = Arrays.asList(getResources().getStringArray(R.array.mct_transfer_classes_ordered_list));
        useInitialETAasBase = getResources().getBoolean(R.bool.mct_use_initial_eta_as_base);
        if (!bIosTransfer) {
            // 1000 is the threshold updateProgress treats as unset, so the first progress update
            // replaces it with an estimate from the wire statistics.
            initial_ETA = 1000;
        } else {
            mLog.d(TAG, "OTG initial_ETA:" + initial_ETA);
            // For iOS transfers the inherited initial_ETA is kept and always used as the ETA base.
            useInitialETAasBase = true;
        }
    }

    @Override
    protected void setControls() {
        setAdapter();
        // Writes status -1 and clears the completed flag, so isShowAppRecommendation decides from
        // the stop flag and the show-once setting.
        initSharedPreferences();
        mPreferencesEndPoint.saveBooleanPreference(SHARED_PREF_KEY_RECOMMENDATION_COMPLETED, false);
        mProgressMessageTextView = findViewById(R.id.overAllProgressText);
        mProgressEtaTextView = findViewById(R.id.etaText);
        mCompleteView = findViewById(R.id.completeImage);
        // Stays hidden until toggleTransferring(false) runs on completion.
        mCompleteView.setVisibility(View.INVISIBLE);

        mProgressView = findViewById(R.id.progressSpinning);
        mOverAllProgressBar = findViewById(R.id.overAllProgress);

        mEstimatedSpaceRemainingTextView = findViewById(R.id.estimatedSpaceRemaining);
        mInstructionTextView = findViewById(R.id.keepOpenInstructions);
        if(bIosTransfer || isOTGModeActive()) {
            mInstructionTextView.setText(getString(R.string.mct_client_client_transferring_keep_open_otg));
        } else {
            mInstructionTextView.setText(getString(R.string.mct_client_client_transferring_keep_open));
        }

        ListView categoriesList = findViewById(R.id.items);

        buttonLayout = findViewById(R.id.buttonLayout);
        mStopButton = findViewById(R.id.overAllProgressStop);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancellationConfirmationDialog();
            }
        });
        // showAppRecommendations sets the stop button visible, and the next two lines hide it
        // again, so with this feature on neither the button nor its layout shows.
        if (getResources().getBoolean(R.bool.app_recommendation_feature)) {
            showAppRecommendations();
            mStopButton.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
        } else {
            appRecommendationsSelector = findViewById(R.id.appRecommendationsSelector);
            appRecommendationsSelector.setVisibility(View.GONE);
            if (getResources().getBoolean(R.bool.is_show_stop_button_in_actionbar)) {
                mStopButton.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
            } else {
                buttonLayout.setVisibility(View.VISIBLE);
                mStopButton.setVisibility(View.VISIBLE);
            }
        }

        mMoreInfoImageView = findViewById(R.id.infoIcon);
        mMoreInfoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreInfoDialog();
            }
        });

        // The adapter made by setAdapter above starts with no categories; updateProgress fills it.
        categoriesList.setAdapter(mAdapter);
    }

    protected abstract void setActionBarTitle(boolean isTransferring);

    public void showAppRecommendations() {
        // Inflated without a parent because it becomes the bottom sheet's content, not part of
        // this activity's layout.
        View root = getLayoutInflater().inflate(R.layout.content_transfer_recommendation, null);
        TextView tv1 = root.findViewById(R.id.recommendation_message1);
        if (tv1 != null) {
            tv1.setText(getString(R.string.mct_recommendation_message1, getString(R.string.application_label)));
        }
        mGridView = root.findViewById(R.id.appRecommendationListView);
        mApplicationRecomendationAdapter = new ApplicationRecomendationAdapter(this, mLog, mApiConfigManager);
        if (mGridView != null) {
            mGridView.setAdapter(mApplicationRecomendationAdapter);
            mGridView.setFocusable(true);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckBox checkBox = view.findViewById(R.id.checkbox);
                    // The whole row is the click target, so the checkbox is toggled here by hand
                    // and its new state decides between add and remove.
                    checkBox.setChecked(!checkBox.isChecked());
                    boolean isChecked = checkBox.isChecked();
                    // The position indexes the adapter's filtered lists, so the identifier and
                    // name come from the same row.
                    String app = mApplicationRecomendationAdapter.getFilteredApp().get(position);
                    String appName = mApplicationRecomendationAdapter.getFilteredNames().get(position);
                    if (isChecked) {
                        mCheckedAppOrderList.add(app);
                        mCheckedAppNameList.add(appName);
                    } else {
                        // remove(Object) drops the first equal entry, so each list stays in click
                        // order without the unchecked app.
                        mCheckedAppOrderList.remove(app);
                        mCheckedAppNameList.remove(appName);
                    }

                    String checkAppOredrList = mCheckedAppOrderList.toString();
                    // toString yields "[a, b]"; removing whitespace and brackets stores "a,b", and
                    // an empty list stores an empty string. Spaces inside an entry are stripped
                    // too, so "My App" becomes "MyApp".
                    checkAppOredrList = checkAppOredrList.replaceAll("[\\s\\[\\]]", "");
                    mPreferencesEndPoint.saveStringPreference(SHARED_PREF_KEY_APP_DOWNLOAD_BUNDLE, checkAppOredrList);
                    String checkAppNamedList = mCheckedAppNameList.toString();
                    checkAppNamedList = checkAppNamedList.replaceAll("[\\s\\[\\]]", "");
                    mPreferencesEndPoint.saveStringPreference(SHARED_PREF_KEY_APP_DOWNLOAD_NAME, checkAppNamedList);
                    // Status is rewritten after every click, so the stored value always matches
                    // the current selection.
                    updateAppRecommendationStatus();
                    mLog.d(getTag().toString(), "onItemClick@@= " + checkAppOredrList + "Names= " + checkAppNamedList);
                }
            });
            mGridView.invalidate();
        }
        accordionOnImageView = root.findViewById(R.id.accordionOnImageView);
        accordionOnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        mStopButton.setVisibility(View.VISIBLE);
        // Must run after the adapter is created above, because the check needs at least one
        // filtered app.
        if (!isShowAppRecommendation()) {
            appRecommendationsSelector = findViewById(R.id.appRecommendationsSelector);
            appRecommendationsSelector.setVisibility(View.GONE);
        } else {
            appRecommendationsSelector = findViewById(R.id.appRecommendationsSelector);
            appRecommendationsSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            });
            // The dialog exists only on this path, which is why the other handlers check it for
            // null.
            dialog = new BottomSheetDialog(this);
            dialog.setContentView(root);
            // Any dismissal, including the collapse icon above, counts as declining and may lead
            // on to the summary.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    noThanksSelected();
                }
            });
            dialog.show();
        }
    }

    /**
     * Destroy the attached dialogs should the activity require to be
     * stopped.
     */
    @Override
    protected void onDestroy() {
        // Cleared so the click handlers' null checks skip the dismissed dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    private void noThanksSelected() {
        if (mPreferencesEndPoint != null) {
            // Before the transfer completes this only records the choice; showSummaryScreen
            // navigates only once mIsTransferComplete is set.
            mNotRecommended = true;
            isResumeListRefresh = true;
            mLog.d(getTag().toString(), "onClickNO@@" + mNotRecommended);
            updateAppRecommendationStatus();
            showSummaryScreen();
        }
    }

    private void updateAppRecommendationStatus() {

        mPreferencesEndPoint.getIntPreference(RECOMMEND_STATUS, RECOMMEND_STATUS_UNKNOWN);
        int newStatus = RECOMMEND_STATUS_NEGATIVE;
        // An empty selection maps to -1 and any checked app to 1; for example, checking "A" then
        // "B" stores status 1 and reports "A,B" as the selected apps.
        if (mCheckedAppNameList != null && mCheckedAppNameList.size() == 0) {
            newStatus = RECOMMEND_STATUS_NEGATIVE;
        } else {
            newStatus = RECOMMEND_STATUS_POSITIVE;
        }
        if (newStatus == RECOMMEND_STATUS_UNKNOWN || newStatus == RECOMMEND_STATUS_NEGATIVE) {
            mPreferencesEndPoint.saveIntPreference(RECOMMEND_STATUS, RECOMMEND_STATUS_NEGATIVE);
            // A refusal marks the recommendation completed, so with the show-once setting it is
            // not offered again.
            mPreferencesEndPoint.saveBooleanPreference(SHARED_PREF_KEY_RECOMMENDATION_COMPLETED, true);
            setAdditionalValues("appRecommendation", getResources().getString(R.string.mct_recommendation_button_nothanks));
        } else if (newStatus == RECOMMEND_STATUS_POSITIVE) {
            mPreferencesEndPoint.saveIntPreference(RECOMMEND_STATUS, RECOMMEND_STATUS_POSITIVE);
            // A positive choice leaves the completed flag false, so the first check in
            // isShowAppRecommendation passes on later runs.
            mPreferencesEndPoint.saveBooleanPreference(SHARED_PREF_KEY_RECOMMENDATION_COMPLETED, false);
            String selectedApplication = StringUtils.join(mCheckedAppNameList, ',');
            setAdditionalValues("selectedapp", selectedApplication);
            setAdditionalValues("appRecommendation", getResources().getString(R.string.mct_recommendation_button_yes));
        }
    }

    /**
     * Records a "no thanks" value only when the user has made no choice yet and the feature is on;
     * it does not navigate.
     */
    protected void nothingSelected() {
        mLog.d(getTag().toString(), "nothingSelected @@" + mNotRecommended + " : " + mRecommended);
        if (getResources().getBoolean(R.bool.app_recommendation_feature)) {
            if (!mRecommended) {
                if (!mNotRecommended) {
                    mNotRecommended = true;
                    setAdditionalValues("appRecommendation", getResources().getString(R.string.mct_recommendation_button_nothanks));
                }
            }
        }
    }

    protected void createOverlayDialog() {
        String recommendations = getString(R.string.mct_recommendation_overlay_message);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.overlay_dialog, null);
        mAppInfo = new Dialog(this);
        mAppInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent background, so only the inflated overlay view is visible.
        mAppInfo.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mAppInfo.setContentView(view);
        TextView display = mAppInfo.findViewById(R.id.dialogView);
        display.setText(recommendations);
        mAppInfo.show();
        // The Handler binds to the calling thread's looper, so the dismiss runs on the same thread
        // that showed the dialog.
        Handler handler = new Handler();
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // The activity may be gone when the delayed dismiss fires, so a failure is only
                // logged.
                try {
                    if (mAppInfo.isShowing()) {
                        mAppInfo.dismiss();
                    }
                } catch (Exception e) {
                    mLog.d(getTag().toString(), "Exception while dismissing the overlayDialog : " +
                            e.getMessage());
                }
            }
        };
        // Whether dismissed by the timer or by the user, the overlay counts as a positive choice
        // and moves on toward the summary.
        mAppInfo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mLog.d(getTag().toString(), "onDismiss@@");
                mRecommended = true;
                showSummaryScreen();
            }
        });
        // Dismisses the overlay automatically after 3000 ms.
        handler.postDelayed(mRunnable, 3 * 1000);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        toggleTransferring(true);
        // Called for its effect on mShowRecommendation and the stop flag; the returned value is
        // not read here.
        isShowAppRecommendation();
    }

    /**
     * Sets mShowRecommendation only when the feature is on, the recommendation is not completed or
     * may repeat, the adapter has apps, and the status is unknown, the last transfer was stopped,
     * or repeats are allowed. For example, with show-once on, completed false, two apps, status -1
     * and stop flag true, it shows and clears the stop flag; with the stop flag false it returns
     * the earlier value.
     */
    protected boolean isShowAppRecommendation() {
        int lastRecommendationStatus = mPreferencesEndPoint
                .getIntPreference(RECOMMEND_STATUS,RECOMMEND_STATUS_UNKNOWN);
        boolean isTransferStopped  = mPreferencesEndPoint
                .getBooleanPreference(SHARED_PREF_KEY_APP_DOWNLOAD_STOP);
        boolean isRecommendationCompleted = mPreferencesEndPoint.getBooleanPreference(SHARED_PREF_KEY_RECOMMENDATION_COMPLETED);
        boolean isAppRecommendation = getResources().getBoolean(R.bool.app_recommendation_feature);
        boolean isShowRecommendationFirstTimeOnly = getResources().getBoolean(R.bool.mct_show_recommendation_only_once);
        if (isAppRecommendation) {
            if (!isRecommendationCompleted || !isShowRecommendationFirstTimeOnly) {
                if (mApplicationRecomendationAdapter != null && mApplicationRecomendationAdapter.getFilteredApp().size() > 0) {
                    if (lastRecommendationStatus == RECOMMEND_STATUS_UNKNOWN || isTransferStopped || !isShowRecommendationFirstTimeOnly) {
                        // reset the stop flag for this recommendation call
                        mPreferencesEndPoint.saveBooleanPreference(SHARED_PREF_KEY_APP_DOWNLOAD_STOP, false);
                        mShowRecommendation = true;
                        isResumeListRefresh = true;
                    }
                }
            }
        }
        return mShowRecommendation;
    }

    @Override
    public void onBackPressed() {
        // Disable default back button while transfer in progress
    }

    @Override
    protected void leftActionBarTextButtonClicked(View button) {
        showCancellationConfirmationDialog();
    }

    protected abstract void showCancellationConfirmationDialog();

    protected abstract void showMoreInfoDialog();

    protected void cancel(final int resultCode) {
        // Disabled first so a second tap cannot start another cancel while this one runs.
        mStopButton.setEnabled(false);

        //notify listener
        if(isOTGModeActive()){
            // In OTG mode the OTG session is told about the cancel before the transfer stops.
            OTGManager.getInstance(getApplicationContext(), mLog, null).signalTransferCancelled();
        }

        long now = System.currentTimeMillis();
        long duration = (now - contentTransferStartTime) / 1000;
        mLog.d(TAG, "Transfer CANCEL, total_transfer_time=%d(sec)", duration);

        stopTransfer();
        mTransferStopped = true;
        // Only result code 205 persists the stop flag, which lets isShowAppRecommendation offer
        // recommendations again on the next transfer.
        if (resultCode == 205) {
            mPreferencesEndPoint.saveBooleanPreference(SHARED_PREF_KEY_APP_DOWNLOAD_STOP, mTransferStopped);
        }
        // Broadcast, navigation and finish run on the UI thread in that order, so the abort event
        // goes out before the screen closes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MctUpdateBroadcast.broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_TRANSFER_ABORTED);
                navigateToSummaryStoppedScreen(resultCode);
                finish();
            }
        });
    }

    protected abstract void navigateToSummaryStoppedScreen(int resultCode);

    private void toggleTransferring(boolean transferring) {
        // true shows the spinner, hides the completion mark and enables stop; false does the
        // reverse.
        mCompleteView.setVisibility(transferring ? View.INVISIBLE : View.VISIBLE);
        mProgressView.setVisibility(transferring ? View.VISIBLE : View.INVISIBLE);
        mStopButton.setEnabled(transferring);

        setActionBarTitle(transferring);
    }

    private void setAdapter() {
        // Starts with an empty category array; the callback supplies the icons and display names
        // for each category id.
        mAdapter = new ContentProgressAdapter(new ItemCategory[]{}, this, new ContentProgressAdapter.Callback() {
            @Override
            public int getTransferringIcon() {
                return R.drawable.progress_smaller_icon;
            }

            @Override
            public int getCompleteIcon() {
                return R.drawable.complete_check;
            }

            @Override
            public int getInProgressIcon(String categoryId) {
                return getInProgressCategoryIcon(categoryId);
            }

            @Override
            public int getErrorIcon() {
                return R.drawable.incomplete_warning;
            }

            @Override
            public int getIcon(String categoryId) {
                return getCategoryIcon(categoryId);
            }

            @Override
            public String getDisplayName(String categoryId) {
                String categoryName = getCategoryName(categoryId, false);
                if(!bIosTransfer) {
                    if("contacts.sync".equals(categoryId)) {
                    }
                }
                return categoryName;
            }
        });
    }

    private class ItemCategorySortComparator implements Comparator {

        @Override
        public int compare(Object itemCat1, Object itemCat2) {
            return compareCategories((ItemCategory) itemCat1, (ItemCategory) itemCat2);
        }

        public int compareCategories(ItemCategory itemCat1, ItemCategory itemCat2) {
            // indexOf returns -1 for names not in the configured list, so those sort ahead of
            // every listed category. With the list [contacts.sync, photos.sync], comparing
            // photos.sync to an unknown name gives 1 - (-1) = 2, so the unknown one comes first.
            int category1index = mSortOrderList.indexOf(itemCat1.getName());
            int category2index = mSortOrderList.indexOf(itemCat2.getName());

            return category1index - category2index;
        }

    }

    protected abstract int[] getStringsProgress();

    @Override
    protected void updateProgress(final AllTransferableCategories wholeContent, final long estimatedTime, final TransferableCategory progress, final long bytesTransferred, final long totalBytes) {
        // This part runs on the calling thread; only the view updates are posted to the UI thread
        // below.
        List<ItemCategory> progressList = mMobileContentTransferUtils.getItemCategories(wholeContent);

        /*
         * Sort the list according to the configured order
         */
        Collections.sort(progressList, new ItemCategorySortComparator());

        if (wholeContent != null) {
            if (wholeContent.isAppShortcutSelected()) {
                isAppShortcutsSelected = true;
            }
        }
        // The settings category is dropped from the list when the configured client string matches
        // the client resource, ignoring case.
        if (getString(R.string.client).equalsIgnoreCase(getString(R.string.mct_globe_client))) {
            for (int index = 0; index < progressList.size(); index++) {
                if (progressList.get(index).getName().equalsIgnoreCase("settings.sync")) {
                    progressList.remove(index);
                }
            }
        }
        pendingItems = new ArrayList<>();
        for (int i = 0; i < progressList.size(); i++) {
            ItemCategory listElement = progressList.get(i);
            // A category counts as pending only when both its file count and its byte count are
            // short of their totals; the non-transferable contacts category is never listed.
            if ((listElement.getCompletedFiles() < listElement.getTotalFiles()) && (listElement.getCompletedBytes() < listElement.getTotalBytes())) {
                // To exclude Family/Friends
                if (!listElement.getName().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                    pendingItems.add(getCategoryName(listElement.getName(), true));
                }
            }
            if (progressList.get(i).getName().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                progressList.remove(i);
                // Stepping back after the removal keeps the loop from skipping the element that
                // moved into this slot.
                i--;
            }
        }

        // Stored before posting so reCalculateETA sees the same totals this update uses.
        setTotalSizeInBytes(totalBytes);
        setBytesTransferred(bytesTransferred);

        // An array snapshot is handed to the UI runnable, so it does not depend on the list it was
        // built from.
        final ItemCategory[] categories = progressList.toArray(new ItemCategory[progressList.size()]);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isResumeListRefresh) {
                    mAdapter.setProgress(categories);
                }

                if (bIosTransfer) {
                    mEstimatedSpaceRemainingTextView.setVisibility(View.GONE);
                } else if (getResources().getBoolean(R.bool.mct_display_estimated_storage_remaining)) {
                    // Shows free space minus the bytes not yet received.
                    showEstimatedSpaceRemaining(totalBytes - bytesTransferred);
                }

                if (!wholeContent.isComplete()) {
                    if (bytesTransferred >= 0 && totalBytes > 0) {
                        int max;
                        int count;

                        // The progress bar takes ints, so totals above Integer.MAX_VALUE are
                        // scaled to KiB; for example 3221225472 bytes becomes a max of 3145728.
                        if (totalBytes > Integer.MAX_VALUE) {
                            max = (int) (totalBytes / 1024);
                            count = (int) (bytesTransferred / 1024);
                        } else {
                            max = (int) totalBytes;
                            count = (int) bytesTransferred;
                        }

                        if (useInitialETAasBase) {
                            float remainingPercent = 0.0f;

                            // A value of 1000 or less means no real estimate yet, so one is
                            // computed for the whole transfer and floored at 1000 ms.
                            if (initial_ETA <= 1000) {
                                initial_ETA = mWireStatistic.calculateMilliseconds(totalBytes);
                                if (totalBytes > 0 && initial_ETA < 1000) {
                                    initial_ETA = 1000;
                                }
                            }

                            if (totalBytes > bytesTransferred) {
                                // For example, with 200 bytes total, 50 transferred and an initial
                                // ETA of 60000 ms, the remaining share is 0.75 and the shown ETA
                                // is 45000 ms.
                                remainingPercent = (float) (totalBytes - bytesTransferred) / (float) totalBytes;

                                long value = (long) (initial_ETA * remainingPercent);
                                mLog.d(TAG, "total=%d, transf=%d, rem=%f, IE=%d, est=%d", totalBytes, bytesTransferred, remainingPercent, initial_ETA, value);
                                // Estimates under one second are not shown, so the last text
                                // stays.
                                if (value >= 1000) {
                                    // This is the remaining share times 100 (75 in the example),
                                    // raised to 1 when it rounds to 0.
                                    int percentComplete = (int) (remainingPercent * 100.0f);
                                    if (percentComplete <= 0) {
                                        percentComplete = 1;
                                    }
                                    displayProgressText(value, percentComplete, progress.getTransferredFiles(), progress.getCount());
                                }
                            }
                        } else {
                            long value = estimatedTime;
                            if (value >= 1000) {
                                // Without the initial base the service's own estimate is shown,
                                // with -1 as the percentage.
                                displayProgressText(value, -1, progress.getTransferredFiles(), progress.getCount());
                            }
                        }
                        if (isResumeTransfer) {
                            // For a resumed transfer the ETA is recomputed from the bytes still
                            // left and shown, replacing the text set above.
                            updateNewEST(progress);
                        }
                        String mctText = getString(getStringsProgress()[0], getCategoryName(progress.getName(), false));
                        // Ignored categories leave the bar and message as they were.
                        if (!mMobileContentTransferUtils.isIgnoreCategory(progress.getName())) {
                            updateProgressUI(count,
                                    max, mctText + getString(R.string.mct_transfer_in_progress_comments));
                        }
                        long contentTransferred = 0;
                        // Transferred bytes are size minus remaining, and 0 when remaining is not
                        // below size.
                        if (progress.getSizeInBytes() > progress.getRemaining()){
                            contentTransferred = progress.getSizeInBytes() - progress.getRemaining();
                        }
                        ItemCategory updatedCategory = new ItemCategory(progress.getName(), progress.getCount(), progress.getTransferredFiles(), 0, progress.getSizeInBytes(), contentTransferred);
                        // The broadcast gets a throwaway RestoreDetails that holds only the
                        // current category.
                        RestoreDetails details = getTempRestoreDetailsObject();
                        details.addCategory(updatedCategory.getName(), updatedCategory);
                        MctUpdateBroadcast.broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_TRANSFERRING, details, progress.getName(), "Transfer In Progress");
                    }
                } else {
                    toggleTransferring(false);
                    mIsTransferComplete = true;
                    // A max of 1 with progress 1 shows a full bar whatever the byte totals were.
                    mOverAllProgressBar.setMaxProgress(1);
                    mOverAllProgressBar.setProgress(mOverAllProgressBar.getMaxProgress());
                    mProgressMessageTextView.setText(getStringsProgress()[1]);
                    mLog.d(getTag().toString(), "UpdateProgress@@: transfer COMPLETE, total_transfer_time=%d(sec)", (System.currentTimeMillis() - contentTransferStartTime) / 1000);
                    MctUpdateBroadcast.broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_TRANSFER_COMPLETE);
                    launchResumeRestore();
                    // With recommendations shown, leaving waits for a choice through
                    // showSummaryScreen; otherwise the screen is left once, guarded by
                    // mIsSummaryScreenStarted.
                    if (mShowRecommendation) {
                        mLog.d(getTag().toString(), "UpdateProgress@@ ");
                        showSummaryScreen();
                    } else if (!mIsSummaryScreenStarted) {
                        mIsSummaryScreenStarted = true;

                        if(appShortcutsWereTransferred()){
                            navigateToAppShortcutScreen();
                        } else {
                            navigateToSummaryScreen();
                            performHapticFeedback();
                        }
                        finish();
                    }
                }
            }
        });
    }

    protected abstract void navigateToAppShortcutScreen();

    /**
     * Returns true only when shortcuts are enabled and selected and the shortcut entry in the
     * inventory is not "pending", or no such entry is found. A "pending" status returns false, and
     * so does any case where the feature is off or shortcuts were not selected.
     */
    protected boolean appShortcutsWereTransferred() {
        boolean transferSynced = false;
        if(getResources().getBoolean(R.bool.mct_is_app_shortcut_enabled)){
            if(isAppShortcutsSelected) {
                // Application Shortcuts
                Map<String, Item> standardItems = mMobileContentTransfer.getStandardCategoryListFromInventory();
                for (Map.Entry<String, Item> entry : standardItems.entrySet()) {
                    if ("application_shortcuts.sync".equalsIgnoreCase(entry.getKey())) {
                        String status = entry.getValue().getStatus();
                        transferSynced = status.equalsIgnoreCase("pending");
                        mLog.d(TAG, "standardItems type=%s  num=%d  status=%s pending=%b", entry.getKey(), entry.getValue().getCount(), status, transferSynced);
                        break;
                    }
                }
                return !transferSynced;
            }
        }
        return transferSynced;
    }

    private void showSummaryScreen() {
        // All three conditions are needed; the flags are then reset and mIsSummaryScreenStarted
        // set, so a second call does nothing.
        if (!mIsSummaryScreenStarted) {
            if (mIsTransferComplete) {
                if (mRecommended || mNotRecommended) {
                    mIsSummaryScreenStarted = true;
                    mRecommended = false;
                    mNotRecommended = false;
                    mIsTransferComplete = false;
                    if(appShortcutsWereTransferred()){
                        navigateToAppShortcutScreen();
                    } else {
                        navigateToSummaryScreen();
                        performHapticFeedback();
                    }
                    finish();
                }
            }
        }

    }

    protected abstract void navigateToSummaryScreen();

    private void updateProgressUI(int progress, int max, String progressMessage) {
        mProgressMessageTextView.setText(progressMessage);
        // The max is set only when positive, and progress only moves forward, so a smaller count
        // never pulls the bar back.
        if (max > 0) {
            mOverAllProgressBar.setMaxProgress(max);
        }
        if (progress > 0 && progress > mOverAllProgressBar.getProgress()) {
            mOverAllProgressBar.setProgress(progress);
        }
    }

    private void showEstimatedSpaceRemaining(long remaining) {
        String destPath = mMobileContentTransferUtils.getDestination().getAbsolutePath();

        String estSpaceRemainingStr = getString(R.string.mct_client_client_transferring_estimated_space);
        if (!TextUtils.isEmpty(destPath)) {
            long availableSpace = mMobileContentTransferUtils.getAvailableSpace(mFileFactory.newFile(destPath));
            // Free space minus the bytes still expected, clamped at 0; for example 5 GB free with
            // 2 GB left shows 3 GB.
            long estValue = availableSpace - remaining;
            if (estValue <= 0) {
                estValue = 0;
            }
            String available = mMobileContentTransferUtils.readableFileSize(estValue);

            // The figure is wrapped in bold tags and rendered as HTML.
            mEstimatedSpaceRemainingTextView.setText(Html.fromHtml(estSpaceRemainingStr + "  <b>" + available + "</b>"));
        }
    }

    private void displayProgressText(long estimatedTimeValue, int percentComplete, int completedFiles, int totalFiles) {
        String filesCount = "";
        if (getResources().getBoolean(R.bool.mct_display_items_transfered_count)) {
            filesCount = String.format("%d/%d ", completedFiles, totalFiles);
        }
        // Default text is the "about" string, the formatted estimate and mRemainingText.
        String displayedValue = String.format("%s %s%s", getResources().getString(R.string.about), mMobileContentTransferUtils.formatEta(estimatedTimeValue), mRemainingText);
        // With no files in the current category the ETA view is left unchanged.
        if (totalFiles > 0) {
            // show the initial ETA while no iOS file is complete or the estimate exceeds the base
            if ((bIosTransfer && completedFiles <= 0) || (useInitialETAasBase && estimatedTimeValue > initial_ETA)) {
                mLog.d(TAG, "Completed files are less", estimatedTimeValue, displayedValue);
                // Values below 2 are set to 1 before formatting.
                if (initial_ETA < 2) {
                    initial_ETA = 1;
                }
                displayedValue = String.format("%s %s%s", getResources().getString(R.string.about), mMobileContentTransferUtils.formatEta(initial_ETA), mRemainingText);
            }
            mProgressEtaTextView.setText(displayedValue);
            mLog.d(TAG, "was displayed eta=%d, formatted=%s", estimatedTimeValue, displayedValue);
        }
    }

    private void displaySMSProgressText(int completedMessages, int totalMessageCount) {
        String messagesCount = "";

        if (getResources().getBoolean(R.bool.mct_display_items_transfered_count)) {
            messagesCount = String.format("%d/%d", completedMessages, totalMessageCount);
        }
        // With the count display off, the view is set to a single space.
        mProgressEtaTextView.setText(String.format(" %s", messagesCount));
    }

    private RestoreDetails getTempRestoreDetailsObject() {
        // A map-backed RestoreDetails: adding, getting and listing categories and the total bytes
        // work, and every other getter returns 0 or null.
        RestoreDetails details = new RestoreDetails() {

            long totalBytes = 0;

            // HashMap to list the category name and the ItemCategory.
            HashMap<String, ItemCategory> categoryMap = new HashMap<String, ItemCategory>();

            @Override
            public void addCategory(String categoryName, ItemCategory contentCategory) {
                categoryMap.put(categoryName, contentCategory);
            }

            @Override
            public ItemCategory[] getCategories() {
                // The array follows HashMap iteration order, not the order categories were added.
                ItemCategory[] itemCategories = new ItemCategory[categoryMap.size()];
                int i = 0;
                Iterator<Map.Entry<String, ItemCategory>> iterator = categoryMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ItemCategory> entry = iterator.next();
                    itemCategories[i] = entry.getValue();
                    i++;
                }

                return itemCategories;
            }

            @Override
            public void clear() {
                categoryMap.clear();
            }

            @Override
            public long getBytesPerSecond() {
                return 0;
            }

            @Override
            public long getBytesTransferred() {
                return 0;
            }

            @Override
            public long getTotalBytes() {
                return totalBytes;
            }

            @Override
            public long getEta() {
                return 0;
            }

            @Override
            public void updateCategoryProgress(String categoryName, boolean complete, long successCount, long skipCount) {
                // Do nothing
            }

            @Override
            public void updateCategoryProgress(String categoryName, long successCount) {
                // Do nothing
            }

            @Override
            public void setBytesPerSecond(long lastSessionAvgSpeed) {
            }

            @Override
            public void setTotalBytes(long totalBytesCount) {
                totalBytes = totalBytesCount;
            }

            @Override
            public void setSortOrder(List<String> sortOrderList) {
            }

            @Override
            public void addFailedItem(String categoryId, Item item) {
            }

            @Override
            public ItemCategory getCategory(String categoryName) {
                return categoryMap.get(categoryName);
            }

            @Override
            public Map<String, List<Item>> getFailedItems() {
                return null;
            }
        };

        return details;
    }

    protected void initSharedPreferences() {
        if (mPreferencesEndPoint != null) {
            // The starting status is -1, so the "unknown" branch of isShowAppRecommendation does
            // not match on the value written here.
            mPreferencesEndPoint.saveIntPreference(RECOMMEND_STATUS, RECOMMEND_STATUS_NEGATIVE);
        }
    }

    public List<String> getPendingItems() {
        return pendingItems;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public long getTotalSizeInBytes() {
        return totalSizeInBytes;
    }

    public void setTotalSizeInBytes(long totalSizeInBytes) {
        this.totalSizeInBytes = totalSizeInBytes;
    }

    protected long reCalculateETA(long transferTimeInSeconds) {
        long dataLeft = totalSizeInBytes - bytesTransferred;
        // From here on the service's estimate drives the ETA in updateProgress instead of the
        // initial base.
        useInitialETAasBase = false;
        if (mWireStatistic != null) {
            // The estimate covers only the bytes still left; without wire statistics the previous
            // initial_ETA is returned.
            initial_ETA = mWireStatistic.calculateMilliseconds(dataLeft);
        }
        return initial_ETA;
    }

    private void updateNewEST(TransferableCategory progress) {
        mLog.d(TAG, "updating New ETA");
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - transferStartTime;
        long currentETA = reCalculateETA(duration);
        // Shows the recalculated ETA with -1 as the percentage.
        displayProgressText(currentETA, -1, progress.getTransferredFiles(), progress.getCount());
    }
}
