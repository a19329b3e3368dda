/*
 * An ArrayAdapter over MctSelection items for a content-selection list. Each row shows an icon, a
 * title whose ##-marked part is a tappable link, optional size and time text, and either a switch
 * or a status icon. Toggling the switch writes the checked state into the item and reports it
 * through OnItemListener. Non-selectable items instead get a click handler on their info icon. The
 * aggregate methods sum sizes and counts, or collect items, over selectable entries. An optional
 * Log receives debug lines only when non-null.
 */
package com.minonia.mct.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.mct.ui.adapters.helpers.ViewHolder;
import com.minonia.mct.utils.SpanTokensHelper;
import com.minonia.util.Log;

import java.util.ArrayList;

public class ContentSelectionAdapter extends ArrayAdapter<MctSelection> {

    private static final String       TAG = "ContentSelectionAdapter";

    private final OnItemListener         mCallback;
    private final LayoutInflater         mInflater;

    private Log                       mLog;
    private final String                 mClient;
    /**
     * Defaults to false, so size and time text is not set until setIsDisplaySize(true) is called.
     */
    private boolean isDisplaySize ;

    /**
     * Called when a switch is toggled, when a non-selectable row's icon is pressed, and when the
     * link span in a title is tapped.
     */
    public interface OnItemListener {
        void OnItemCheckedChanged(MctSelection selection);

        void OnItemPressed(MctSelection selection);

        void OnNewLinkPressed(MctSelection selection);
    }

    public ContentSelectionAdapter(Context context, OnItemListener listener, int resource) {
        // A null client and a null log are passed on, and a null log turns off every debug line.
        this(context, listener, resource, null);
    }

    public ContentSelectionAdapter(Context context, OnItemListener listener,
                                   int resource, String client) {
        this(context, listener, resource, client, null);
    }

    public ContentSelectionAdapter(Context context, OnItemListener listener,
                                   int resource, String client, Log log) {
        super(context, resource);
        mCallback = listener;
        mInflater = LayoutInflater.from(context);
        mClient = client;
        mLog = log;
    }

    @Override
    public View getView(final int position, View itemRow, ViewGroup parent) {
        final MctSelection selection = getItem(position);
        // A new holder and a freshly inflated row are made on each call and the passed-in itemRow
        // is replaced, so no state from an earlier row carries over.
        ViewHolder viewHolder = new ViewHolder();

        // This key gets the cloud layout, and the same key later shows its subtitle in the
        // non-transferable text.
        if (selection.getKey().equals("contacts.sync.nonTransferrable")) {
            itemRow = mInflater.inflate(R.layout.mct_cloud_content_selection_item, null);
        } else {
            itemRow = mInflater.inflate(R.layout.mct_content_selection_item, null);
        }

        viewHolder.setIcon((ImageView) itemRow.findViewById(R.id.mct_content_selection_item_icon));
        viewHolder.setIcon2((ImageView) itemRow.findViewById(R.id.mct_content_selection_item_info_icon));
        viewHolder.setTitle((TextView) itemRow.findViewById(R.id.mct_content_selection_item_text));
        viewHolder.setTitle2((TextView) itemRow.findViewById(R.id.mct_content_selection_item_not_found_text));
        viewHolder.setDescription((TextView) itemRow.findViewById(R.id.mct_content_selection_item_size_and_time));
        viewHolder.setCheckBox((CheckBox) itemRow.findViewById(R.id.mct_content_selection_item_checked));
        viewHolder.setNonTransferable((TextView) itemRow.findViewById(R.id.mct_content_progress_non_transferable_text));
        viewHolder.setProgressIcon((ProgressBar) itemRow.findViewById(R.id.progressSpinning));
        viewHolder.setSwitch((Switch) itemRow.findViewById(R.id.mct_content_selection_switch));
        viewHolder.getCheckBox().setButtonDrawable(R.drawable.cb_selector);

        itemRow.setTag(viewHolder);

        viewHolder.getIcon().setImageResource(selection.getIcon());

        // While scanning, a spinner takes the icon's place.
        if (selection.isScanning() && viewHolder.getProgressIcon() != null) {
            viewHolder.getProgressIcon().setVisibility(View.VISIBLE);
            viewHolder.getIcon().setVisibility(View.INVISIBLE);
        } else {
            viewHolder.getProgressIcon().setVisibility(View.INVISIBLE);
            viewHolder.getIcon().setVisibility(View.VISIBLE);
        }

        // Non-selectable rows receive clicks through the info icon instead of the switch.
        if (!selection.isSelectable()) {
            setOnClickListener(viewHolder.getIcon2(), selection);
        } else if (isEnabled(position)) {
            if (selection.getCount() > 0) {
                // setChecked calls this listener only when the state actually changes. Attaching
                // it before restoring the stored state therefore decides whether the restore also
                // notifies mCallback.
                viewHolder.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        selection.setChecked(isChecked);
                        mCallback.OnItemCheckedChanged(selection);
                    }
                });
                viewHolder.getSwitch().setEnabled(true);
                viewHolder.getSwitch().setChecked(selection.isChecked());
            } else {
                // An enabled row with zero items is changed into NOT_FOUND on the item itself, so
                // the state persists beyond this render.
                selection
                        .setSelectionType(MctSelection.SelectionType.NOT_FOUND);
            }
        } else {
            // Disabled rows lose both listeners and the switch is greyed out.
            viewHolder.getSwitch().setOnCheckedChangeListener(null);
            viewHolder.getSwitch().setOnClickListener(null);
            viewHolder.getSwitch().setEnabled(false);
        }

        // NOT_FOUND rows put the title in the second text view and hide the first.
        if (selection.getSelectionType() == MctSelection.SelectionType.NOT_FOUND) {
            setItemTitle(viewHolder.getTitle2(), selection);
            viewHolder.getTitle().setVisibility(View.GONE);
            viewHolder.getTitle2().setVisibility(View.VISIBLE);
        } else {
            setItemTitle(viewHolder.getTitle(), selection);
            viewHolder.getTitle().setVisibility(View.VISIBLE);
            viewHolder.getTitle2().setVisibility(View.GONE);
        }
        // Hidden by default and shown only for the non-transferable contacts key, with its
        // subtitle as text.
        viewHolder.getNonTransferable().setVisibility(View.GONE);
        if (selection.getKey().equals("contacts.sync.nonTransferrable")) {
            String str = selection.getSubTitle();
            viewHolder.getNonTransferable().setText(str);
            viewHolder.getNonTransferable().setVisibility(View.VISIBLE);
            viewHolder.getNonTransferable().setFocusable(false);

        }
        // Size text is written only when the layout shows the description and size display is on.
        if (viewHolder.getDescription().getVisibility() == View.VISIBLE && isDisplaySize()) {
            viewHolder.getDescription().setText(selection.getSizeTime());
        }

        if (selection.isSelectable()) {
            viewHolder.getIcon2().setVisibility(View.INVISIBLE);
            viewHolder.getSwitch().setVisibility(View.VISIBLE);
        } else {
            // Non-selectable rows get a status icon chosen by type. Types not listed keep the
            // layout's image.
            final MctSelection.SelectionType selectionType = selection
                    .getSelectionType();
            if (selectionType == MctSelection.SelectionType.INFO
                    || selectionType == MctSelection.SelectionType.NON_TRANSFERABLE
                    || selectionType == MctSelection.SelectionType.NOT_FOUND) {
                viewHolder.getIcon2()
                        .setImageResource(R.drawable.mct_ic_info);
            } else if (selectionType == MctSelection.SelectionType.TRANSFERRED) {
                viewHolder.getIcon2().setImageResource(R.drawable.mct_ic_check);
            }else if (selectionType == MctSelection.SelectionType.PERMISSION_DENY) {
                viewHolder.getIcon2().setImageResource(R.drawable.alert);
            }
            viewHolder.getIcon2().setVisibility(View.VISIBLE);
            viewHolder.getSwitch().setVisibility(View.INVISIBLE);
        }

        return itemRow;
    }

    protected void setOnClickListener(final View v, final MctSelection item) {
        // A selectable item toggles its checked flag, mirrors it onto a Switch if one was clicked,
        // and reports the change. Any other item is reported as pressed. getView attaches this
        // only to non-selectable items, so there the press branch runs.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (item.isSelectable()) {
                    item.setChecked(!item.isChecked());
                    if (view instanceof Switch) {
                        ((Switch) view).setChecked(item.isChecked());
                    }
                    mCallback.OnItemCheckedChanged(item);
                } else {
                    mCallback.OnItemPressed(item);
                }
            }
        });
    }

    protected void setItemTitle(TextView v, final MctSelection item) {

        // The link movement method must be set on the view for the ClickableSpan to receive taps.
        SpanTokensHelper.setLinkMovementMethod(v);
        // The helper gets the summary title, the ## token, and colour, underline, bold and click
        // spans. The click span reports the item through OnNewLinkPressed.
        v.setText(SpanTokensHelper.setSpanBetweenTokens(item.getSummaryTitle(getContext()), "##",
                    new ForegroundColorSpan(getContext().getResources()
                            .getColor(
                                    R.color.mct_selection_row_format_with_new_link))
                    , new UnderlineSpan(), new StyleSpan(Typeface.BOLD),

                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            mCallback.OnNewLinkPressed(item);
                        }
                    }));
    }

    /**
     * Sums sizes of checked selectable items and ignores non-selectable ones. For example, checked
     * 100, unchecked 50 and a non-selectable 30 give 100.
     */
    public long getSizeInBytes() {
        if (mLog != null)
            mLog.d(TAG, "getSizeInBytes()");

        long r = 0;
        for (int i = 0; i < getCount(); ++i) {
            final MctSelection item = getItem(i);
            long size = item.getSize();
            if (mLog != null)
                mLog.d(TAG,
                        "getSizeInBytes(): item=%s, size=%d, selectable=%b(%s), checked=%b",
                        item.getName(), size, item.isSelectable(), item
                                .getSelectionType().toString(), item.isChecked());

            // size = 0 for nothing selected, otherwise the size of all
            // selected categories in the processAdapter.
            if (item.isSelectable()) {
                size = item.isChecked() ? size : 0;
                r += size;
            }
        }
        return r;
    }

    /**
     * Adds each checked selectable item's own count, not one per row. For example, checked items
     * with counts 4 and 6 give 10.
     */
    public int getCheckedCount() {
        int r = 0;
        for (int i = 0; i < getCount(); ++i) {
            final MctSelection item = getItem(i);
            if (item.isSelectable()) {
                r += (item.isChecked() ? item.getCount() : 0);
            }
        }
        return r;
    }

    /**
     * Collects selectable items whether checked or not, skipping nulls and non-selectable entries.
     */
    public ArrayList<MctSelection> getItems() {
        if (mLog != null)
            mLog.d(TAG, "getItems()");

        ArrayList<MctSelection> r = new ArrayList<MctSelection>();
        for (int i = 0; i < getCount(); ++i) {
            final MctSelection item = getItem(i);
            if (item != null) {
                if (mLog != null) {
                    mLog.d(TAG,
                            "getItems(): item=%s(%s), size=%d, selectable=%b(%s), checked=%b",
                            item.getName(), item.getKey(), item.getSize(),
                            item.isSelectable(), item.getSelectionType()
                                    .toString(), item.isChecked());
                }

                if (item.isSelectable()) {
                    r.add(item);
                }
            }
        }
        return r;
    }

    public ArrayList<MctSelection> getAllAdapterItems() {
        // Copies every item in adapter order without filtering.
        final ArrayList<MctSelection> r = new ArrayList<MctSelection>();
        for (int i = 0; i < getCount(); ++i) {
            final MctSelection item = getItem(i);
            r.add(item);
        }
        return r;
    }

    @Override
    public void add(MctSelection object) {
        // Null objects are dropped silently, and only added items are logged.
        if (object != null) {
            super.add(object);
            if (mLog != null)
                mLog.d(TAG,
                        "added: item=%s, size=%d, selectable=%b(%s), checked=%b",
                        object.getName(), object.getSize(),
                        object.isSelectable(), object.getSelectionType()
                                .toString(), object.isChecked());

        }

    }

    public MctSelection getItem(String key) {
        // A null or empty key returns null without searching. Otherwise the first item with an
        // equal key wins, and null means no match.
        if (!TextUtils.isEmpty(key)) {
            for (int i = 0; i < getCount(); ++i) {
                final MctSelection item = getItem(i);
                if (key.equals(item.getKey())) {
                    return item;
                }
            }
        }

        return null;
    }
    public boolean isDisplaySize() {
        return isDisplaySize;
    }

    public void setIsDisplaySize(boolean isDisplaySize) {
        this.isDisplaySize = isDisplaySize;
    }
}
