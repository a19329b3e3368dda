/*
 * Holds one group of the content tree: a key, header, text, icon, an enabled flag, and a child
 * list that callers fill through getChildren. getSizeInBytes totals only the checked children; for
 * example, checked sizes of 300 and 200 plus an unchecked 1000 give 500, and no children give 0.
 */
package com.minonia.mct.ui.controls.content;

import com.minonia.mct.ui.adapters.MctSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to populate (the TreeView) the Content Screen
 */
public class ContentListParent{

  /**
   * Fixed at construction; the other fields have setters.
   */
  final String key;
  private String header;
  private String text;
  private int icon;
  private boolean enabled;
  private List<MctSelection> children = new ArrayList<>();

  /**
   * A group is enabled unless the five-argument constructor says otherwise.
   */
  public ContentListParent(String key, String header, String text, int icon){
    this(key, header, text, icon, true);
  }

  public ContentListParent(String key, String header, String text, int icon, boolean enabled){

    this.key = key;

    setHeader(header);
    setText(text);
    setIcon(icon);
    setEnabled(enabled);

  }

  public String getHeader() {
    return header;
  }

  public long getSizeInBytes(){

    long result = 0;

    for(MctSelection child: children){
      if(child.isChecked()){
        result += child.getSize();
      }
    }

    return result;

  }

  public String getText() {
    return text;
  }

  public int getIcon() { return icon;}

  public List<MctSelection> getChildren() {
    return children;
  }

  public boolean getEnabled(){
    return isEnabled();
  }

  public void setEnabled(boolean enabled){
    this.enabled = enabled;
  }


  public void setHeader(String header) {
    this.header = header;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setIcon(int icon) {
    this.icon = icon;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
