/*
 * Holds the state of one content row: a key, display name, icon resource id, counts of pending and
 * transferred items, total size, an optional time string and subtitle, the checked and scanning
 * flags, and a SelectionType. The first three constructors take the type as given, while the two
 * transfer constructors derive it from the counts, and isSelectable allows selection only for
 * PENDING rows. getSummaryTitle and getCloudContentTitle turn the counts into display text through
 * Android string resources, so they need a Context. setCount keeps the rule that a row with no
 * items is unchecked, while clearCount zeroes the count without touching the checked flag.
 */
package com.minonia.mct.ui.adapters;

import android.content.Context;

import com.minonia.mct.sdk.R;

import java.io.Serializable;

public class MctSelection implements Serializable {

    private String key;
    private String name;
    private boolean checked;
    private int count;
    private int icon;
    private SelectionType selectionType;
    private boolean scanning;
    private int transferred;
    private long size;
    private String sizeTime;
    private String subTitle;

    /**
     * Rows built this way keep count, transferred and size at zero and checked false.
     */
    public MctSelection(String key, String name, int icon, SelectionType selectionType) {

        this.setKey(key);
        this.setName(name);
        this.setIcon(icon);
        this.setSelectionType(selectionType);
        this.setScanning(false);
    }

    public MctSelection(String key, String name, int count, int icon, SelectionType selectionType) {

        this.setKey(key);
        this.setName(name);
        this.setCount(count);
        this.setIcon(icon);
        this.setSelectionType(selectionType);
        this.setScanning(false);
    }

    public MctSelection(String key, String name, int count, int icon, SelectionType selectionType, String subTitle) {

        this.setKey(key);
        this.setName(name);
        this.setCount(count);
        this.setIcon(icon);
        this.setSelectionType(selectionType);
        this.setScanning(false);
        this.setSubTitle(subTitle);
    }

    /**
     * setChecked runs after setCount here, so the passed flag is kept even when count is zero or
     * below.
     */
    public MctSelection(String key, String name, int count, int transferred, long size, boolean checked, int icon) {

        this.setKey(key);
        this.setName(name);
        this.setCount(count);
        this.setChecked(checked);
        this.setTransferred(transferred);
        this.setSize(size);
        this.setIcon(icon);
        // TRANSFERRED needs items already transferred and none pending: count 0 with transferred 4
        // gives TRANSFERRED, while count 2 with transferred 4, or both 0, give PENDING.
        if (this.getCount() == 0 && this.getTransferred() != 0) {
            this.setSelectionType(SelectionType.TRANSFERRED);
        } else {
            this.setSelectionType(SelectionType.PENDING);
        }
        this.setScanning(false);
    }

    public MctSelection(String key, String name, int count, int transferred, long size, boolean checked, int icon, String time) {

        this.setKey(key);
        this.setName(name);
        this.setCount(count);
        this.setChecked(checked);
        this.setTransferred(transferred);
        this.setSize(size);
        this.setIcon(icon);
        this.setSizeTime(time);
        if (this.getCount() == 0 && this.getTransferred() != 0) {
            this.setSelectionType(SelectionType.TRANSFERRED);
        } else {
            this.setSelectionType(SelectionType.PENDING);
        }
        this.setScanning(false);
    }

    public enum SelectionType {
        PENDING,
        INFO,
        NOT_FOUND,
        NON_TRANSFERABLE,
        TRANSFERRED,
        PERMISSION_DENY
    }

    public String getSummaryTitle(Context context) {

        // Non-transferable rows and the two sync keys, matched ignoring case, show only the bare
        // name without any count.
        if (selectionType == SelectionType.NON_TRANSFERABLE || getKey().equalsIgnoreCase("settings.sync")
                || getKey().equalsIgnoreCase("application_shortcuts.sync")) {
            return name;
        }
        // With both counts positive, the total and the pending count are shown: count 3 and
        // transferred 2 format as total 5, the name, and 3.
        if ((transferred > 0) && (count > 0)) {
            return context.getString(R.string.mct_selection_row_format_with_new_link, count + transferred, name, count);
        }
        // A zero pending count shows an empty string in place of the number, even when transferred
        // is positive.
        if (count == 0) {
            return context.getString(R.string.mct_selection_row_format, "", name);
        }
        // Reached when count is nonzero and transferred is zero or below, so the shown number is
        // the sum of both.
        return context.getString(R.string.mct_selection_row_format, count + transferred, name);
    }

    public String getCloudContentTitle(Context context) {

        // Only non-transferable rows get counts formatted around the subtitle; every other type
        // returns the subtitle as stored, which stays null unless the subtitle constructor or
        // setSubTitle set it.
        if (selectionType == SelectionType.NON_TRANSFERABLE) {
            if ((transferred > 0) && (count > 0)) {
                return context.getString(R.string.mct_selection_row_format_with_new_link, count + transferred, subTitle,
                        count);
            }
            return context.getString(R.string.mct_selection_row_format, count + transferred, subTitle);
        }
        return this.subTitle;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        // A count of zero or below also unchecks the row, so an empty row cannot stay checked.
        if (this.count <= 0) {
            this.setChecked(false);
        }
    }

    /**
     * Unlike setCount, this leaves the checked flag unchanged.
     */
    public void clearCount() {
        this.count = 0;
    }

    public void setTransferred(int transferred) { this.transferred = transferred; }

    public int getTransferred() { return transferred; }

    public void setSize(long size) { this.size = size; }

    public long getSize() { return size; }

    public String getSizeTime() {
        return sizeTime;
    }

    public void setSizeTime(String time) {
        this.sizeTime = time;
    }

    public void setSelectionType(SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    /**
     * Only PENDING rows can be selected, so every other type, including INFO, is display-only.
     */
    public boolean isSelectable() {
        return this.selectionType == SelectionType.PENDING;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}
