package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.xml.XmlApprecomendationParser;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recommended apps of the apprecomendation xml that are not installed yet, each with a
 * checkbox (R.id.checkbox) that the progress screen toggles on a row click.
 */
public class ApplicationRecomendationAdapter extends BaseAdapter {

    private static final String TAG = "ApplicationRecomendationAdapter";

    private final Context mContext;
    private final List<String> mFilteredApp = new ArrayList<String>();
    private final List<String> mFilteredNames = new ArrayList<String>();
    private final List<String> mFilteredIcons = new ArrayList<String>();

    /** Hands the parser the log that injection would have given it. */
    private static class Parser extends XmlApprecomendationParser {
        Parser(Log log) {
            mLog = log;
        }
    }

    public ApplicationRecomendationAdapter(Context context, Log log, ApiConfigManager apiConfigManager) {
        mContext = context;
        XmlApprecomendationParser parser = new Parser(log);
        parser.loadAndParse(context.getResources());
        for (XmlApprecomendationParser.AppModel app : parser.getServiceComponents()) {
            if (app == null || app._appBundle == null) {
                continue;
            }
            // Apps already on this phone are not recommended again.
            if (apiConfigManager != null && apiConfigManager.isAppAlreadyInstalled(app._appBundle)) {
                continue;
            }
            mFilteredApp.add(app._appBundle);
            mFilteredNames.add(app._name != null ? app._name : app._appBundle);
            mFilteredIcons.add(app._appIcon);
        }
        if (log != null) {
            log.d(TAG, "recommended apps: %s", mFilteredApp);
        }
    }

    public List<String> getFilteredApp() {
        return mFilteredApp;
    }

    public List<String> getFilteredNames() {
        return mFilteredNames;
    }

    @Override
    public int getCount() {
        return mFilteredApp.size();
    }

    @Override
    public Object getItem(int position) {
        return mFilteredApp.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(new ImageView(mContext));
            TextView name = new TextView(mContext);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            CheckBox checkBox = new CheckBox(mContext);
            checkBox.setId(R.id.checkbox);
            // The row click toggles the box, so the box itself takes no focus or clicks.
            checkBox.setFocusable(false);
            checkBox.setClickable(false);
            row.addView(checkBox);
        }
        ImageView icon = (ImageView) row.getChildAt(0);
        String iconName = mFilteredIcons.get(position);
        int iconId = iconName == null ? 0
                : mContext.getResources().getIdentifier(iconName, "drawable", mContext.getPackageName());
        if (iconId != 0) {
            icon.setImageResource(iconId);
        } else {
            icon.setImageDrawable(null);
        }
        ((TextView) row.getChildAt(1)).setText(mFilteredNames.get(position));
        return row;
    }
}
