package com.vallevel.tools.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.Iterator;

/**
 * Splits a WHERE IN clause into several queries of at most SELECT_IN_MAXARGS items.
 * This class behaves like a cursor but will loop over several queries until the given set of IDs has been treated.
 */
public class SelectInIterator {
  
  private static final String TAG = "SelectInIterator - ";
  private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
  
  public static final int SELECT_IN_MAXARGS = 500;
  
  Context context;
  Uri uri;
  String[] projection;
  String[] args;
  String selectionIn;
  String[] selectionArgs;

  int indexStart;
  int indexStop;
  /** # arguments for the other selection expression */
  int nOtherArgs;
  /** index for parsing the arguments */
  int iOtherArg;
  int total;
  StringBuilder inList;
  Iterator<?> setIds;
  int step;
  int totalSteps;
  boolean rowConsumed;
  Cursor cursor;
  
  public SelectInIterator(Context context, Uri uri, String[] projection, String selectionIn, String[] selectionArgs, Iterator<?> setIds, int total) {
    this.total = total;
    inList = new StringBuilder(1000);
    this.step = 0;
    this.context = context;
    this.uri = uri;
    this.projection = projection;
    this.selectionIn = selectionIn;
    this.selectionArgs = selectionArgs;
    this.setIds = setIds;
  // compute # steps.
    this.totalSteps = (total / SELECT_IN_MAXARGS) + ((total % SELECT_IN_MAXARGS) > 0 ? 1 : 0);
    if (this.totalSteps == 0) {
      // allow the "empty" WHERE IN request to be performed once for the other selection expression.
      if (CoreConfig.DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "No items in IN() list. Will perform one query anyway for other selection expression.");
      }
      this.totalSteps = 1;
    }
    // get first cursor.
    getNextCursor();
  }
  
  /** @return according to database content */
  public boolean hasNext() {
    // Runs the remaining queries until a cursor has rows after its position; true only then.
    // An empty last cursor makes this false.
    while (step < totalSteps && (cursor == null || cursor.isLast() || cursor.getCount() == 0)) {
      if (cursor != null) {
        cursor.close();
      }
      getNextCursor();
    }
    return cursor != null && !cursor.isLast() && cursor.getCount() > 0;
  }
  
  /** @return the size according to the ids set proposed in the constructor */
  public int size() {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "size: (value not necessarily exact) " + total);
    }
    return total;
  }
  
  /**
   * Returns the cursor moved to its next row, running the next query whenever the current cursor
   * is used up. Returns null when every step is done. The same cursor object is returned each
   * time, so a row must be read before calling again.
   */
  public Cursor next() {
    while (step <= totalSteps) { // '=' is for the last 'next()'
      if (LOCAL_DEBUG) {
        Log.v(CoreConfig.TAG_APP, TAG + "hasNext: step=" + step + ", totalSteps=" + totalSteps);
      }
      if (cursor != null) {
        if (cursor.moveToNext()) {
          if (LOCAL_DEBUG) {
            Log.v(CoreConfig.TAG_APP, TAG + "hasNext: got one, return it.");
          }
          return cursor;
        }
        if (LOCAL_DEBUG) {
          Log.v(CoreConfig.TAG_APP, TAG + "hasNext: cursor end reached.");
        }
        cursor.close();
        cursor = null;
      } else {
        if (CoreConfig.DEBUG) {
          Log.d(CoreConfig.TAG_APP, TAG + "hasNext: current cursor is null.");
        }
      }
      if (step == totalSteps) {
        break;
      }
      getNextCursor();
    }
    return null;
  }

  /** close current cursor if any. */
  public void close() {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "close.");
    }
    if (cursor != null) {
      cursor.close();
      cursor = null;
    }
  }
  
  private void getNextCursor() {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "getNextCursor: step = " + step + " / " + totalSteps);
    }
    if (step < totalSteps) {
      // The builder is reused for every step, so it is emptied first.
      inList.delete(0, inList.length());
      indexStart = step * SELECT_IN_MAXARGS;
      indexStop = indexStart + SELECT_IN_MAXARGS;
      if (indexStop > total) {
        indexStop = total;
      }
      // copy others selection arguments
      nOtherArgs = 0;
      if (selectionArgs != null) {
        nOtherArgs = selectionArgs.length;
      }
      // reallocate.
      args = new String[indexStop - indexStart + nOtherArgs];
      // copy others arguments for selection
      for (iOtherArg = 0 ; iOtherArg < nOtherArgs ; iOtherArg++) {
        args[iOtherArg] = selectionArgs[iOtherArg];
      }
      // prepare
      for (int i = indexStart ; i < indexStop ; i++) {
        if (i > indexStart) {
          inList.append(",");
        }
        inList.append("?");
        // remember arg
        args[iOtherArg++] = setIds.next().toString();
      }
      // create cursor for this iteration.
      if (CoreConfig.CALLS_SQL_DEBUG) {
        SqlTools.logCall(TAG, "batchQuery" + " query uri=" + uri, StackTools.caller());
      }
      // With no ids this builds an empty " ()" list and still runs the query once.
      cursor = context.getContentResolver().query(uri, projection, selectionIn + " (" + inList.toString() + ")", args, null);
      step++;
    } else {
      if (CoreConfig.DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "getNextCursor: iteration ends.");
      }
    }
  }
}
