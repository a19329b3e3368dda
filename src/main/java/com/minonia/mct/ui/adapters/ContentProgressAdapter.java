/*
 * Renders one list row per ItemCategory with an icon, a count and name text, a progress bar, a
 * percentage or animated dots, and a status icon. setProgress swaps in a new array and triggers a
 * redraw. getView then chooses between byte-based percent mode and file-count mode from the
 * boolean resource mct_percentage. It switches to the full state when either file or byte counts
 * are complete. Tags on the progress bar hold the category name and the highest percent shown, so
 * a row's percent only rises while it shows the same category. Callback supplies display names and
 * drawable resource ids.
 */
package com.minonia.mct.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.p2p.containers.ItemCategory;

public class ContentProgressAdapter extends BaseAdapter {

    /**
     * Supplies a display name and icon resource ids per category key, plus shared error,
     * transferring and complete icons.
     */
    public interface Callback {
        String getDisplayName(String categoryName);

        int getIcon(String categoryName);

        int getErrorIcon();

        int getInProgressIcon(String categoryName);

        int getTransferringIcon();

        int getCompleteIcon();
    }

    private final Callback mCallback;
    private ItemCategory[] mItemCategories;
    private final LayoutInflater inflater;
    private Context context;
    public static final int MAX_PROGRESS = 100;
    /**
     * These static fields hold one value for every adapter instance, and in this class only
     * setRestoreProgress writes them.
     */
    static public int maxVal = MAX_PROGRESS;
    static public int progressVal = MAX_PROGRESS;
    static public String restoreProgressCategory;

    public ContentProgressAdapter(ItemCategory[] itemCategories, Context context, Callback callback) {
        mCallback = callback;
        mItemCategories = itemCategories;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Replaces the whole array rather than merging, and redraws every visible row.
     */
    public void setProgress(ItemCategory[] itemCategories) {
        mItemCategories = itemCategories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // mItemCategories must be non-null here, or the length read throws.
        return mItemCategories.length;
    }

    @Override
    public Object getItem(int position) {
        return mItemCategories[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id belongs to a slot, not to a category, when the
        // array order changes.
        return position;

    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View itemRow, ViewGroup parent) {
        ItemCategory itemCategory = (ItemCategory) getItem(position);

        if (itemRow == null) {
            // A non-null itemRow is a recycled view that may still carry visibility, image and
            // progress state from an earlier category.
            itemRow = inflater.inflate(R.layout.mct_content_progress_item, null);
        }

        ImageView icon = (ImageView) itemRow.findViewById(R.id.mct_content_progress_item_icon);

        // dotted image view - will be replaced with animated Three dots
        ImageView dottedImageView = (ImageView) itemRow.findViewById(R.id.dottedImageView);

        // status icon view
        ImageView statusIcon = (ImageView) itemRow.findViewById(R.id.mct_content_progress_item_status);
        // Hidden by default; setStatusIcon at the end decides the final visibility.
        statusIcon.setVisibility(View.GONE);

        // progress bar view
        ProgressBar transferProgressBar = (ProgressBar) itemRow.findViewById(R.id.progressSpinning);
        transferProgressBar.setMax(MAX_PROGRESS);

        // percentage view
        TextView transferPercentage = (TextView) itemRow.findViewById(R.id.percentage);

        // A reused row may carry the highest percent of another category, so start again at 0.
        if (!itemCategory.getName().equals(transferProgressBar.getTag(R.id.progressSpinning))) {
            transferProgressBar.setTag(R.id.progressSpinning, itemCategory.getName());
            // The unkeyed tag holds the highest percent shown so far. The percent check below
            // parses it, so it must be set to a number here before any update.
            transferProgressBar.setTag(0);
            transferProgressBar.setProgress(0);
            transferPercentage.setText("0%");
        }
        // text view
        TextView text = (TextView) itemRow.findViewById(R.id.mct_content_progress_item_text);

        String txtStr;
        boolean fullProgress = false;

        // The two sync categories show only their name, with no file count.
        if (itemCategory.getName().equalsIgnoreCase("settings.sync") || itemCategory.getName().equalsIgnoreCase("application_shortcuts.sync")) {
            txtStr = String.format("%s", mCallback.getDisplayName(itemCategory.getName()));
        } else {
            txtStr = String.format("%d %s", itemCategory.getTotalFiles(), mCallback.getDisplayName(itemCategory.getName()));
        }

        // The resource picks byte-based percentage mode; otherwise progress is measured by file
        // counts.
        if (context.getResources().getBoolean(R.bool.mct_percentage)) {
            // Equal byte counts include 0 of 0, so a category with no bytes shows as full.
            if (itemCategory.getCompletedBytes() == itemCategory.getTotalBytes()) {
                fullProgress = true;
            } else {
                icon.setImageResource(mCallback.getInProgressIcon(itemCategory.getName()));
                // No bytes have moved yet, so looping dots replace both the icon and the
                // percentage.
                if (itemCategory.getCompletedBytes() <= 0) {
                    transferProgressBar.setProgress(0);
                    transferPercentage.setVisibility(View.GONE);
                    showMultiDottAnimation(dottedImageView);
                    dottedImageView.setVisibility(View.VISIBLE);
                    icon.setVisibility(View.GONE);
                } else {
                    // While bytes are flowing, the name alone is shown because the percentage
                    // carries the progress.
                    if (!itemCategory.getName().equalsIgnoreCase("settings.sync") && !itemCategory.getName().equalsIgnoreCase("application_shortcuts.sync")) {
                        txtStr = String.format("%s", mCallback.getDisplayName(itemCategory.getName()));
                    }
                    if (!isCategoryTransferComplete(itemCategory)) {
                        // For example, 250 of 1000 bytes gives 25. The int cast truncates, so 999
                        // of 1000 gives 99.
                        int percentComplete = (int) (((double) itemCategory.getCompletedBytes() / (double) itemCategory.getTotalBytes()) * 100);
                        // Only a higher value is applied, so a later, lower reading never moves
                        // the bar or text back.
                        if (null != transferProgressBar && percentComplete > Integer.parseInt(transferProgressBar.getTag().toString())) {
                            transferProgressBar.setTag(percentComplete);
                            transferProgressBar.setProgress(percentComplete);
                            transferPercentage.setText(String.valueOf(percentComplete) + "%");
                        }
                        transferPercentage.setVisibility(View.VISIBLE);
                    }
                    icon.setVisibility(View.GONE);
                    dottedImageView.setVisibility(View.GONE);
                }
            }
        } else {
            if (itemCategory.getCompletedFiles() == itemCategory.getTotalFiles()) {
                fullProgress = true;
            } else {
                icon.setImageResource(mCallback.getInProgressIcon(itemCategory.getName()));

                // Even in file-count mode the dots depend on bytes, so zero bytes shows dots
                // however many files are done.
                if (itemCategory.getCompletedBytes() <= 0) {
                    transferProgressBar.setProgress(0);
                    transferPercentage.setVisibility(View.GONE);
                    showMultiDottAnimation(dottedImageView);
                    dottedImageView.setVisibility(View.VISIBLE);
                    icon.setVisibility(View.GONE);
                } else {
                    if (!itemCategory.getName().equalsIgnoreCase("settings.sync") && !itemCategory.getName().equalsIgnoreCase("application_shortcuts.sync")) {
                        txtStr = String.format("%d/%d %s", itemCategory.getCompletedFiles(), itemCategory.getTotalFiles(), mCallback.getDisplayName(itemCategory.getName()));
                    }
                    // For example, 3 of 12 files gives 25.
                    transferProgressBar.setProgress((int) (((double) itemCategory.getCompletedFiles() / (double) itemCategory.getTotalFiles()) * 100));
                    transferPercentage.setVisibility(View.GONE);
                    icon.setVisibility(View.VISIBLE);
                    dottedImageView.setVisibility(View.GONE);
                }
            }
        }

        // A match on either files or bytes forces the full state, overriding the mode chosen
        // above; for example, all files done while bytes lag still shows full.
        if (isCategoryTransferComplete(itemCategory)) {
            fullProgress = true;
            if (!itemCategory.getName().equalsIgnoreCase("settings.sync") && !itemCategory.getName().equalsIgnoreCase("application_shortcuts.sync")) {
                if (context.getResources().getBoolean(R.bool.mct_percentage)) {
                    txtStr = String.format("%d %s", itemCategory.getTotalFiles(), mCallback.getDisplayName(itemCategory.getName()));
                } else {
                    txtStr = String.format("%d/%d %s", itemCategory.getCompletedFiles(), itemCategory.getTotalFiles(), mCallback.getDisplayName(itemCategory.getName()));
                }
            } else {
                txtStr = String.format("%s", mCallback.getDisplayName(itemCategory.getName()));
            }
        }

        // The full state resets the max to 100, fills the bar, and swaps dots or the percentage
        // for the category's own icon.
        if (fullProgress) {
            transferProgressBar.setMax(MAX_PROGRESS);
            transferProgressBar.setProgress(MAX_PROGRESS);
            transferPercentage.setVisibility(View.GONE);
            icon.setImageResource(mCallback.getIcon(itemCategory.getName()));
            icon.setVisibility(View.VISIBLE);
            dottedImageView.setVisibility(View.GONE);
        }

        text.setText(txtStr);

        // This runs last because it may make the progress bar visible again after the branches
        // above.
        setStatusIcon(statusIcon, itemCategory, transferProgressBar);

        return itemRow;
    }

    private boolean isCategoryTransferComplete(ItemCategory itemCategory) {
        // Either equality alone counts as complete.
        return itemCategory.getCompletedFiles() == itemCategory.getTotalFiles() || (itemCategory.getCompletedBytes() == itemCategory.getTotalBytes());
    }

    private void setStatusIcon(ImageView statusIcon, ItemCategory itemCategory, ProgressBar progressBar) {
        int res = 0;
        // Any error file takes priority, so the complete branch is reached only with zero errors,
        // that is, when completed equals total.
        if (itemCategory.getErrorFiles() > 0) {
            res = mCallback.getErrorIcon();
        } else if (itemCategory.getTotalFiles() == (itemCategory.getCompletedFiles() + itemCategory.getErrorFiles())) {
            res = mCallback.getCompleteIcon();
        } else if (itemCategory.getCompletedFiles() > 0 && progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (res == 0) {
            statusIcon.setVisibility(View.GONE);
        } else {
            statusIcon.setVisibility(View.VISIBLE);
        }
        statusIcon.setImageResource(res);
    }

    /**
     * Start a Multi-dot animation/transition in place of image
     *
     * @param transitionImage
     */
    private void showMultiDottAnimation(final ImageView transitionImage) {

        if (transitionImage != null) {
            // The background resource must be an animation-list drawable for the AnimationDrawable
            // cast to succeed.
            transitionImage.setBackgroundResource(R.drawable.multi_dot_animation);
            AnimationDrawable multiDottAnimation = (AnimationDrawable) transitionImage.getBackground();
            // Not one-shot, so the frames loop until stopped.
            multiDottAnimation.setOneShot(false);
            multiDottAnimation.start();
        }
    }

    /**
     * Method to stop the multi-dot animation.
     *
     * @param toAnimate
     *            , Image view to stop the animation.
     */
    private void stopMultiDottAnimation(ImageView toAnimate) {
        if (toAnimate != null) {
            toAnimate.clearAnimation();
            toAnimate.setVisibility(View.GONE);
        }
    }

    /**
     * The values go into static fields, so every instance sees them and they outlive this adapter.
     */
    public void setRestoreProgress(int maxProgress, int currentProgress, String category) {
        restoreProgressCategory = category;
        maxVal = maxProgress;
        progressVal = currentProgress;
    }
}
