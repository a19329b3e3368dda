/*
 * Drives an expandable list that shows one group row per restore category, with child rows holding
 * the category's summary line, the names of its failed files and, for contacts, partially
 * transferred entries. Group rows come straight from the category list. Child rows are counted in
 * getChildrenCount and built in getChildView from the same position layout. Restore progress is
 * pushed in through setRestoreProgress into static fields that getGroupView reads, while pending
 * and finished status is read from the "RESTORE_PREF_CATEGORY_STATUS" preferences. The Callback
 * supplies icons, display names and deny messages, and is told after every group bind whether the
 * restore has ended.
 */
package com.minonia.mct.ui.adapters;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallevel.transfer.EPIMNotTransferredReason;
import com.vallevel.transfer.IPIMNotTransferredField;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.utilities.Utilities;
import com.minonia.storage.factory.FileFactory;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentSummaryAdapter extends BaseExpandableListAdapter {
  /**
   * Index 0 holds the empty state set for a collapsed group and index 1 the expanded state set.
   */
  private static final int[] EMPTY_STATE_SET = {};
  private static final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
  private static final int[][] GROUP_STATE_SETS = {
    EMPTY_STATE_SET, // 0
    GROUP_EXPANDED_STATE_SET // 1
  };
  /**
   * These static fields are shared by every adapter instance: setRestoreProgress and
   * setCategoryRestoreStatus write them and getGroupView reads them, so one instance can see
   * progress left by another.
   */
  public static String restoreProgressCategory = null;
  public static String restoreCategory = null;
  public static String restoreCategoryStatus = null;
  /**
   * Defaults of 100 and 0 keep maxVal and progressVal unequal, so until progress is reported the
   * contacts title takes the ordinary completed-files branch.
   */
  public static int maxVal = 100;
  public static int progressVal = 0;
  public SharedPreferences mprefs;
  private final Context mContext;
  private final LayoutInflater mInflater;
  private final Map<String, List<Item>> mFailedItems;
  private final boolean mIsMCTStandalone;
  private final FileFactory mFileFactory;
  /**
   * Keyed by category name; a present key forces that category's child count to 1 before later
   * additions, and in standalone mode it selects the denied text and the error icon.
   */
  final Map<String, ItemCategory> mDenyCategories;
  private List<ItemCategory> mItemCategories;
  private Callback mCallback;
  /**
   * Text shown as the child row of "custom_restore_settings"; when it is null or empty that group
   * gets no summary row and no expand indicator.
   */
  private String wlSettingsItems;
  /**
   * Copies of the last progress reported for "contacts.sync" only; the contacts title and complete
   * icon wait until these two are equal.
   */
  private int cmaxVal = 100;
  private int cprogresVal = 0;
  /**
   * Holds the progress bar of whichever group view was bound most recently.
   */
  private ProgressBar categoryRestoreProgress;
  private boolean isMusicSubscriptionAvailable = false;

  public ContentSummaryAdapter(
      Context context,
      List<ItemCategory> categories,
      Map<String, List<Item>> failedItems,
      Callback callback,
      FileFactory fileFactory,
      boolean isMCTStandalone) {
    // An empty map means no category is treated as denied.
    this(context, categories, failedItems, callback, fileFactory, isMCTStandalone, new HashMap<String, ItemCategory>());
  }

  public ContentSummaryAdapter(
      Context context,
      List<ItemCategory> categories,
      Map<String, List<Item>> failedItems,
      Callback callback,
      FileFactory fileFactory,
      boolean isMCTStandalone,
      Map<String, ItemCategory> denyCategories) {
    mContext = context;
    mCallback = callback;
    mInflater = LayoutInflater.from(mContext);
    mItemCategories = categories;
    mFailedItems = failedItems;
    mFileFactory = fileFactory;
    mIsMCTStandalone = isMCTStandalone;
    mDenyCategories = denyCategories;

    // The receiver is registered only when not standalone, matching shouldCountPartial; each
    // broadcast rebuilds the list so the contacts group recounts its partially transferred
    // entries.
    if (!mIsMCTStandalone) {
      MCTBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          notifyDataSetChanged();
        }
      }, new IntentFilter("com.minonia.mct.sdk.content.restore.partiallyTransferredContacts"));
    }
  }

  private boolean shouldCountPartial(String catName) {
    return "contacts.sync".equals(catName) && !mIsMCTStandalone;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return null;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return 0;
  }

  @Override
  public View getChildView(
      int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    // A fresh row is inflated on every call and convertView is ignored, so child rows are never
    // reused.
    convertView = mInflater.inflate(R.layout.mct_content_summary_listrow_details, null);
    mprefs = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
    View scrollView = convertView;
    TextView child = (TextView) scrollView.findViewById(
        R.id.mct_content_summary_listrow_details_child_text);

    String childText = "";
    // The music subscription text is set first, and the position-0 branches below may replace it.
    ItemCategory cat = mItemCategories.get(groupPosition);
    String category = cat.getName();
    if (category.equalsIgnoreCase("music.sync") && isMusicSubscriptionAvailable()) {
      childText = mContext.getString(R.string.mct_cloud_music_subscription_available);
    }

    // Child positions follow the layout used by getChildrenCount: 0 is the summary row, 1..size
    // are failed items, and later positions are partially transferred contacts.
    if (childPosition == 0) {
      int transferStopReason = mprefs.getInt("TRANSFER_STOP_REASON", 0);

      // Shortcut categories show the stop reason, settings categories show a settings line, and an
      // incomplete standalone category shows its completed and total counts with the stop reason
      // as sub text.
      if ("application_shortcuts.sync".equalsIgnoreCase(category)) {
        childText = getProperErrorString(transferStopReason);
      } else if (TransferConstants.IgnoreSettingsCategory.containsKey(category)) {
        childText = buildSettingsChildRow(groupPosition);
      } else if (mIsMCTStandalone && cat.getTotalFiles() != cat.getCompletedFiles()) {
        childText = buildChildFirstRowDetail(groupPosition);
        TextView subText =
            (TextView) scrollView.findViewById(R.id.mct_content_summary_listrow_details_child_sub_text);
        subText.setVisibility(View.VISIBLE);
        subText.setText(getProperErrorString(transferStopReason));
      }

      // In standalone mode the status code of the first failed item, combined with the stored stop
      // reason, selects the sub text; a negative id leaves the sub text hidden.
      if (mIsMCTStandalone && mFailedItems.get(category) != null
          && mFailedItems.get(category).size() > 0) {
        int errorId =
            Utilities.getProperStatusCode(
                mFailedItems.get(category).get(0).getStatusCode(),
                transferStopReason);
        if (errorId >= 0) {
          String errorString = getProperErrorString(errorId);
          TextView subText =
              (TextView) scrollView.findViewById(
                  R.id.mct_content_summary_listrow_details_child_sub_text);
          subText.setVisibility(View.VISIBLE);
          subText.setText(errorString);
        }
      } else if (mIsMCTStandalone && mDenyCategories.get(category) != null) {
          childText = mContext.getString(R.string.permissions_deny_access_denied_data_class_sub_title);
          String subMessage = mCallback.getDenyMessage(category);
          if (!TextUtils.isEmpty(subMessage)) {
            TextView subText = (TextView) scrollView.findViewById(R.id.mct_content_summary_listrow_details_child_sub_text);
            subText.setVisibility(View.VISIBLE);
            subText.setText(subMessage);

            child.setText(childText);
            child.setVisibility(View.VISIBLE);
            child.setTextColor(Color.BLACK);
          }
      }
    } else {
      List<Item> list = mFailedItems.get(category);
      int size = list != null ? list.size() : 0;
      // Example: with 3 failed items, position 5 maps to partially transferred contact index 5 - 1
      // - 3 = 1.
      if (childPosition > size) {
        if (shouldCountPartial(category)) {
          IPIMPartiallyTransferredItem item =
              RestoreManager.getPartiallyTransferredContacts().get(
                  childPosition - 1 - size);
          String displayName = item.getDisplayName();
          childText =
              parent.getResources().getString(
                  R.string.mct_content_summary_partially_transfered_item,
                  displayName);

          for (IPIMNotTransferredField field : item.getNotTransferredFields()) {
            String type = field.getType().name();
            String reason = beautifyReasonName(field.getReason());
            childText +=
                parent.getResources().getString(
                    R.string.mct_content_summary_partially_transfered_attribute,
                    type,
                    reason);
          }
        }
      } else {
        // One is subtracted because position 0 is the summary row; only the file name of the
        // original path is shown.
        Item item = list.get(childPosition - 1);
        childText = mFileFactory.newFile(item.getOriginalPath()).getName();
      }
    }

    child.setText(childText);
    // A count such as "3/10" is read aloud with the localized out-of word in place of the slash.
    if (childText != null && childText.contains("/")) {
      child.setContentDescription(childText.replaceAll("/", mContext.getString(R.string.mct_content_summary_details_out_of)));
    }

    // Detail rows are always black; the summary row keeps the layout's colour unless the denied
    // branch set it.
    if (childPosition > 0) {
      child.setTextColor(Color.BLACK);
    }

    return scrollView;
  }

  private static String beautifyReasonName(EPIMNotTransferredReason reason) {
    // An enum constant such as ABC_DEF becomes "abc def" for display.
    return reason.name().toLowerCase().replace("_", " ");
  }

  @SuppressLint("StringFormatMatches")
  private String buildChildFirstRowDetail(int groupPosition) {
    // Formats the category's completed and total file counts into the details string.
    ItemCategory cat = (ItemCategory) getGroup(groupPosition);
    return mContext.getString(
        R.string.mct_content_summary_details, cat.getCompletedFiles(), cat.getTotalFiles());
  }

  private String buildSettingsChildRow(int groupPosition) {
    ItemCategory cat = (ItemCategory) getGroup(groupPosition);
    // Two special category names bypass the display-name lookup: one gives a fixed failure
    // message, the other the stored custom settings text.
    if (cat.getName().equals("settings_restore_failed")) {
      return mContext.getString(R.string.mct_settings_unable_to_restore);
    } else if (cat.getName().equals("custom_restore_settings")) {
      return wlSettingsItems;
    }
    String displayName = mCallback.getDisplayName(cat.getName());
    // A name containing "Set" loses its last four characters, so "Sound Set" becomes "Sound"
    // before formatting.
    if (displayName != null && displayName.contains("Set")) {
      displayName = displayName.substring(0, displayName.length() - 4);
    }
    return mContext.getString(R.string.mct_settings_content_summary_details, displayName);
  }

  private String getProperErrorString(int transferStopReason) {
    String statusMsg = "";
    // Both cancel codes map to the user-stop message, and timeout and any unlisted code share the
    // default connection message.
    switch (transferStopReason) {
      case RestoreDetails.MCT_ERROR_FILE_CANCEL:
      case RestoreDetails.MCT_ERROR_IHAVEWHATIWANT:
        statusMsg =
            mContext.getString(R.string.mct_content_summary_user_stop);
        break;

      case RestoreDetails.MCT_ERROR_FILE_TIMEOUT:
        statusMsg =
            mContext.getString(R.string.mct_content_summary_connection_issue_default);
        break;

      case RestoreDetails.MCT_ERROR_FILE_NOT_FOUND:
        statusMsg =
            mContext.getString(R.string.mct_content_summary_no_source);
        break;

      case RestoreDetails.MCT_OTG_CABLE_DISCONNECTED:
        statusMsg =
            mContext.getString(R.string.mct_content_summary_cable_disconnected);
        break;

      case RestoreDetails.MCT_SIZE_MISMATCH_TRANSFER:
        statusMsg =
            mContext.getString(R.string.mct_content_summary_unable_to_transfer);
        break;

      default:
        statusMsg = mContext.getString(R.string.mct_content_summary_connection_issue_default);
    }

    return statusMsg;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // The count is built in order: a summary row for error files or custom settings text, plus
    // failed items, plus partial contacts; a denied category then resets to 1, yet the summary
    // increment and the music row below can still add to it. Example: error files 0 and 2 failed
    // items gives 0 + 2 + 1 = 3.
    ItemCategory itemCat = mItemCategories.get(groupPosition);

    int count = 0;

    if (itemCat.getErrorFiles() > 0
        || (itemCat.getName().equalsIgnoreCase("custom_restore_settings")
        && !TextUtils.isEmpty(wlSettingsItems))) {
      count = 1;
    }

    List<Item> list = mFailedItems.get(itemCat.getName());
    if (list != null && !list.isEmpty()) {
      count += list.size();
    }

    if (shouldCountPartial(itemCat.getName())) {
      count += RestoreManager.getPartiallyTransferredContactsCount();
    }

    if (mDenyCategories.containsKey(itemCat.getName())) {
      count = 1;
    }

    // This adds the summary row when failed items exist and error files did not already count it
    // above.
    if (list != null && list.size() > 0 && itemCat.getErrorFiles() <= 0) {
      count++;
    }

    if (itemCat.getName().equalsIgnoreCase("music.sync")
        && isMusicSubscriptionAvailable()) {
      return ++count;
    }

    return count;
  }

  /**
   * Returns the failed-item list size, or 0 when the category has no list.
   */
  private int getfailedItemCount(String category) {
    int count = 0;
    List<Item> list = mFailedItems.get(category);
    if (list != null && !list.isEmpty()) {
      count += list.size();
    }
    return count;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return mItemCategories.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return mItemCategories.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    // All group ids are 0, consistent with hasStableIds returning false.
    return 0;
  }

  @Override
  public View getGroupView(
      int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    boolean isInProgress = false;

    // Group rows, unlike child rows, reuse convertView when one is passed in.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.mct_content_summary_dataclass_item, null);
    }

    ItemCategory cat = (ItemCategory) getGroup(groupPosition);

    String title = "";
    String category = cat.getName();
    ImageView expandableListIndicator =
        (ImageView) convertView.findViewById(R.id.expandablelist_indicator);
    // The indicator appears only when the group has something to expand: failed items, a denial,
    // error files, a music subscription or custom settings text.
    boolean showIndicator =
        (getfailedItemCount(category) != 0) || mDenyCategories.containsKey(category)
            || (cat.getErrorFiles() != 0);

    if (category.equalsIgnoreCase("music.sync")
        && isMusicSubscriptionAvailable()) {
      showIndicator = true;
    }

    if (category.equalsIgnoreCase("custom_restore_settings")) {
      if (!TextUtils.isEmpty(wlSettingsItems)) {
        showIndicator = true;
      }
    }

    setGroupIndicator(expandableListIndicator, isExpanded, showIndicator);

    // Settings and shortcut groups show only the name, and denied groups show completed count and
    // name. Contacts, once the last reported progress has finished, show maxVal only if the
    // contacts copy is also finished, and are otherwise left blank.
    if (TransferConstants.IgnoreSettingsCategory.containsKey(category)
        || "application_shortcuts.sync".equalsIgnoreCase(category)) {
      title = mCallback.getDisplayName(category);
    } else if (mDenyCategories.containsKey(category)) {
      title = String.valueOf(cat.getCompletedFiles()) + " " + mCallback.getDisplayName(category);
    } else if ("contacts.sync".equalsIgnoreCase(category)
        && maxVal == progressVal) {
      if (cmaxVal == cprogresVal) {
        title = String.valueOf(maxVal) + " " + mCallback.getDisplayName(category);
      } else {
        title = "";
      }
    } else {
      title = String.valueOf(cat.getCompletedFiles()) + " " + mCallback.getDisplayName(category);
    }

    // The partial-contact label is appended only when at least one contact was partially
    // transferred.
    if (shouldCountPartial(category)) {
      int partialContactCount = RestoreManager.getPartiallyTransferredContactsCount();
      if (partialContactCount > 0) {
        title +=
            mContext.getString(R.string.mct_content_summary_partially_transfered_label,
                partialContactCount);
      }
    }

    ImageView ellipsisImageView = (ImageView) convertView.findViewById(R.id.ellipsisImageView);
    categoryRestoreProgress = (ProgressBar) convertView.findViewById(R.id.categoryRestoreProgress);

    // Progress is shown only for the category last reported, only if that is messages, call logs
    // or contacts, and never for a denied category.
    if (restoreProgressCategory != null
        && restoreProgressCategory.equalsIgnoreCase(category)
        && isShowProgress() && !mDenyCategories.containsKey(category)) {

      // A reported max of 0 is replaced by the category's total files and stored back in the
      // shared field.
      maxVal = (maxVal == 0) ? cat.getTotalFiles() : maxVal;

      categoryRestoreProgress.setMax(maxVal);
      categoryRestoreProgress.setProgress(progressVal);
      // Example: progress 40 of max 120 marks the row in progress and, unless the restore has
      // ended, sets the title to "40/120 " followed by the display name.
      isInProgress = (progressVal != maxVal);

      if (isInProgress && !isRestoreCompleted()) {
        title =
            String.format(
                "%d/%d %s",
                progressVal, maxVal, mCallback.getDisplayName(category));
        ellipsisImageView.setVisibility(View.GONE);
      }
    } else {
      // Groups that are not in progress show a full bar.
      categoryRestoreProgress.setMax(100);
      categoryRestoreProgress.setProgress(100);
      ellipsisImageView.setVisibility(View.GONE);
    }

    // A pending category hides its status and category icons and plays the dots animation instead.
    if (isRestorePending(category)
        && !mDenyCategories.containsKey(category)) {
      categoryRestoreProgress.setVisibility(View.INVISIBLE);
      final ImageView statusIcon =
          (ImageView) convertView.findViewById(R.id.mct_content_summary_dataclass_item_icon);
      statusIcon.setVisibility(View.INVISIBLE);
      final ImageView categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
      categoryIcon.setVisibility(View.INVISIBLE);
      startEllipsizeAnimation(ellipsisImageView);
    } else {
      // With a music subscription the music row always gets the error icon, whatever its counts.
      if (cat.getName().equalsIgnoreCase("music.sync")
          && isMusicSubscriptionAvailable()) {
        final ImageView statusIcon =
            (ImageView) convertView.findViewById(R.id.mct_content_summary_dataclass_item_icon);
        setErrorStatusIcon(statusIcon, cat, isInProgress);
      } else {
        final ImageView statusIcon =
            (ImageView) convertView.findViewById(R.id.mct_content_summary_dataclass_item_icon);
        setStatusIcon(statusIcon, cat, isInProgress);
      }
      final ImageView categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
      setCategoryIcon(categoryIcon, cat, isInProgress);
      ellipsisImageView.setVisibility(View.GONE);
      categoryRestoreProgress.setVisibility(View.VISIBLE);
    }

    final TextView dataClassTitle =
        (TextView) convertView.findViewById(R.id.mct_content_summary_dataclass_item_name);
    dataClassTitle.setText(title);
    // The header is refreshed on every group bind, so it follows the "restore_end" flag as rows
    // redraw.
    mCallback.updateHeader(isRestoreCompleted());

    return convertView;
  }

  private void setGroupIndicator(ImageView selection, boolean isExpanded, boolean showIndicator) {
    if (selection != null) {
      // Expanded groups use selection_off and collapsed ones selection_on; INVISIBLE keeps the
      // indicator's space in the layout.
      selection.setImageResource(isExpanded ? R.drawable.selection_off : R.drawable.selection_on);
      selection.setVisibility(showIndicator ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private boolean isShowProgress() {
    String category = restoreProgressCategory;
    return category != null && isShowProgress(category);
  }

  /**
   * Only these three categories take part in progress display and pending status.
   */
  private boolean isShowProgress(String category) {
    return category != null
        && (category.equals("messages.sync")
        || category.equals("calllogs.sync")
        || category.equals("contacts.sync"));
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  public void setWhiteLableSettings(final String wlSettingsItems) {
    this.wlSettingsItems = wlSettingsItems;
  }

  private void setCategoryIcon(ImageView imageView, ItemCategory cat, boolean isInProgress) {
    // A category without a name gets resource 0.
    int icon = (cat != null && cat.getName() != null)
        ? mCallback.getCatIcon(cat.getName(), isInProgress) : 0;
    imageView.setImageResource(icon);
    imageView.setVisibility(View.VISIBLE);
  }

  void setStatusIcon(ImageView imageView, ItemCategory cat, boolean isInProgress) {
    int id = 0;
    // Error files, or no completed files out of a non-zero total, give the error icon. Example:
    // total 10 and completed 0 is an error, while total 0 and completed 0 falls through to the
    // complete icon.
    if (cat.getErrorFiles() > 0
        || (cat.getCompletedFiles() == 0 && cat.getTotalFiles() > 0)) {
      id = mCallback.getErrorIcon();
    } else if (mIsMCTStandalone
        && mDenyCategories != null
        && mDenyCategories.get(cat.getName()) != null) {
      id = mCallback.getErrorIcon();
    } else if (cat.getTotalFiles() == cat.getCompletedFiles()) {
      // For contacts the complete icon waits until the contacts progress copy has finished;
      // otherwise id stays 0 and the icon is hidden.
      if (cat.getName().equalsIgnoreCase("contacts.sync")) {
        if (cmaxVal == cprogresVal) {
          id = mCallback.getCompleteIcon();
        }
      } else {
        id = mCallback.getCompleteIcon();
      }
    } else {
      id = mCallback.getErrorIcon();
    }

    // An id of 0 or a row still in progress hides the icon.
    if (id != 0 && !isInProgress) {
      imageView.setVisibility(View.VISIBLE);
    } else {
      imageView.setVisibility(View.INVISIBLE);
    }
    imageView.setImageResource(id);
  }

  private String readableFileSize(long size) {
    if (size <= 0) {
      return "0";
    }
    final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
    // The unit index is the whole number of powers of 1024 in size: 1536 gives
    // log10(1536)/log10(1024) ≈ 1.06, so index 1, and formats as "1.5 KB".
    int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
    return new DecimalFormat("#,##0.#").format(
        size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
  }

  /**
   * category must be non-null because equalsIgnoreCase is called on it; the shared fields are
   * overwritten for every category, the contacts copy only for contacts.
   */
  public void setRestoreProgress(int max, int progress, String category) {
    restoreProgressCategory = category;
    maxVal = max;
    progressVal = progress;

    if (category.equalsIgnoreCase("contacts.sync")) {
      cmaxVal = max;
      cprogresVal = progress;
    }
  }

  /**
   * Records the category and its message in the shared static fields.
   */
  public void setCategoryRestoreStatus(String category, String statusMessage) {
    restoreCategory = category;
    restoreCategoryStatus = statusMessage;
  }

  public boolean isRestorePending(String category) {
    boolean showProgress = false;

    // A missing key reads as "NA", which is never pending.
    String restoreProgress =
        mContext.getSharedPreferences(
            "RESTORE_PREF_CATEGORY_STATUS",
            Context.MODE_PRIVATE).getString(category, "NA");

    if (isShowProgress(category) && restoreProgress.equalsIgnoreCase("pending")) {
      showProgress = true;
    }

    return showProgress;
  }

  public void startEllipsizeAnimation(ImageView ellipsisImageView) {
    if (ellipsisImageView != null) {
      // From API 24 the looping dot animation runs; older versions show a static three-dot image.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        ellipsisImageView.setBackgroundResource(R.drawable.multi_dot_animation);
        AnimationDrawable frameAnimation =
            (AnimationDrawable) ellipsisImageView.getBackground();
        frameAnimation.setOneShot(false);
        frameAnimation.start();
      } else {
        ellipsisImageView.setBackgroundResource(R.drawable.three_dots_tp);
      }
      ellipsisImageView.setVisibility(View.VISIBLE);
    }
  }

  public boolean isRestoreRequired(String category) {
    // Every category is reported as needing restore.
    return true;
  }

  public boolean isRestoreCompleted() {
    // The restore counts as ended only when "restore_end" holds "YES" in any letter case; a
    // missing key reads as "NO".
    String shouldSkip =
        mContext.getSharedPreferences(
            "RESTORE_PREF_CATEGORY_STATUS", Context.MODE_PRIVATE)
            .getString("restore_end", "NO");

    if (shouldSkip.equalsIgnoreCase("YES")) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isMusicSubscriptionAvailable() {
    return isMusicSubscriptionAvailable;
  }

  /**
   * The value feeds the music checks in child count, indicator, child text and status icon.
   */
  public void setMusicSubscriptionAvailable(boolean isMusicDenied) {
    this.isMusicSubscriptionAvailable = isMusicDenied;
  }

  void setErrorStatusIcon(ImageView imageView, ItemCategory cat, boolean isInProgress) {
    // The error icon is used without looking at counts, and is hidden while the row is in progress
    // or when the id is 0.
    int id = mCallback.getErrorIcon();
    if (id != 0 && !isInProgress) {
      imageView.setVisibility(View.VISIBLE);
    } else {
      imageView.setVisibility(View.INVISIBLE);
    }
    imageView.setImageResource(id);
  }

  /**
   * Implemented by the host: icon ids of 0 hide the status icon, display names build every title,
   * deny messages fill denied sub text, and updateHeader is called after each group bind.
   */
  public interface Callback {
    public int getErrorIcon();

    public int getCompleteIcon();

    public int getCatIcon(String catName, boolean isProgressCompleted);

    public int getTransferringIcon(String catName);

    public String getDisplayName(String catName);

    public String getDenyMessage(String catName);

    public void updateHeader(boolean isCompleted);
  }
}
