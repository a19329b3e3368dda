/*
 * Holds references to the views of one list row, so an adapter can fill them without looking them
 * up again. Every field is public, and each one except mAnimation also has a getter and setter
 * pair that only reads or writes that field, so direct access and accessor calls see the same
 * reference. The class holds no logic and makes no null checks; any field never assigned stays
 * null.
 */
package com.minonia.mct.ui.adapters.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class ViewHolder {
    /**
     * Has no accessor pair, so callers read and write this field directly.
     */
    public Animation mAnimation;
    public ProgressBar mProgressIcon;
    public RelativeLayout mInfoIconLayout;
    public ImageView mIcon;
    public ImageView mIcon2;
    public View mItemBackground;

    public TextView mTitle;
    public TextView mTitle2;

    public TextView mAdditional;

    public CheckBox mCheckBox;
    public Switch mSwitch;

    public TextView mDescription;

    public TextView mNonTransferable;

    /**
     * The progress bar accessor pair, like all the others, neither creates nor checks the view it
     * stores.
     */
    public ProgressBar getProgressIcon() {

        return mProgressIcon;
    }

    public void setProgressIcon(ProgressBar progressIcon) {

        this.mProgressIcon = progressIcon;
    }

    public ImageView getIcon() { return mIcon; }

    public void setIcon(ImageView icon) { this.mIcon = icon; }

    public ImageView getIcon2() { return mIcon2; }

    public void setIcon2(ImageView icon) { this.mIcon2 = icon; }

    public void setInfoIconLayout(RelativeLayout layout) {
        this.mInfoIconLayout = layout;
    }

    public RelativeLayout getInfoIconLayout() {
        return mInfoIconLayout;
    }

    public View getItemBackground() {
        return mItemBackground;
    }

    public void setItemBackground(View itemBackground) {
        this.mItemBackground = itemBackground;
    }


    public TextView getTitle() {
        return mTitle;
    }

    public void setTitle2(TextView title2) {
        this.mTitle2 = title2;
    }

    public TextView getTitle2() {
        return mTitle2;
    }

    public void setTitle(TextView title) { this.mTitle = title; }

    public TextView getDescription() {
        return mDescription;
    }

    public void setDescription(TextView description) {
        this.mDescription = description;
    }

    public TextView getAdditional() {
        return mAdditional;
    }

    public void setAdditional(TextView additional) {
        this.mAdditional = additional;
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.mCheckBox = checkBox;
    }

    public TextView getNonTransferable() {
        return mNonTransferable;
    }

    public void setNonTransferable(TextView nonTransferable) {
        this.mNonTransferable = nonTransferable;
    }

    public Switch getSwitch() {
        return mSwitch;
    }

    public void setSwitch(Switch mSwitch) {
        this.mSwitch = mSwitch;
    }
}
