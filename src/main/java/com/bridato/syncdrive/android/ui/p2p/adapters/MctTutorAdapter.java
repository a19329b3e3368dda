package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonia.android.ui.adapters.SlidesAdapter;
import com.minonia.android.ui.adapters.TutorItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the tutorial swiper: one page per tutorial text.
 */
public class MctTutorAdapter extends BaseAdapter implements SlidesAdapter {

    private static final String ADAPTER_TYPE = "tutor";

    private final Activity mActivity;
    private final CharSequence[] mTexts;
    private final List<TutorItem> mItems = new ArrayList<TutorItem>();

    public MctTutorAdapter(Activity activity, CharSequence[] texts) {
        mActivity = activity;
        mTexts = texts;
    }

    /**
     * Builds the pages from the texts.
     * @param setAsBackground whether a page image fills the page background
     */
    public void addViews(boolean setAsBackground) {
        mItems.clear();
        for (CharSequence text : mTexts) {
            mItems.add(new TutorItem(text.toString(), 0, setAsBackground));
        }
        notifyDataSetChanged();
    }

    @Override
    public String getAdapterType() {
        return ADAPTER_TYPE;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TutorItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mActivity);
        view.setGravity(Gravity.CENTER);
        view.setText(getItem(position).getStringText());
        return view;
    }
}
