/*
 * Expandable list that hosts the content groups built by ContentListAdapter. Each constructor
 * hides the default group indicator, installs a group click handler that lets only enabled groups
 * expand and that notifies the adapter's callback, and reads optional XML attributes for group
 * text colour and size. populate creates and sets the adapter, which reads these text attributes
 * back through the getters when it inflates group rows.
 */
package com.minonia.mct.ui.controls.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.minonia.mct.sdk.R;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;

/**
 * The UI component for the Content Screen
 */
public class ContentListView extends ExpandableListView {

  /**
   * -1 marks a value that was not set. Without XML attributes, all four stay -1 and are passed
   * unchanged to the group rows.
   */
  private int groupHeaderTextColour = -1, groupDetailTextColour = -1;
  private float groupHeaderTextSize = -1, groupDetailTextSize = -1;

  public ContentListView(Context context) {
    super(context);
    setStyle(context, null);
  }

  public ContentListView(Context context, AttributeSet attrs) {

    super(context, attrs);
    setStyle(context, attrs);
  }

  public ContentListView(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
    setStyle(context, attrs);

  }

  void setStyle(Context context, AttributeSet attrs) {

    setGroupIndicator(null);

    setOnGroupClickListener(new OnGroupClickListener() {
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        // Enabled groups go
        // to onGroupClicked and then expand or collapse as usual. Returning true for disabled
        // groups consumes the click, so they never expand.
        boolean groupEnabled = getContentListAdapter().getItems().get(groupPosition).isEnabled();

        if (groupEnabled) {

          // Reaches the adapter's callback field directly. The click handler relies on the adapter
          // being a ContentListAdapter, as set by populate.
          getContentListAdapter().callback.onGroupClicked(
                  getContentListAdapter().getItems().get(groupPosition));
        }

        return !groupEnabled;
      }
    });

    //Apply attributes
    applyAttributes(context, attrs);

  }

  void applyAttributes(Context context, AttributeSet attrs) {

    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContentListView);

      groupHeaderTextColour = a.getColor(R.styleable.ContentListView_groupHeaderTextColour, -1);
      groupDetailTextColour = a.getColor(R.styleable.ContentListView_groupDetailTextColour, -1);

      // When attributes are present but these two are absent, the sizes default to 20 and 12.
      groupHeaderTextSize = a.getDimension(R.styleable.ContentListView_groupHeaderTextSize, 20);
      groupDetailTextSize = a.getDimension(R.styleable.ContentListView_groupDetailTextSize, 12);
    }
  }

  /**
   * Replaces any earlier adapter. The parent argument is the view whose text attributes the
   * adapter applies to group rows.
   */
  public void populate(Context context, ContentListView parent, ItemCollection itemCollection, Settings settings, ContentListAdapter.ICallback callback) {

    setAdapter(new ContentListAdapter(context, parent, itemCollection, settings, callback));

  }

  public ContentListAdapter getContentListAdapter() {
    return (ContentListAdapter) getExpandableListAdapter();
  }

  public int getGroupHeaderTextColour() {
    return groupHeaderTextColour;
  }

  public int getGroupDetailTextColour() {
    return groupDetailTextColour;
  }

  public float getGroupHeaderTextSize() {
    return groupHeaderTextSize;
  }

  public float getGroupDetailTextSize() {
    return groupDetailTextSize;
  }


}
