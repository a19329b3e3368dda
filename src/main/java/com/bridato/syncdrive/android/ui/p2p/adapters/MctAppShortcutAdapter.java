package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.p2p.containers.ApplicationShortcut;
import com.minonia.util.Log;

import java.util.ArrayList;

/**
 * Lists the app shortcuts restored from the old phone, each with its icon, label and a switch
 * that marks it to be pinned on this phone.
 */
public class MctAppShortcutAdapter extends ArrayAdapter<ApplicationShortcut> {

    private static final String TAG = "MctAppShortcutAdapter";

    public interface OnItemListener {
        void OnItemCheckedChanged(ApplicationShortcut appShort, boolean isChecked);
    }

    private final OnItemListener mCallback;
    private final LayoutInflater mInflater;
    private final Log mLog;

    public MctAppShortcutAdapter(Context context, OnItemListener listener, Log log) {
        super(context, R.layout.mct_content_selection_item);
        mCallback = listener;
        mInflater = LayoutInflater.from(context);
        mLog = log;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        final ApplicationShortcut item = getItem(position);
        if (row == null) {
            row = mInflater.inflate(R.layout.mct_content_selection_item, parent, false);
        }
        ImageView icon = (ImageView) row.findViewById(R.id.mct_content_selection_item_icon);
        TextView title = (TextView) row.findViewById(R.id.mct_content_selection_item_text);
        Switch selection = (Switch) row.findViewById(R.id.mct_content_selection_switch);

        if (icon != null) {
            if (item.getIcon() != null) {
                icon.setImageBitmap(item.getIcon());
            }
            icon.setVisibility(View.VISIBLE);
        }
        title.setText(item.getShortLabel());
        title.setVisibility(View.VISIBLE);

        // The listener is cleared before the state is set, so a recycled row does not report the
        // previous item's state.
        selection.setOnCheckedChangeListener(null);
        selection.setChecked(item.isChecked());
        selection.setVisibility(View.VISIBLE);
        selection.setEnabled(true);
        selection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setChecked(isChecked);
                if (mCallback != null) {
                    mCallback.OnItemCheckedChanged(item, isChecked);
                }
            }
        });
        return row;
    }

    public void setSelectAll(boolean checked) {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setChecked(checked);
        }
        if (mLog != null) {
            mLog.d(TAG, "setSelectAll(%b) on %d items", checked, getCount());
        }
    }

    public ArrayList<ApplicationShortcut> getSelectedItems() {
        ArrayList<ApplicationShortcut> selected = new ArrayList<ApplicationShortcut>();
        for (int i = 0; i < getCount(); i++) {
            ApplicationShortcut item = getItem(i);
            if (item != null && item.isChecked()) {
                selected.add(item);
            }
        }
        return selected;
    }
}
