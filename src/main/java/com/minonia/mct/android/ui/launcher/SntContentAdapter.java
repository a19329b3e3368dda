/*
 * Backs a checklist of MctSelection rows. addItem fills the rows slot by slot into an array.
 * getView binds each row's title, checkbox, progress spinner and info icons from the selection's
 * flags, key, count and size. Click handlers either toggle the selection's checked state and
 * report it to the OnItemListener, or ask that listener to show an info dialog. getItems later
 * collects only the selectable or still-scanning entries. The optional client string only decides
 * an extra checkbox drawable at inflation time.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.ui.adapters.helpers.ViewHolder;
import com.minonia.mct.utils.MctUtils;
import com.minonia.mct.utils.SpanTokensHelper;

import java.util.ArrayList;

public class SntContentAdapter extends BaseAdapter {
    private static final String TAG = "ContentSelectionAdapter";
    Context mContext ;
    /**
     * This stays null until the first addItem call, which fixes its length; slots never filled
     * stay null and are skipped both when binding and when collecting.
     */
    MctSelection[] itemList = null;
    private final LayoutInflater mInflater;
    private final OnItemListener mCallback;
    private final String mClient;

    /**
     * These are the callbacks rows raise: a checked-state toggle, a click on a link span inside a
     * title, and a request for an info dialog named by a string id.
     */
    public interface OnItemListener {
        public abstract void OnItemCheckedChanged(MctSelection selection);
        public abstract void OnNewLinkPressed(MctSelection selection);
        public abstract void showInfoModalDialog(View view, String dialogId);
    }

    /**
     * This leaves mClient null, so the case-insensitive client comparison in getView never matches
     * and the client-specific checkbox foreground is never applied.
     */
    public SntContentAdapter(Context context, OnItemListener callback, int resource) {
        mCallback = callback;
        mInflater = LayoutInflater.from(context);
        mClient = null;
        mContext = context;
    }

    /**
     * client is compared, ignoring case, with a string resource each time a row view is freshly
     * inflated.
     */
    public SntContentAdapter(Context context, OnItemListener callback, int resource, String client) {
        mCallback = callback;
        mInflater = LayoutInflater.from(context);
        mClient = client;
        mContext = context;
    }

    @Override
    public int getCount() {
        return itemList != null ? itemList.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return itemList != null ? itemList[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        try {

            // A recycled view is reused only if it carries a ViewHolder tag. Otherwise the row
            // layout is inflated, and its child views are looked up once and cached in a new
            // holder stored as the tag.
            if ((convertView == null) || (convertView.getTag() == null)) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.snt_mct_content_selection_item, null);
                holder.setIcon2((ImageView) convertView.findViewById(R.id.mct_content_selection_item_info_icon));
                holder.setTitle((TextView) convertView.findViewById(R.id.mct_content_selection_item_text));
                holder.setTitle2((TextView) convertView.findViewById(R.id.mct_content_selection_item_not_found_text));
                holder.setCheckBox((CheckBox) convertView.findViewById(R.id.mct_content_selection_item_checked));
                holder.setIcon((ImageView) convertView.findViewById(R.id.mct_content_selection_setting_info_icon));
                holder.setProgressIcon((ProgressBar) convertView.findViewById(R.id.progressSpinning));
                holder.setInfoIconLayout((RelativeLayout) convertView.findViewById(R.id.idInfoIconLayout));
                Resources resources = null;
                if (mContext != null) {
                    resources = mContext.getResources();
                }

                // The client-specific checkbox foreground is set only at inflation, so it survives
                // recycling, although the branches below can still replace it on each bind.
                if (mContext != null && resources != null) {
                    if (resources.getString(R.string.ATT_MCT).equalsIgnoreCase(mClient)) {
                        if(holder.getCheckBox() != null )
                            holder.getCheckBox().setForeground(mContext.getResources().getDrawable(R.drawable.cb_snt_selector));
                    }
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A position beyond the array or an empty slot returns the view as it is, without
            // binding it.
            MctSelection selection = null;
            if ((itemList != null) && (itemList.length > position))
                selection = itemList[position];

            if (selection == null)
                return convertView;

            if (holder == null)
                return convertView;

            // A hidden spinner is INVISIBLE rather than GONE, so it keeps its space in the row.
            if (null != holder.getProgressIcon()) {
                if (selection.isScanning()) {
                    holder.getProgressIcon().setVisibility(View.VISIBLE);
                } else {
                    holder.getProgressIcon().setVisibility(View.INVISIBLE);
                }
            }

            // Rows that are neither selectable nor scanning put the click handler on the row view.
            // Other rows clear it and attach the handler to the checkbox, but only when the count
            // is above 0 or counting is still running. For example, a selectable row with count 0
            // that is not scanning gets an unchecked, disabled checkbox.
            if (!selection.isSelectable() && !selection.isScanning()) {
                setOnClickListener(convertView, selection);
            } else {
                convertView.setOnClickListener(null);

                if( null != holder.getCheckBox() ) {
                    if ((selection.getCount() > 0) || selection.isScanning()) {
                        holder.getCheckBox().setEnabled(true);
                        holder.getCheckBox().setChecked(selection.isChecked());
                        setOnClickListener(holder.getCheckBox(), selection);
                    } else {
                        holder.getCheckBox().setChecked(false);
                        holder.getCheckBox().setEnabled(false);
                    }
                }
            }
            // The contacts.sync.nonTransferrable row shows its title in the second text view and
            // hides the first, while every other row does the reverse. Both visibilities are set
            // on every bind because views are recycled.
            if (holder.getTitle() != null && holder.getTitle2() != null) {
                if (selection.getKey().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                    setItemTitle(holder.getTitle2(), selection);
                    holder.getTitle().setVisibility(View.GONE);
                    holder.getTitle2().setVisibility(View.VISIBLE);


                } else {
                    setItemTitle(holder.getTitle(), selection);
                    holder.getTitle().setVisibility(View.VISIBLE);
                    holder.getTitle2().setVisibility(View.GONE);
                }
            }
            // For rows that are neither selectable nor scanning, only the INFO and TRANSFERRED
            // types set an image on the second icon view.
            if (!selection.isSelectable() && !selection.isScanning()) {
                if (selection.getSelectionType() == MctSelection.SelectionType.INFO) {
                    if (holder.getIcon2() != null) {
                        holder.getIcon2().setImageResource(R.drawable.snt_info);
                    }
                } else if (selection.getSelectionType() == MctSelection.SelectionType.TRANSFERRED) {
                    if (holder.getIcon2() != null) {
                        holder.getIcon2().setImageResource(R.drawable.mct_ic_check);
                    }
                }
                // The non-transferrable contacts row replaces its checkbox with the info layout.
                // That layout gets an accessibility description and the shared click handler,
                // which opens the cloud-contacts dialog when the selection's name matches that
                // string resource.
                if (selection.getKey().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                    if (holder.getInfoIconLayout() != null) {
                        holder.getInfoIconLayout().setVisibility(View.VISIBLE);
                    }
                    Resources resources = null;
                    if (mContext != null) {
                        resources = mContext.getResources();
                    }

                    if (mContext != null && resources != null)
                        if(holder.getInfoIconLayout() != null )
                            holder.getInfoIconLayout().setContentDescription(resources.getString(R.string.snt_content_selection_clound_contacts_desc));
                    if (holder.getCheckBox() != null) {
                        holder.getCheckBox().setVisibility(View.INVISIBLE);
                    }
                    if (holder.getInfoIconLayout() != null) {
                        setOnClickListener(holder.getInfoIconLayout(), selection);
                    }
                }
                else if (selection.getCount() <= 0 && selection.getSize() <= 0) {
                    if (holder.getInfoIconLayout() != null)
                        holder.getInfoIconLayout().setVisibility(View.INVISIBLE);
                    if (holder.getCheckBox() != null) {
                        holder.getCheckBox().setVisibility(View.VISIBLE);
                        holder.getCheckBox().setEnabled(false);
                        holder.getCheckBox().setForeground(mContext.getResources().getDrawable(R.drawable.snt_uncheckbox));
                    }
                } else {
                    // A non-selectable row that has content shows a disabled checkbox using the
                    // normal selector drawable, with no click handler.
                    if (holder.getInfoIconLayout() != null)
                        holder.getInfoIconLayout().setVisibility(View.INVISIBLE);
                    holder.getCheckBox().setVisibility(View.VISIBLE);
                    holder.getCheckBox().setEnabled(false);
                    holder.getCheckBox().setOnClickListener(null);

                    holder.getCheckBox().setForeground(mContext.getResources().getDrawable(R.drawable.cb_snt_selector));
                }
            } else {
                // For selectable or scanning rows, the checkbox starts with the selector drawable.
                // It switches to the disabled unchecked look only when scanning has finished and
                // the count is 0 or less.
                if (holder.getInfoIconLayout() != null)
                    holder.getInfoIconLayout().setVisibility(View.INVISIBLE);
                if (holder.getCheckBox() != null) {
                    holder.getCheckBox().setVisibility(View.VISIBLE);
                    holder.getCheckBox().setForeground(mContext.getResources().getDrawable(R.drawable.cb_snt_selector));
                    if (!selection.isScanning()) {
                        if (selection.getCount() <= 0) {
                            holder.getCheckBox().setForeground(mContext.getResources().getDrawable(R.drawable.snt_uncheckbox));
                            holder.getCheckBox().setEnabled(false);
                        }
                    }
                }

                // The contacts rule is repeated here for selectable rows, so this key hides the
                // checkbox behind the info layout whatever its flags.
                if (selection.getKey().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                    if (holder.getInfoIconLayout() != null)
                        holder.getInfoIconLayout().setVisibility(View.VISIBLE);
                    Resources resources = null;
                    if (mContext != null) {
                        resources = mContext.getResources();
                    }

                    if (mContext != null && resources != null)
                        if(holder.getInfoIconLayout() != null)
                            holder.getInfoIconLayout().setContentDescription(resources.getString(R.string.snt_content_selection_clound_contacts_desc));

                    if (holder.getCheckBox() != null) {
                        holder.getCheckBox().setVisibility(View.INVISIBLE);
                    }
                    if (holder.getInfoIconLayout() != null) {
                        setOnClickListener(holder.getInfoIconLayout(), selection);
                    }
                }
            }

            // The checked state is taken from the selection after all the branches, which also
            // replaces the false set earlier for rows with nothing to count.
            if(holder.getCheckBox() != null )
                holder.getCheckBox().setChecked(selection.isChecked());
            // The checkbox description is the name followed by either the still-counting label or
            // the count; for example, the name Photos with count 12 gives Photos12.
            String contentDescription = selection.getName();
            Resources resources = mContext != null ? mContext.getResources() : null;
            if (selection.isScanning() && mContext != null && resources != null) {
                contentDescription += resources.getString(R.string.snt_label_still_counting);
            } else {
                contentDescription += selection.getCount();
            }
            if(holder.getCheckBox() != null )
                holder.getCheckBox().setContentDescription(contentDescription);


            // Only the settings row shows the info icon. Every other row hides it and takes it
            // out of focus.
            if (selection.getKey().equalsIgnoreCase("settings.sync")) {
                if (holder.getIcon() != null) {
                    holder.getIcon().setVisibility(View.VISIBLE);
                    holder.getIcon().setFocusable(true);
                    if (mContext != null && resources != null)
                        holder.getIcon().setContentDescription(resources.getString(R.string.snt_settings_info_title));
                    setOnClickListener(holder.getIcon(), selection);
                }
                // For the settings row, the checkbox description is the bare name without the
                // count.
                if(holder.getCheckBox() != null )
                    holder.getCheckBox().setContentDescription(selection.getName());
            } else {
                if (holder.getIcon() != null) {
                    holder.getIcon().setVisibility(View.INVISIBLE);
                    holder.getIcon().setFocusable(false);
                    holder.getIcon().setOnClickListener(null);
                }
            }

            // On tablets the messages row is forced to unchecked, count 0 and not scanning. This
            // changes the MctSelection object itself, so getItems and later binds see these values
            // too.
            if(selection.getKey().equalsIgnoreCase("messages.sync")){
                if(MctUtils.isTablet(mContext)){
                    selection.setChecked(false);
                    selection.setCount(0);
                    selection.setScanning(false);
                    if (holder.getInfoIconLayout() != null)
                        holder.getInfoIconLayout().setVisibility(View.INVISIBLE);
                    if (holder.getCheckBox() != null) {
                        holder.getCheckBox().setVisibility(View.VISIBLE);
                        holder.getCheckBox().setEnabled(false);
                        holder.getCheckBox().setForeground(mContext.getResources().getDrawable(R.drawable.snt_uncheckbox));
                    }
                }
            }
        } catch (Exception e) {
            // errors while binding the row are ignored
        }
        return convertView;
    }


    /**
     * A listener is attached only to checkboxes, image views and relative layouts; a view of any
     * other type, including a row root of another type, is left without one.
     */
    protected void setOnClickListener(final View view, final MctSelection selection) {
        if (view == null)
            return;

        if ((view instanceof CheckBox) || (view instanceof ImageView) || (view instanceof RelativeLayout)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is decided at click time from the selection's name. The
                    // non-transferrable contacts name opens the cloud-contacts dialog. The
                    // settings name opens the settings dialog, but only when an ImageView was
                    // clicked. Anything else toggles the checked state, if the row is selectable
                    // or scanning, and reports the change to the callback.
                    Resources resources = null;
                    if (mContext != null) {
                        resources = mContext.getResources();
                    }

                    if (resources != null && selection.getName().equalsIgnoreCase(resources.getString(R.string.snt_mct_client_select_content_contacts_non_transferable))) {
                        mCallback.showInfoModalDialog(v, "INFO_MODAL_CLOUD_CONTACTS");
                    } else if (resources != null && selection.getName().equalsIgnoreCase(resources.getString(R.string.snt_mct_client_select_content_settings))
                            && v instanceof ImageView) {
                        mCallback.showInfoModalDialog(v, "INFO_MODAL_SETTINGS");
                    } else {
                        if (selection.isSelectable() || selection.isScanning()) {
                            selection.setChecked(!selection.isChecked());
                            // A CheckBox flips its own state before this listener runs, so setting
                            // it from the selection keeps the widget and the selection in step.
                            if (v instanceof CheckBox) {
                                ((CheckBox) v).setChecked(selection.isChecked());
                            }
                            mCallback.OnItemCheckedChanged(selection);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a row title: the bare name for the non-transferrable contacts row, the settings row
     * and a contacts row that is still scanning. Every other row gets the name plus its count in
     * parentheses, for example "Photos (12) ".
     */
    protected void setItemTitle(TextView view, final MctSelection selection) {
        try {
            if (mContext != null) {

                Resources resources = mContext.getResources();
                if (resources != null) {
                    String name = "";
                    if (selection.getName().equalsIgnoreCase(resources.getString(R.string.snt_mct_client_select_content_contacts_non_transferable)))
                        name = selection.getName();
                    else if (selection.getName().equalsIgnoreCase(resources.getString(R.string.snt_mct_client_select_content_settings)))
                        name = selection.getName();
                    else if (selection.getName().equalsIgnoreCase(resources.getString(R.string.snt_mct_client_select_content_contacts)) && selection.isScanning()) {
                        name = selection.getName();
                    } else {
                        name = selection.getName() + " (" + selection.getCount() + ") ";
                    }

                    // The text goes to SpanTokensHelper with the ## token and four spans: a link
                    // color, an underline, bold, and a clickable span that reports the selection
                    // through OnNewLinkPressed.
                    CharSequence text = SpanTokensHelper.setSpanBetweenTokens(name, "##", new ForegroundColorSpan(resources.getColor(R.color.mct_selection_row_format_with_new_link)),
                            new UnderlineSpan(), new StyleSpan(Typeface.BOLD),
                            new ClickableSpan() {

                                @Override
                                public void onClick(View widget) {
                                    mCallback.OnNewLinkPressed(selection);
                                }
                            });

                    // The still-counting label is added only to the accessibility description,
                    // after the visible text was built, so it is read aloud but not shown.
                    if (selection.isScanning()) {
                        name += resources.getString(R.string.snt_label_still_counting);
                    }

                    view.setText(text);
                    view.setContentDescription(name);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing resource, is only logged, and the view keeps its
            // previous text.
            Log.e(TAG, "Exception in setItemTitle()");
        }
    }

    /**
     * Returns a new array of the entries that are selectable or still scanning, in list order,
     * skipping null slots. For example, slots holding a selectable A, a null, and a B that is
     * neither give just A. It returns null, not an empty array, when nothing was ever added.
     */
    public MctSelection[] getItems() {
        if (itemList == null) {
            return null;
        }
        Log.d(TAG, "getItems()");
        ArrayList<MctSelection> selections = new ArrayList<MctSelection>();
        for (int i = 0; i < getCount(); i++) {
            MctSelection item = itemList[i];
            if (item != null) {
                Log.d(TAG, "getItems(): item=" + item.getName() + ", selectable=" + (item.isSelectable() ? "TRUE, adding..." : "NO"));
                if (item.isSelectable() || item.isScanning())
                    selections.add(item);
            }
        }

        MctSelection[] retVal = new MctSelection[selections.size()];
        selections.toArray(retVal);

        return retVal;
    }

    /**
     * The first call creates the array with the given length, and the length passed on later calls
     * is ignored. index must lie within that first length, or the array store throws.
     */
    public void addItem(MctSelection selection, int index, int length) {
        if (itemList == null) {
            itemList = new MctSelection[length];
        }

        if (itemList != null) {
            itemList[index] = selection;
        }
    }

}
