/*
 * Builds and draws a two-level list of content groups and their entries. The ItemCollection
 * constructor makes three groups from the collection's items, in the order standard, media and
 * settings, and asks the ICallback for labels and icons by key. getGroupView and getChildView fill
 * recycled row views. Group rows are remembered by position in groupViews, so a checkbox click can
 * refresh that group's estimate text through updateGroupView. Entry clicks either toggle the
 * entry's checked state or go to the callback, and getSelections flattens every group's children
 * into one list.
 */
package com.minonia.mct.ui.controls.content;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.ui.adapters.helpers.ViewHolder;
import com.minonia.mct.utils.SpanTokensHelper;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An Adapter class that contains the rules of the Content Selection UI tree.
 * Provides access to the views of each tree parent and child.
 */
public class ContentListAdapter extends BaseExpandableListAdapter {

  /**
   * Supplies display text and icons by key, and receives the actions raised from group rows, entry
   * rows and the link inside an entry title.
   */
  public interface ICallback {
    void onGroupClicked(ContentListParent parent);

    String getParentText(String key);

    int getParentIcon(String key);

    int getExpandedIcon();

    int getCollapsedIcon();

    int getDisabledIcon();

    String getEstimateText(ContentListParent parent);

    String getChildText(String key);

    int getChildIcon(String key);

    void OnNewLinkPressed(MctSelection mctSelection);

    void OnItemCheckedChanged(MctSelection mctSelection);

    void OnItemPressed(MctSelection mctSelection);
  }

  LayoutInflater inflater;
  /**
   * One slot per group, filled as group views are drawn; the constructor that takes an
   * ItemCollection allocates it, otherwise it is allocated or grown when a group view is drawn.
   */
  View[] groupViews;
  final ICallback callback;
  final Context context;
  /**
   * The owning list view. When a group row is first inflated, its header and detail text size and
   * colour are read from here.
   */
  final ContentListView parent;
  /**
   * Starts empty and is replaced by each constructor; getGroupCount and getSelections read it.
   */
  List<ContentListParent> items = new ArrayList<>();

  /**
   * Keeps a reference to the given list rather than a copy, so later changes to it show through
   * getItems and getSelections. groupViews stays unallocated until the first group view is drawn.
   */
  public ContentListAdapter(Context context, ContentListView parent, List<ContentListParent> items, ICallback callback) {
    this.context = context;
    this.parent = parent;
    inflater = LayoutInflater.from(context);
    this.items = items;
    this.callback = callback;

  }

  public ContentListAdapter(Context context, ContentListView parent, ICallback callback) {
    this(context, parent, new ArrayList<ContentListParent>(), callback);
  }

  /**
   * Groups are added in a fixed order, so positions 0, 1 and 2 are always standard, media and
   * settings, even when a group ends up with no children.
   */
  public ContentListAdapter(Context context, ContentListView parent, ItemCollection itemCollection, Settings settings, ICallback callback) {


    List<ContentListParent> items = new ArrayList<>();

    this.parent = parent;
    this.context = context;
    this.callback = callback;
    inflater = LayoutInflater.from(context);

    items.add(createStandardClasses(itemCollection));
    items.add(createMediaClasses(itemCollection));
    items.add(createSettings(itemCollection, settings));

    this.items = items;
    // One slot per group, so a click can look up its group row by groupPosition.
    groupViews = new View[items.size()];

  }

  @Override
  public int getGroupCount() {
    return items.size();
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return items.get(groupPosition).getChildren().size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return items.get(groupPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return items.get(groupPosition).getChildren().get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return groupPosition * getGroupCount() + childPosition;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {

    // Only newly inflated rows get the list view's text attributes; recycled rows keep the
    // attributes applied when they were made.
    if(view == null){
      view = inflater.inflate(R.layout.content_list_view_parent, null);
      applyAttributes(view);
    }

    final ContentListParent parent = updateGroupView(view, groupPosition);

    ImageView expando = (ImageView)view.findViewById(R.id.group_expando);
    expando.setImageResource(getIcon(parent, isExpanded));

    // Grows the slot array when there are more groups than slots; for example, 3 slots and 5
    // groups are copied to 5 slots, with the two new slots null.
    if(groupViews == null){
      groupViews = new View[items.size()];
    }else if(groupViews.length < items.size()){
      groupViews = Arrays.copyOf(groupViews, items.size());
    }
    // A recycled view may still be recorded under another position. Clearing that slot stops a
    // click in the old group from rewriting a row that now shows a different group.
    for(int i = 0; i < groupViews.length; i++){
      if(groupViews[i] == view){
        groupViews[i] = null;
      }
    }
    groupViews[groupPosition] = view;

    return view;

  }

  void applyAttributes(View view){

    TextView v = (TextView)view.findViewById(R.id.group_header);
    v.setTextSize(parent.getGroupHeaderTextSize());
    v.setTextColor(parent.getGroupHeaderTextColour());

    v = (TextView)view.findViewById(R.id.group_detail);
    v.setTextSize(parent.getGroupDetailTextSize());
    v.setTextColor(parent.getGroupDetailTextColour());

  }

  /**
   * Returns the group, so getGroupView can choose the expand icon from it without a second lookup.
   */
  ContentListParent updateGroupView(View view, int groupPosition){
    ContentListParent parent = items.get(groupPosition);

    ((ImageView)view.findViewById(R.id.group_icon)).setImageResource(parent.getIcon());
    ((TextView)view.findViewById(R.id.group_header)).setText(parent.getHeader());
    ((TextView)view.findViewById(R.id.group_detail)).setText(callback.getEstimateText(parent));

    return parent;
  }

  /**
   * A disabled group always shows the disabled icon, whatever its expanded state; an enabled group
   * shows the expanded or collapsed icon.
   */
  int getIcon(ContentListParent parent, boolean isExpanded){
    if(!parent.isEnabled()){
      return callback.getDisabledIcon();
    }else{
      return isExpanded ? callback.getExpandedIcon() : callback.getCollapsedIcon();
    }
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {


    ViewHolder holder = null;

    // A view without a tag has no ViewHolder to reuse, so a fresh row is inflated and its child
    // views are cached in a new holder.
    if(view == null || view.getTag() == null){

      holder = new ViewHolder();
      view = inflater.inflate(R.layout.mct_content_selection_item, null);
      holder.setIcon((ImageView)view.findViewById(R.id.mct_content_selection_item_icon));
      holder.setIcon2((ImageView)view.findViewById(R.id.mct_content_selection_item_info_icon));
      holder.setTitle((TextView)view.findViewById(R.id.mct_content_selection_item_text));
      holder.setTitle2((TextView)view.findViewById(R.id.mct_content_selection_item_not_found_text));
      holder.setDescription((TextView)view.findViewById(R.id.mct_content_selection_item_size_and_time));
      holder.setCheckBox((CheckBox)view.findViewById(R.id.mct_content_selection_item_checked));
      view.setTag(holder);
    }else{
      holder = (ViewHolder)view.getTag();
    }

    MctSelection item = items.get(groupPosition).getChildren().get(childPosition);

    // A non-selectable entry takes clicks on the whole row, and they go to OnItemPressed. A
    // selectable entry clears any row listener left over from recycling, sets its checkbox from
    // its own state, and then takes clicks only on the checkbox.
    if(!item.isSelectable()){
      setOnClickListener(view, item, groupPosition);
    }else{
      view.setOnClickListener(null);
      holder.getCheckBox().setChecked(item.isChecked());
      setOnClickListener(holder.getCheckBox(), item, groupPosition);
    }

    holder.getIcon().setImageResource(item.getIcon());

    //Item title
    if (item.getSelectionType() == MctSelection.SelectionType.NOT_FOUND) {
      // NOT_FOUND entries use the second title view. The other title is hidden, so a recycled row
      // never shows both.
      setItemTitle(holder.getTitle2(), item);
      holder.getTitle().setVisibility(View.GONE);
      holder.getTitle2().setVisibility(View.VISIBLE);
    }
    else {
      setItemTitle(holder.getTitle(), item);
      holder.getTitle().setVisibility(View.VISIBLE);
      holder.getTitle2().setVisibility(View.GONE);
    }

    //Item description
    if (holder.getDescription().getVisibility() == View.VISIBLE)
      holder.getDescription().setText(item.getSizeTime());

    //Handle special element form
    if (!item.isSelectable()) {
      // Only INFO and TRANSFERRED set the secondary icon; for other non-selectable types the image
      // is left unchanged.
      if (item.getSelectionType() == MctSelection.SelectionType.INFO) {
        holder.getIcon2().setImageResource(R.drawable.mct_ic_info);
      }
      else if (item.getSelectionType() == MctSelection.SelectionType.TRANSFERRED) {
        holder.getIcon2().setImageResource(R.drawable.mct_ic_check);
      }

      holder.getIcon2().setVisibility(View.VISIBLE);
      // INVISIBLE rather than GONE keeps the checkbox's space in the row, so the icon and the
      // checkbox swap without shifting the layout.
      holder.getCheckBox().setVisibility(View.INVISIBLE);
    }
    else {
      holder.getIcon2().setVisibility(View.INVISIBLE);
      holder.getCheckBox().setVisibility(View.VISIBLE);
    }

    return view;
  }

  @Override
  public boolean isEmpty() {

    return items.isEmpty();

  }

  @Override
  public void onGroupExpanded(int groupPosition) {

  }

  @Override
  public void onGroupCollapsed(int groupPosition) {

  }

  @Override
  public long getCombinedChildId(long groupId, long childId) {
    return 0;
  }

  @Override
  public long getCombinedGroupId(long groupId) {
    return 0;
  }


  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  public List<ContentListParent> getItems(){
    return items;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver dataSetObserver) {

  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

  }

  /**
   * Builds the click handler used both for checkboxes and for whole rows. It checks isSelectable
   * when the click happens, so the branch follows the entry's current state rather than its state
   * when the row was bound.
   */
  private void setOnClickListener(View view, final MctSelection mctSelection, final int groupPosition) {

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if(mctSelection.isSelectable()) {
          mctSelection.setChecked(!mctSelection.isChecked());
          // By this point a CheckBox has already toggled itself. Setting it from the entry keeps
          // the view and the entry equal. A whole-row click has no checkbox to update.
          if(v instanceof CheckBox){
            ((CheckBox)v).setChecked(mctSelection.isChecked());
          }

          callback.OnItemCheckedChanged(mctSelection);
          // Refreshes the group header so the estimate text follows the new selection. It uses the
          // stored group view and skips the refresh when that group has no view of its own.
          if(groupViews[groupPosition] != null){
            updateGroupView(groupViews[groupPosition], groupPosition);
          }
        }
        else{
          callback.OnItemPressed(mctSelection);
        }
      }
    });
  }

  /**
   * Passes the summary title, the "##" token and four spans to SpanTokensHelper. The ClickableSpan
   * reports this entry to OnNewLinkPressed when its text is tapped.
   */
  private void setItemTitle(TextView txtView, final MctSelection selection) {
    SpanTokensHelper.setLinkMovementMethod(txtView);

    txtView.setText(SpanTokensHelper.setSpanBetweenTokens(selection.getSummaryTitle(context), "##",
            new ForegroundColorSpan(context.getResources().getColor(R.color.mct_selection_row_format_with_new_link)),
            new UnderlineSpan(), new StyleSpan(Typeface.BOLD), new ClickableSpan() {
              @Override
              public void onClick(View widget) {
                callback.OnNewLinkPressed(selection);
              }
            }));
  }

  /**
   * Merges the three message keys into one messages.sync entry whose count and size are sums; for
   * example, 120 items of 40000 bytes and 5 items of 900000 bytes give 125 items and 940000 bytes.
   * Children are added as contacts, messages, then call logs, whatever the map order, and a key
   * that is absent leaves its entry out.
   */
  ContentListParent createStandardClasses(ItemCollection itemCollection){

    ContentListParent parent = new ContentListParent(
            "group.standard",
            callback.getParentText("group.standard"),
            "",
            callback.getParentIcon("group.standard"));

    List<MctSelection> children = parent.getChildren();

    MctSelection mmsTotals = null;
    MctSelection contactTotals = null;
    MctSelection callLogTotals = null;

    for(Map.Entry<String, Item> item: itemCollection.getStandardItems().entrySet()){

      if(item.getKey().equals("mms.sync")
              || item.getKey().equals("sms.sync")
              || item.getKey().equals("mms.sync.attachments")){

        if(mmsTotals == null){
          mmsTotals = new MctSelection(
                  "messages.sync",
                  callback.getChildText("messages.sync"),
                  item.getValue().getCount(),
                  0, item.getValue().getSizeInBytes(),
                  true,
                  callback.getChildIcon("messages.sync"));
        }else{
          // The first message key found creates the entry with its own count and size; each later
          // one adds to them.
          mmsTotals.setCount(mmsTotals.getCount() + item.getValue().getCount());
          mmsTotals.setSize(mmsTotals.getSize() + item.getValue().getSizeInBytes());
        }
      }
      else if(item.getKey().equals("contacts.sync")){
        contactTotals = new MctSelection(
                "contacts.sync",
                callback.getChildText("contacts.sync"),
                item.getValue().getCount(),
                0, item.getValue().getSizeInBytes(),
                true,
                callback.getChildIcon("contacts.sync"));
      }
      else if(item.getKey().equals("calllogs.sync")){
        callLogTotals = new MctSelection(
                "calllogs.sync",
                callback.getChildText("calllogs.sync"),
                item.getValue().getCount(),
                0, item.getValue().getSizeInBytes(),
                true,
                callback.getChildIcon("calllogs.sync"));
      }
    }

    if(contactTotals != null){
      children.add(contactTotals);
    }

    if(mmsTotals != null){
      children.add(mmsTotals);
    }

    if(callLogTotals != null){
      children.add(callLogTotals);
    }

    return parent;

  }

  /**
   * Adds one child per media type, in the order getMediaTypes returns them, with count and size
   * looked up per type.
   */
  ContentListParent createMediaClasses(ItemCollection itemCollection){
    ContentListParent parent = new ContentListParent(
            "group.content",
            callback.getParentText("group.content"),
            "",
            callback.getParentIcon("group.content"));

    for(String mediaType: itemCollection.getMediaTypes()){
      parent.getChildren().add(createMediaSelection(mediaType, itemCollection));
    }

    return parent;
  }

  MctSelection createMediaSelection(String mediaType, ItemCollection itemCollection){

    int count = itemCollection.getMediaCountByType(mediaType);
    long size = itemCollection.getMediaSizeByType(mediaType);


    MctSelection mctSelection = new MctSelection(
            mediaType,
            callback.getChildText(mediaType),
            count,
            0, size,
            true,
            callback.getChildIcon(mediaType));

    return mctSelection;
  }

  /**
   * Picks only the five listed keys out of the standard items, in the map's iteration order. Other
   * keys, including the ones used by the standard group, are skipped.
   */
  ContentListParent createSettings(ItemCollection itemCollection, Settings settings){
    ContentListParent parent = new ContentListParent(
            "group.settings",
            callback.getParentText("group.settings"),
            "",
            callback.getParentIcon("group.settings"));

    for(Map.Entry<String, Item> item: itemCollection.getStandardItems().entrySet()){

      if(item.getKey().equals("wallpapers")
              || item.getKey().equals("ringtones")
              || item.getKey().equals("bookmarks")
              || item.getKey().equals("userdictionary")
              || item.getKey().equals("applications")){

        parent.getChildren().add(new MctSelection(
                item.getKey(),
                callback.getChildText(item.getKey()),
                item.getValue().getCount(),
                0, item.getValue().getSizeInBytes(),
                true,
                callback.getChildIcon(item.getKey())));
      }
    }

    return parent;
  }

  /**
   * Returns the same MctSelection objects the rows show, in group order, so their checked state
   * matches the screen. Only the outer list is new.
   */
  public List<MctSelection> getSelections(){

    List<MctSelection> selections = new ArrayList<>();

    for(ContentListParent parent: items){
      selections.addAll(parent.getChildren());
    }

    return selections;
  }


}
