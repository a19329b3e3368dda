/*
 * Gathers a SQL selection string and its positional arguments side by side, so that appended
 * fragments keep each ? matched to its value in order.
 */
package com.vallevel.tools.database;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.ArrayList;

/**
 * Holds a selection expression with its arguments.
 */
public class TQuerySelection {
  
  private static final String TAG = "TQuerySelection - ";
  private static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
  
  public StringBuilder selection = new StringBuilder();
  public ArrayList<String> args = new ArrayList<String>();

  public TQuerySelection() {
  }
  
  public void append(TQuerySelection s) {
    if (s != null) {
      selection.append(s.selection);
      args.addAll(s.args);
    }
  }
  
  public String[] getArgs() {
    String[] a = new String[args.size()];
    args.toArray(a);
    return a;
  }
  
  @Override
  public String toString() {
    // Logs any string conversion as an error, because the query text is read from selection and
    // the values from getArgs.
    Log.e(CoreConfig.TAG_APP, TAG + "Unexpected call to " + this.getClass().getSimpleName() + ".toString()");
    return super.toString();
  }
}
